/*
 * Dialog that lists users below a search header and reports the tapped user to a
 * SelectUserListener. Callers can supply the list through addListables before or after the view
 * exists: the list is stored in latestList and replayed once onCreateView has created the adapter.
 * Typing in the header filters the adapter on every change, and a clear button appears only while
 * the filter text is not empty.
 */
package se.valtatix.android.otg.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.data.Comparators;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.data.ValtatixListAdapter;
import se.valtatix.android.otg.utils.ImageHelperUtils;

/**
 * T is expected to be a Listable.ContactListable or Listable.ExtensionListable; items of other
 * types are stored but never shown.
 */
public class SelectUserDialog<T> extends DialogFragment
{
	private ValtatixListAdapter mAdapter = null;
	/**
	 * Current search text, kept across view recreation and restored into the search field in
	 * onCreateView.
	 */
	private String filterString = "";
	
	private String mDialogTitle = null;
	static public String DIALOG_TITLE = "DIALOG_TITLE";

	public interface SelectUserListener<T>
	{
		void selectedUser(T user);
	}

	SelectUserListener<T> listener = null;
	private EditText searchEditText;

	public void onCreate(Bundle bundle)
	{
		// The title comes from the DIALOG_TITLE argument, so the fragment needs an arguments
		// bundle.
		mDialogTitle = getArguments().getString(DIALOG_TITLE);
		super.onCreate(bundle);
	}

	private List<T> latestList = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mAdapter = new ValtatixListAdapter(getActivity());

		// changing the title above the dialog
		getDialog().setTitle(mDialogTitle);

		View view = inflater.inflate(R.layout.dialog_user_selection, container);
		ListView mListView = (ListView) view.findViewById(R.id.dialog_user_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 0 is the search header added below, so list position p maps to adapter
				// item p - 1; for example, tapping position 1 selects item 0, and taps on the
				// header are ignored.
				if (position > 0)
				{
					if (listener != null)
					{
						listener.selectedUser((T) mAdapter.getItem(position - 1));
					}
				}
			}
		});

		View searchItem = inflater.inflate(R.layout.list_header_search, mListView, false);
		searchEditText = (EditText) searchItem.findViewById(android.R.id.text1);
		searchEditText.setHint("");
		ImageView leftSearchButton = (ImageView) searchItem.findViewById(R.id.left_button);
		leftSearchButton.setImageDrawable(ImageHelperUtils.getDrawableInColor(
				getActivity(), R.drawable.ic_search_white_24dp, getResources().getColor(R.color.flow_mid_grey_50_custom)));

		final ImageView clear_button = (ImageView) searchItem.findViewById(R.id.right_button);
		clear_button.setImageDrawable(ImageHelperUtils.getDrawableInColor(
				getActivity(), R.drawable.ic_close_white_24dp, getResources().getColor(R.color.flow_mid_grey_50_custom)));
		
		// Hidden at first because the field starts with the stored filter text; onTextChanged sets
		// it to VISIBLE or GONE afterwards.
		clear_button.setVisibility(View.INVISIBLE);

		clear_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				filterString = "";
				// Setting the text triggers onTextChanged, which also hides this button and
				// refilters.
				searchEditText.setText(filterString);
				if (mAdapter != null)
				{
					mAdapter.getFilter().filter(filterString);
				}
			}
		});
		searchEditText.setText(filterString);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int count, int after)
			{
				// Filtering runs on every keystroke; an empty string passed to the filter is the
				// case used to show the full list again.
				filterString = text.toString();
				
				if(filterString != null && filterString.length() > 0)
				{
					clear_button.setVisibility(View.VISIBLE);
				}
				else
				{
					clear_button.setVisibility(View.GONE);
				}
				
				if (mAdapter != null)
				{
					mAdapter.getFilter().filter(filterString);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		// The header must be added before setAdapter, or the position offset used in the click
		// handler would not match.
		mListView.addHeaderView(searchItem);
		mListView.setAdapter(mAdapter);
		// Replays a list supplied before the view existed, now that the adapter is available.
		if (latestList != null)
		{
			addListables(latestList);
		}

		return view;
	}

	/**
	 * Stores non-null lists for later replay and, if the adapter exists, sorts the caller's list
	 * in place by extension and last name and rebuilds the adapter from it. A null list leaves
	 * everything unchanged.
	 */
	@SuppressWarnings("unchecked")
	public void addListables(List<T> unsortedList)
	{
		if (unsortedList != null)
		{
			latestList = unsortedList;
		}

		if (unsortedList != null && mAdapter != null)
		{
		
			Collections.sort(unsortedList,Comparators.SortMode.EXTENSION_LASTNAME.getComparator());

			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			for (T contact : unsortedList)
			{
				if (contact instanceof Listable.ContactListable)
				{
					mAdapter.addObject((Listable.ContactListable) contact);
				}
				else if (contact instanceof Listable.ExtensionListable)
				{
					mAdapter.addObject((Listable.ExtensionListable) contact);
				}

			}
			mAdapter.notifyDataSetChanged();
		}
	}

	public void addListener(SelectUserListener<T> listener)
	{
		this.listener = listener;
	}
}
