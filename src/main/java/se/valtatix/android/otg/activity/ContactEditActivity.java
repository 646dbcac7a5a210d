/*
 * Shows a contact passed in the launching intent as an editable list, writes the edited text
 * fields back into that contact and sends it to the server through a bound data service. onCreate
 * reads the contact and starts service binding; when binding completes, the data service field is
 * set and a broadcast receiver is registered. onResume builds the custom action bar, buttons and
 * list adapter, then fills the list from the contact. Saving runs the update off the UI thread,
 * refreshes the cache and returns the updated contact with RESULT_OK, while back and cancel return
 * the held contact with RESULT_CANCELED. onDestroy unregisters the receiver and unbinds.
 */
package se.valtatix.android.otg.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.LinkedList;
import java.util.List;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.data.InfoElement;
import se.valtatix.android.otg.data.InfoListAdapter;
import se.valtatix.android.otg.utils.ContactHelper;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.util.RequestConfig;

/**
 * Class for editing contact in address book.
 */
public class ContactEditActivity extends ValtatixActivity implements InfoListAdapter.InfoListener {

	/**
	 * Key for the ContactDTO extra, used both for the incoming contact and for the contact put in
	 * the result intent.
	 */
	public static final String EXTRA_DATA = "DATA";
	/**
	 * Mutated in place by save() before the server call, so after a failed save it already holds
	 * the edited text values, and onBackPressed returns those.
	 */
	private ContactDTO mContact;

	private ServiceConnector mServices;
	/**
	 * Stays null until setupComplete runs; while null, save() does nothing.
	 */
	private InternalApiDataService mDataService;
	private ConnectivityManager mConnectivityManager;
	private InfoListAdapter mColleagueInfoListAdapter;
	/**
	 * Each element is recreated on every populateContactInfo call, so save() reads the instances
	 * currently held by the adapter.
	 */
	private InfoElement mobileNumberElement;
	private InfoElement fixedNumberElement;
	private InfoElement emailElement;
	private InfoElement departmentElement;
	private InfoElement companyElement;
	private InfoElement addressElement;
	private InfoElement postalCodeElement;
	private InfoElement townElement;
	private InfoElement countryElement;
	private InfoElement descriptionElement;
	private InfoElement keywordsElement;
	private Button mSaveButton;
	/**
	 * Created only in setupComplete, so it may still be null in onDestroy.
	 */
	private InternalApiDataReceiver receiver;
	public ActionBar mActionBar;
	private TextView mTitleText;

