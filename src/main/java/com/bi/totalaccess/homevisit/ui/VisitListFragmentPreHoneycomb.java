/*
 * List fragment for devices below API 11 that opens a floating context menu on a long press.
 * Opening the menu selects the pressed visit and reports it to the host. That stores
 * selectedVisitId for onContextItemSelected, which hands the chosen item to
 * handleListItemMenuSelection.
 */
package com.bi.totalaccess.homevisit.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Visit;

import java.util.List;

/**
 * Fragment for pre-Android 3.0 (Honeycomb) devices. It uses the context menu
 * for the visit actions.
 */
public class VisitListFragmentPreHoneycomb extends VisitListFragmentBase {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView lv = getListView();
        // Registering the list makes a long press on a row call onCreateContextMenu.
        registerForContextMenu(lv);

        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        Visit   selectedVisit;
        AdapterView.AdapterContextMenuInfo menuInfoAdapter = (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (menuInfoAdapter != null) {
            Activity activity = getActivity();
            if (activity != null) {

                // Selection happens before the menu is inflated, so selectedVisitId is already set
                // when an item is picked.
                selectedVisit = _visitListAdapter.getItem(menuInfoAdapter.position);
                setSelectedVisit(selectedVisit.getVisitId());

                if (host.onVisitSelected(selectedVisitId, false, this)) {
                    _visitListAdapter.notifyDataSetChanged();
                }

                MenuInflater menuInflater = activity.getMenuInflater();
                menuInflater.inflate(R.menu.context_visit, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return this.handleListItemMenuSelection(item, selectedVisitId);
    }

    @Override
    protected void populateAdapter(List<Visit> visitList) {
        int visitCount;

        // Adds the visits one at a time with add, in list order.
        visitCount = visitList.size();
        for (int visitIndex = 0; visitIndex < visitCount; visitIndex++) {
            _visitListAdapter.add(visitList.get(visitIndex));
        }
    }
}
