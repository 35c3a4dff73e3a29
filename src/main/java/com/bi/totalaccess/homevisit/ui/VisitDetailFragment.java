/*
 * Shows one home visit and runs its workflow, from start request through case-number verification
 * to submitting the outcome. The host activity supplies the visit and decides whether a visit may
 * start; its answer comes back through startVisit. The client-present checkbox and the
 * verification spinner decide whether the outcome needs a scanned or skipped case number before
 * submit is enabled. submitVisit copies the residence edit fields into the outcome and hands it to
 * the host. The fields visit, visitOutcome, isVisitStarted and isClientPresent hold the shared
 * state that every UI refresh reads, and they are saved to and restored from the instance-state
 * bundle.
 */
package com.bi.totalaccess.homevisit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bi.core.StringHelper;
import com.bi.location.LocationMonitorHostInterface;
import com.bi.totalaccess.homevisit.HomeVisit;
import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.DeviceLocation;
import com.bi.totalaccess.homevisit.model.Photo;
import com.bi.totalaccess.homevisit.model.Residence;
import com.bi.totalaccess.homevisit.model.ResidenceType;
import com.bi.totalaccess.homevisit.model.Visit;
import com.bi.totalaccess.homevisit.model.VisitOutcome;
import com.bi.totalaccess.homevisit.util.ImageUtility;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.integration.android.IntentIntegratorSupportV4;
import com.google.zxing.integration.android.IntentResult;

import java.util.Date;

public class VisitDetailFragment extends Fragment implements VisitDetailInterface {
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; the visit and outcome use the
	 * literal keys "visit" and "visitOutcome".
	 */
	private static final String KEY_VISIT_STARTED = "isVisitStarted";
	private static final String KEY_CLIENT_PRESENT = "isClientPresent";
	/**
	 * Case-number verification codes stored on the outcome; any value above UNVERIFIED counts as
	 * already verified.
	 */
	private static final int UNVERIFIED = 0;
	private static final int VIA_SCAN = 1;
	private static final int VIA_ENTRY = 2;
	private static final int VIA_SKIP = 3;
	/**
	 * Compared case-insensitively with the scanner's reported format name; any other format is
	 * rejected with a message instead of being validated.
	 */
	private static final String BARCODE_FORMAT = "CODE_39";
	/**
	 * Upper bound checked when the liveable-area text is parsed in submitVisit.
	 */
	private static final int LIVEABLE_AREA_MAX = 20000;
	
	/**
	 * Set in onAttach; verifyLocation also casts it to LocationMonitorHostInterface, which
	 * onAttach has already checked.
	 */
	protected VisitDetailHostInterface host;
	private Visit visit;
	private VisitOutcome visitOutcome;
	private boolean isVisitStarted; // procedural state
	private boolean isClientPresent; // business rules state
	/**
	 * Chosen by the verification spinner and not saved to the bundle; setCaseNumberVerificationUi
	 * shows the scan group only when this is VIA_SCAN, and the entry group otherwise.
	 */
	private int caseNumberVerifiedVia;
	
	private IntentIntegratorSupportV4 zxScanner; // barcode scanner
	
	private TextView tvwDetailProgramStage;
	private TextView tvwDetailNextOfficeVisit;
	private TextView tvwDetailNextCourtHearing;
	private TextView labelStartVisit;
	private TextView tvwVisitOutcomeResult;
	private CheckBox checkboxIsClientPresent;
	private Button btnStartVisit;
	private TextView labelLocationVerified;
	private TextView labelCaseNumberVerified;
	private ViewGroup groupVerifyCaseNumber;
	private TextView _tvwAlienNumber;
	private ParticipantTransportationLayout groupParticipantTransportation;
	private Button btnShowAllTransportation;
	private Button btnAddTransportation;
	private Button btnScanBadge;
	private Button btnVerifyCaseNumber;
	private ViewGroup groupVisitOutcome;
	private ViewGroup groupResidenceDetail;
	private ViewGroup groupScanCaseNumber;
	private ViewGroup groupEnterCaseNumber;
	
	private ViewGroup groupResidenceEdit;
	private VisitDetailItemLayout viewVisitDetailItem;
	private ImageView ivwClientPhoto;
	private TextView tvwLinkToPersnalContacts;
	private View separatorBeforeResidenceDetail;
	private View separatorVerifyCaseNumber;
	private ImageButton btnRefreshLocation;
	private Spinner spinVerifyCaseNumber;
	private ViewGroup groupVisitActions;
	private Button btnSubmitVisit;
	private Button btnCancelVisit;
	private EditText editVisitComment;
	
	// residence detail fields
	private TextView tvwResidenceType;
	private TextView tvwLiveableArea;
	private TextView tvwResidenceNote;
	private TextView tvwBedroomCount;
	private TextView tvwClientIsOwner;

	// residence edit fields
	private CheckBox checkboxClientIsOwner;
	private EditText editLiveableArea;
	private EditText editResidenceNote;
	private Spinner spinResidenceType;
	private Spinner spinBedroomCount;
	private View separatorBeforeResidenceEdit;
	
