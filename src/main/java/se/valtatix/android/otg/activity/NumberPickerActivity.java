/*
 * Lets the user pick a phone number from the company's extensions, shown as groups by department
 * in an expandable list. A tapped child returns its NumberDTO to the caller as the "NUMBER" extra
 * with RESULT_OK, then the activity finishes. onResume registers a data receiver, binds the
 * services and requests extensions with contacts; the receiver rebuilds the adapter through
 * sortDepartments and reapplies any active search. Text in the search bar filters the same
 * adapter, and collapsed group titles are saved in shared preferences so that expandAll can
 * restore them.
 */
package se.valtatix.android.otg.activity;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.data.ListableGroup;
import se.valtatix.android.otg.data.ValtatixExpandableAdapter;
import se.valtatix.android.otg.fragments.ValtatixExpandableFragment;
import se.valtatix.android.otg.fragments.ValtatixFragment;
import se.valtatix.android.otg.fragments.listeners.ValtatixListener;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.util.RequestConfig;

public class NumberPickerActivity extends ValtatixActivity implements ValtatixListener {

	private static final Logger LOG = LoggerFactory.getLogger(NumberPickerActivity.class);

	ExpandableListView mListView;
	/**
	 * Set once in onCreate and read by the list listeners, the search bar and the data receiver;
	 * it is never replaced afterwards.
	 */
	private AtomicReference<ValtatixExpandableAdapter> mAdapter = new AtomicReference<>();
	protected InternalApiDataReceiver mReceiver;
	/**
	 * Points at the same adapter as mAdapter; the search listeners skip filtering while it is
	 * null.
	 */
	public AtomicReference<Filterable> filterable = new AtomicReference<>();
	EditText searchEditText;
	/**
	 * Intent extra whose string becomes the action bar's second-level text; header stays empty
	 * when the extra is absent or null.
	 */
	public final static String EXTRA_HEADER_TEXT = "EXTRA_HEADER_TEXT";
	String header = "";
	/**
	 * Mirrors the search box text, so the same query can be applied again when fresh data arrives
	 * from the receiver.
	 */
	private String filterString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is created and published before setupSearchBar runs, because the search
		// listeners read filterable.
		ValtatixExpandableAdapter listAdapter = new ValtatixExpandableAdapter(this);
		listAdapter.addItemClickedListener(this);
		mAdapter.set(listAdapter);
		filterable.set(mAdapter.get());