	/**
	 * ${@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// The launching intent must carry a ContactDTO under EXTRA_DATA, because
		// populateContactInfo and initActionBar dereference it.
		mContact = (ContactDTO) getIntent().getSerializableExtra(EXTRA_DATA);
		mConnectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);

		// setupComplete runs once the connector has bound its services, and only then are
		// mDataService and the receiver available.
		mServices = new ServiceConnector(getApplicationContext()) {
			@Override
			public void setupComplete() {
				ContactEditActivity.this.mDataService = getDataService();

				// updateSession is left empty, so session broadcasts are received but ignored.
				ContactEditActivity.this.receiver = new InternalApiDataReceiver() {
					@Override
					protected void updateSession(
							String requestTag, SessionDTO session) {
					}
				};

				ContactEditActivity.this.registerReceiver(
						ContactEditActivity.this.receiver, InternalApiDataService.CacheType.genIntentFilter());
			}
		};
		mServices.doBindServices();

		// Views are looked up in onResume, not here, so they are refetched each time the activity
		// resumes.
		setContentView(R.layout.activity_contact_edit);
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Every resume rebuilds the action bar, listeners and adapter and repopulates from
		// mContact, which replaces values typed but not saved with those in mContact.
		initActionBar();

		mSaveButton = (Button) findViewById(R.id.activity_colleague_edit_save);
		mSaveButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						save();
					}
				});

		Button mCancelButton = (Button) findViewById(R.id.activity_colleague_edit_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ListView mColleagueInfoListView = (ListView) findViewById(R.id.contact_editable_fields_list);
		// Registering this activity makes the adapter deliver its edit, text-message and context
		// callbacks to the methods below.
		mColleagueInfoListAdapter = new InfoListAdapter(this);
		mColleagueInfoListAdapter.addEditListener(this);
		mColleagueInfoListView.setAdapter(mColleagueInfoListAdapter);

		populateContactInfo();
	}

	/**
	 * Populates the list with the contact's info.
	 */
	public void populateContactInfo() {

		// Clearing first keeps repeated resumes from stacking duplicate rows.
		mColleagueInfoListAdapter.clear();

		//Mobile
		mobileNumberElement = new InfoElement(
				InfoElement.MOBILE_NUMBER, getString(R.string.mobile_number),
				ContactHelper.getDisplayNumberFromNumberDTO(mContact.getMobile(), Utils.countryCode),
				InfoElement.Type.TELEPHONE, false);
		// Number rows keep the NumberDTO alongside the display string built with
		// Utils.countryCode.
		mobileNumberElement.setNumber(mContact.getMobile());
		// Every element here is made non-clickable.
		mobileNumberElement.setClickable(false);
		mColleagueInfoListAdapter.addColleagueInfoElement(mobileNumberElement);

		//Fixed/General
		fixedNumberElement = new InfoElement(
				InfoElement.FIXED_NUMBER, getString(R.string.fixed_number),
				ContactHelper.getDisplayNumberFromNumberDTO(mContact.getFixed(), Utils.countryCode),
				InfoElement.Type.TELEPHONE, false);
		fixedNumberElement.setNumber(mContact.getFixed());
		fixedNumberElement.setClickable(false);
		mColleagueInfoListAdapter.addColleagueInfoElement(fixedNumberElement);

		//Email
		emailElement = new InfoElement(InfoElement.EMAIL, getString(R.string.e_mail), mContact.getEmail(), InfoElement.Type.EMAIL, true);
		emailElement.setClickable(false);
		mColleagueInfoListAdapter.addColleagueInfoElement(emailElement);

		//Department
		departmentElement = new InfoElement(InfoElement.DEPARTMENT, getString(R.string.department), mContact.getDepartment(), InfoElement.Type.OTHER, true);
		departmentElement.setClickable(false);
		mColleagueInfoListAdapter.addColleagueInfoElement(departmentElement);

		//Company
		companyElement = new InfoElement(InfoElement.COMPANY, getString(R.string.company), mContact.getCompanyName(), InfoElement.Type.OTHER, true);
		companyElement.setClickable(false);
		mColleagueInfoListAdapter.addColleagueInfoElement(companyElement);

		//Adress
		addressElement = new InfoElement(InfoElement.ADDRESS, getString(R.string.address), mContact.getAddress(), InfoElement.Type.OTHER, true);
		addressElement.setClickable(false);
		mColleagueInfoListAdapter.addColleagueInfoElement(addressElement);

		//Postal code
		postalCodeElement = new InfoElement(InfoElement.POSTAL_CODE, getString(R.string.postalcode), mContact.getPostalcode(), InfoElement.Type.OTHER, true);
		postalCodeElement.setClickable(false);
		mColleagueInfoListAdapter.addColleagueInfoElement(postalCodeElement);

		//Town/city
		townElement = new InfoElement(InfoElement.TOWN, getString(R.string.town), mContact.getCity(), InfoElement.Type.OTHER, true);
		townElement.setClickable(false);
		mColleagueInfoListAdapter.addColleagueInfoElement(townElement);

		//Country
		countryElement = new InfoElement(InfoElement.COUNTRY, getString(R.string.country), mContact.getCountry(), InfoElement.Type.OTHER, true);
		countryElement.setClickable(false);
		mColleagueInfoListAdapter.addColleagueInfoElement(countryElement);

		//Description
		descriptionElement = new InfoElement(InfoElement.DESCRIPTION, getString(R.string.description), mContact.getDescription(), InfoElement.Type.OTHER, true);
		descriptionElement.setClickable(false);
		mColleagueInfoListAdapter.addColleagueInfoElement(descriptionElement);

		//Keywords
		keywordsElement = new InfoElement(InfoElement.KEYWORDS, getString(R.string.keywords), mContact.getKeywords(), InfoElement.Type.OTHER, true);
		keywordsElement.setClickable(false);
		mColleagueInfoListAdapter.addColleagueInfoElement(keywordsElement);

		// A single notify after all eleven rows are added refreshes the list once.
		mColleagueInfoListAdapter.notifyDataSetChanged();
	}

