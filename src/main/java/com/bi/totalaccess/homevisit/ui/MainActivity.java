/*
 * Runs the main screen for home visits: it lays out a visit list, a visit map and a visit detail
 * fragment in one pane or two, and talks to HomeVisitService through Messenger messages. Request
 * methods such as loadVisits, loadVisitDetail, startVisit and saveVisitOutcome each put the app
 * credential into a Message, set replyTo to messengerFromPachira and send it. ServiceHandler
 * receives each reply and, by its what code, hands the result to a populate or finish method that
 * updates the fragments. Those methods share the view references, the keyed visit set _visits,
 * selectedVisitId and the refresh menu item that shows progress. A LocationMonitor made on each
 * resume supplies positions for the map, the detail view and directions. Back and logout ask for
 * confirmation while a visit is started.
 */
package com.bi.totalaccess.homevisit.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.bi.core.DateHelper;
import com.bi.location.LocationMonitor;
import com.bi.location.LocationMonitorHostInterface;
import com.bi.services.InternalHandler;
import com.bi.totalaccess.homevisit.HomeVisit;
import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.datamapping.VisitDataMapper;
import com.bi.totalaccess.homevisit.model.Directions;
import com.bi.totalaccess.homevisit.model.Photo;
import com.bi.totalaccess.homevisit.model.Visit;
import com.bi.totalaccess.homevisit.model.VisitOutcome;
import com.bi.totalaccess.homevisit.service.HomeVisitService;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

