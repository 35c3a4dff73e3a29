/*
 * Collects a username and password and logs in through the bound HomeVisitService. attemptLogin
 * checks that both fields are filled, shows the spinner and sends MSG_LOGIN with
 * handlerFromPachira's messenger as replyTo. PachiraHandler reads the returned Session and calls
 * either failLogin, which maps a fail code to a status message, or persistToPreferences followed
 * by finishLogin. finishLogin stores the credential and, when the password expires soon, shows a
 * warning at most once per five hours before starting MainActivity and finishing this screen.
 */
package com.bi.totalaccess.homevisit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bi.core.DateHelper;
import com.bi.services.InternalHandler;
import com.bi.totalaccess.homevisit.HomeVisit;
import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Session;
import com.bi.totalaccess.homevisit.service.HomeVisitService;
import com.crashlytics.android.Crashlytics;

import java.util.Date;
import java.util.TimeZone;

public class LoginActivity extends ServiceFragmentActivity {
	
	private final PachiraHandler handlerFromPachira = new PachiraHandler(this);
	/**
	 * username holds the last submitted value; priorUsername keeps the one loaded at start so
	 * persistToPreferences can tell whether the user changed.
	 */
	private String username;
	private String priorUsername;
	private EditText _usernameView;
	private EditText _passwordView;
	private View _loginProgressView;
	private View _loginView;
	private TextView _loginStatusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		username = app.getUsername();
		priorUsername = username;
		
		_usernameView = (EditText) findViewById(R.id.username);
		_usernameView.setText(username);