	/**
	 * Replaces the default title and home display with a custom view that shows the contact's
	 * title. This also turns off the home-as-up display that onCreate enabled.
	 */
	private void initActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);

		View actionBarView = getLayoutInflater().inflate(R.layout.ab_activity_custom, null);
		mTitleText = (TextView) actionBarView.findViewById(R.id.actionbar_lvl2_text);
		mTitleText.setText(ContactHelper.getContactTitleFromContact(mContact, false));

		((TextView) actionBarView.findViewById(R.id.actionbar_operator_note)).setVisibility(View.GONE);
		// INVISIBLE hides the edit area but keeps its layout space, unlike the GONE note above.
		actionBarView.findViewById(R.id.edit_press_area).setVisibility(View.INVISIBLE);

		// The back image and the wider back area both route to onBackPressed, so either tap
		// cancels.
		ImageView backImage = (ImageView) actionBarView.findViewById(R.id.actionbar_back_image);
		backImage.setVisibility(View.VISIBLE);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		View backPressArea = actionBarView.findViewById(R.id.back_press_area);
		backPressArea.setVisibility(View.VISIBLE);
		backPressArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mActionBar.setCustomView(actionBarView);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.apptheme_actionbar_north_drawable_color));
	}

	/**
	 * ${@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		//Send back to activity as canceled, with the current contact
		Intent returnIntent = new Intent();
		// Sends back mContact unchanged in reference, flagged as canceled so the caller can tell
		// it from a saved contact.
		returnIntent.putExtra(EXTRA_DATA, mContact);
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	/**
	 * Copies only the nine text fields back. The mobile and fixed numbers are not read from their
	 * elements here.
	 */
	private void save() {
		//Update the contact with the values changed through the GUI
		mContact.setEmail(emailElement.getValue());
		mContact.setAddress(addressElement.getValue());
		mContact.setCountry(countryElement.getValue());
		mContact.setDepartment(departmentElement.getValue());
		mContact.setDescription(descriptionElement.getValue());
		mContact.setKeywords(keywordsElement.getValue());
		mContact.setPostalcode(postalCodeElement.getValue());
		mContact.setCity(townElement.getValue());
		mContact.setCompanyName(companyElement.getValue());

		//Update on server
		if(mDataService != null) {
			// Reached only when mDataService is bound; otherwise a tap on Save has no effect and
			// shows nothing.
			new AsyncTask<ContactDTO, Void, ContactDTO>() {
				@Override
				protected void onPreExecute() {
					//Disable save button to prevent double clicking
					mSaveButton.setEnabled(false);
				}

				@Override
				protected ContactDTO doInBackground(ContactDTO... params) {
					// A null result signals failure: an exception is logged to Crashlytics and
					// swallowed, and onPostExecute then shows the error toast.
					ContactDTO dto = null;
					try {
						dto = mDataService.updateContact(mContact);
					}
					catch (Exception ex) {
						Crashlytics.logException(ex);
					}
					return dto;
				}

				@Override
				protected void onPostExecute(ContactDTO result) {
					//Enable Save button again
					mSaveButton.setEnabled(true);

					//Check result
					if(result != null) {
						//Update cache with new contact
						List<ContactDTO> contacts = new LinkedList<>();
						// The cache is given a one-element list holding the server's returned
						// contact, keyed by the CONTACTS cache type, RequestConfig.EVERYTHING and
						// an empty string.
						contacts.add(result);
						RequestSettings requestType =
							new RequestSettings(InternalApiDataService.CacheType.CONTACTS, RequestConfig.EVERYTHING, "");
						mDataService.getCache().updateContacts(requestType, contacts);

						//Send back to activity with new contact
						Intent returnIntent = new Intent();
						// Returns the contact produced by updateContact rather than the locally
						// edited mContact.
						returnIntent.putExtra(EXTRA_DATA, result);
						setResult(RESULT_OK, returnIntent);
						finish();
					}
					else {
						//Show toast with error message
						Toast.makeText(ContactEditActivity.this, "Could not save changes", Toast.LENGTH_LONG).show();
					}
				}

			}.execute(mContact);
		}
	}

	/**
	 * Required by InfoListener; this screen has no context to refresh.
	 */
	@Override
	public void fetchAndUpdateCurrentContext() {
		//Nothing to update
	}

	/**
	 * Editing happens inside the list rows, so no separate action is taken.
	 */
	@Override
	public void edit(InfoElement element) {
		//No action needed
	}

	@Override
	public void sendTextMessage(NumberDTO number) {
		// A null number is ignored; otherwise the SMS client opens with an empty message body.
		if(number != null) {
			Utils.startSmsClient(this, number.getNumber(), "");
		}
	}

	@Override
	public void onDestroy() {
		// Null when binding never completed. Unregistering a receiver that is not registered
		// throws an IllegalArgumentException, a RuntimeException, which is swallowed so teardown
		// continues.
		if(receiver != null) {
			try {
				unregisterReceiver(receiver);
			}
			catch (RuntimeException ignore) { /* Do nothing on receiver error */ }
		}
		// Unbinding runs whether or not the receiver was registered, before the superclass
		// teardown.
		mServices.doUnbindServices();

		super.onDestroy();
	}
}