public class MainActivity extends ServiceFragmentActivity implements SecureActivityInterface,  LocationMonitorHostInterface
	, VisitListHostInterface, VisitDetailHostInterface {

	/**
	 * Number of pages VisitPagerAdapter reports: position 0 is the list and position 1 is the map.
	 */
	private static final int VIEW_COUNT = 2;
	/**
	 * Fragment tags used both when adding fragments and when finding them again after recreation,
	 * so each fragment must keep the same tag in every transaction.
	 */
	private static final String KEY_VISIT_MAP_VIEW = "visitMap";
	private static final String KEY_VISIT_DETAIL_VIEW = "visitDetail";
	private static final String KEY_VISIT_LIST_VIEW = "visitList";

	private VisitListInterface viewVisitList;
	private VisitMapFragment viewVisitMap;
	private VisitDetailInterface viewVisitDetail;
	
	/**
	 * Visits from the last successful list load, built by VisitDataMapper.toSparseArray; the
	 * filter and the map read from it, and it stays null until the first load succeeds.
	 */
	private SparseArray<Visit> _visits;
	private VisitPagerAdapter _pagerAdapter;
	LocationMonitor locationMonitor;

	private int accountId;
	/**
	 * The menu item that asked for the current load; on Honeycomb and later it shows a progress
	 * action view until the reply clears it, and it may be null when the load was not started from
	 * the menu.
	 */
	private MenuItem menuitemRefresh;

	/**
	 * Id of the visit last selected with a positive id; it is saved in onSaveInstanceState and
	 * given back to onVisitSelected in onCreate.
	 */
	private int selectedVisitId;

	/**
	 * Shared with the list on every changeData call so a revisit tap on a row sends
	 * MSG_POST_VISITS for that visit.
	 */
	private VisitListFragmentBase.OnRevisitButtonClickCall onRevisitButtonClickCall = new VisitListFragmentBase.OnRevisitButtonClickCall() {
        @Override
        public void onRevisitButtonClick(Visit visit) {
            setupSendRevisitServiceMessage(visit);
        }
    };

	private boolean isHoneycomb = false;
	private boolean isDualPane = false;
	private boolean allowMap = false;

	/**
	 * Receives every service reply, because setupService wraps it in messengerFromPachira and each
	 * request uses that messenger as replyTo.
	 */
	private final ServiceHandler handlerFromPachira = new ServiceHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		accountId = app.getAccountId();
		
		// getInt returns 0 when the key is absent, and onVisitSelected ignores ids of 0 or less,
		// so a restore without a saved visit selects nothing.
		boolean firstCreate = (savedInstanceState == null);
		int defaultVisitId = 0;

		if (!firstCreate) {
			defaultVisitId = savedInstanceState.getInt("visitId");
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		_pagerAdapter = new VisitPagerAdapter(fragmentManager);

		// Map support is tied to Honeycomb or later: below that no map fragment is made and
		// viewVisitMap stays null.
		isHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		setupContextActions(isHoneycomb);

		View viewRightPane = findViewById(R.id.rightPane);
		// The layout decides the pane count: only layouts that contain rightPane are treated as
		// dual pane.
		isDualPane = (viewRightPane != null);

		boolean isMapPreferred = false;
		// isMapPreferred can be true only on Honeycomb or later in dual pane, so the map placed in
		// the left pane is always one created just below.
		if (isHoneycomb && isDualPane) {
			PreferenceManager.setDefaultValues(app, R.xml.prefs_general, false);
			isMapPreferred = app.getIsMapPreferred();
		}

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		if (firstCreate) {
			// getItem builds a new fragment on each call; position 0 gives VisitListFragment on
			// Honeycomb or later and VisitListFragmentPreHoneycomb below.
			viewVisitList = (VisitListInterface) _pagerAdapter.getItem(0);
			viewVisitList.setIsSolo(!isDualPane);

			if (isHoneycomb) {
				viewVisitMap = (VisitMapFragment) _pagerAdapter.getItem(1);
				viewVisitMap.setIsSolo(isDualPane ? false : true);
			}

			setLeftPane(fragmentTransaction, isMapPreferred);

			// In dual pane the right pane takes whichever of list and map is not on the left;
			// below Honeycomb with the list on the left, the right pane stays empty.
			if (isDualPane) {
				if (isMapPreferred) {
					fragmentTransaction.replace(R.id.rightPane, (Fragment) viewVisitList, KEY_VISIT_LIST_VIEW);
				}
				else if (isHoneycomb) {
					fragmentTransaction.replace(R.id.rightPane, viewVisitMap, KEY_VISIT_MAP_VIEW);
				}
			}
			// The saved search keyword is cleared only on a fresh start, not when the activity is
			// recreated.
			app.clearSearchString();

		}
		else {
			// Null when no detail fragment was showing before recreation.
			viewVisitDetail = (VisitDetailInterface)fragmentManager.findFragmentByTag(KEY_VISIT_DETAIL_VIEW);

			viewVisitList = (VisitListInterface)fragmentManager.findFragmentByTag(KEY_VISIT_LIST_VIEW);
			if (viewVisitList == null) {
				viewVisitList = (VisitListInterface) _pagerAdapter.getItem(0);
			} else {
				// A right pane fragment cannot be kept in single pane layout
				Fragment fragment = (Fragment)viewVisitList;
				if (!isDualPane && fragment.getId() == R.id.rightPane) {
					// The removal is committed and run at once so it is finished before the left
					// pane is rebuilt, and a new transaction is begun because a committed one
					// cannot be committed again.
					fragmentTransaction.remove(fragment);
					
					fragmentTransaction.commit();
					fragmentManager.executePendingTransactions();
					
					fragmentTransaction = fragmentManager.beginTransaction();
				}
			}

			if (isHoneycomb) {
				viewVisitMap = (VisitMapFragment)fragmentManager.findFragmentByTag(KEY_VISIT_MAP_VIEW);
				if (viewVisitMap == null) {
					viewVisitMap = (VisitMapFragment) _pagerAdapter.getItem(1);
				} else {
					Fragment fragment = viewVisitMap;
					if (!isDualPane && fragment.getId() == R.id.rightPane) {
						fragmentTransaction.remove(fragment);
						
						fragmentTransaction.commit();
						fragmentManager.executePendingTransactions();
						
						fragmentTransaction = fragmentManager.beginTransaction();
					}
				}
				// Solo mode depends on the current layout, so it is set again after every
				// recreation.
				viewVisitMap.setIsSolo(!isDualPane);
			}

			viewVisitList.setIsSolo(isDualPane ? false : true);
			// origin is null, so neither the list nor the map is told of the selection and no
			// detail is loaded; this only restores selectedVisitId.
			onVisitSelected(defaultVisitId, false, null);
		}

		// Commits the pane setup; on a restore this transaction may hold nothing.
		fragmentTransaction.commit();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new monitor is made on every resume, and onStop disconnects it; onStop assumes
		// onResume has already run. A resume without a stop first disconnects the previous one.
		if (locationMonitor != null) {
			locationMonitor.disconnect();
		}
		locationMonitor = new LocationMonitor(this);

	}

	@Override
	protected void onStop() {
		locationMonitor.disconnect();
		super.onStop();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt("visitId", selectedVisitId);
		outState.putInt("accountId", accountId);
    }

	/**
	* Inflates the action bar menu
	* */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both menu resources are inflated into the same menu, so the action bar shows the items
		// of both.
		getMenuInflater().inflate(R.menu.settings, menu);
		getMenuInflater().inflate(R.menu.logout, menu);
		return true;
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnValue = false;
    	
    	switch (item.getItemId()) {
        case R.id.menu_refresh:
            // The tapped item is passed on so it can show the progress view while the list loads.
            loadVisits(item);
        	returnValue = true;
            break;
        case R.id.menu_logout:
        	tryLogout();
        	returnValue = true;
        	break;
        case R.id.menu_search:
        	setSearchUI();
        	returnValue = true;
        	break;
        case R.id.menu_settings:
        	showSettings();
        	returnValue = true;
        	break;
        	}
    	return returnValue;
    }

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		
		if (viewVisitList != null) {
			// Hides the list content until the visit list reply arrives.
			viewVisitList.setListShown(false);
		}

		// Uses the last stored requester, which may be null, so a load that could not be sent
		// before the service connected is sent now.
		loadVisits(menuitemRefresh);
	}

    @Override
    public void onLocationMonitorConnected(Bundle connectionHint) {
        if (viewVisitMap != null) {
			// The map is prepared only once location services are connected.
			viewVisitMap.prepareMap();
		}
    }

	@Override
	public Location getLocation(boolean forceUpdate) {
		Location returnValue = null;

		if (locationMonitor != null) {
    		LocationRequest request = null;
    		// A forced update asks for a high accuracy request every 2000 ms, at most every 1000
    		// ms; otherwise the request is null and the monitor is called without one.
    		if (forceUpdate) {
    			request = LocationRequest.create();
    			request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    			request.setInterval(2000);
    			request.setFastestInterval(1000);
            }
    		
    		returnValue = locationMonitor.getLocation(request);
		}

		return returnValue;
	}

	@Override
	public Location getLocation() {
		return getLocation(false);
	}

    @Override
    public void onLocationChanged(Location location) {
        if (viewVisitDetail != null) {
			// Only a detail fragment receives location updates; the list and map do not.
			viewVisitDetail.updateLocation(location);
		}
    }

	@Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// The result code carries the visit id to reload
		if (requestCode == 745 && resultCode > 0) {			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// Reloads the detail for the visit id in resultCode three seconds after the
					// result arrives.
					loadVisitDetail(resultCode, null);
				}
			}, 3000);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onVisitSelected(int visitId, boolean updateDetail, Fragment origin) {
		// Only positive ids count as a selection; for example an id of 0 returns false and leaves
		// selectedVisitId and both views unchanged.
		boolean isSelectionHandled = visitId > 0;

		if (isSelectionHandled) {
			selectedVisitId = visitId;

			// The selection is copied to the other view only, never back to the one it came from.
			if ((origin instanceof VisitListInterface) && viewVisitMap != null) {
				viewVisitMap.setSelectedVisit(visitId);
			}

			if ((origin instanceof VisitMapFragment) && viewVisitList != null) {
				viewVisitList.setSelectedVisit(visitId);
			}

			// The detail is fetched from the service; it is shown only once the MSG_GET_VISIT
			// reply arrives.
			if (updateDetail) {
				loadVisitDetail(visitId, null);
			}
		}

		return isSelectionHandled;
	}

	private void setLeftPane(FragmentTransaction ft, boolean isMapPreferred) {
		if (isMapPreferred) {
			// Map first on the left when preferred, otherwise the list.
			ft.replace(R.id.leftPane, viewVisitMap, KEY_VISIT_MAP_VIEW);
		}
		else {
			ft.replace(R.id.leftPane, (Fragment)viewVisitList, KEY_VISIT_LIST_VIEW);
		}
	}

	@Override
	protected void setupService() {
		// Every reply to a request that sets replyTo to this messenger goes to
		// handlerFromPachira.handleMessage.
		messengerFromPachira = new Messenger(handlerFromPachira);
	}

	@Override
	public void onBackPressed() {
		// Three cases in order: a started visit asks before abandoning, a visible detail is popped
		// from the back stack, and at the task root the user is asked before logging out; anything
		// else gets the default back action.
		boolean isHandled = false;
		
		if (viewVisitDetail != null) {
			if (viewVisitDetail.getIsVisitStarted()) {
				isHandled = true;
				confirmAbandonVisit(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							abandonVisit();
						}
					}
				});
			}
				else if (((Fragment)viewVisitDetail).isVisible()) {
				isHandled = true;
				super.onBackPressed();
			}
		}
		
		if (!isHandled) {
			// Only at the task root does back lead to the exit question; otherwise the default
			// action returns to the earlier activity.
			if (isTaskRoot()) {
				isHandled = true;
				confirmExit(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								logout();
							}
						}
					});
			}
		}
		
		if (!isHandled) {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {

		// Logout is attempted only when the activity is finishing, not on recreation for a
		// configuration change.
		if (isFinishing()) {
			tryLogout();
		}
		super.onDestroy();
	}

	private void abandonVisit() {
		if (viewVisitDetail != null) {
			if (viewVisitDetail.getIsVisitStarted()) {
				// The cancel request goes to the service and the detail view is reset before the
				// default back action pops the detail.
				cancelVisit(selectedVisitId);
				viewVisitDetail.abandonVisit();
			}
		}

		super.onBackPressed();
	}

	private void confirmAbandonVisit(DialogInterface.OnClickListener clickListener) {
		HomeVisit.getWarningDialog(this).setMessage(getString(R.string.question_abandon_visit))
			.setPositiveButton(getString(R.string.message_yes), clickListener)
			.setNegativeButton(getString(R.string.message_no), null)
			.show();
	}

	private void confirmExit(DialogInterface.OnClickListener clickListener) {
		HomeVisit.getWarningDialog(this)
			.setMessage(String.format(getString(R.string.question_exit), getString(R.string.app_name)))
			.setPositiveButton(getString(R.string.message_yes), clickListener)
			.setNegativeButton(getString(R.string.message_no), null)
			.show();
	}

	@Override
	public void tryLogout() {
		// A started visit needs confirmation before logout; otherwise logout runs at once.
		if (viewVisitDetail != null && viewVisitDetail.getIsVisitStarted()) {
			confirmAbandonVisit(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						logout();
					}
				}
			});
		}
		else {
			logout();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupContextActions(boolean isHoneycomb) {
		if (isHoneycomb) {
			ActionBar actionBar = getActionBar();

			// The list navigation between the visit list and the map is set up only when allowMap
			// is true; otherwise the action bar uses standard navigation.
			if (allowMap) {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

				String[] visitViewTitles = new String[] {getString(R.string.menu_visit_list), getString(R.string.menu_visit_map)};

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, visitViewTitles);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		        ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
		            @Override
		            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		            	// Every navigation choice is accepted without changing the view.
		            	return true;
		            }
		        };

		        actionBar.setListNavigationCallbacks(adapter, navigationListener);
		        actionBar.setSelectedNavigationItem(1);

			}
			else {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}

		}
	}

	@SuppressLint("NewApi")
	@Override
	public void loadVisits(MenuItem requester) {
		// Stored so finishLoadVisits can clear the progress view when the reply or a send failure
		// ends the load.
		menuitemRefresh = requester;

		if (menuitemRefresh != null) {
			if (isHoneycomb) {
				menuitemRefresh.setActionView(R.layout.actionbar_indeterminate_progress);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.message_loading_visit_list), Toast.LENGTH_SHORT).show();
			}
		}
		
		try {
			// With no service connection nothing is sent here; onServiceConnected calls this again
			// with the stored menu item.
			if (messengerToPachira != null) {
				Message message  = Message.obtain(null, HomeVisitService.MSG_GET_VISITS);
				Bundle data = message.getData();
				data.putString("credential", app.getCredential());
				// Asks for the visits of the current day, formatted as a date only in the device's
				// default time zone.
				data.putString("visitDate", DateHelper.formatDate(new Date(), "yyyy-MM-dd", TimeZone.getDefault().getID()));

				message.replyTo = messengerFromPachira;

				messengerToPachira.send(message);				
			}
		} catch (RemoteException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.message_load_visits_failed), Toast.LENGTH_LONG).show();
			// A failed send ends the load at once, since no reply will arrive to clear the
			// progress view.
			finishLoadVisits();
		}
			
	}

	private void PrepareFilterSpinner() {
        // Spinner element
final Spinner spnr = (Spinner) findViewById(R.id.spinnerVisitFilter);

        // The spinner is optional: layouts without spinnerVisitFilter get no filter.
        if (spnr != null) {
            // Spinner Drop down elements
            String[] FilterValues = {"Remaining", "Completed", "All"};
            // Creating adapter for spinner
            ArrayAdapter<String> adapterFilterText = new ArrayAdapter<String>(this, R.layout.spinner_item, FilterValues);

            // Drop down layout style - list view with radio button
            adapterFilterText.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner, keeping the filter already chosen on a reload
            int selectedFilter = spnr.getSelectedItemPosition();
            spnr.setAdapter(adapterFilterText);
            // getSelectedItemPosition gives -1 when nothing is selected and 0 for Remaining, so
            // only Completed (1) or All (2) need to be selected again.
            if (selectedFilter > 0) {
                spnr.setSelection(selectedFilter);
            }

            /**
             * on change event of this spinner which is for Visit List filter
             */
            spnr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    // Also fires when the adapter is set, so the list is refiltered right away
                    // with the kept filter (Remaining at first).
                    String selectedFilterString = spnr.getSelectedItem().toString();
                    filterVisitList(selectedFilterString);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        }
    }

	private void SortVisitList(ArrayList<Visit> visit) {
        // Uses the natural order of Visit through its Comparable implementation.
        Collections.sort(visit);
        }

	private void filterVisitList(String FilterText )
	{
		/*
		 Filters the visit list by the selected FilterText and populates the list view:
		 Remaining = visits without an outcome,
		 Completed = visits with an outcome,
		 All = every visit
		 */

		boolean FilterTypeAll = FilterText.equalsIgnoreCase("all");

		// Any text other than All is checked next for Remaining, and every other text takes the
		// Completed branch, which keeps only visits with an outcome.
		if(!FilterTypeAll) {
			if (viewVisitList != null && _visits != null) {
				boolean FilterTypeRemaining = FilterText.equalsIgnoreCase("remaining");

				ArrayList<Visit> filteredVisitlist = new ArrayList<Visit>();
				
				// Walks the entries by index and reads each value by its key.
				for(int i=0;i<_visits.size();i++){
					int key = _visits.keyAt(i);
					Visit v = _visits.get(key);
					if (FilterTypeRemaining) {
						if (v.getOutcome() == null) {
							filteredVisitlist.add(v);
						}
					} else if (v.getOutcome() != null) {
						filteredVisitlist.add(v);
					}
                SortVisitList(filteredVisitlist);
				viewVisitList.changeData(filteredVisitlist, onRevisitButtonClickCall);
				}
			}
		} else {
			if (viewVisitList != null) {
                ArrayList<Visit> vList = asList(_visits);
                SortVisitList(vList);
				viewVisitList.changeData(vList, onRevisitButtonClickCall);
			}
		}
	}

	private static <C> ArrayList<C> asList(SparseArray<C> sparseArray) {
		   // A null array gives null rather than an empty list.
		   if (sparseArray == null) return null;
		   ArrayList<C> arrayList = new ArrayList<C>(sparseArray.size());
		   for (int i = 0; i < sparseArray.size(); i++)
		       arrayList.add(sparseArray.valueAt(i));
		   return arrayList;
	}

	private void populateVisitLists(ArrayList<Visit> visitList) {
		if (!isHoneycomb) {
			Toast.makeText(getApplicationContext(), getString(R.string.message_visits_loaded), Toast.LENGTH_SHORT).show();
		}

		if (viewVisitList != null) {
			// The list first gets the unfiltered data; the spinner set up at the end refilters it.
			viewVisitList.changeData(visitList, onRevisitButtonClickCall);
		}

		// _visits must be rebuilt before PrepareFilterSpinner runs, because the filter it triggers
		// reads _visits.
		_visits = VisitDataMapper.toSparseArray(visitList);

		if (viewVisitMap != null) {
			viewVisitMap.changeData(_visits);
		}
		PrepareFilterSpinner();
	}

	/**
	 * Sending the Pachira service request to the Send Revisit service
	 * @param visit The Visit object to be sent to server.
     */
	private void setupSendRevisitServiceMessage(Visit visit) {

        Message message;
        try {
            // The reply to MSG_POST_VISITS makes the handler reload the visit list.
            message = Message.obtain(null, HomeVisitService.MSG_POST_VISITS);
            Bundle paramData = message.getData();
            paramData.putString("credential", app.getCredential());
            paramData.putInt("referenceId", visit.getReferenceId());
            // Unlike the list request, this date carries the time of day, formatted in the
            // device's default time zone.
            paramData.putString("visitDate", DateHelper.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss",TimeZone.getDefault().getID()));
            paramData.putInt("visitId", visit.getVisitId());
            message.replyTo = messengerFromPachira;

            messengerToPachira.send(message);
        } catch (RemoteException ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

	}

	@SuppressLint("NewApi")
	private void finishLoadVisits() {
		if (menuitemRefresh != null) {
			if (isHoneycomb) {
				// Pre-Honeycomb loads showed a toast rather than an action view, so there is
				// nothing to clear there.
				menuitemRefresh.setActionView(null);
			}
		}
	}

	@Override
	public void getDirections(LatLng target) {
		Location currentLocation = getLocation();
		// Directions need a starting point, so without a location no request is sent.
		if (currentLocation == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.message_directions_start_unavailable), Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(getApplicationContext(), getString(R.string.message_retrieving_directions), Toast.LENGTH_SHORT).show();
			try {
				Message message  = Message.obtain(null, HomeVisitService.MSG_GET_DIRECTIONS);

				Bundle paramData = message.getData();
				// The request holds two waypoints, the current position first and the target
				// second; 10 is only the initial capacity.
				ArrayList<LatLng> coords = new ArrayList<LatLng>(10);
				coords.add(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
				coords.add(target);
				paramData.putParcelableArrayList(Directions.KEY_WAYPOINT_COORDS, coords);
				message.replyTo = messengerFromPachira;

				messengerToPachira.send(message);
			} catch (RemoteException e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}

	private void populateDirections(String jsonRoutes) {
		Toast.makeText(getApplicationContext(), getString(R.string.message_directions_retrieved), Toast.LENGTH_SHORT).show();

		if (viewVisitMap != null && isHoneycomb) {
			// The routes reach the map only on Honeycomb or later; earlier devices see just the
			// toast.
			viewVisitMap.showDirections(jsonRoutes);
		}

	}

	private void showVisitDetail(Visit visit) {
		Bundle arguments = new Bundle();
		arguments.putParcelable("visit", visit);

		VisitDetailFragment fragment = new VisitDetailFragment();
		fragment.setArguments(arguments);

		viewVisitDetail = fragment;

		// In single pane the detail replaces the list or map in the left pane.
		int container = isDualPane ? R.id.rightPane : R.id.leftPane;

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		try {
			// The reply may arrive after the state was saved; the detail is still shown, though a
			// restore from that saved state will not bring it back.
			transaction.replace(container, fragment, KEY_VISIT_DETAIL_VIEW)
			.addToBackStack(KEY_VISIT_DETAIL_VIEW)
			.commitAllowingStateLoss();
		} catch (Exception ex) {
			Crashlytics.logException(ex);
			ex.printStackTrace();
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void loadVisitDetail(int visitId, MenuItem requester) {
		menuitemRefresh = requester;

		// A toast stands in for the progress view when there is no menu item or the device is
		// below Honeycomb.
		if (menuitemRefresh != null && isHoneycomb) {
			menuitemRefresh.setActionView(R.layout.actionbar_indeterminate_progress);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.message_loading_visit_detail), Toast.LENGTH_SHORT).show();
		}

		try {
			Message message  = Message.obtain(null, HomeVisitService.MSG_GET_VISIT);

			Bundle data = message.getData();
			data.putString("credential", app.getCredential());
			data.putInt("visitId", visitId);
			message.replyTo = messengerFromPachira;

			// Without a service connection the message is not sent; the service is bound instead,
			// and onServiceConnected then loads the visit list.
			if (messengerToPachira != null) {
				messengerToPachira.send(message);
			} else {
				bindService(createServiceIntent(), this, 0);
			}
		} catch (RemoteException ex) {
			Crashlytics.logException(ex);
			ex.printStackTrace();
		}

	}

	@SuppressLint("NewApi")
	private void finishLoadVisit(boolean success, Visit visit)
	{
		if (menuitemRefresh != null && isHoneycomb) {
			menuitemRefresh.setActionView(null);
		}

		if (success)
		{
			// A successful reply without a visit, or with an id of 0 or less, is handled as a
			// visit that was not found.
			if (visit != null && visit.getVisitId() > 0)
			{
				// An existing detail fragment is updated in place, otherwise a new one is shown.
				if (isDetailsShowing() && viewVisitDetail != null) {
					viewVisitDetail.changeData( visit);
				} else {
					showVisitDetail(visit);
				}
			}
			else {
					// Visit not found: notify the user and reload the visit list
					Toast.makeText(this, getString(R.string.message_visit_not_found), Toast.LENGTH_LONG).show();
					loadVisits(menuitemRefresh);
					if (isDetailsShowing() && viewVisitDetail != null) {
						// The open detail is told the submit succeeded after the not-found reload
						// is requested.
						viewVisitDetail.processSubmitSuccess();
					}
			}
		}
		else {
			// Without a credential the session is treated as expired
			if(app.getCredential() == null)
			{
				Toast.makeText(this, getString(R.string.message_service_token_expired), Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, getString(R.string.message_load_visits_failed), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void showSettings() {
		Intent toSettingsActivity = new Intent(this, SettingsActivity.class);
		startActivity(toSettingsActivity);
	}
	
	private void setSearchUI() {
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.search_ui_custom);
		ImageButton btnSearch = (ImageButton) dialog.findViewById(R.id.btnSearch);
		final EditText txtSearch = (EditText) dialog.findViewById(R.id.etSearch);

		String strSavedKeyword = app.getSavedSearchString();

		if(strSavedKeyword !=null)
		{
			txtSearch.setText(strSavedKeyword);
		}
		txtSearch.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			public void onTextChanged(CharSequence s, int start,
					int before, int count){
				// Clears the validation error as soon as any text is typed.
				if(txtSearch.getText().length() > 0)
				{
					txtSearch.setError(null);
				}
			}
		});
		
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View viewInError = null;
				// The keyword must be at least three characters: an empty field gets the required
				// error, "ab" gets the length error, and "abc" passes.
				if (TextUtils.isEmpty(txtSearch.getText().toString())) {
					txtSearch.setError(getString(R.string.message_field_required));
					viewInError = txtSearch;
				}
				else if(txtSearch.getText().toString().length() < 3)
				{
					viewInError = txtSearch;
					txtSearch.setError(getString(R.string.error_search_less_characters));
				}
				if (viewInError == null){
					
					// The keyword is saved so the dialog shows it again next time, until onCreate
					// clears it on a fresh start.
					persistSearchKeyword(txtSearch.getText().toString());
					
					Intent toClientSearchActivity = new Intent(getBaseContext(), ClientSearchActivity.class);
					toClientSearchActivity.putExtra("searchKeyWord", txtSearch.getText().toString());
					toClientSearchActivity.putExtra("accountId", accountId);
					startActivity(toClientSearchActivity);
					// The dialog closes only after a valid search starts; an invalid entry keeps
					// it open with focus on the field.
					dialog.dismiss();
				}
				else {
					viewInError.requestFocus();
				}
				
			}
		});
		
		// Position the search dialog at the top, below the action bar
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		wmlp.gravity = Gravity.TOP | Gravity.LEFT;
		wmlp.copyFrom(dialog.getWindow().getAttributes());
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmlp.x = 0;
		wmlp.y = isHoneycomb ? 80: 35;
		dialog.show();
	}

	private void persistSearchKeyword(String value){
		app.setSearchString(value);
	}

	@Override
	public void loadDefaultPhoto(int visitId) {
		try {
			Message message = Message.obtain(null, HomeVisitService.MSG_GET_PHOTO);
			Bundle data = message.getData();
			// The reply passes only the first photo of the result to the detail view.
			data.putString("credential", app.getCredential());
			data.putInt("visitId", visitId);

			message.replyTo = messengerFromPachira;
			messengerToPachira.send(message);
		} catch (RemoteException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	private void populateDefaultPhoto(Photo photo) {

		// The photo is dropped when no detail fragment exists.
		if (viewVisitDetail != null) {
			viewVisitDetail.populateDefaultPhoto(photo);
		}
	}

	@Override
	public void startVisit(int visitId) {
		try {
			Message message  = Message.obtain(null, HomeVisitService.MSG_PUT_VISIT_START);
			Bundle data = message.getData();
			data.putString("credential", app.getCredential());
			data.putInt("visitId", visitId);
			// Uses the two-argument formatDate, with no time zone given, unlike the list and
			// revisit requests.
			data.putString("visitStart", DateHelper.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss"));
			message.replyTo = messengerFromPachira;
			messengerToPachira.send(message);

		} catch (RemoteException ex) {
			Crashlytics.logException(ex);
			ex.printStackTrace();
		}
	}

	private void finishStartVisit(boolean success) {
		if (!success) {
			Toast.makeText(this, getString(R.string.message_start_visit_failed), Toast.LENGTH_LONG).show();
		}

		// The detail is notified in both cases, after a failure toast when success is false.
		viewVisitDetail.startVisit(success);
	}

	private void cancelVisit(int visitId) {
		try {
			Message message = Message.obtain(null, HomeVisitService.MSG_PUT_VISIT_CANCEL);
			Bundle data = message.getData();
			data.putString("credential", app.getCredential());
			data.putInt("visitId", visitId);

			// MSG_PUT_VISIT_CANCEL has no case in ServiceHandler, so its reply only goes through
			// the 401 check and resets pingCount.
			message.replyTo = messengerFromPachira;

			messengerToPachira.send(message);

		} catch (RemoteException ex) {
			Crashlytics.logException(ex);
			ex.printStackTrace();
		}
	}

	@Override
	public void saveVisitOutcome(VisitOutcome outcome)	{
		// A null outcome sends nothing and leaves the detail waiting.
		if (outcome != null) {
			try {
				Message message = Message.obtain(null, HomeVisitService.MSG_PUT_VISIT_OUTCOME);
				Bundle data = message.getData();
				data.putString("credential", app.getCredential());
				data.putInt("visitId", outcome.getVisitId());
				data.putParcelable("visitOutcome", outcome);

				message.replyTo = messengerFromPachira;
				messengerToPachira.send(message);
			} catch (RemoteException e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}

	private void finishSaveOutcome() {
		viewVisitDetail.processSubmitSuccess();
	}

	private void failSaveOutcome() {
		Toast.makeText(this, getString(R.string.message_save_visits_failed), Toast.LENGTH_LONG).show();
		viewVisitDetail.processSubmitFail();
	}

	private boolean isDetailsShowing() {
		// True while a fragment tagged KEY_VISIT_DETAIL_VIEW is in the fragment manager, including
		// one kept on the back stack.
		return getSupportFragmentManager().findFragmentByTag(KEY_VISIT_DETAIL_VIEW) != null;
	}

	@Override
	public HomeVisit getApp() {
		return app;
	}

	private static class ServiceHandler extends InternalHandler<MainActivity> {
		/**
		 * Static, so the count is shared across all ServiceHandler instances: each ping reply adds
		 * one, and any reply other than ping or logout sets it back to 0.
		 */
		static int pingCount = 0;

		public ServiceHandler(MainActivity parent) {
			super(parent);
		}

		@Override
		public void handleMessage(Message message, MainActivity parent) {
			int what = message.what;
			Bundle responseData = message.getData();
			// The bundle needs the app's class loader to unmarshal the Visit and Photo parcelables
			// read below.
			responseData.setClassLoader(this.getClass().getClassLoader());

			int responseCode = responseData.getInt("responseCode");
			// A 401 response code on any reply logs out before the message type is looked at.
			if (responseCode == 401) {
				Toast.makeText(parent, parent.getString(R.string.message_service_token_expired), Toast.LENGTH_LONG).show();
				parent.logout(true);
			}
			else {
				boolean success = responseData.getBoolean("success", false);

				if (what != HomeVisitService.MSG_PING && what != HomeVisitService.MSG_LOGOUT) {
					// Any other reply resets the ping counter
					pingCount = 0;
				}

				switch (what) {
				case HomeVisitService.MSG_PING:
					// Ping again in 10 minutes
	                pingCount++;

	                Handler pingHandler = new Handler();
					Runnable pingRunnable = new Runnable() {
						@Override
						public void run() {
							parent.ping();
						}
					};

					// Each ping reply schedules the next ping, so pings keep repeating as long as
					// replies come back.
					pingHandler.postDelayed(pingRunnable, 600000);
					break;
				case HomeVisitService.MSG_GET_DIRECTIONS:
					if (success) {
						parent.populateDirections(responseData.getString("result"));
					}
					else {
						Toast.makeText(parent, parent.getString(R.string.message_failed), Toast.LENGTH_LONG).show();
						// Several failure cases below also send a ping right after showing the
						// error.
						parent.ping();
					}
					break;

				case HomeVisitService.MSG_GET_VISITS:
					if (success) {
						ArrayList<Visit> visitList = responseData.getParcelableArrayList("result");
						parent.populateVisitLists(visitList);
					}
					else {
						// The views keep their previous data.
						Toast.makeText(parent, parent.getString(R.string.message_load_visits_failed), Toast.LENGTH_LONG).show();
						parent.ping();
					}
					// Runs whether or not the load succeeded, so the progress view is always
					// cleared when the reply arrives.
					parent.finishLoadVisits();

					break;
				case HomeVisitService.MSG_POST_VISITS:
					// A revisit reply reloads the list without a menu item, so no progress view is
					// shown; success is not checked.
					parent.loadVisits(null);
					break;

				case HomeVisitService.MSG_GET_VISIT:
					parent.finishLoadVisit(success, (Visit) responseData.getParcelable("result"));
					break;
				case HomeVisitService.MSG_GET_PHOTO:
					if (success) {
						ArrayList<Photo> photos = responseData.getParcelableArrayList("result");
						if (photos != null && photos.size() > 0) {
							parent.populateDefaultPhoto(photos.get(0));
						}
					}
					else {
						Toast.makeText(parent, parent.getString(R.string.message_load_photos_failed), Toast.LENGTH_LONG).show();
						parent.ping();
					}
					break;
				case HomeVisitService.MSG_PUT_VISIT_START:
					parent.finishStartVisit(success);
					break;
				case HomeVisitService.MSG_PUT_VISIT_OUTCOME:
					if (success) {
						parent.finishSaveOutcome();
					}
					else {
						parent.failSaveOutcome();
						parent.ping();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	private class VisitPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Builds fragments on request; the activity calls getItem directly in onCreate to make the
		 * list and the map.
		 */
		public VisitPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			return VIEW_COUNT;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment returnValue = null;

			switch (position) {
			case 0:
				// Each call returns a new instance, so calling it twice gives two separate
				// fragments.
				returnValue = isHoneycomb ? new VisitListFragment() : new VisitListFragmentPreHoneycomb();
				break;
			case 1:
				returnValue = new VisitMapFragment();
				break;
			default:
				break;
			}

			return returnValue;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Points the activity's view fields at the fragment the manager actually holds, which
			// may be a restored one and not the one getItem made.
			Fragment returnValue = (Fragment)super.instantiateItem(container, position);

			if (returnValue instanceof VisitListInterface) {
				viewVisitList = (VisitListInterface)returnValue;
			}
			else if (returnValue instanceof VisitMapFragment) {
				viewVisitMap = (VisitMapFragment)returnValue;
			}
			
			return returnValue;
		}
	}
}