	// Address Edit Button
	private ImageButton btnEditAddress;
	
	/**
	 * On first creation the visit comes from the fragment arguments and its outcome is taken from
	 * it, so an already visited record shows its result. On recreation the state comes from the
	 * keys written by onSaveInstanceState. The scanner is rebuilt in both cases so that scan
	 * results return to this fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean isOnCreate = savedInstanceState == null;
		
		if (isOnCreate) {

			Bundle args = this.getArguments();
			if (args != null) {
				visit = (Visit)args.get("visit");
				if (visit != null) {
					visitOutcome = visit.getOutcome();
				}
			}
		} else {
			visit = (Visit)savedInstanceState.getParcelable("visit");
			visitOutcome = (VisitOutcome)savedInstanceState.getParcelable("visitOutcome");
			isClientPresent = savedInstanceState.getBoolean(KEY_CLIENT_PRESENT, false);
			isVisitStarted = savedInstanceState.getBoolean(KEY_VISIT_STARTED, false);
		}
		
		zxScanner = new IntentIntegratorSupportV4(this);
	}

	/**
	 * Both interface checks run before the cast, so a host that lacks location monitoring fails
	 * here at attach time rather than later in verifyLocation.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof VisitDetailHostInterface)) {
			throw new ClassCastException("Activity must implement VisitDetailHostInterface.");
		}
		if (!(activity instanceof LocationMonitorHostInterface)) {
			throw new ClassCastException("Activity must implement LocationClientHostInterface.");
		}
				
		this.host = (VisitDetailHostInterface)activity;
	}

	/**
	 * Binds every view and wires its listeners. The client-present checkbox, the start button and
	 * the submit button begin disabled, and setUiForVisitOutcome or the validation trigger enables
	 * them once the visit is populated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_visit_detail, container, false);
	
		viewVisitDetailItem = (VisitDetailItemLayout) contentView.findViewById(R.id.layoutVisitDetailItem);
		
		tvwDetailProgramStage = (TextView)contentView.findViewById(R.id.tvwDetailProgramStage);
		tvwDetailNextOfficeVisit = (TextView)contentView.findViewById(R.id.tvwDetailNextOfficeVisit);
		tvwDetailNextCourtHearing = (TextView)contentView.findViewById(R.id.tvwDetailNextCourtHearing);
		
		labelStartVisit = (TextView)contentView.findViewById(R.id.labelStartVisit);
		tvwVisitOutcomeResult = (TextView)contentView.findViewById(R.id.tvwVisitOutcomeResult);
		checkboxIsClientPresent = (CheckBox)contentView.findViewById(R.id.checkboxIsClientPresent);
		checkboxIsClientPresent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each toggle stores the new presence and redraws the whole outcome section, which
				// also refreshes verification visibility and submit enablement.
				isClientPresent = ((CheckBox)v).isChecked();
				setUiForVisitOutcome(isClientPresent);
			}
		});
		checkboxIsClientPresent.setEnabled(false);

		btnStartVisit = (Button)contentView.findViewById(R.id.btnStartVisit);
		btnStartVisit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestVisitStart();
			}
		});
		btnStartVisit.setEnabled(false);
		
		groupVisitOutcome = (ViewGroup)contentView.findViewById(R.id.layoutVisitOutcome);
		labelLocationVerified = (TextView)contentView.findViewById(R.id.labelLocationVerified);
		groupResidenceDetail =  (ViewGroup)contentView.findViewById(R.id.layoutResidenceDetail);
		separatorBeforeResidenceDetail = contentView.findViewById(R.id.separatorBeforeResidenceDetail);
		btnRefreshLocation = (ImageButton)contentView.findViewById(R.id.btnRefreshLocation);
		btnRefreshLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkLocation();
			}
		});
		
		separatorVerifyCaseNumber = contentView.findViewById(R.id.separatorVerifyCaseNumber);
		groupVerifyCaseNumber = (ViewGroup)contentView.findViewById(R.id.layoutVerifyCaseNumber);
		labelCaseNumberVerified = (TextView)contentView.findViewById(R.id.labelCaseNumberVerified);
		groupScanCaseNumber = (ViewGroup)contentView.findViewById(R.id.layoutScanCaseNumber);
		_tvwAlienNumber = (TextView)contentView.findViewById(R.id.tvwAlienNumber);
		groupParticipantTransportation = (ParticipantTransportationLayout)contentView.findViewById(R.id.layoutParticipantTransportation);
		btnAddTransportation = (Button)contentView.findViewById(R.id.btnAddVehicle);
		btnShowAllTransportation = (Button)contentView.findViewById(R.id.btnShowAllVehicles);
		// All Transportation List Click Handler
		btnShowAllTransportation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Started through the hosting activity with request code 745, so the result is
				// delivered to that activity, not to this fragment's onActivityResult.
				Toast.makeText(getActivity(), getString(R.string.toast_loading_transportation_list), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(getActivity(), ClientTransportationActivity.class);
				intent.putExtra("visitId", visit.getVisitId());
				((Activity)view.getContext()).startActivityForResult(intent, 745);
			}
		});
		
		// All Transportation Add Click Handler
		btnAddTransportation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), ClientTransportationAddActivity.class);
				intent.putExtra("visitId", visit.getVisitId());
				((Activity)view.getContext()).startActivityForResult(intent, 745);
			}
		});
		
		// Spinner position 0 is scan and position 1 is skip. onItemSelected maps by comparing the
		// text with the scan string, so any other entry becomes VIA_SKIP.
		final String [] verifyChoices = new String[] {
				getString(R.string.action_scan),
				getString(R.string.action_skip)
		};
		
		ArrayAdapter<String> adapterVerifiedVia = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, verifyChoices);
		adapterVerifiedVia.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinVerifyCaseNumber = (Spinner)contentView.findViewById(R.id.spinVerifyCaseNumber);
		spinVerifyCaseNumber.setAdapter(adapterVerifiedVia);
		spinVerifyCaseNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				final String selection = verifyChoices[position];
				if (selection.equals(getString(R.string.action_scan))) {
					caseNumberVerifiedVia = VIA_SCAN;
				} else {
					caseNumberVerifiedVia = VIA_SKIP;
				}
				// Passing null clears any earlier scan error while the groups are re-shown for the
				// new method.
				setCaseNumberVerificationUi(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		btnScanBadge = (Button)contentView.findViewById(R.id.btnScanBadge);
		btnScanBadge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// disable the button so that a scan cannot be started twice
				btnScanBadge.setEnabled(false);
				// Clears the previous scan text and error so that a stale mismatch is not shown
				// while the new scan runs.
				_tvwAlienNumber.setText(null);
				_tvwAlienNumber.setError(null);
				
				Toast.makeText(getActivity(), getString(R.string.message_starting_scan), Toast.LENGTH_SHORT).show();

				// The result returns through onActivityResult to handleBarcodeResult; the button
				// is enabled again when setCaseNumberVerificationUi next shows the scan group.
				zxScanner.initiateScan();
			}
		});
		
		btnVerifyCaseNumber = (Button)contentView.findViewById(R.id.btnVerifyCaseNumber);
		btnVerifyCaseNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabled so the skip cannot be triggered twice. validateCaseNumber accepts any
				// value for VIA_SKIP, so the string is never compared.
				btnVerifyCaseNumber.setEnabled(false);
				String caseNumber="SKIPPING";
				validateCaseNumber(VIA_SKIP, caseNumber);
			}
		});
		groupEnterCaseNumber = (ViewGroup)contentView.findViewById(R.id.layoutEnterCaseNumber);
		
		editVisitComment = (EditText)contentView.findViewById(R.id.editVisitComment);
		groupVisitActions = (ViewGroup)contentView.findViewById(R.id.layoutVisitActions);
		btnSubmitVisit = (Button)contentView.findViewById(R.id.btnSubmitVisit);
		btnSubmitVisit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitVisit();
			}
		});
		// Stays disabled until setUiForValidationTrigger finds a valid outcome.
		btnSubmitVisit.setEnabled(false);
		btnCancelVisit = (Button)contentView.findViewById(R.id.btnCancelVisit);
		btnCancelVisit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelVisit();
			}
		});
		btnSubmitVisit.setEnabled(false);
		
		// residence detail fields
		tvwResidenceType = (TextView)contentView.findViewById(R.id.tvwResidenceType);
		tvwLiveableArea = (TextView)contentView.findViewById(R.id.tvwLiveableArea);
		tvwBedroomCount = (TextView)contentView.findViewById(R.id.tvwBedroomCount);
		tvwClientIsOwner = (TextView)contentView.findViewById(R.id.tvwClientIsOwner);
		tvwResidenceNote = (TextView)contentView.findViewById(R.id.tvwResidenceNote);
		
		// residence edit fields
		separatorBeforeResidenceEdit = contentView.findViewById(R.id.separatorBeforeResidenceEdit);
		groupResidenceEdit = (ViewGroup)contentView.findViewById(R.id.layoutResidenceEdit);
		checkboxClientIsOwner = (CheckBox)contentView.findViewById(R.id.checkboxIsOwner);
		editLiveableArea = (EditText)contentView.findViewById(R.id.editLiveableArea);
		editResidenceNote = (EditText)contentView.findViewById(R.id.editResidenceNote);

		// Spinner position equals the bedroom count. createViewResidenceEdit selects by count and
		// submitVisit stores the selected position as the count, so this list must stay 0 through
		// 10 in order.
		final Integer[] bedroomCounts = new Integer[] {0,1,2,3,4,5,6,7,8,9,10};
		ArrayAdapter<Integer> adapterBedroomCounts = new ArrayAdapter<Integer>(getActivity(), 
				R.layout.spinner_item, bedroomCounts);
		adapterBedroomCounts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinBedroomCount = (Spinner)contentView.findViewById(R.id.spinBedroomCount);
		spinBedroomCount.setAdapter(adapterBedroomCounts);
		
		tvwLinkToPersnalContacts = (TextView)contentView.findViewById(R.id.linkViewPersonalContacts);
		// Styled as an HTML anchor only for its look; the click is handled by the listener, not by
		// the href.
		tvwLinkToPersnalContacts.setText(
				Html.fromHtml("<a href='#'>" + getString(R.string.link_view_personal_contacts) + "</a>"));
		tvwLinkToPersnalContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ClientContactsActivity.class);
				intent.putExtra("visitId", visit.getVisitId());
				startActivity(intent);
			}
		});
		
		ivwClientPhoto = (ImageView)contentView.findViewById(R.id.defaultclientimage);
		// Client Photo Click Handler
		ivwClientPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), ClientPhotosActivity.class);
				intent.putExtra("visitId", visit.getVisitId());
				startActivity(intent);
			}
		});

		return contentView;
	}

	/**
	 * The residence-type spinner must have its adapter before populateDisplayForVisit runs,
	 * because that method may set the spinner's selection when a started visit is restored.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		prepareUiOnActivityCreated();
		populateDisplayForVisit(visit);
		
		// The edit-address button stays hidden until the delayed photo load runs 1500 ms later,
		// and then shows only if no visit is started. Only positive visit ids trigger the load.
		// btnEditAddress is set by populateDisplayForVisit, so it is only used when a visit exists.
		if(visit != null) {
			btnEditAddress.setVisibility(View.GONE);
			final int visitId = visit.getVisitId();
			if(visitId > 0) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
				    public void run() {
						loadDefaultPhoto(visitId);
						btnEditAddress.setVisibility(isVisitStarted ? View.GONE : View.VISIBLE);
				    }
				}, 1500);
			}
			
		}
	}
	
	/**
	 * Writes the same keys that onCreate reads back on recreation; the verification method choice
	 * is not included.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("visit", visit);
		outState.putParcelable("visitOutcome", visitOutcome);
		outState.putBoolean(KEY_CLIENT_PRESENT, isClientPresent);
		outState.putBoolean(KEY_VISIT_STARTED, isVisitStarted);
	}
	
	/**
	 * Only the scanner's request code is handled here; every other result is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IntentIntegratorSupportV4.REQUEST_CODE) {
			handleBarcodeResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Delegates loading of the client's default photo to the host.
	 */
	private void loadDefaultPhoto(int visitId) {
		host.loadDefaultPhoto(visitId);
	}
	
