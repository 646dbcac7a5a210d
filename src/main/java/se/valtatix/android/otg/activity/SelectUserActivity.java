/*
 * Lets the user pick one or more extensions from a list built from the keys passed in the
 * launching intent, then returns the chosen extensions as the activity result. onCreate reads the
 * keys and adds a search header. Each resume binds the services, and once binding completes the
 * rows are looked up in the data service cache, sorted by last name and shown. Tapping a row
 * toggles it in a map keyed by extension key and opens an action mode whose add action passes the
 * map to returnSelectedUsers, which sets the result and finishes. Leaving the action mode any
 * other way clears the selection, and back returns a cancelled result.
 */
package se.valtatix.android.otg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.data.Comparators.SortMode;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.data.Listable.ExtensionListable;
import se.valtatix.android.otg.data.Listable.SelectableListable;
import se.valtatix.android.otg.data.ValtatixListAdapter;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.EntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.api.internal.util.RequestConfig.RequestParam;

public class SelectUserActivity extends ValtatixActivity
{

	/**
	 * Intent extra key used both for the incoming list of extension keys and for the outgoing list
	 * of selected extensions.
	 */
	public final static String EXTRA_DATA = "DATA";

	/**
	 * Created only when the services finish binding; onPause unregisters it and sets it back to
	 * null.
	 */
	protected InternalApiDataReceiver mReceiver;

	/**
	 * Current search text; the clear button resets it to empty, and every edit passes it to the
	 * adapter filter.
	 */
	private String filterString = "";
	/**
	 * Selected rows keyed by extension key, so a second tap on the same extension removes it; set
	 * to null once the result has been returned.
	 */
	private HashMap<EntityKey, SelectableListable> mSelectedElements = new HashMap<EntityKey, Listable.SelectableListable>();
	private ValtatixListAdapter mAdapter;
	/**
	 * Non-null while the contextual add bar is showing, so later taps update it instead of
	 * starting a second one.
	 */
	private ActionMode mActionMode = null;
	/**
	 * Keys received from the intent; when the extra is missing this is null and the list stays
	 * empty.
	 */
	private List<ExtensionEntityKey> mSelectableListables;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		setContentView(R.layout.dialog_user_selection);
		// One adapter is shared by the search filter listeners and the list setup that runs after
		// binding.
		mAdapter = new ValtatixListAdapter(this);

		// The header is added here, before initializeList gives the list its adapter, and the
		// click handler there relies on it taking position 0.
		initializeSearchHeader();