		setContentView(R.layout.activity_number_picker);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.getString(EXTRA_HEADER_TEXT) != null) {
			header = bundle.getString(EXTRA_HEADER_TEXT);
		}

		mListView = (ExpandableListView) findViewById(R.id.fragment_valtatix_expandable_list);
		mListView.setAdapter(mAdapter.get());
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The fixed number wins when it is non-null and not empty; otherwise the mobile
				// number is used when present. For example, fixed "" with a mobile set returns the
				// mobile number.
				Listable data = (Listable) mAdapter.get().getChild(groupPosition, childPosition);

				NumberDTO number = null;
				if (data instanceof Listable) {
					if (data.getContact() != null) {
						if (data.getContact().getFixed() != null && !data.getContact().getFixed().getNumber().isEmpty()) {
							LOG.debug("Pressed number = " + data.getContact().getFixed().getNumber());
							number = data.getContact().getFixed();
						} else if (data.getContact().getMobile() != null) {
							LOG.debug("Pressed mobile number = " + data.getContact().getMobile().getNumber());
							number = data.getContact().getMobile();
						}
					}
				}

				// With no number, setResult is not called, so the caller gets the default result,
				// which Android reports as RESULT_CANCELED.
				Intent ret = new Intent();
				if (number != null) {
					ret.putExtra("NUMBER", number);
					setResult(RESULT_OK, ret);
				}

				// Every child tap closes the picker, whether or not a number was found.
				finish();
				return true;
			}
		});

		// Expand and collapse events persist each group's state through changeCollapsedGroups.
		mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int i) {
				changeCollapsedGroups(i, false);
			}
		});
		mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int i) {
				changeCollapsedGroups(i, true);
			}
		});

		View v = findViewById(R.id.search_header);
		v = setupSearchBar(v, mListView);

		// Created here but registered only in onResume, matching the unregister in onPause.
		mReceiver = initializeDataReceiver();
		initActionBar(true);
	}

	/**
	 * Saves the titles of collapsed groups under "tvx-collapsed-groups". It returns early while
	 * filtering, because expandAll then expands every group, and each expand would otherwise erase
	 * the user's saved collapses.
	 */
	private void changeCollapsedGroups(int groupPos, boolean expanded) {
		if (mAdapter.get() == null || mAdapter.get().isFiltering()) {
			return;
		}

		SharedPreferences settings = Utils.getSharedPreferences(this);

		Object g = mAdapter.get().getGroup(groupPos);
		// Groups that are not ListableGroup have no title to store and are ignored.
		if (g == null || !(g instanceof ListableGroup)) {
			return;
		}

		Set<String> currentCollapsed = settings.getStringSet("tvx-collapsed-groups", null);
		SharedPreferences.Editor editor = settings.edit();

		// The set returned by getStringSet must not be modified in place
		Set<String> newCollapsed = currentCollapsed != null ? new HashSet<>(currentCollapsed) : null;
		// Example: collapsing "Sales" with nothing stored writes {"Sales"}; expanding it later
		// removes it. An expand with nothing stored writes null, which SharedPreferences treats as
		// removing the key.
		if (expanded) {
			if (currentCollapsed != null) {
				newCollapsed.remove(((ListableGroup) g).getTitle().toString());
			}
		} else {
			if (currentCollapsed == null) {
				newCollapsed = new HashSet<>();
			}
			newCollapsed.add(((ListableGroup) g).getTitle().toString());
		}
		editor.putStringSet("tvx-collapsed-groups", newCollapsed);
		// commit writes synchronously, so the next expandAll reads the updated set.
		editor.commit();
	}

	/**
	 * Expands every group except those whose titles are saved as collapsed. The saved set is
	 * ignored while filtering so all matches stay visible: with {"Other"} saved, "Other" stays
	 * shut normally but opens during a search. Groups left unexpanded are not collapsed
	 * explicitly.
	 */
	public void expandAll() {
		Set<String> collapsedGroups = null;
		if (mListView != null) {
			SharedPreferences settings = Utils.getSharedPreferences(this);
			collapsedGroups = settings.getStringSet("tvx-collapsed-groups", null);
		}
		for (int i = 0; i < mAdapter.get().getGroupCount(); i++) {
			boolean expand = true;
			if (collapsedGroups != null) {
				Object g = mAdapter.get().getGroup(i);
				if (mAdapter.get() != null && !mAdapter.get().isFiltering()
						&& g != null && g instanceof ListableGroup && collapsedGroups.contains(((ListableGroup) g).getTitle().toString())) {
					expand = false;
				}
			}
			if (expand) {
				mListView.expandGroup(i);
			}
		}
	}

	@Override
	protected void onResume() {
		// The receiver is registered on every resume, matching the unregister in onPause;
		// a receiver cleared in onPause is created again here.
		if (mReceiver == null) {
			mReceiver = initializeDataReceiver();
		}
		// Registered for the intents that InternalApiDataService.CacheType declares.
		registerReceiver(mReceiver, InternalApiDataService.CacheType.genIntentFilter());
		// Reuses bound services when present; otherwise it binds them and runs initializeGUI on
		// the UI thread once setupComplete fires.
		setupDataService();

		Thread.currentThread().setContextClassLoader(NumberPickerActivity.class.getClassLoader());
		// Stopped again in onPause, so the refresher runs only while the activity is in the
		// foreground.
		startRefresherThread(NumberPickerActivity.class.getSimpleName());
		refreshContext();

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Between onCreate and the first onResume the receiver exists but is unregistered; the
		// resulting RuntimeException is caught and printed.
		if (mReceiver != null) {
			try {
				unregisterReceiver(mReceiver);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		if (mReceiver != null) {
			try {
				unregisterReceiver(mReceiver);
				// Cleared only after a successful unregister, so onResume builds a new receiver
				// and onDestroy skips a second unregister.
				mReceiver = null;
			} catch (RuntimeException re) {
				LOG.error("Could not unregister receiver", re);
			}
		}
		stopRefresherThread();

		super.onPause();
	}

	@Override
	public void infoForItem(Serializable object) {

	}

	@Override
	public void actionForItem(Serializable object) {

	}

	@Override
	public void requestRefresh(ValtatixFragment.FragmentType requestType) {

	}

	/**
	 * Once binding is complete, each resume triggers a new contact request.
	 */
	private void setupDataService() {
		if (mServices != null && mServices.hasBoundServices()) {
			initializeGUI();
		} else {
			mServices = new ServiceConnector(getApplicationContext()) {
				@Override
				public void setupComplete() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initializeGUI();
						}
					});
				}
			};
			mServices.doBindServices();
		}
	}

	@Override
	public void fetchAndUpdateCurrentContext() {

	}

	private void initializeGUI() {
		requestContacts();
	}

	private void requestContacts() {
		// Nothing is requested while getDataService returns null.
		if (getDataService() != null) {
			// The request is tagged with this class's canonical name.
			RequestSettings settings = new RequestSettings(InternalApiDataService.CacheType.EXTENSIONS, new RequestConfig(RequestConfig.RequestParam.CONTACT), NumberPickerActivity.class.getCanonicalName());
			getDataService().requestOnThreadPool(settings);
		}
	}

	public static Fragment newInstance(ValtatixFragment.FragmentType fragmentType) {
		return new ValtatixExpandableFragment(fragmentType);
	}

	private void forceShowKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * With an empty box, each tap toggles the keyboard between phone and text input, focuses the
	 * box and shows the keyboard: TEXT goes to PHONE, then back to TEXT. With text present, it
	 * clears the box, filters with "" and returns "" for the caller to store.
	 */
	private String handleSearchIconClick(EditText searchEditText, String filterString, Filter filter) {
		if (searchEditText.getText().length() == 0) {
			if (searchEditText.getInputType() != InputType.TYPE_CLASS_PHONE) {
				searchEditText.setInputType(InputType.TYPE_CLASS_PHONE);
				searchEditText.requestFocus();
				forceShowKeyboard(searchEditText);
			} else {
				searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
				searchEditText.requestFocus();
				forceShowKeyboard(searchEditText);
			}
		} else {
			filterString = "";
			searchEditText.setText(filterString);
			if (filter != null) {
				filter.filter(filterString);
			}
		}
		return filterString;
	}

	/**
	 * Styles the search header's left and right icons and wires text changes to the adapter's
	 * filter; the right icon shows a dialpad when the box is empty and a close icon otherwise.
	 */
	public View setupSearchBar(View searchItem, ListView mListView) {
		final View.OnClickListener rightSearchButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (filterable.get() != null) {
					filterString = handleSearchIconClick(searchEditText, filterString, filterable.get().getFilter());
				}
			}
		};
		this.searchEditText = (EditText) searchItem.findViewById(android.R.id.text1);
		// Restored before the TextWatcher is added, so this setText triggers no filter pass.
		searchEditText.setText(filterString);

		final ImageView leftSearchButton = (ImageView) searchItem.findViewById(R.id.left_button);
		final Drawable leftButtonDrawable = ImageHelperUtils.getDrawableInColor(this, R.drawable.ic_search_white_24dp, getResources().getColor(R.color.flow_grey_light_50));
		leftSearchButton.setImageDrawable(leftButtonDrawable);

		final ImageView rightSearchButton = (ImageView) searchItem.findViewById(R.id.right_button);
		final Drawable searchButtonDrawable = ImageHelperUtils.getDrawableInColor(this, R.drawable.ic_dialpad_white_24dp, getResources().getColor(R.color.flow_grey_light_50));
		rightSearchButton.setImageDrawable(searchButtonDrawable);

		rightSearchButton.setOnClickListener(rightSearchButtonClickListener);
		this.searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Example: typing "an" shows the close icon and filters with "an"; deleting it
				// shows the dialpad icon and filters with "".
				filterString = s.toString();
				if (filterString != null && filterString.length() > 0) {
					rightSearchButton.setImageDrawable(ImageHelperUtils.getDrawableInColor(NumberPickerActivity.this, R.drawable.ic_close_white_24dp, getResources().getColor(R.color.flow_mid_grey_50_custom)));
				} else {
					rightSearchButton.setImageDrawable(ImageHelperUtils.getDrawableInColor(NumberPickerActivity.this, R.drawable.ic_dialpad_white_24dp, getResources().getColor(R.color.flow_mid_grey_50_custom)));
				}

				if (filterable.get() != null) {
					final Filter f = filterable.get().getFilter();
					f.filter(filterString);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return searchItem;
	}

	/**
	 * Groups are expanded again after each filter pass so that matching children are visible.
	 */
	@Override
	public void filteredList() {
		expandAll();

	}

	@Override
	public void settingChanged(String preferenceId) {

	}

	/**
	 * Rebuilds the adapter from scratch. It skips the logged-in extension (matched by key id),
	 * extensions whose contact has neither a fixed nor a mobile number, and extensions with no
	 * contact. The rest are grouped by department, with null or empty departments going into the
	 * localized "other" group. Example: two "Sales" extensions and one with a blank department
	 * give two groups.
	 */
	private void sortDepartments(final List<ExtensionDTO> copiedExtensionList) {
		Map<String, ListableGroup> extensionsGrouped = new TreeMap<>();
		Map<String, Listable> contactExtensionsGrouped = new HashMap<>();

		final ExtensionDTO loggedInExtension = getDataService().getCache().getLoggedInExtension();

		// Each update lists the extensions anew, so the reload on a later resume adds no second
		// copy of them.
		mAdapter.get().clear();
		for (ExtensionDTO extension : copiedExtensionList) {
			if (loggedInExtension != null && ((ExtensionEntityKey) extension.getKey()).getId().equals(((ExtensionEntityKey) loggedInExtension.getKey()).getId())) {
				continue;
			}

			if (extension.getContact() != null) {
				if (extension.getContact().getFixed() == null && extension.getContact().getMobile() == null) {
					continue;
				}

				String department = extension.getContact().getDepartment();
				String otherString = getString(R.string.extensions_group_other);

				if (department == null || department.isEmpty()) {
					department = otherString;
				}

				// Later extensions in a department already seen are added to the same group, found
				// through this map.
				if (extensionsGrouped.containsKey(department)) {
					final ListableGroup group = extensionsGrouped.get(department);
					Listable.ExtensionListable listable = new Listable.ExtensionListable(extension);
					// The right icon is hidden on every row the picker lists.
					listable.setHideRightIcon(true);
					mAdapter.get().addListable(group, listable);
				} else {
					final ListableGroup groupListable = new ListableGroup(department, ListableGroup.ListableGroupType.EXTENSION);
					groupListable.setVisible(true);
					extensionsGrouped.put(groupListable.getTitle().toString(), groupListable);
					Listable.ExtensionListable listable = new Listable.ExtensionListable(extension);
					listable.setHideRightIcon(true);
					mAdapter.get().addListable(groupListable, listable);

				}
			} else {
				LOG.debug("Updated main tab with extension without contact");
			}
		}
	}

	protected InternalApiDataReceiver initializeDataReceiver() {
		return new InternalApiDataReceiver() {

			@Override
			protected void updateFailed(boolean failed) {
				// Update failed
				LOG.warn("updateFailed: " + failed);
			}

			@Override
			protected void updateExtensions(String requestTag, List<ExtensionDTO> extensions) {
				// The adapter is notified first, then the current query runs again so an active
				// search still applies to the new data.
				sortDepartments(extensions);
				mAdapter.get().notifyDataSetChanged();
				if (!filterString.isEmpty()) {
					mAdapter.get().getFilter().filter(filterString);
				}
			}
		};
	}

	/**
	 * Replaces the default title with a custom view; the back image and its press area both call
	 * onBackPressed.
	 */
	protected void initActionBar(boolean online) {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = getLayoutInflater();
		View abView = inflater.inflate(R.layout.ab_activity_custom, null);
		View pressArea = abView.findViewById(R.id.back_press_area);
		ImageView menuButton = (ImageView) abView.findViewById(R.id.actionbar_back_image);
		menuButton.setVisibility(View.VISIBLE);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
		menuButton.setOnClickListener(onClickListener);
		pressArea.setOnClickListener(onClickListener);

		TextView statusText = (TextView) abView.findViewById(R.id.actionbar_operator_note);
		statusText.setVisibility(View.GONE);

		LinearLayout editArea = (LinearLayout) abView.findViewById(R.id.edit_press_area);
		// INVISIBLE rather than GONE keeps the edit area's space in the layout.
		editArea.setVisibility(View.INVISIBLE);

		statusText = (TextView) abView.findViewById(R.id.actionbar_lvl2_text);
		statusText.setText(header);
		mActionBar.setCustomView(abView);

		mActionBar.setDisplayShowCustomEnabled(true);

		Toolbar abParent = (Toolbar) mActionBar.getCustomView().getParent();
		// Zero insets let the custom view span the full toolbar width.
		abParent.setContentInsetsAbsolute(0, 0);
		// The online flag is inverted here; onCreate passes true, so the activity starts shown as
		// online.
		updateOfflineStatus(!online);
	}
}