	/**
	 * The spinner is looked up through the activity, so the fragment's view must already be in the
	 * activity's hierarchy; that is why this runs from onActivityCreated. Title order must match
	 * the ResidenceType ordinal order, because selection is set by ordinal and saved by position.
	 */
	private void prepareUiOnActivityCreated() {
		Activity activity = getActivity();
		// residence type fields
		spinResidenceType = (Spinner)activity.findViewById(R.id.spinResidenceType);
		String [] residenceTypes = ResidenceType.getTitles(activity);
		ArrayAdapter<String> adapterResidenceType = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, residenceTypes);
		adapterResidenceType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinResidenceType.setAdapter(adapterResidenceType);
	}
	
	/**
	 * Submit is enabled exactly when validateVisitOutcome passes; every verification refresh ends
	 * here.
	 */
	private void setUiForValidationTrigger() {
		boolean isValidOutcome = validateVisitOutcome();
		btnSubmitVisit.setEnabled(isValidOutcome);		
	}
	
	/**
	 * The parameter only drives the residence-edit section and the button label, and only while a
	 * visit is started: Submit when present, Fail when absent. The verification refresh reads the
	 * isClientPresent field instead.
	 */
	private void setUiForClientPresent(boolean isClientPresent) {
		setCaseNumberVerificationUi(null);
		
		if (isVisitStarted) {
			if (isClientPresent) {
				separatorBeforeResidenceEdit.setVisibility(View.VISIBLE);
				groupResidenceEdit.setVisibility(View.VISIBLE);
				btnSubmitVisit.setText(getString(R.string.action_submit));
			} else {
				separatorBeforeResidenceEdit.setVisibility(View.GONE);
				groupResidenceEdit.setVisibility(View.GONE);
				btnSubmitVisit.setText(getString(R.string.action_fail));
			}
		}		
	}
	
	/**
	 * Each blank or missing value shows as "NA"; the others are trimmed before display.
	 */
	private void setUiForMiscellaneousInformation(Visit visit) {
		// populate program stage and upcoming appointments as available
		String programStage = visit.getProgramStage();
		String nextOfficeVisit = visit.getNextOfficeVisit();
		String nextCourtHearing = visit.getNextCourtHearing();
		tvwDetailProgramStage.setText(StringHelper.isNullOrWhitespace(programStage) ? "NA" : StringHelper.safeTrim(programStage));
		tvwDetailNextOfficeVisit.setText(StringHelper.isNullOrWhitespace(nextOfficeVisit) ? "NA" : StringHelper.safeTrim(nextOfficeVisit));
		tvwDetailNextCourtHearing.setText(StringHelper.isNullOrWhitespace(nextCourtHearing) ? "NA" : StringHelper.safeTrim(nextCourtHearing));
	}
	
	/**
	 * A missing fix shows the unavailable message with a refresh button, which calls checkLocation
	 * to try again; a fix hides the button.
	 */
	private void setUiForLocationVerification(DeviceLocation location) {
		if (location == null) {
			labelLocationVerified.setText(getString(R.string.message_location_unavailable));
			btnRefreshLocation.setVisibility(View.VISIBLE);
		} else {
			labelLocationVerified.setText(getString(R.string.message_verified));
			btnRefreshLocation.setVisibility(View.GONE);
		}
		labelLocationVerified.setVisibility(View.VISIBLE);					
	}
	
	/**
	 * Central refresh for the verification section. When the client is present and the outcome is
	 * already verified, it locks the checkbox and the spinner so that presence and method cannot
	 * change after verification. Otherwise it shows the scan or the entry group for the chosen
	 * method. The message is shown as both text and error, and null clears both.
	 */
	private void setCaseNumberVerificationUi(String message) {
		if (isClientPresent) {
			separatorVerifyCaseNumber.setVisibility(View.VISIBLE);
			groupVerifyCaseNumber.setVisibility(View.VISIBLE);
			
			boolean isCaseNumberAlreadyVerified = visitOutcome != null && visitOutcome.getCaseNumberVerifiedVia() > UNVERIFIED;
			if (isCaseNumberAlreadyVerified) {
				checkboxIsClientPresent.setClickable(false);
				labelCaseNumberVerified.setVisibility(View.VISIBLE);
				spinVerifyCaseNumber.setClickable(false);
				groupScanCaseNumber.setVisibility(View.GONE);
				groupEnterCaseNumber.setVisibility(View.GONE);
			} else {
				if (caseNumberVerifiedVia == VIA_SCAN) {
					groupScanCaseNumber.setVisibility(View.VISIBLE);
					groupEnterCaseNumber.setVisibility(View.GONE);
					btnScanBadge.setEnabled(true);
				} else {
					groupScanCaseNumber.setVisibility(View.GONE);
					groupEnterCaseNumber.setVisibility(View.VISIBLE);
					btnVerifyCaseNumber.setEnabled(true);
				}
				// we turn on focus and touch focus then request focus so that the first
				// keystroke does activate the spinner, making keyboard workflow faster
				spinVerifyCaseNumber.setFocusable(true);
				spinVerifyCaseNumber.setFocusableInTouchMode(true);
				spinVerifyCaseNumber.requestFocus();
			}			
		} else {
			separatorVerifyCaseNumber.setVisibility(View.GONE);
			groupVerifyCaseNumber.setVisibility(View.GONE);
			groupScanCaseNumber.setVisibility(View.GONE);
			groupEnterCaseNumber.setVisibility(View.GONE);
		}
		// Runs in every branch, so a message is shown or cleared even when the verification group
		// is hidden.
		_tvwAlienNumber.setText(message);
		_tvwAlienNumber.setError(message);
		
		setUiForValidationTrigger();
	}
	
	/**
	 * Switches between the read-only residence detail (not started) and the outcome and action
	 * sections (started). Three states follow. With no outcome, the start controls show. With an
	 * outcome and a started visit, the performing label shows. With an outcome and no started
	 * visit, the completed or failed result shows and the checkbox is hidden. btnEditAddress must
	 * already be set by populateDisplayForVisit.
	 */
	private void setUiForVisitOutcome(boolean isClientPresent) {
		btnEditAddress.setVisibility(isVisitStarted ? View.GONE : View.VISIBLE);
		separatorBeforeResidenceDetail.setVisibility(isVisitStarted ? View.GONE : View.VISIBLE);
		groupResidenceDetail.setVisibility(isVisitStarted ? View.GONE : View.VISIBLE);
		groupVisitOutcome.setVisibility(isVisitStarted ? View.VISIBLE : View.GONE);
		groupVisitActions.setVisibility(isVisitStarted ? View.VISIBLE : View.GONE);
		btnCancelVisit.setEnabled(isVisitStarted);
		
		boolean isEngaged = visitOutcome != null;
		if (!isEngaged) {
			labelStartVisit.setText(getString(R.string.label_start_visit));
			checkboxIsClientPresent.setVisibility(View.VISIBLE);
			checkboxIsClientPresent.setEnabled(true);
			btnStartVisit.setVisibility(View.VISIBLE);
			// Start stays enabled only before a visit has begun.
			btnStartVisit.setEnabled(!isVisitStarted);
		} else {
			if (isVisitStarted) {
				labelStartVisit.setText(getString(R.string.label_performing_visit));
				checkboxIsClientPresent.setVisibility(View.VISIBLE);
				checkboxIsClientPresent.setEnabled(true);
				tvwVisitOutcomeResult.setVisibility(View.GONE);
			} else {
				labelStartVisit.setText(getString(R.string.label_visit_outcome));
				tvwVisitOutcomeResult.setText(
						visitOutcome.getSuccess() ? getString(R.string.message_completed) : getString(R.string.message_failed));
				tvwVisitOutcomeResult.setVisibility(View.VISIBLE);
				checkboxIsClientPresent.setVisibility(View.GONE);
				checkboxIsClientPresent.setEnabled(false);
			}
			setUiForLocationVerification(visitOutcome.getVisitLocation());
		}
		// A saved successful outcome counts as present. For example, getSuccess() true with the
		// checkbox unticked still passes true to setUiForClientPresent.
		boolean isSuccess = isEngaged && visitOutcome.getSuccess();
		setUiForClientPresent(isClientPresent || isSuccess);	

	}
	
	/**
	 * Ignored while detached or for a null visit. Only the visit is replaced; the current outcome
	 * and flags are kept.
	 */
	@Override
	public void changeData(Visit visit) {
		Activity parentActivity = getActivity();		
		if (parentActivity == null || visit == null) {
			return;
		}
		
		this.visit = visit;
		
		populateDisplayForVisit(visit);
	}
	
	/**
	 * Order matters here: btnEditAddress is looked up before setUiForVisitOutcome sets its
	 * visibility. The edit fields are refilled only for a started visit with an outcome, because
	 * the edit group is hidden otherwise.
	 */
	private void populateDisplayForVisit(Visit visit) {
		if (visit == null) {
			return;
		}
		
		viewVisitDetailItem.populateDisplay(visit);
		
		groupParticipantTransportation.populateDisplay(visit);
		
		// The show-all button appears only when the visit carries transportation data.
		btnShowAllTransportation.setVisibility(visit.getTransportation() == null ? View.GONE : View.VISIBLE);
		
		btnEditAddress = (ImageButton)viewVisitDetailItem.findViewById(R.id.btnEditAddress);
		
		setUiForMiscellaneousInformation(visit);
		
		Residence residence = visit.getResidence();
		createViewResidence(residence);

		setUiForVisitOutcome(isClientPresent);
		
		if(isVisitStarted && visitOutcome != null) {
			createViewResidenceEdit(visitOutcome.getResidence());
		}
	}

	/**
	 * A non-empty image string is decoded to a bitmap; an empty or null one shows the placeholder.
	 * Any exception, including a null photo, is logged to Crashlytics and reported with a toast,
	 * and the current image is left unchanged.
	 */
	@Override
	public void populateDefaultPhoto(Photo photo) {
		try {
			if(photo.getPhoto() != null && photo.getPhoto().length() > 0) {
				Bitmap bmp = ImageUtility.getBitmapFromImageString(photo.getPhoto());
				ivwClientPhoto.setImageBitmap(bmp);
			} else {
				ivwClientPhoto.setImageResource(R.drawable.nophoto);
			}
			ImageUtility.scaleImage(ivwClientPhoto, 175);
			
		} catch (Exception ex) {
			Crashlytics.logException(ex);
			Toast.makeText(getActivity(), getString(R.string.message_load_photos_failed), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Hides the start button while the host decides; the host's answer arrives through
	 * startVisit(boolean).
	 */
	private void requestVisitStart() {
		btnStartVisit.setEnabled(false);
		btnStartVisit.setVisibility(View.GONE);
		host.startVisit(visit.getVisitId());
	}
	
	/**
	 * When approved, the visit is marked started, a location is requested, and the outcome is
	 * created or reset; the residence edit fields are then filled and the layout redrawn. When
	 * refused, the start button is restored.
	 */
	@Override
	public void startVisit(boolean isOkToStart) {
		if (isOkToStart) {
			isVisitStarted = true;
			labelStartVisit.setText(getString(R.string.message_performing_visit));

			// May be null if no fix is available yet. The label then shows the location as
			// unavailable, and a later updateLocation or checkLocation can fill it in.
			DeviceLocation visitLocation = verifyLocation();
			
			// data cannot be assumed to be valid
			// start within the ui that prompts
			// validity and is subject to user input
			int visitId = visit.getVisitId();
			Date visitedDate = null;
			String visitedType = visit.getVisitType();
			// The outcome's residence is the visit's own Residence object when one exists, so
			// edits made in submitVisit are applied to that object.
			Residence residence = visit.getResidence();
			if (residence == null) {
				residence = new Residence();
			}
			// Reusing an existing outcome resets it to an unsuccessful, uncommented, unverified state
			// with no visited date; only a scan or skip verifies the case number. Residence is never
			// null here; a blank one is created if the visit has none.
			if (visitOutcome == null) {
				visitOutcome = new VisitOutcome(visitId, 
						visitedDate,
						visitedType,
						visitLocation,
						false,
						null,
						UNVERIFIED, 
						residence);
			} else {
				visitOutcome.setVisitId(visitId);
				visitOutcome.setVisitedDate(visitedDate);
				visitOutcome.setVisitedType(visitedType);
				visitOutcome.setVisitLocation(visitLocation);
				visitOutcome.setSuccess(false);
				visitOutcome.setComment(null);
				visitOutcome.setCaseNumberVerifiedVia(UNVERIFIED);
				visitOutcome.setResidence(residence);
			}
			
			createViewResidenceEdit(residence);

			setUiForVisitOutcome(isClientPresent);		
		} else {
			btnStartVisit.setEnabled(true);
			btnStartVisit.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Converts a platform Location into a DeviceLocation and returns it. Only the first fix taken
	 * while a visit is started is stored on the outcome; later fixes are returned but do not
	 * replace it. A null location returns null and changes nothing.
	 */
	@Override
	public DeviceLocation updateLocation(Location location) {
		DeviceLocation visitLocation = null;
		if (location != null) {
			LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
			float accuracy = location.getAccuracy();
			Date fixtime = new Date(location.getTime());
			String provider = location.getProvider();
			
			visitLocation = new DeviceLocation(latlng, accuracy, fixtime, provider);
			
			if (isVisitStarted && visitOutcome != null) {
				if (visitOutcome.getVisitLocation() == null) {
					visitOutcome.setVisitLocation(visitLocation);
					setUiForLocationVerification(visitLocation);
				}
			}			
		}
		return visitLocation;
	}
	
	/**
	 * Asks the host for its current location and passes it through updateLocation, which may store
	 * it on the outcome.
	 */
	private DeviceLocation verifyLocation() {
		LocationMonitorHostInterface locationMonitor = (LocationMonitorHostInterface)host;
		Location location = locationMonitor.getLocation(true);
		return updateLocation(location);
	}
	
	/**
	 * Fills the outcome's location only when it is still missing. It runs again on refresh, after
	 * each verification and at submit, so a late fix can still be captured. A null result leaves
	 * the location missing.
	 */
	private void checkLocation() {
		if (visitOutcome != null && visitOutcome.getVisitLocation() == null) {
			DeviceLocation visitLocation = verifyLocation();
			visitOutcome.setVisitLocation(visitLocation);
		}
	}
	
	/**
	 * No outcome is invalid. An absent client is valid without verification. A present client
	 * needs a verified case number, so for example VIA_SKIP (3) passes and UNVERIFIED (0) does
	 * not.
	 */
	private boolean validateVisitOutcome() {
		boolean isOutcomeValid = visitOutcome != null;
		if (isOutcomeValid) {
			if (isClientPresent) {
				isOutcomeValid =  visitOutcome.getCaseNumberVerifiedVia() != UNVERIFIED;
			}
		}
		return isOutcomeValid;
	}
	
	/**
	 * Scanned or entered values are compared case-insensitively with the visit's case number, so
	 * "ab123" matches "AB123". With no visit, the value is accepted. Skip is always valid, and any
	 * other code is invalid. The outcome records the method or UNVERIFIED, so visitOutcome must be
	 * set before this runs. The UI is then refreshed with a mismatch message or none, and a
	 * missing location is retried.
	 */
	private boolean validateCaseNumber(int via, String value) {
		boolean isValid = false;
		String message = null;
		switch(via) {
		case VIA_SCAN:
		case VIA_ENTRY:
			isValid = visit == null || value.equalsIgnoreCase(visit.getCaseNumber());
			break;
		case VIA_SKIP:
			isValid = true;
			break;
		}
		
		if (isValid) {
			visitOutcome.setCaseNumberVerifiedVia(via);			
		} else {
			visitOutcome.setCaseNumberVerifiedVia(UNVERIFIED);
			message = getString(R.string.message_case_number_mismatch);
		}
		
		setCaseNumberVerificationUi(message);
		
		checkLocation();
		
		return isValid;
	}
	
	/**
	 * Four results are possible: no parsed result means the scan failed; no format and no contents
	 * means the user canceled; a CODE_39 format is validated as a scan; any other format is
	 * rejected. Every path ends in setCaseNumberVerificationUi, which enables the scan button
	 * again.
	 */
	private void handleBarcodeResult(int requestCode, int resultCode, Intent data) {
		IntentResult scanResult = IntentIntegratorSupportV4.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
			String format = scanResult.getFormatName();
			String contents = scanResult.getContents();
			if (format == null && contents == null) {
				setCaseNumberVerificationUi(getString(R.string.message_scan_canceled));
			} else {
				if (format != null && format.equalsIgnoreCase(BARCODE_FORMAT)) {
					validateCaseNumber(VIA_SCAN, contents);
				} else {
					setCaseNumberVerificationUi(getString(R.string.message_unsupported_barcode_format));
				}
			}
		} else {
			setCaseNumberVerificationUi(getString(R.string.message_scan_failed));
		}
	}
	
	/**
	 * Fills the read-only residence fields. A null residence leaves the previous text in place,
	 * and numbers are shown through %s formatting.
	 */
	private void createViewResidence(Residence residence) {
		if(residence != null) {
			Context context = getActivity();
			tvwResidenceType.setText(residence.getTitle(context));
			tvwClientIsOwner.setText(StringHelper.booleanAsYesNo(context, residence.getIsOwned()));
			tvwBedroomCount.setText(String.format("%s", residence.getBedroomCount()));
			tvwLiveableArea.setText(String.format("%s", residence.getLiveableArea()));
			tvwResidenceNote.setText(residence.getNote());
		}
	}
	
	/**
	 * The residence type is selected by enum ordinal. The bedroom count is clamped to the
	 * spinner's 0 through 10 range, so 14 selects 10 and -1 selects 0.
	 */
	private void createViewResidenceEdit(Residence residence) {
		if (residence != null) {
			spinResidenceType.setSelection(residence.getResidenceType().ordinal());
			checkboxClientIsOwner.setChecked(residence.getIsOwned());
			editLiveableArea.setText(String.format("%s", residence.getLiveableArea()));
			editResidenceNote.setText(residence.getNote());

			int bedCount = residence.getBedroomCount();
			if (bedCount < 0) {
				bedCount = 0;
			} else if (bedCount > 10) {
				bedCount = 10;
			}
			spinBedroomCount.setSelection(bedCount);
		}
	}
	
    /**
     * Confirms submitting an absent-client visit as failed. Yes saves the outcome; No re-enables
     * the submit and cancel buttons so the user can change it.
     */
    private void confirmVisitFail() {
        HomeVisit.getWarningDialog(getActivity()).setMessage(getString(R.string.question_confirm_visit_fail))
                
                .setPositiveButton(getString(R.string.message_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        performSubmit();
                    }
                })
                .setNegativeButton(getString(R.string.message_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        processSubmitFail();
                    }
                }).show();
    }
	
	/**
	 * Hands the outcome to the host to save. The buttons disabled by submitVisit stay disabled
	 * until processSubmitFail enables them or processSubmitSuccess leaves the screen.
	 */
	private void performSubmit() {
		Toast.makeText(getActivity(), getString(R.string.message_saving_visit), Toast.LENGTH_SHORT).show();
		host.saveVisitOutcome(visitOutcome);
	}
	
	/**
	 * Cancelling is routed through the activity's back handling; nothing happens while detached.
	 */
	private void cancelVisit() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.onBackPressed();
		}
	}

	/**
	 * Clears all visit state. A later populateDisplayForVisit with the null visit returns without
	 * drawing.
	 */
	@Override
	public void abandonVisit() {
		isVisitStarted = false;
		visit = null;
		visitOutcome = null;
	}
	
	/**
	 * Disables both buttons first so that a second tap cannot submit twice. Success is recorded as
	 * client presence. The comment, the location and the residence edit fields are then copied
	 * into the outcome's residence before the submit path is chosen.
	 */
	private void submitVisit() {
		btnSubmitVisit.setEnabled(false);
		btnCancelVisit.setEnabled(false);
		
		if (visitOutcome != null) {
			visitOutcome.setSuccess(isClientPresent);
			visitOutcome.setComment(editVisitComment.getText().toString());
			
			checkLocation();
			View errorPreparedView = null;
			Residence residence = visitOutcome.getResidence();
			if (residence != null) {
				residence.setResidenceType(spinResidenceType.getSelectedItemPosition());
				residence.setIsOwned(checkboxClientIsOwner.isChecked());
				residence.setBedroomCount(spinBedroomCount.getSelectedItemPosition());
				String value = editLiveableArea.getText().toString();
				if (!StringHelper.isNullOrWhitespace(value)) {
					// For example, "25000" parses above the 20000 limit: the field shows an error
					// and the buttons are enabled again, but the value is still stored on the
					// residence.
					int liveableArea = Integer.valueOf(value.trim());
					if (liveableArea > LIVEABLE_AREA_MAX) {
						editLiveableArea.setError(getString(R.string.error_liveable_area_too_large));
						errorPreparedView = editLiveableArea;
						processSubmitFail();
					}					
					residence.setLiveableArea(liveableArea);
				}
				
				value = editResidenceNote.getText().toString();
				// The 500-character limit is measured on the untrimmed text, while the stored note
				// is trimmed.
				if(!StringHelper.isNullOrEmpty(value)){
					residence.setNote(value.trim());
					if(value.length() > 500){
						editResidenceNote.setError(getString(R.string.message_address_note_limit_exceeded));
						errorPreparedView = editResidenceNote;
						processSubmitFail();
					}
				}
			}
			
			// An absent client always goes to the fail confirmation. A present client is saved
			// only when no field error was set; otherwise focus moves to the field that failed
			// last. For example, with both errors set, focus goes to the note field.
			boolean allowSubmit = isClientPresent;
			if (!allowSubmit) {
				confirmVisitFail();
			} else {
				if(errorPreparedView == null) performSubmit();
				else {
					errorPreparedView.requestFocus();
				}
			}
			
			
		}
	}
	
	/**
	 * Clears the visit state and leaves this screen at once by popping the back stack.
	 */
	@Override
	public void processSubmitSuccess() {
		abandonVisit();
		getFragmentManager().popBackStackImmediate();
	}
	/**
	 * Enables submit and cancel again so the user can correct the outcome and retry.
	 */
	@Override
	public void processSubmitFail() {
		btnSubmitVisit.setEnabled(true);
		btnCancelVisit.setEnabled(true);	   
	} 
	
	@Override
	public boolean getIsVisitStarted() {
		return isVisitStarted;
	}
}