		// Unchecked cast of the serialized extra to a list of extension keys.
		mSelectableListables = (List<ExtensionEntityKey>) intent.getSerializableExtra(EXTRA_DATA);

	}

	/**
	 * Flips the selection state of a tapped row: an extension already in the map is removed and
	 * unmarked, otherwise it is added and marked. Any other listable type only triggers the
	 * refresh. Example: tapping the same extension twice leaves the map as it was.
	 */
	private void addOrRemoveSelectedItem(Listable<?> selected)
	{

		if (selected instanceof ExtensionListable)
		{
			mAdapter.setEditable(true);

			ExtensionListable extListable = (ExtensionListable) selected;

			if (mSelectedElements.containsKey(extListable.getExtension().getKey()))
			{
				mSelectedElements.remove(extListable.getExtension().getKey());
				extListable.setSelected(false);
			}
			else
			{
				mSelectedElements.put(extListable.getExtension().getKey(), extListable);
				extListable.setSelected(true);
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{
		// Unregistering a receiver that is not registered throws, so the exception is caught and
		// pausing carries on.
		if (mReceiver != null)
		{
			try
			{
				unregisterReceiver(mReceiver);
				mReceiver = null;
			}
			catch (RuntimeException rex)
			{

			}
		}
		// Pairs with startRefresherThread in onResume.
		stopRefresherThread();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		registerReceiver(mReceiver, InternalApiDataService.CacheType.genIntentFilter());
		// Binds the services again on every resume; the list is filled from the completion
		// callback, not here.
		setupDataService();

		// Makes this thread resolve classes through the activity's own class loader before the
		// refresher work starts.
		Thread.currentThread().setContextClassLoader(SelectUserActivity.class.getClassLoader());
		startRefresherThread("SelectUserActivity");
		refreshContext();
		super.onResume();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Creates a new connector on each call. When binding completes it builds the receiver and then
	 * moves to the UI thread to set up the action bar and the list, because those touch views.
	 */
	private void setupDataService()
	{

		mServices = new ServiceConnector(getApplicationContext())
		{
			@Override
			public void setupComplete()
			{
				mReceiver = initializeDataReceiver();
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						updateOfflineStatus(false);
						initActionBar(getResources().getString(R.string.queue_add_members), true);
						initializeList();
					}
				});
			}
		};
		mServices.doBindServices();
	}

	/**
	 * Inflates a search row and adds it as the list header. The right button clears the text and
	 * is shown only while the text is non-empty.
	 */
	private void initializeSearchHeader()
	{
		// Set up filter for list
		final ListView mListView = (ListView) findViewById(R.id.dialog_user_list);
		final View searchItem = getLayoutInflater().inflate(R.layout.list_header_search, mListView, false);

		final EditText searchEditText = (EditText) searchItem.findViewById(android.R.id.text1);

		final ImageView leftSearchButton = (ImageView) searchItem.findViewById(R.id.left_button);
		leftSearchButton.setImageDrawable(ImageHelperUtils.getDrawableInColor(this, R.drawable.ic_search_white_24dp, getResources().getColor(R.color.flow_mid_grey_50_custom)));

		final ImageView clear_button = (ImageView) searchItem.findViewById(R.id.right_button);
		clear_button.setImageDrawable(ImageHelperUtils.getDrawableInColor(this, R.drawable.ic_close_white_24dp, getResources().getColor(R.color.flow_mid_grey_50_custom)));
		// Starts hidden because the initial filter text is empty.
		clear_button.setVisibility(View.INVISIBLE);

		clear_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				filterString = "";
				searchEditText.setText(filterString);
				if (mAdapter != null)
					mAdapter.getFilter().filter(filterString);
			}
		});

		searchEditText.setText(filterString);

		searchEditText.addTextChangedListener(
				new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{

					}

					@Override
					public void onTextChanged(CharSequence text, int start, int count, int after)
					{
						// Every change filters the adapter again with the whole current text, so
						// emptying the field brings back all rows.
						filterString = text.toString();

						if (filterString != null && filterString.length() > 0)
						{

							clear_button.setVisibility(View.VISIBLE);
						}
						else
						{
							clear_button.setVisibility(View.GONE);
						}

						if (mAdapter != null)
							mAdapter.getFilter().filter(filterString);

					}

					@Override
					public void afterTextChanged(Editable s)
					{

					}
				});

		mListView.addHeaderView(searchItem);
	}

	/**
	 * Looks up one extension DTO in the data service cache for each passed key, sorts them by last
	 * name and wraps each in a listable row. Rows are added only on the first call.
	 */
	private void initializeList()
	{
		InternalApiDataService dataService = mServices.getDataService();
		List<ExtensionDTO> extensionDTOList = new LinkedList<>();

		if (dataService != null && mSelectableListables != null)
		{

			for (ExtensionEntityKey key : mSelectableListables)
			{
				extensionDTOList.add(dataService.getCache().getExtensionFromKey(key));
			}
		}

		Collections.sort(extensionDTOList, SortMode.EXTENSION_LASTNAME.getComparator());
		ListView mListView;
		mListView = (ListView) findViewById(R.id.dialog_user_list);
		// The click listener is set again on each call and replaces the previous one.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				// Position 0 is the search header
				if (position > 0)
				{
					// The header takes position 0, so list position 3 maps to adapter item 2.
					addOrRemoveSelectedItem((Listable<?>) mAdapter.getItem(position - 1));
					showContextMenu();
				}
			}
		});

		mAdapter.setEditable(true);

		// The rows are already in place when the services rebind on a later resume.
		if (mListView.getAdapter() != null)
			return;

		for (ExtensionDTO extensionDTO : extensionDTOList)
		{
			ExtensionListable addDTO = new ExtensionListable(extensionDTO);
			// Each row hides its right icon.
			addDTO.setHideRightIcon(true);
			mAdapter.addObject(addDTO);
		}

		// Setting the adapter here is what makes later calls return early at the check above.
		mListView.setAdapter(mAdapter);
	}

	/**
	 * The receiver only redraws the current rows when extension data arrives; it does not rebuild
	 * the list from the received items.
	 */
	protected InternalApiDataReceiver initializeDataReceiver()
	{
		return new InternalApiDataReceiver()
		{


			@Override
			protected void updateExtensions(String requestTag, List<ExtensionDTO> l)
			{
				if (mAdapter != null)
				{

					mAdapter.notifyDataSetChanged();
				}
			}
		};
	}

	/**
	 * Starts the action mode on the first selection and updates its subtitle with the selection
	 * count on every call. Example: after three extensions are selected, the subtitle reads the
	 * selected label followed by ": 3".
	 */
	public void showContextMenu()
	{

		if (mActionMode == null)
		{
			// start action mode
			mActionMode = startActionMode(new ActionMode.Callback()
			{
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu)
				{
					// inflate contextual menu
					mode.getMenuInflater().inflate(R.menu.add_menu, menu);
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu)
				{

					// Returning false tells the framework the menu was not changed.
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item)
				{
					boolean handled = false;
					switch (item.getItemId())
					{
						case R.id.menu_add:
							// The result is set and the activity finishes first; the map is then
							// dropped, so the destroy callback finds nothing to clear.
							returnSelectedUsers(mSelectedElements);
							mSelectedElements = null;
							mode.finish();
							handled = true;
							break;
						default:
							break;
					}
					return handled;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode)
				{
					// Runs after the add action and after a dismissal alike, so any remaining
					// selection is unmarked.
					clearSelection();
					mActionMode = null;
					mActionMode = null;
				}
			});
		}

		// Set the selected count on the title.
		mActionMode.setTitle(getString(R.string.queue_add_members));
		mActionMode.setSubtitle(getString(R.string.selected) + ": " + mSelectedElements.size());

	}

	/**
	 * Unmarks every held row, empties the map and turns off the adapter's editable mode. A null or
	 * empty map goes straight to the adapter update.
	 */
	public void clearSelection()
	{
		if (mSelectedElements != null && mSelectedElements.size() > 0)
		{
			for (SelectableListable listable : mSelectedElements.values())
			{
				listable.setSelected(false);
			}

			mSelectedElements.clear();
		}
		mAdapter.setEditable(false);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Replaces the default action bar with a custom view that shows a back control and the given
	 * title and hides the edit area and the operator note.
	 */
	protected void initActionBar(String title, boolean online)
	{
		mActionBar = getSupportActionBar();
		//inactivate title
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater inflater = getLayoutInflater();
		View actionBarView = inflater.inflate(R.layout.ab_activity_custom, null);

		View backPressArea = actionBarView.findViewById(R.id.back_press_area);
		ImageView backImage = (ImageView) actionBarView.findViewById(R.id.actionbar_back_image);

		backImage.setVisibility(View.VISIBLE);
		View.OnClickListener backListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		};

		backImage.setOnClickListener(backListener);
		backPressArea.setOnClickListener(backListener);

		View editPressArea = actionBarView.findViewById(R.id.edit_press_area);
		editPressArea.setVisibility(View.GONE);

		TextView statusText = (TextView) actionBarView.findViewById(R.id.actionbar_lvl2_text);

		statusText.setText(title);

		TextView opNote = (TextView) actionBarView.findViewById(R.id.actionbar_operator_note);
		opNote.setVisibility(View.GONE);
		mActionBar.setCustomView(actionBarView);
		mActionBar.setDisplayShowCustomEnabled(true);

		final Toolbar parent = (Toolbar) mActionBar.getCustomView().getParent();
		// Removes the toolbar's default insets so the custom view spans its full width.
		parent.setContentInsetsAbsolute(0, 0);

		updateOfflineStatus(!online);
	}

	@Override
	public void onBackPressed()
	{
		// Cancel
		Intent returnIntent = new Intent();
		// Back always cancels and discards any selection.
		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();
	}

	@Override
	public void fetchAndUpdateCurrentContext()
	{
		if (getDataService() != null)
		{
			// Asks for live extension data tagged with this class name; when it arrives, the
			// receiver redraws the list.
			RequestSettings requestSettings = new RequestSettings(InternalApiDataService.CacheType.EXTENSIONS, new RequestConfig(RequestParam.LIVE), SelectUserActivity.class.getCanonicalName());
			getDataService().request(requestSettings);
		}
	}

	/**
	 * With at least one selection, each row is unmarked and flagged as changed, and the extension
	 * payloads are returned with RESULT_OK. An empty map gives RESULT_CANCELED. The activity
	 * finishes either way.
	 */
	private void returnSelectedUsers(HashMap<EntityKey, SelectableListable> users)
	{
		if (users.size() > 0)
		{

			LinkedList<ExtensionDTO> extensions = new LinkedList<ExtensionDTO>();

			for (Listable.SelectableListable user : users.values())
			{

				user.setSelected(false);
				user.setChanged(true);
				// Only extension listables add data to the result; other selectable types are
				// unmarked but left out.
				if (user instanceof Listable.ExtensionListable)
					extensions.add(((Listable.ExtensionListable) user).getData());
			}

			Intent returnIntent = new Intent();
			returnIntent.putExtra(EXTRA_DATA, extensions);
			setResult(Activity.RESULT_OK, returnIntent);

		}
		else
		{
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_CANCELED, returnIntent);
		}
		mSelectedElements = null;
		finish();

	}


}
