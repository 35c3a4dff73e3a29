package com.bi.totalaccess.homevisit.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.bi.totalaccess.homevisit.R;

/**
 * A ListView whose rows slide open an action area. In each row, the view R.id.expandable_toggle_button
 * shows or hides the view R.id.expandable, and clicks on the registered action buttons are reported
 * to an {@link OnActionClickListener} with the row position.
 */
public class ActionSlideExpandableListView extends ListView {

    /**
     * Receives clicks on the action buttons of a row.
     */
    public interface OnActionClickListener {
        void onClick(View listView, View buttonView, int position);
    }

    private OnActionClickListener actionListener;
    /**
     * Starts empty, so getView's loop works before any listener is set.
     */
    private int[] actionButtonIds = new int[0];

    public ActionSlideExpandableListView(Context context) {
        super(context);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Wraps the adapter so its rows get the toggle and action handlers. Every row starts closed.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is passed through unwrapped. Any other adapter gets a new wrapper, which
        // starts with no open positions.
        super.setAdapter(adapter == null ? null : new ExpandableAdapter(adapter));
    }

    public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
        this.actionListener = listener;
        // The ids replace any earlier set and apply to rows as they are bound; a null array means
        // no action buttons.
        this.actionButtonIds = buttonIds == null ? new int[0] : buttonIds;
    }

    /**
     * Delegates everything to the wrapped adapter and adds the handlers to each row it returns.
     */
    private class ExpandableAdapter extends BaseAdapter implements WrapperListAdapter {
        /**
         * Openness is kept by position, not by item id, so after items are inserted or removed a
         * row's open state stays at its old position.
         */
        private final ListAdapter wrapped;
        // Positions whose action area is open.
        private final SparseBooleanArray openPositions = new SparseBooleanArray();

        ExpandableAdapter(ListAdapter wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return wrapped;
        }

        // Observers go to the wrapped adapter, so its notifyDataSetChanged reaches the list.
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            wrapped.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            wrapped.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            return wrapped.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return wrapped.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return wrapped.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return wrapped.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return wrapped.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return wrapped.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return wrapped.isEnabled(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Handlers are set again on every bind because the wrapped adapter may hand back a row
            // last used for another position.
            View row = wrapped.getView(position, convertView, parent);

            final View expandable = row.findViewById(R.id.expandable);
            View toggle = row.findViewById(R.id.expandable_toggle_button);
            // A row without R.id.expandable gets no toggle handler; its toggle button keeps
            // whatever listener it had.
            if (expandable != null) {
                // A recycled row may have been open for another position.
                expandable.setVisibility(openPositions.get(position) ? View.VISIBLE : View.GONE);
                if (toggle != null) {
                    toggle.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The new state is the opposite of what is shown now. It is stored by
                            // position so the row opens the same way when it is bound again.
                            boolean open = expandable.getVisibility() != View.VISIBLE;
                            openPositions.put(position, open);
                            expandable.setVisibility(open ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            }

            for (int buttonId : actionButtonIds) {
                View button = row.findViewById(buttonId);
                if (button != null) {
                    // Each listener captures this bind's position, so a recycled row reports its
                    // current position.
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicks are ignored until setItemActionListener has given a listener.
                            if (actionListener != null) {
                                actionListener.onClick(ActionSlideExpandableListView.this, v, position);
                            }
                        }
                    });
                }
            }

            return row;
        }
    }
}
