/*
 * List fragment for API 11 and later that opens an action mode on a long press. onCreate builds
 * the single action-mode callback only on Honeycomb or newer. A long press checks the row when the
 * fragment is visible, finishes any running mode, starts a new one, stores the visit id in
 * selectedVisitId and reports the selection to the host. Taps on action-mode items go to
 * handleListItemMenuSelection with that stored id, and the mode closes only when the tap was
 * handled.
 */
package com.bi.totalaccess.homevisit.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Visit;

import java.util.List;

/**
 * Fragment for Android Honeycomb devices (API v11+). It uses an action mode
 * for the visit context menu.
 */
@SuppressWarnings("unused")
public class VisitListFragment extends VisitListFragmentBase {

	/**
	 * Reused for every action mode; stays null below API 11.
	 */
	private ActionMode.Callback _actionModeCallback;
	private ActionMode _actionMode;
	private boolean isHoneycomb = false;;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		isHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; // is API 11 (Honeycomb) or higher?

		if (isHoneycomb) {
			this._actionModeCallback = new ActionMode.Callback() {

				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {

					boolean OK = false;
					Activity act = getActivity();

					if (act != null) {
						MenuInflater inflater = mode.getMenuInflater();
						inflater.inflate(R.menu.context_visit, menu);
						OK = true;
					}

					return OK;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// False tells the framework the menu was not changed, as it is filled once in
					// onCreateActionMode.
					return false;
				}

				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public boolean onActionItemClicked(ActionMode mode,
						MenuItem item) {
					boolean OK = handleListItemMenuSelection(item,
							selectedVisitId);
					if (OK) {
						mode.finish();
					}
					return OK;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					_actionMode = null;
				}
			};
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);

		final ListView lv = getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public boolean onItemLongClick(AdapterView<?> av, View view,
					int position, long id) {

				if (isVisible()) {
					lv.setItemChecked(position, true);
				}
				Activity act = getActivity();
				// Only one action mode runs at a time: the previous one is finished before this
				// row's starts.
				if (_actionMode != null) {
					_actionMode.finish();
				}
				_actionMode = act.startActionMode(_actionModeCallback);

				Visit selectedVisit = _visitListAdapter.getItem(position);
				// Stored directly so onActionItemClicked can read it later.
				selectedVisitId = selectedVisit.getVisitId();

				// thisFragment is needed because this inside the listener means the listener; the
				// host's answer becomes the long-click result.
				return host.onVisitSelected(selectedVisitId, false,
						thisFragment);
			}
		});
	}

	@Override
	protected void populateAdapter(List<Visit> visitList) {
		// Not Available on API 10:
		_visitListAdapter.addAll(visitList);
	}

}
