/*
 * Shows a vehicle form for one visit and talks to HomeVisitService only through Messenger
 * messages. For an existing vehicle, onServiceConnected sends the load request, so the form can be
 * filled only after the service is bound. Each of the three requests goes through
 * sendServiceMessage, which hides the form behind the progress view. ServiceHandler then turns
 * each reply into filling the form, finishing the screen, or hiding the progress view again with a
 * toast.
 */
package com.bi.totalaccess.homevisit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bi.services.InternalHandler;
import com.bi.totalaccess.homevisit.HomeVisit;
import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Transportation;
import com.bi.totalaccess.homevisit.service.HomeVisitService;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adds a vehicle to a visit's client, or edits or deletes one. Started with the extra "visitId"
 * and, for an existing vehicle, "clientTransportationId", which is loaded with request 118. Save
 * sends 119 and Delete 120; on success the visit id is handed back as the result code.
 */
public class ClientTransportationAddActivity extends ServiceFragmentActivity
implements SecureActivityInterface {

	/**
	 * setupService wraps this handler in the Messenger sent as replyTo, so each reply to a request
	 * ends up in ServiceHandler.handleMessage.
	 */
	private final ServiceHandler handlerFromPachira = new ServiceHandler(this);

	/**
	 * Read from the intent, 0 when absent; sent with each save and handed back as the result code
	 * on success.
	 */
	private int _visitId;
	/**
	 * Zero means a new vehicle: no load is sent, Delete stays hidden, and the save carries id 0.
	 */
	private int _clientTransportationId;
	// True once the existing vehicle has been put into the form, so a re-bind does not reload it
	// over the user's edits.
	private boolean _isLoaded;

	private View _transportationUpdateForm;
	private View _transportation_change_progress;
	private TextView _tvProgressMessage;
	private EditText _etvMake;
	private EditText _etvModel;
	private EditText _etvModelYear;
	private EditText _etvColor;
	private Spinner _ddlState;
	/**
	 * Kept as a field because fillFormWithData may append a state and saveTransportation reads the
	 * selected entry back from it.
	 */
	private ArrayAdapter<String> _stateAdapter;
	private EditText _etvPlate;
	private CheckBox _ckbIsClientOwned;
	private CheckBox _ckbIsPrimary;
	private EditText _etvComments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_client_transportation_add);
		// The form layout is placed in the activity's container.
		getLayoutInflater().inflate(R.layout.fragment_client_transportation_add,
				(ViewGroup) findViewById(R.id.container), true);

		// Missing extras default to 0, which makes the screen an add form for a new vehicle.
		_visitId = getIntent().getIntExtra("visitId", 0);
		_clientTransportationId = getIntent().getIntExtra("clientTransportationId", 0);
		// Restored from onSaveInstanceState, so a recreated screen whose vehicle was already
		// filled in does not request it again in onServiceConnected.
		_isLoaded = savedInstanceState != null && savedInstanceState.getBoolean("isLoaded");

		_transportationUpdateForm = findViewById(R.id.transportationUpdateForm);
		_transportation_change_progress = findViewById(R.id.transportation_change_progress);
		_tvProgressMessage = (TextView) findViewById(R.id.tvProgressMessage);
		_etvMake = (EditText) findViewById(R.id.etvVehicleMake);
		_etvModel = (EditText) findViewById(R.id.etvVehicleModel);
		_etvModelYear = (EditText) findViewById(R.id.etvVehicleModelYear);
		_etvColor = (EditText) findViewById(R.id.etvVehicleColor);
		_ddlState = (Spinner) findViewById(R.id.ddlVehicleState);
		_etvPlate = (EditText) findViewById(R.id.etvVehiclePlate);
		_ckbIsClientOwned = (CheckBox) findViewById(R.id.ckbVehicleIsClientOwned);
		_ckbIsPrimary = (CheckBox) findViewById(R.id.ckbVehicleIsPrimary);
		_etvComments = (EditText) findViewById(R.id.etvVehicleComments);

		// The first entry is the caption and stands for "no state".
		List<String> states = new ArrayList<>();
		states.add(getString(R.string.state_list_caption));
		states.addAll(Arrays.asList(getResources().getStringArray(R.array.state_list)));
		_stateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, states);
		_stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_ddlState.setAdapter(_stateAdapter);

		// Progress starts hidden; sendServiceMessage shows it for each request.
		_transportation_change_progress.setVisibility(View.GONE);

		Button btnSave = (Button) findViewById(R.id.btnSaveTransportation);
		Button btnDelete = (Button) findViewById(R.id.btnDeleteTransportation);
		Button btnCancel = (Button) findViewById(R.id.btnCancelTransportation);

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTransportation();
			}
		});

		// Only an existing vehicle can be deleted.
		btnDelete.setVisibility(_clientTransportationId > 0 ? View.VISIBLE : View.GONE);
		// Deletion runs only after Yes is pressed; No has no listener and just closes the dialog.
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeVisit.getWarningDialog(ClientTransportationAddActivity.this)
						.setMessage(getString(R.string.question_delete_transportation))
						.setPositiveButton(getString(R.string.message_yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteTransportation();
								dialog.dismiss();
							}
						})
						.setNegativeButton(getString(R.string.message_no), null)
						.show();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without calling setResult, so the caller does not get the visit id back.
				finish();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the flag that onCreate reads back after recreation.
		outState.putBoolean("isLoaded", _isLoaded);
	}

	@Override
	protected void setupService() {
		// Builds the reply Messenger that sendServiceMessage attaches to each request.
		messengerFromPachira = new Messenger(handlerFromPachira);
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// Calls the base class first, then loads only an existing vehicle that has not been filled
		// in yet; e.g. id 42 with _isLoaded false sends one get request, while a re-bind after the
		// fill sends nothing.
		super.onServiceConnected(className, service);
		if (_clientTransportationId > 0 && !_isLoaded) {
			Bundle requestData = new Bundle();
			requestData.putInt("clientTransportationId", _clientTransportationId);
			sendServiceMessage(HomeVisitService.MSG_GET_VEHICLE, requestData, R.string.message_loading_transportation);
		}
	}

	@Override
	public void tryLogout() {
		// Logs out at once, with no confirmation step.
		logout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logout, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_logout:
			tryLogout();
			return true;
		default:
			// Items other than logout are left to other handlers.
			return false;
		}
	}

	private void saveTransportation() {
		// Position 0 is the caption, so no state is sent.
		int statePosition = _ddlState.getSelectedItemPosition();
		// Example: with the caption at 0, position 3 gives the third entry of R.array.state_list,
		// and positions past that list give a state appended by fillFormWithData.
		String state = statePosition > 0 ? _stateAdapter.getItem(statePosition) : null;

		// All texts are sent as typed, untrimmed and possibly empty; no field is checked before
		// sending.
		Transportation transportation = new Transportation(
				_clientTransportationId,
				_etvColor.getText().toString(),
				_etvComments.getText().toString(),
				_ckbIsClientOwned.isChecked(),
				_ckbIsPrimary.isChecked(),
				_etvMake.getText().toString(),
				_etvModel.getText().toString(),
				_etvModelYear.getText().toString(),
				_etvPlate.getText().toString(),
				state);

		Bundle requestData = new Bundle();
		requestData.putInt("visitId", _visitId);
		// The vehicle travels as a Parcelable inside the message Bundle, which is why
		// Transportation implements writeToParcel.
		requestData.putParcelable("transportation", transportation);
		sendServiceMessage(HomeVisitService.MSG_POST_TRANSPORTATION, requestData, R.string.message_saving_transportation);
	}

	private void deleteTransportation() {
		Bundle requestData = new Bundle();
		requestData.putInt("clientTransportationId", _clientTransportationId);
		// Only the vehicle id is sent; the visit id is still handed back on success by
		// finishWithMessage.
		sendServiceMessage(HomeVisitService.MSG_DELETE_TRANSPORTATION, requestData, R.string.message_deleting_transportation);
	}

	/**
	 * Sends a request with the credential added and shows the progress view with the given text.
	 */
	private void sendServiceMessage(int what, Bundle requestData, int progressMessageId) {
		// The text is set before the form fades out, so it is already correct when the progress
		// view appears.
		_tvProgressMessage.setText(progressMessageId);
		showProgress(true);
		try {
			// Message.obtain takes a message from the pool; requestData is copied in and the
			// credential is added last, so a "credential" key in requestData would be replaced.
			Message message = Message.obtain(null, what);
			Bundle data = message.getData();
			data.putAll(requestData);
			data.putString("credential", app.getCredential());
			// The reply Messenger travels with each message, so the answer reaches ServiceHandler.
			message.replyTo = messengerFromPachira;
			messengerToPachira.send(message);
		} catch (RemoteException e) {
			Crashlytics.logException(e);
			showProgress(false);
			e.printStackTrace();
		}
	}

	/**
	 * Copies each field into its widget and selects the matching state; it ends by setting
	 * _isLoaded, so later binds skip the load.
	 */
	private void fillFormWithData(Transportation transportation) {
		_etvMake.setText(transportation.getMake());
		_etvModel.setText(transportation.getModel());
		_etvModelYear.setText(transportation.getModelYear());
		_etvColor.setText(transportation.getColor());
		_etvPlate.setText(transportation.getPlate());
		_ckbIsClientOwned.setChecked(transportation.getIsClientOwner());
		_ckbIsPrimary.setChecked(transportation.getIsPrimary());
		_etvComments.setText(transportation.getComment());

		String state = transportation.getRegistrationState();
		int position = 0;
		if (state != null && state.trim().length() > 0) {
			// Starts at 1 to skip the caption, stops at the first match and compares trimmed text
			// without case, e.g. " ab " matches an entry "AB".
			for (int i = 1; i < _stateAdapter.getCount() && position == 0; i++) {
				if (state.trim().equalsIgnoreCase(_stateAdapter.getItem(i))) {
					position = i;
				}
			}
			// A state missing from the list is added, so saving does not drop it.
			if (position == 0) {
				_stateAdapter.add(state.trim());
				// The appended entry is last, e.g. 51 entries before adding gives position 51.
				position = _stateAdapter.getCount() - 1;
			}
		}
		// Position 0, the caption, is selected for a null or blank state.
		_ddlState.setSelection(position);
		_isLoaded = true;
	}

	private void finishWithMessage(int messageId) {
		// The application context is used because the activity finishes right after showing the
		// toast.
		Toast.makeText(getApplicationContext(), getString(messageId), Toast.LENGTH_SHORT).show();
		// The visit id as result code makes the caller reload the visit.
		setResult(_visitId);
		finish();
	}

	/**
	 * Below API 13 the views switch at once; from API 13 on they cross-fade over the system's
	 * short animation time.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Made visible before the fade so the alpha change can be seen; the end listener then
			// sets the final visibility, GONE when hiding.
			_transportation_change_progress.setVisibility(View.VISIBLE);
			_transportation_change_progress.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							_transportation_change_progress.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});

			// The form fades the opposite way to the progress view, so only one of them is shown
			// at the end.
			_transportationUpdateForm.setVisibility(View.VISIBLE);
			_transportationUpdateForm.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							_transportationUpdateForm.setVisibility(show ? View.GONE : View.VISIBLE);
						}
					});
		} else {
			_transportation_change_progress.setVisibility(show ? View.VISIBLE : View.GONE);
			_transportationUpdateForm.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Turns each service reply into a UI step on the activity passed to its constructor.
	 */
	private static class ServiceHandler extends InternalHandler<ClientTransportationAddActivity> {
		public ServiceHandler(ClientTransportationAddActivity parent) {
			super(parent);
		}

		@Override
		public void handleMessage(Message message, ClientTransportationAddActivity parent) {
			Bundle responseData = message.getData();
			// Needed to read the Transportation parcelables in "result".
			responseData.setClassLoader(getClass().getClassLoader());

			// A 401 from any request ends the session before the reply type is checked, and
			// nothing else in the reply is handled.
			if (responseData.getInt("responseCode") == 401) {
				Toast.makeText(parent, parent.getString(R.string.message_service_token_expired),
						Toast.LENGTH_LONG).show();
				parent.logout(true);
				return;
			}

			// A reply without "success" counts as failed.
			boolean success = responseData.getBoolean("success", false);

			switch (message.what) {
			case HomeVisitService.MSG_GET_VEHICLE: {
				if (success) {
					// Only the first vehicle of the list is used.
					List<Transportation> transportationList = responseData.getParcelableArrayList("result");
					if (transportationList == null || transportationList.isEmpty()
							|| transportationList.get(0) == null) {
						Toast.makeText(parent, parent.getString(R.string.message_transportation_info_not_found),
								Toast.LENGTH_LONG).show();
						// A successful reply without a vehicle closes the screen, just as a
						// failure does.
						parent.finish();
					} else {
						parent.fillFormWithData(transportationList.get(0));
						parent.showProgress(false);
					}
				} else {
					// Without the stored values a save would overwrite the vehicle, so the screen
					// closes.
					Toast.makeText(parent, parent.getString(R.string.message_failed_to_retrieve_transportation_info),
							Toast.LENGTH_LONG).show();
					parent.finish();
				}
				break;
			}
			case HomeVisitService.MSG_POST_TRANSPORTATION:
			case HomeVisitService.MSG_DELETE_TRANSPORTATION: {
				if (success) {
					// Save and delete share the success path and the failure message; only the
					// success toast differs.
					parent.finishWithMessage(message.what == HomeVisitService.MSG_POST_TRANSPORTATION
							? R.string.message_participant_vehicle_successful_save
							: R.string.message_participant_vehicle_successful_delete);
				} else {
					// On failure the form comes back with the user's entries intact, so they can
					// try again.
					parent.showProgress(false);
					Toast.makeText(parent, parent.getString(R.string.error_participant_vehicle_save_failed),
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			default:
				// Other message types are ignored, and the progress view stays as it is.
				break;
			}
		}
	}
}