		_passwordView = (EditText) findViewById(R.id.password);
		_passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				boolean handled = false;
				// The Done action or an Enter key (IME_NULL) submits the form just like the login
				// button.
				if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
					attemptLogin();
					handled = true;
				}
				return handled;
			}
		});
		// Focus starts on the password when a saved username is present, otherwise on the
		// username.
		if (username == null || username.trim().length() == 0) {
			_usernameView.requestFocus();
		} else {
			_passwordView.requestFocus();
		}

		_loginView = findViewById(R.id.login_form);
		_loginProgressView = findViewById(R.id.login_progress);

		_loginStatusView = (TextView) findViewById(R.id.login_status);
		_loginStatusView.setText(null);

		TextView versionView = (TextView) findViewById(R.id.app_version);
		versionView.setText(String.format("Version %s", app.getVersionName()));

		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Restores the form each time the screen returns to the foreground, so a spinner left from
		// an earlier attempt does not stay up.
		showProgress(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled without any action being taken.
		return true;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
	}

	@Override
	protected void setupService() {
		messengerFromPachira = new Messenger(handlerFromPachira);
	}

	private void attemptLogin() {
		
		_usernameView.setError(null);
		_passwordView.setError(null);
		_loginStatusView.setText("");

		username = _usernameView.getText().toString();
		String password = _passwordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Both checks run so each empty field gets its own error; when both are empty, focus lands
		// on the password because it is checked last.
		if (TextUtils.isEmpty(username)) {
			_usernameView.setError(getString(R.string.message_field_required));
			focusView = _usernameView;
			cancel = true;
		}
		if (TextUtils.isEmpty(password)) {
			_passwordView.setError(getString(R.string.message_field_required));
			focusView = _passwordView;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			showProgress(true);
			try {
				// The reply to this request returns to handlerFromPachira via replyTo.
				Message message = Message.obtain(null, HomeVisitService.MSG_LOGIN);
				Bundle requestData = message.getData();
				requestData.putString("username", username);
				requestData.putString("password", password);
				message.replyTo = messengerFromPachira;
				messengerToPachira.send(message);
			} catch (RemoteException e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				showProgress(false);
				// On a send failure the message is set as an error on the status view rather than
				// as its text.
				_loginStatusView.setError(getString(R.string.message_login_service_failed));
			}
		}
	}

	/**
	 * Cross-fades the spinner and form on API 13 and later, with end listeners fixing the final
	 * visibility; older versions just toggle visibility.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			_loginProgressView.setVisibility(View.VISIBLE);
			_loginProgressView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							_loginProgressView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			_loginView.setVisibility(View.VISIBLE);
			_loginView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							_loginView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			_loginProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			_loginView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
	private void persistToPreferences() {
		// The comparison ignores case, so a change of capitalization alone keeps the stored name
		// and warning time; a different user clears the warned-at time so they get their own
		// expiry warning. If no prior name was stored, equalsIgnoreCase(null) is false and the
		// name is saved.
		if (!username.equalsIgnoreCase(priorUsername)) {
			app.setUsername(username);
			app.clearPasswordExpiryWarnedAt();
		}
	}
	
	private void persistPopupShownToPreference(Date value) {
		app.setPasswordExpiryWarnedAt(value);
	}
	
	private boolean shouldShowPasswordExpiryWarning() {
		boolean shouldShow = true;
		Date lastShown = app.getPasswordExpiryWarnedAt();
		// With no recorded warning the answer is true; otherwise a warning shown more than 5 hours
		// ago allows another, so 6 hours gives true and 3 hours gives false.
		if (lastShown != null) {
			if (DateHelper.hoursDifference(lastShown, new Date()) > 5) {
				shouldShow = true;
			} else {
				shouldShow = false;
			}
		}
		return shouldShow;
	}
	
	private void launchMainActivity(final int accountId) {
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		i.putExtra("accountId", accountId);
		startActivity(i);
		finish();
	}
	
	private void finishLogin(final int accountId, String token, String stringPasswordExpiry) {
		HomeVisit app = (HomeVisit) getApplication();
		// The credential is saved and the password field cleared before any navigation, so the
		// field is empty if this screen is shown again.
		app.setCredential(accountId, token);
		_passwordView.setText(null);

		if (stringPasswordExpiry == null) {
			launchMainActivity(accountId);
		} else {
			// The expiry string must match MM/dd/yyyy HH:mm; a null expiry skipped this check and
			// went straight to MainActivity.
			Date passwordExpiry = DateHelper.parse(stringPasswordExpiry, "MM/dd/yyyy HH:mm");
			Date today = new Date();
			
			long hours = DateHelper.hoursDifference(today, passwordExpiry);
			// A difference of 120 hours or less, such as 48, may show the warning; a larger one
			// clears the recorded warning time so the next near-expiry login warns at once.
			if (hours <= 120) {
				if (shouldShowPasswordExpiryWarning()) {
					String message = String.format(getString(R.string.message_password_expiring),
							DateHelper.formatDate(passwordExpiry, "EEE MMM d HH:mm", TimeZone.getDefault().getID()));
					
					AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
					// The dialog cannot be cancelled, so Close is the only way on; it records the
					// time and only then opens MainActivity.
					confirmDialogBuilder
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.message_warning)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.action_close), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id){
							persistPopupShownToPreference(new Date());
							launchMainActivity(accountId);
						}
					}).show();
				} else {
					launchMainActivity(accountId);
				}
			} else {
				this.app.clearPasswordExpiryWarnedAt();
				launchMainActivity(accountId);
			}
		}
	}
	
	private void failLogin(int failCode) {
		showProgress(false);
		String message;
		// Codes 2, 3, 4 and 7 map to inactive, locked, expired and already-logged-in messages, -1
		// to a service failure, and anything else to unknown credentials; for example 0 shows
		// unknown credentials.
		switch (failCode) {
		case 2:
			message = getString(R.string.message_account_inactive);
			break;
		case 3:
			message = getString(R.string.message_account_locked);
			break;
		case 4:
			message = getString(R.string.message_password_expired);
			break;
		case 7:
			message = getString(R.string.message_already_logged_in);
			break;
		case -1:
			message = getString(R.string.message_login_service_failed);
			break;
		default:
			message = getString(R.string.message_unknown_credentials);
			break;
		}
		_loginStatusView.setText(message);
		_usernameView.requestFocus();
	}

	private static class PachiraHandler extends InternalHandler<LoginActivity> {
		public PachiraHandler(LoginActivity parent) {
			super(parent);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message message, LoginActivity parent) { 
			int what = message.what;
			Bundle responseData = message.getData();

			// Replies without data are ignored, which leaves the spinner showing.
			if (responseData == null) {
				return;
			}
			
			responseData.setClassLoader(getClass().getClassLoader());
			boolean success = responseData.getBoolean("success", false);

			switch (what) {
			case HomeVisitService.MSG_LOGIN: {
				// failCode stays -1, shown as a service failure, when the call fails or returns no
				// Session; a Session without a token supplies its own fail code.
				int failCode = -1;
				if (success) {
					Session session = responseData.getParcelable("result");
					if (session != null) {
						String token = session.getToken();
						failCode = session.getFailCode();
						if (token == null) {
							parent.failLogin(failCode);
						} else {
							// Persisting first means a changed user's old warned-at time is
							// cleared before finishLogin reads it through
							// shouldShowPasswordExpiryWarning.
							parent.persistToPreferences();
							parent.finishLogin(session.getAccountId(), token, session.getPasswordExpiry());
						}
					} else {
						parent.failLogin(failCode);
					}
				} else {
					parent.failLogin(failCode);
				}
				break;
			}
			default:
				break;
			}
		}
	}
}
