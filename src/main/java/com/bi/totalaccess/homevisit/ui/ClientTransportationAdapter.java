/*
 * Array adapter that binds each Transportation to a recycled ParticipantTransportationLayout row,
 * keeping its own reference to the given list for counting and lookup.
 */
package com.bi.totalaccess.homevisit.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bi.totalaccess.homevisit.model.Transportation;

import java.util.List;

public class ClientTransportationAdapter extends ArrayAdapter<Transportation> {

	private List<Transportation> _vehicles;
	private int _resourceId;
	private Context _context;


	public ClientTransportationAdapter(Context context, int resource, List<Transportation> objects) {
		super(context, resource, objects);
		this._resourceId = resource;
		this._context = context;
		this._vehicles = objects;
	}
	
	@Override
	public int getCount() {
		// A null list yields zero rows, and getItem then returns null, so the adapter tolerates
		// being built with null.
		return _vehicles != null ? _vehicles.size() : 0;
	}
	@Override
	public Transportation getItem(int position) {
		return _vehicles == null ? null : _vehicles.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Transportation trans = getItem(position);

		ParticipantTransportationLayout row;

		// If not a recycled view, inflate the view
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The cast requires the root of the resource layout to be a
			// ParticipantTransportationLayout; recycled views are reused as they are and simply
			// repopulated.
			row = (ParticipantTransportationLayout) mInflater.inflate(_resourceId, parent, false);
		} else {
			row = (ParticipantTransportationLayout) convertView;
		}
		//Populate the display
		row.populateDisplay(trans);

		return row;
	}

}
