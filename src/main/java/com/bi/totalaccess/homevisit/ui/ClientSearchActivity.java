/*
 * Searches visits by keyword and lets the user schedule, revisit or reassign a visit from the
 * results. The keyword arrives as the searchKeyWord intent extra. onCreate first binds an adapter
 * over no results, and when the service connects a MSG_GET_SEARCH request is sent; ServiceHandler
 * handles the reply and rebuilds the list. Buttons in each row send MSG_POST_VISITS or
 * MSG_PUT_VISIT_REASSIGNMENT through the same reply messenger, and a successful reply closes the
 * activity. A new search restarts the activity with the new keyword. Each request shows the
 * progress view with a message before sending and hides it on a send failure or when the reply
 * arrives.
 */
package com.bi.totalaccess.homevisit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bi.core.DateHelper;
import com.bi.services.InternalHandler;
import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Visit;
import com.bi.totalaccess.homevisit.service.HomeVisitService;
import com.bi.totalaccess.homevisit.util.ActionSlideExpandableListView;
import com.crashlytics.android.Crashlytics;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ClientSearchActivity extends ServiceFragmentActivity implements
        SecureActivityInterface {
    /**
     * Latest results: null until a successful search reply, and set back to null on a failed
     * search or after a visit is added.
     */
    private List<Visit> _visitList = null;
    /**
     * Taken from the intent and sent unchanged with each search request; it is null when the extra
     * is absent.
     */
    private String _searchKeyword;
    private final ServiceHandler handlerFromPachira = new ServiceHandler(this);
    private SearchResultListAdapter srAdapter;
    private TextView _progressMessageView;
    private View _search_result_progress;
    private View _search_result_view;
    private ImageButton _btnSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_result);
        _searchKeyword = this.getIntent().getStringExtra("searchKeyWord");
        _search_result_progress = findViewById(R.id.search_result_progress);
        _progressMessageView = (TextView) findViewById(R.id.search_progress_message);
        _search_result_view = findViewById(R.id.list);
        // Called with the still-null list so the list view has an adapter and action listener
        // before any reply; the no-results toast is skipped because the list is null, not empty.
        processSearchResults(_visitList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.refresh, menu);
        inflater.inflate(R.menu.search, menu);
        inflater.inflate(R.menu.logout, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                refreshSearchResult();
                handled = true;
                break;
            case R.id.menu_logout:
                tryLogout();
                handled = true;
                break;
            case R.id.menu_search:
                setSearchUI();
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Resends the search with the current keyword; it does not read the search dialog.
     */
    private void refreshSearchResult() {
        setupSendServiceMessage();
    }

    /**
     * Stores the keyword in app-level state so it is kept outside this activity instance.
     */
    private void persistSearchKeyword(String keyword) {
        app.setSearchString(keyword);
    }

    /**
     * Opens a dialog prefilled with the current keyword. The click handler requires a non-empty
     * keyword of at least three characters: "ab" gets the too-short error and focus. "abc" is
     * stored in app state and written into this activity's intent as searchKeyWord, then the
     * activity finishes and restarts with that intent, so onCreate reads the new keyword.
     */
    private void setSearchUI() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.search_ui_custom);

        _btnSearch = (ImageButton) dialog.findViewById(R.id.btnSearch);

        final EditText txtSearch = (EditText) dialog.findViewById(R.id.etSearch);
        // Clears the error as soon as the field holds any text, so an error shown by the click
        // handler goes away while the user types.
        txtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtSearch.getText().length() > 0) {
                    txtSearch.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtSearch, InputMethodManager.SHOW_IMPLICIT);
        txtSearch.setText(_searchKeyword);

        _btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focusView = null;

                // Check if the search keyword is empty
                if (TextUtils.isEmpty(txtSearch.getText().toString())) {
                    txtSearch
                            .setError(getString(R.string.message_field_required));
                    focusView = txtSearch;
                } else {
                    txtSearch.setError(null);
                }

                // Require at least three characters
                if (focusView == null && txtSearch.getText().toString().length() < 3) {
                    focusView = txtSearch;
                    txtSearch
                            .setError(getString(R.string.error_search_less_characters));
                } else if (focusView == null) {
                    txtSearch.setError(null);
                }

                if (focusView == null) {
                    persistSearchKeyword(txtSearch.getText().toString());
                    // getIntent returns the intent that started this activity, so the restarted
                    // instance keeps its other extras as well.
                    Intent i = getIntent();
                    i.putExtra("searchKeyWord", txtSearch.getText().toString());
                    finish();
                    startActivity(i);
                    dialog.dismiss();
                } else {
                    txtSearch.requestFocus();
                }
            }
        });

        // Places the dialog at the top-left at full width, offset 80 pixels down from the top.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        wmlp.gravity = Gravity.TOP | Gravity.START;
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.x = 0; // x position
        wmlp.y = 80; // y position
        dialog.show();
    }

    @Override
    public void tryLogout() {
        logout();
    }

    /**
     * Builds a new adapter over the given list, which may be null, and wires the two row action
     * buttons. Only an empty non-null list shows the no-results toast here.
     */
    private void processSearchResults(List<Visit> searchRawResult) {
        srAdapter = new SearchResultListAdapter(this,
                R.layout.search_result_row_layout, searchRawResult);

        final ActionSlideExpandableListView list = (ActionSlideExpandableListView) findViewById(R.id.list);
        list.setAdapter(srAdapter);

        list.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View listView, View buttonView, int position) {
                // Declared final because the confirmation dialog's callback uses it later.
                final Visit visitToAdd = (Visit) list.getItemAtPosition(position);

                switch (buttonView.getId()) {
                    case R.id.btnAssignVisit:
                        // A visit id of zero or less means the result has no visit yet, so it is
                        // scheduled at once. A positive id already has a visit, so the user must
                        // confirm reassignment first; choosing No sends nothing.
                        if (visitToAdd.getVisitId() <= 0) {
                            setupSendScheduleServiceMessage(visitToAdd);
                        } else {
                            new AlertDialog.Builder(listView.getContext())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(
                                            R.string.message_visit_reassignment_alert_title)
                                    .setMessage(
                                            R.string.message_visit_reassignment_alert)
                                    .setPositiveButton(R.string.message_yes,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    setupSendReassignmentServiceMessage(visitToAdd);
                                                }
                                            }).setNegativeButton(R.string.message_no, null)
                                    .show();
                        }
                        break;

                    case R.id.btnRevisit:
                        setupSendRevisitServiceMessage(visitToAdd);
                        break;
                }
            }
        }, R.id.btnAssignVisit, R.id.btnRevisit);

        if (searchRawResult != null && searchRawResult.size() <= 0) {
            Toast.makeText(this, getString(R.string.message_no_search_result),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Schedules a new visit: sends the result's referenceId and the current time, formatted as
     * yyyy-MM-dd'T'HH:mm:ss in the device's default time zone, with no visitId.
     */
    private void setupSendScheduleServiceMessage(Visit visit) {
        showProgress(true, getString(R.string.message_visit_adding));

        try {
            Message msg = Message.obtain(null, HomeVisitService.MSG_POST_VISITS);
            Bundle msgData = msg.getData();
            msgData.putString("credential", app.getCredential());
            msgData.putInt("referenceId", visit.getReferenceId());
            msgData.putString("visitDate", DateHelper.formatDate(
                    new Date(), "yyyy-MM-dd'T'HH:mm:ss",
                    TimeZone.getDefault().getID()));
            msg.replyTo = messengerFromPachira;
            messengerToPachira.send(msg);
        } catch (RemoteException e) {
            Crashlytics.logException(e);
            showProgress(false, "");
            e.printStackTrace();
        }
    }

    /**
     * Sends the same command and fields as scheduling plus the existing visitId, so its reply
     * arrives as MSG_POST_VISITS and gets the same handling.
     */
    private void setupSendRevisitServiceMessage(Visit visit) {
        showProgress(true, getString(R.string.message_visit_adding));

        try {
            Message msg = Message.obtain(null, HomeVisitService.MSG_POST_VISITS);
            Bundle msgData = msg.getData();
            msgData.putString("credential", app.getCredential());
            msgData.putInt("referenceId", visit.getReferenceId());
            msgData.putString("visitDate", DateHelper.formatDate(
                    new Date(), "yyyy-MM-dd'T'HH:mm:ss",
                    TimeZone.getDefault().getID()));
            msgData.putInt("visitId", visit.getVisitId());
            msg.replyTo = messengerFromPachira;
            messengerToPachira.send(msg);
        } catch (RemoteException e) {
            Crashlytics.logException(e);
            showProgress(false, "");
            e.printStackTrace();
        }
    }

    /**
     * Sends the visit's referenceId and visitId with the signed-in account id as officerId, so the
     * visit is reassigned to the current user.
     */
    private void setupSendReassignmentServiceMessage(Visit visit) {
        showProgress(true, getString(R.string.message_visit_reassigning));

        try {
            Message msg = Message.obtain(null, HomeVisitService.MSG_PUT_VISIT_REASSIGNMENT);
            Bundle msgData = msg.getData();
            msgData.putString("credential", app.getCredential());
            msgData.putInt("referenceId", visit.getReferenceId());
            msgData.putInt("visitId", visit.getVisitId());
            msgData.putInt("officerId", app.getAccountId());
            msg.replyTo = messengerFromPachira;
            messengerToPachira.send(msg);
        } catch (RemoteException e) {
            Crashlytics.logException(e);
            showProgress(false, "");
            e.printStackTrace();
        }
    }

    /**
     * A search request is sent on each service connection, using the keyword read in onCreate.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        setupSendServiceMessage();
    }

    private void setupSendServiceMessage() {
        // Progress is shown before sending and hidden again if the send fails, since no reply will
        // arrive then.
        showProgress(true, getString(R.string.message_loading_search_results));

        try {
            Message msg = Message.obtain(null, HomeVisitService.MSG_GET_SEARCH);
            Bundle msgData = msg.getData();
            msgData.putString("credential", app.getCredential());
            msgData.putString("searchKeyWord", _searchKeyword);
            msg.replyTo = messengerFromPachira;
            messengerToPachira.send(msg);
        } catch (RemoteException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            showProgress(false, "");
        }
    }

    /**
     * Builds the reply messenger from the handler; every request in this activity sets it as
     * msg.replyTo.
     */
    @Override
    protected void setupService() {
        messengerFromPachira = new Messenger(handlerFromPachira);
    }

    /**
     * Clears the cached results, shows a confirmation and closes the activity. The toast uses the
     * application context because the activity finishes right after.
     */
    private void processAfterAddingVisit() {
        _visitList = null;
        Toast.makeText(this.getApplicationContext(),
                getString(R.string.message_visit_added), Toast.LENGTH_SHORT).show();
        this.finish();
    }

    /**
     * The message text is set only on the API 13 and later path, where both views are made visible
     * and then faded in opposite directions, and the end listeners set the final visibility. For
     * example, show=true ends with the progress view VISIBLE at alpha 1 and the list GONE. Older
     * versions switch visibility at once and ignore the message.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show, String displayMessage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            _progressMessageView.setText(displayMessage);

            _search_result_progress.setVisibility(View.VISIBLE);
            _search_result_progress.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            _search_result_progress
                                    .setVisibility(show ? View.VISIBLE
                                            : View.GONE);
                        }
                    });

            _search_result_view.setVisibility(View.VISIBLE);
            _search_result_view.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            _search_result_view
                                    .setVisibility(show ? View.GONE
                                            : View.VISIBLE);
                        }
                    });
        } else {
            _search_result_progress.setVisibility(show ? View.VISIBLE : View.GONE);
            _search_result_view.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private static class ServiceHandler extends InternalHandler<ClientSearchActivity> {
        public ServiceHandler(ClientSearchActivity parent) {
            super(parent);
        }

        @Override
        public void handleMessage(Message msg, ClientSearchActivity parent) {
            int messageCommand = msg.what;
            Bundle msgBundle = msg.getData();
            // The class loader is set so the Visit parcelables in the result list can be
            // unmarshalled.
            msgBundle.setClassLoader(getClass().getClassLoader());
            int responseCode = msgBundle.getInt("responseCode");

            if (responseCode == 401) {
                Toast.makeText(parent,
                        parent.getString(R.string.message_service_token_expired),
                        Toast.LENGTH_LONG).show();

                parent.logout(true);

                return;
            }

            boolean success = msgBundle.getBoolean("success", false);

            switch (messageCommand) {
                case HomeVisitService.MSG_GET_SEARCH:
                    if (success) {
                        parent._visitList = msgBundle
                                .getParcelableArrayList("result");
                        parent.processSearchResults(parent._visitList);
                    } else {
                        // On failure the list is rebuilt over null, so processSearchResults shows
                        // no toast of its own; the long no-results toast comes from here instead.
                        parent.showProgress(false, "");

                        parent._visitList = null;
                        parent.processSearchResults(parent._visitList);
                        Toast.makeText(
                                parent,
                                parent.getString(R.string.message_no_search_result), Toast.LENGTH_LONG)
                                .show();
                    }

                    parent.showProgress(false, "");
                    break;

                case HomeVisitService.MSG_POST_VISITS:
                    if (success) {
                        // processAfterAddingVisit finishes the activity; the showProgress call
                        // after this branch still runs on the finishing instance.
                        parent.processAfterAddingVisit();
                    } else {
                        parent.showProgress(false, "");
                        Toast.makeText(
                                parent,
                                parent.getString(R.string.message_schedule_visits_failed), Toast.LENGTH_LONG)
                                .show();
                    }

                    parent.showProgress(false, "");
                    break;

                case HomeVisitService.MSG_PUT_VISIT_REASSIGNMENT:
                    if (success) {
                        // A confirmed reassignment is treated the same as an added visit: a
                        // confirmation toast, then the activity closes.
                        parent.processAfterAddingVisit();
                    } else {
                        parent.showProgress(false, "");
                        Toast.makeText(
                                parent,
                                parent.getString(R.string.message_visit_reassigning_failed), Toast.LENGTH_LONG)
                                .show();
                    }

                    parent.showProgress(false, "");
                    break;
            }
        }
    }
}
