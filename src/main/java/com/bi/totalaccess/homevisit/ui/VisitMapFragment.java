/*
 * Shows visits as coloured markers on a Google map held in a retained fragment, lets the user
 * select one, and draws a driving route to it. The host activity must implement both host
 * interfaces, which onAttach checks. The host supplies visit data through changeData, the current
 * location through hostLocation, and directions JSON through showDirections. changeData rebuilds
 * the markers and two lookup maps, then fits the camera. Marker clicks go through setSelectedVisit
 * and back to the host, and info-window clicks open an action mode whose items call the host. The
 * selected id, last marker, route and camera position are shared across these methods.
 */
package com.bi.totalaccess.homevisit.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bi.location.LocationMonitorHostInterface;
import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Address;
import com.bi.totalaccess.homevisit.model.Directions;
import com.bi.totalaccess.homevisit.model.Visit;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A {@link Fragment} displaying a map of the specified {@link Visit}s.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VisitMapFragment extends SupportMapFragment {

	/**
	 * Bundle key for the camera position written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_CAMERA_POSITION = "cameraPosition";

	/**
	 * Bundle key for the flattened route points, saved and restored the same way so prepareMap can
	 * redraw the route.
	 */
	private static final String KEY_LAST_ROUTE = "lastRoute";

	/**
	 * Kept so the anonymous listeners and the action mode callback can hand this fragment to the
	 * host, since inside those inner classes `this` is the inner object.
	 */
	private final Fragment _thisFragment;

	private GoogleMap _visitMap;

	/**
	 * Hues are degrees on the colour wheel passed to BitmapDescriptorFactory.defaultMarker; the
	 * selected visit uses this one and all others use HUE_UNSELECTED_MARKER.
	 */
	private final static float HUE_SELECTED_MARKER = 210.0f;

	private final static float HUE_UNSELECTED_MARKER = 270.0f;

	/**
	 * Padding in pixels kept between the fitted bounds and the map edge.
	 */
	private final static int MAP_PADDING = 60;

	/**
	 * After auto-fitting, a zoom above this is pulled back. For example, a single visit and no
	 * location give one-point bounds, which would zoom in very far, so the zoom is set to 12.
	 */
	private final static float MAP_ZOOM_MAX = 12.0f;

	/**
	 * Visits last passed to changeData; after the first call it is never null.
	 */
	private SparseArray<Visit> _visits;

	/**
	 * Marker whose info window was shown last; the directions action uses its position as the
	 * destination.
	 */
	private Marker _lastMarker;

	private Polyline _lastRoute;

	/**
	 * Last known camera position; it is replaced on every auto-fit and captured again in onPause.
	 */
	private CameraPosition cameraPosition;

	Location _currentLocation;

	private VisitListHostInterface hostList;

	private LocationMonitorHostInterface hostLocation;

	/**
	 * Nested class Visit with a Marker.
	 * 
	 */
	private final class MapVisit {
		public Visit getVisit() {
			return visit;
		}

		public void setVisit(Visit visit) {
			// Both setters reject null, so every MapVisit holds a visit and a marker, and
			// setSelectedVisit can call marker methods without checking.
			if (visit == null) throw new IllegalArgumentException();
			this.visit = visit;
		}

		private Visit visit;

		public Marker getMarker() {
			return marker;
		}

		public void setMarker(Marker marker) {
			if (marker == null) throw new IllegalArgumentException();
			this.marker = marker;
		}

		private Marker marker;

		public MapVisit(Visit visit, Marker marker) {
			setVisit(visit);
			setMarker(marker);
		}
	}

	/**
	 * Visit id to visit and marker for what is on the map now; together with markersToVisitIds it
	 * forms a two-way lookup that changeData rebuilds as a pair.
	 */
	private SparseArray<MapVisit> mapVisits = new SparseArray<MapVisit>();
	/**
	 * Reverse lookup, so a clicked Marker can be turned back into its visit id.
	 */
	private HashMap<Marker, Integer> markersToVisitIds = new HashMap<Marker, Integer>();

	/**
	 * Id of the selected visit; 0 is treated as no selection.
	 */
	private int _selectedVisitId = 0;
	private boolean _isSolo = false;

	/**
	 * Open contextual action mode, or null; it is checked before one is started, so at most one is
	 * open.
	 */
	private ActionMode _actionMode;
	private ActionMode.Callback _actionModeCallback = new ActionMode.Callback()
	{

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
		{
			Activity activity = getActivity();
			boolean success = false;
			if (activity != null)
			{
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.context_visit_map, menu);
				success = true;
			}
			// Returning false cancels the mode when the fragment is no longer attached.
			return success;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// False tells the framework the menu was not changed.
			return false;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
		{
			Activity activity = getActivity();
			boolean success = false;
			if (activity != null)
			{
				switch(item.getItemId())
				{
					case R.id.menu_visit_detail:

						// The mode is closed only if the host reports that it handled the
						// selection.
						success = hostList.onVisitSelected(_selectedVisitId, true, _thisFragment);
						break;
					case R.id.menu_directions:
						hostList.getDirections(_lastMarker.getPosition());
						success = true;
						break;
					default:
						break;
				}
				if (success)
				{
					// finish leads to onDestroyActionMode, which clears _actionMode so a later
					// info-window click can open a new mode.
					mode.finish();
				}
			}
			return success;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			_actionMode = null;
		}
		
	};
	
	/**
	 * Construct the map fragment saving its state on rotation.
	 */
	public VisitMapFragment() 
	{
		// The instance survives configuration changes, so the visits, selection and route fields
		// outlive rotation.
		setRetainInstance(true);
		_thisFragment = this;
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		// Fails at attach time if either interface is missing, because both casts below and every
		// later host call depend on them.
		if (!(activity instanceof VisitListHostInterface)) 
		{
			throw new ClassCastException("Activity must implement interface VisitListCallbacks.");
		}
		if (!(activity instanceof LocationMonitorHostInterface)) 
		{
			throw new ClassCastException("Activity must implement interface LocationCallbacks.");
		}
		hostList = (VisitListHostInterface) activity;
		hostLocation = (LocationMonitorHostInterface) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Restore the previous map position so it isn't reset
		if (savedInstanceState != null)
		{
			// The fragment's own keys are taken out before the bundle reaches
			// SupportMapFragment.onCreate.
			cameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);
			savedInstanceState.remove(KEY_CAMERA_POSITION);

			routePoints = savedInstanceState.getParcelableArrayList(KEY_LAST_ROUTE);
			savedInstanceState.remove(KEY_LAST_ROUTE);
		}
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// The view returned by super is not used; the layout inflated here holds the nested map
		// fragment with id visitMap.
		View view = inflater.inflate(R.layout.fragment_visit_map, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		// Map setup waits for the view because the visitMap fragment comes from the layout just
		// inflated.
		prepareMap();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Visits are requested again on every resume; null marks a request that did not come from
		// the refresh item.
		hostList.loadVisits(null);
	}

	@Override
	public void onDestroyView()
	{
		//Remove all of our map offerings for visits
		mapVisits.clear();

		try
		{
			// Takes out the nested map fragment. Any exception, for example with no activity, is
			// logged to Crashlytics, and super.onDestroyView still runs.
			SupportMapFragment f = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.visitMap);
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.remove(f);
			ft.commit();
		}
		catch(Exception ex)
		{
			Crashlytics.logException(ex);
		}
		super.onDestroyView();

	}

	@Override
	public void onPause() 
	{
		if (_visitMap != null)
		{
			// The position is captured while the map still exists, so onSaveInstanceState has it.
			cameraPosition = _visitMap.getCameraPosition();
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_CAMERA_POSITION, cameraPosition);
		outState.putParcelableArrayList(KEY_LAST_ROUTE, routePoints);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// Inflates the refresh item only if nothing else has added it, so the menu never shows it
		// twice.
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		if (refreshItem == null)
		{
			inflater.inflate(R.menu.refresh, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Activity activity = getActivity();
		boolean success = false;
		if (activity != null)
		{
			switch (item.getItemId()) 
			{
				case R.id.menu_refresh:
					hostList.loadVisits(item);
					success = true;
					break;
				default:
					// Unhandled items return false so the activity or other fragments can handle
					// them.
					success = false;
			}
		}
		
		return success;
	}

	/**
	 * Searches for the map fragment and initializes it for good measure
	 */
	public void prepareMap()
	{
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			SupportMapFragment f = null;
			// The map comes from the nested fragment, not from this SupportMapFragment. If the
			// fragment or its map is missing, no listeners are set, but visits are still
			// requested.
			f = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.visitMap);

			if (f == null)
			{
				_visitMap = null;

			}
			else 
			{
				_visitMap = f.getMap();
			}

			if (_visitMap != null)
			{
				// repaint drawings
				if (routePoints != null)
				{
					// Redraws a route restored from the bundle or kept across view recreation.
					drawRoute(routePoints);
				}
				
				_visitMap.setMyLocationEnabled(true);
				_visitMap.setTrafficEnabled(true);
				_visitMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
				{
					@Override
					public boolean onMarkerClick(Marker marker)
					{
						// An unknown marker becomes id 0, which clears any current selection
						// unless a visit is stored under id 0.
						Integer id = markersToVisitIds.get(marker);
						int visitId;
						if (id == null)
							visitId = 0;
						else
							visitId = id;
						setSelectedVisit(visitId);

						hostList.onVisitSelected(visitId, false, _thisFragment);
						// Returning true stops the map's default handling, which would centre the
						// camera and open the window; setSelectedVisit opens the window instead.
						return true;
					}
				});

				_visitMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
				{
					@Override
					public void onInfoWindowClick(Marker marker)
					{
						if (_actionMode == null)
						{
							_actionMode = getActivity().startActionMode(_actionModeCallback);
						}
					}
				});
			}
			hostList.loadVisits(null);
		}
	}

	private void positionCamera(CameraPosition cameraPosition)
	{
		Activity activity = getActivity();
		// A given position is animated to. With none, the camera fits the current location plus
		// every visit with an address, and the zoom is capped at MAP_ZOOM_MAX.
		if (activity != null && _visitMap != null)
		{
			CameraUpdate cu;
			if (cameraPosition != null)
			{
				cu = CameraUpdateFactory.newCameraPosition(cameraPosition);
				_visitMap.animateCamera(cu);
			}
			else // Auto position and zoom!
			{
				// Try to fit all markers onto the screen.
				LatLngBounds.Builder llb = new LatLngBounds.Builder();
				// LatLngBounds.Builder.build throws when no point was included, so the camera
				// moves only after at least one point was added.
				boolean mustMove = false;

				_currentLocation = hostLocation.getLocation();
				if (_currentLocation != null) 
				{
					LatLng loc = new LatLng(_currentLocation.getLatitude(), _currentLocation.getLongitude());
					llb.include(loc);
					mustMove = true;
				}

				if (_visits != null)
				{
					int visitCount = _visits.size();
					for (int i = 0; i < visitCount; ++i)
					{
						Visit v = _visits.valueAt(i);
						Address address = v.getAddress();
						if (address != null)
						{
							LatLng ap = address.getAddressPoint();
							llb.include(ap);
							mustMove = true;
						}
					}
				}

				if (mustMove)
				{
					cu = CameraUpdateFactory.newLatLngBounds(llb.build(), MAP_PADDING);
					// Moved at once, not animated, so the position read next is the new one that
					// the zoom cap below is checked against.
					_visitMap.moveCamera(cu);
					cameraPosition = _visitMap.getCameraPosition();
					// Limit how far the bounding box may zoom in
					if (cameraPosition != null) 
					{
						if (cameraPosition.zoom > MAP_ZOOM_MAX)
						{
							cu = CameraUpdateFactory.zoomTo(MAP_ZOOM_MAX);
							_visitMap.moveCamera(cu);
							cameraPosition = _visitMap.getCameraPosition();
						}
					}
				}
			}
			// Stores the result, which stays null when there was nothing to fit.
			this.cameraPosition = cameraPosition;
		}
	}

	private void positionCamera()
	{
		// Used by changeData, so every data change re-fits the camera and replaces any saved
		// position.
		positionCamera(null);
	}

	private void showInfoWindow(Marker marker)
	{
		if (marker != null)
		{
			if (_lastMarker != null)
			{
				// Hide any previous windows first. Prevents
				// cluttered looking map.
				if (!marker.equals(_lastMarker))
				{
					_lastMarker.hideInfoWindow();
				}
			}
			marker.showInfoWindow();
			_lastMarker = marker;
		}
	}

	private void removeMarkers()
	{
		// Only removes the markers from the map; the caller clears the collections afterwards.
		final int visitCount = mapVisits == null ? 0 : mapVisits.size();
		for (int i = 0; i < visitCount; ++i)
		{
			MapVisit mv = mapVisits.valueAt(i);
			if (mv != null)
			{
				Marker marker = mv.getMarker();
				if (marker != null)
				{
					marker.remove();
				}
			}
		}
	}

	private void changeData() 
	{
		// Remove existing data
		removeMarkers();
		// Cleared only after removeMarkers, which walks mapVisits to find the markers.
		mapVisits.clear();
		markersToVisitIds.clear();

		// Add new data
		Activity activity = getActivity();
		if (activity != null && _visitMap != null)
		{
			Marker selectedMarker = null;
			if (_visits != null)
			{
				final int visitCount = _visits.size();
				for (int i = 0; i < visitCount; ++i)
				{
					Visit v = _visits.valueAt(i);
					if (v != null)
					{
						int visitId = v.getVisitId();
						float hue = visitId == _selectedVisitId ? HUE_SELECTED_MARKER : HUE_UNSELECTED_MARKER;
						Address address = v.getAddress();
						if (address != null)
						{
							LatLng coord = address.getAddressPoint();
							Marker marker = _visitMap.addMarker(
									new MarkerOptions()
									.position(coord)
									.title(v.getClientName())
									.icon(BitmapDescriptorFactory.defaultMarker(hue)));
							marker.setSnippet(address.getAddress1());

							// If the selected visit has no address, selectedMarker stays null and
							// showInfoWindow does nothing.
							if (visitId == _selectedVisitId)
								selectedMarker = marker;

							MapVisit mapVisit = new MapVisit(v, marker);
							mapVisits.put(visitId, mapVisit);
							markersToVisitIds.put(marker, visitId);
						}
					}
				}
				// Reopens the selected visit's info window after the rebuild.
				showInfoWindow(selectedMarker);
			}
			positionCamera();
		}
	}

	public void changeData(SparseArray<Visit> visits) 
	{
		// Set passed in data to be the current _visits data.
		_visits = visits == null ? new SparseArray<Visit>() : visits;

		changeData();
	}

	public void setSelectedVisit(int visitId) 
	{
		// Switching to a different id recolours the old marker, resets the selection and removes
		// the route. The new id is then selected only if it has a marker; otherwise the selection
		// stays 0. Selecting the current id again just reopens its window.
		if ((_selectedVisitId != 0) && (_selectedVisitId != visitId))
		{
			// Unselect and recolor any previous map marker
			if (mapVisits != null)
			{
				MapVisit mv = mapVisits.get(_selectedVisitId);
				if (mv != null)
				{
					Marker marker = mv.getMarker();
					marker.setIcon(BitmapDescriptorFactory.defaultMarker(HUE_UNSELECTED_MARKER));
				}
			}

			// Set current selection to null and remove last route
			_selectedVisitId = 0;
			if (_lastRoute != null)
			{
				// Clearing routePoints keeps the bundle and prepareMap from bringing the old route
				// back.
				routePoints = null;
				_lastRoute.remove();
			}
		}

		if (mapVisits != null)
		{
			MapVisit mv = mapVisits.get(visitId);
			if (mv != null)
			{
				_selectedVisitId = visitId;
				Marker marker = mv.getMarker();
				marker.setIcon(BitmapDescriptorFactory.defaultMarker(HUE_SELECTED_MARKER));
				showInfoWindow(marker);
			}
		}
	}

	public void showDirections(String directions) 
	{
		// Parse the JSON data in the background then draw the directions
		ParseDirectionsTask parserTask = new ParseDirectionsTask();
		// JSON is parsed off the UI thread; onPostExecute runs on the main thread, where the map
		// may be changed.
		parserTask.execute(directions);
	}

	private final class ParseDirectionsTask extends AsyncTask<String, Integer, List<List<List<LatLng>>>> 
	{	
		@Override
		protected List<List<List<LatLng>>> doInBackground(String... jsonData) {

			Directions directions = new Directions();
			// Only the first string passed to execute is parsed.
			List<List<List<LatLng>>> routes =  directions.parseJsonDirections(jsonData[0]);
			return routes;
		}

		@Override
		protected void onPostExecute(List<List<List<LatLng>>> routes) {
			// Stored so the route is saved in the bundle and redrawn by prepareMap.
			routePoints = extractRoutePoints(routes);
			drawRoute(routePoints);
		}
	}

	/**
	 * Flattened points of the current route, or null when there is none.
	 */
	private ArrayList<LatLng> routePoints;

	private void drawRoute(ArrayList<LatLng> routePoints) 
	{
		// The old line goes even when no new one can be drawn, for example when detached or
		// without a map.
		if (_lastRoute != null)
		{
			_lastRoute.remove();
		}
		Activity activity = getActivity();
		if (activity != null && _visitMap != null && routePoints != null)
		{
			// Draws an 8-pixel line with z-index 99, so it sits above overlays with a lower
			// z-index, in blue at alpha 200 of 255, so it is partly see-through.
			PolylineOptions lineOpt = new PolylineOptions().addAll(routePoints).width(8).zIndex(99).color(Color.argb(200, 49, 182, 235));
			_lastRoute = _visitMap.addPolyline(lineOpt);
		}
	}

	private ArrayList<LatLng> extractRoutePoints(List<List<List<LatLng>>> routes) 
	{
		// Flattens routes, then legs, then points into one list in order. Two routes, each with
		// one three-point leg, give six points drawn as a single polyline. Null routes give an
		// empty list, not null.
		ArrayList<LatLng> routePoints = new ArrayList<LatLng>();

		if (routes != null)
		{
			int routeCount = routes.size();
			for (int routeIndex = 0; routeIndex < routeCount; ++routeIndex)
			{
				List<List<LatLng>> legs = routes.get(routeIndex);
				if (legs != null)
				{
					int legCount = legs.size();
					for (int legIndex = 0; legIndex < legCount; ++legIndex)
					{
						routePoints.addAll(legs.get(legIndex));
					}
				}
			}
		}
		return routePoints;
	}

	public boolean getIsSolo() 
	{
		// Only stored and returned within this class.
		return _isSolo;
	}

	public void setIsSolo(boolean isSolo) 
	{
		this._isSolo = isSolo;
	}
}
