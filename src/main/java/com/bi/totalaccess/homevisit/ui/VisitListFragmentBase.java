/*
 * Shared logic for the visit list; subclasses supply the long-press menu and populateAdapter. The
 * host activity drives the data: onResume asks it to load visits, and it hands them back through
 * changeData. changeData builds a SparseArray that the code reads by visit id, then creates or
 * refills the adapter. Row clicks and menu choices go back through the host's onVisitSelected and
 * getDirections. The instance is retained, so the adapter, the lists and the selection outlive
 * activity re-creation.
 */
package com.bi.totalaccess.homevisit.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.datamapping.VisitDataMapper;
import com.bi.totalaccess.homevisit.model.Address;
import com.bi.totalaccess.homevisit.model.Visit;

import java.util.ArrayList;
import java.util.List;

public abstract class VisitListFragmentBase extends ListFragment implements
		VisitListInterface {

	protected static final String KEY_NEVER_LOADED = "neverLoaded";
	private OnRevisitButtonClickCall _onRevisitButtonClickCall;
	protected VisitListHostInterface host;
	/**
	 * True until the first changeData; saved and restored so setListShown knows whether data was
	 * ever shown.
	 */
	protected boolean neverLoaded = true;
	/**
	 * Zero when no visit is selected; setSelectedVisit resets it to zero before looking the id up.
	 */
	protected int selectedVisitId;
	protected MenuItem menuItemRefresh;
	protected ArrayList<Visit> visitList;
	protected SparseArray<Visit> visits;
	protected VisitListAdapter _visitListAdapter;
	protected final Fragment thisFragment;
	protected boolean _isSolo = false;

	protected VisitListFragmentBase() {
		super();
		// Retaining keeps the fields and the adapter across activity re-creation; thisFragment
		// lets anonymous listeners pass the fragment itself.
		setRetainInstance(true);
		thisFragment = this;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time, so a host that can't load visits or take selections is found at
		// once.
		if (!(activity instanceof VisitListHostInterface)) {
			throw new ClassCastException(
					"Activity must implement interface VisitListHost.");
		}
		host = (VisitListHostInterface) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Wrap the default list view in the fragment's own layout
		ViewGroup vg = (ViewGroup) inflater.inflate(
				R.layout.fragment_visit_list, null);
		vg.addView(v);

		return vg;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			neverLoaded = savedInstanceState
					.getBoolean(KEY_NEVER_LOADED, true);
		}

		setEmptyText(getString(R.string.message_no_visits));
	}

	@Override
	public void onResume() {
		// Called on every resume, with null because no refresh menu item started this load.
		host.loadVisits(null);
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Inflates each menu only if its item is not already there, so a menu that already holds
		// it gets no duplicate.
		if (menu.findItem(R.id.menu_refresh) == null) {
			inflater.inflate(R.menu.refresh, menu);
		}
		if (menu.findItem(R.id.menu_search) == null) {
			inflater.inflate(R.menu.search, menu);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_NEVER_LOADED, neverLoaded);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Select the clicked visit and let the host show it
		Visit selectedVisit = _visitListAdapter.getItem(position);
		setSelectedVisit(selectedVisit.getVisitId());

		if (host.onVisitSelected(selectedVisitId, getIsSolo(), this)) {
			_visitListAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean OK = false;
		Activity act = getActivity();

		if (act != null) {
			switch (item.getItemId()) {
			// Passing the item lets the host use the refresh icon during the load; other items
			// return false so other handlers can take them.
			case R.id.menu_refresh:
				host.loadVisits(item);
				OK = true;
				break;
			default:
				OK = false;
				break;
			}
		}
		return OK;
	}

	protected boolean handleListItemMenuSelection(MenuItem item, int visitId) {
		boolean OK = false;
		Activity act = getActivity();

		if (act != null) {
			switch (item.getItemId()) {
			case R.id.menu_visit_detail:
				// View detail asks the host with isSolo set to true; list clicks pass the
				// getIsSolo flag instead.
				OK = host.onVisitSelected(visitId, true, thisFragment);
				if (OK) {
					_visitListAdapter.notifyDataSetChanged();
					OK = true;
				}
				break;
			case R.id.menu_directions:
				Visit visit = visits.get(visitId);
				if (visit != null) {
					Address addr = visit.getAddress();
					if (addr != null) {
						host.getDirections(addr.getAddressPoint());
					}
				}
				// Directions counts as handled even when the visit or its address is missing.
				OK = true;
				break;
			default:
				break;
			}
		}
		return OK;
	}

	@Override
	public boolean getIsSolo() {
		return this._isSolo;
	}

	@Override
	public void setIsSolo(boolean isSolo) {
		this._isSolo = isSolo;
	}

	@Override
	public void changeData(ArrayList<Visit> visitList,
			OnRevisitButtonClickCall onRevisitButtonClickCall) {

		Activity act = this.getActivity();

		// Data is dropped while the fragment is detached, since the adapter is built with the
		// activity.
		if (act != null) {
			_onRevisitButtonClickCall = onRevisitButtonClickCall;

			if (visitList == null) {
				this.visitList = new ArrayList<Visit>();
			} else {
				this.visitList = visitList;
			}

			visits = VisitDataMapper.toSparseArray(this.visitList);

			if (_visitListAdapter == null) {
				// The adapter outlives this call (and the activity, as the fragment is retained), so
				// its callback passes each tap to the latest one given to changeData.
				_visitListAdapter = new VisitListAdapter(act,
						R.layout.visit_list_item, this.visitList, new OnRevisitButtonClickCall() {
							@Override
							public void onRevisitButtonClick(Visit visit) {
								_onRevisitButtonClickCall.onRevisitButtonClick(visit);
							}
						});

				setListAdapter(_visitListAdapter);
			} else {
				// Later calls turn off change notices, clear, refill through the subclass and
				// notify once, so the list hears of the change a single time.
				_visitListAdapter.setNotifyOnChange(false);
				_visitListAdapter.clear();
				populateAdapter(this.visitList);
				_visitListAdapter.notifyDataSetChanged();
			}

			setListShown(true);
			// From here on, setListShown ignores requests to hide the list.
			neverLoaded = false;
		}
	}

	@Override
	public void setSelectedVisit(int visitId) {
		selectedVisitId = 0;
		Visit visit = null;

		if (visits != null) {
			visit = visits.get(visitId);
			if (visit != null) {
				selectedVisitId = visitId;
				if (isVisible()) {
					ListView lv = getListView();
					int visitPosition = this.getVisitPosition(visitId);
					lv.setItemChecked(visitPosition, true);
				}
			}
		}
	}

	private int getVisitPosition(int visitId) {
		// Linear search: ids 12, 7, 30 with visitId 7 give position 1, and an absent id gives -1.
		int position = -1;
		int visitCount = visitList.size();

		for (int visitIndex = 0; visitIndex < visitCount; visitIndex++) {
			Visit visit = visitList.get(visitIndex);

			if (visit.getVisitId() == visitId) {
				position = visitIndex;
				break;
			}
		}
		return position;
	}

	@Override
	public void setListShown(boolean shown) {
		if (this.isVisible()) {
			// Once data has loaded, hiding is ignored: with neverLoaded false and shown false
			// nothing changes, so a reload keeps the old rows on screen. Every call is ignored
			// while the fragment is not visible.
			if (!shown && !neverLoaded) {
				// Leave as is.
			} else {
				super.setListShown(shown);
			}
		}
	}

	/**
	 * Adds the visits to the adapter after changeData has cleared it with change notices off.
	 */
	protected abstract void populateAdapter(List<Visit> visitList);

	public interface OnRevisitButtonClickCall {
		public void onRevisitButtonClick(Visit visit);
	}
}
