/*
 * Shows a list of strings passed in the intent and returns the position the user taps. Callers
 * supply SELECTABLE_STRINGS, and optionally SELECTED_STRING (handed to the adapter), TITLE for the
 * custom action bar, and EDITABLE (default true). When editable, a tap returns RESULT_OK with
 * SELECTED_INDEX and finishes. Otherwise a snackbar appears and the activity stays open.
 */
package se.valtatix.android.otg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.data.StringAdapter;

public class StringPickerActivity extends AppCompatActivity {

	/**
	 * Intent extra keys shared with callers; SELECTED_INDEX is the only one written back.
	 */
	public static final String SELECTABLE_STRINGS = "SELECTABLE_STRINGS";
	public static final String SELECTED_INDEX = "SELECTED_INDEX";
	public static final String SELECTED_STRING = "SELECTED_STRING";
	public static final String TITLE = "TITLE";
	public static final String EDITABLE = "EDITABLE";
	private static final Logger LOG = LoggerFactory.getLogger(StringPickerActivity.class);
	ListView mListView;
	protected ActionBar mActionBar;
	protected InternalApiDataReceiver mReceiver;
	private boolean mEditable;
	private View mSettingsPressArea;
	/**
	 * Set once in onCreate and read back for the list view.
	 */
	private AtomicReference<StringAdapter> mAdapter = new AtomicReference<StringAdapter>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.list);

		// Must be present: the loop below dereferences the list.
		ArrayList<String> selectableStrings = this.getIntent().getStringArrayListExtra(StringPickerActivity.SELECTABLE_STRINGS);
		String selectedString = this.getIntent().getStringExtra(StringPickerActivity.SELECTED_STRING);
		String title = this.getIntent().getStringExtra(StringPickerActivity.TITLE);

		List<Pair<String, String>> selectableElements = new LinkedList<>();

		for (String s : selectableStrings) {
			// Each string becomes a Pair with a null second value, in the order given.
			selectableElements.add(new Pair<String, String>(s, null));
		}

		// Defaults to true, so callers that omit the extra get a selectable list.
		this.mEditable = this.getIntent().getBooleanExtra(StringPickerActivity.EDITABLE, true);

		StringAdapter listAdapter = new StringAdapter(this, selectableElements, this.mEditable);
		listAdapter.setSelectedString(selectedString);
		this.mAdapter.set(listAdapter);

		this.mListView = (ListView)this.findViewById(R.id.listView);

		this.mListView.setAdapter(this.mAdapter.get());

		this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (StringPickerActivity.this.mEditable) {
					Intent returnIntent = new Intent();
					// The position equals the index in SELECTABLE_STRINGS, because the elements
					// were added in the same order.
					returnIntent.putExtra(StringPickerActivity.SELECTED_INDEX,position);
					StringPickerActivity.this.setResult(RESULT_OK,returnIntent);
					StringPickerActivity.this.finish();
				}
				else {
					Snackbar
							.make(StringPickerActivity.this.findViewById(android.R.id.content), StringPickerActivity.this.getString(R.string.only_administrators), Snackbar.LENGTH_LONG)
							.show();
				}
			}
		});

		this.initActionBar(title);
	}

	/**
	 * Assumes the theme supplies a support action bar, since the result is used without a null
	 * check.
	 */
	protected void initActionBar(String title) {

		this.mActionBar = this.getSupportActionBar();
		this.mActionBar.setDisplayHomeAsUpEnabled(false);
		this.mActionBar.setDisplayShowHomeEnabled(false);
		this.mActionBar.setDisplayShowTitleEnabled(false);
		View actionBarView = this.getLayoutInflater().inflate(R.layout.ab_activity_custom, null);

		View backPressArea = actionBarView.findViewById(R.id.back_press_area);
		ImageView backImage = (ImageView) actionBarView.findViewById(R.id.actionbar_back_image);
		backImage.setVisibility(View.VISIBLE);
		// The back image and the larger press area share this listener, so both behave like the
		// system Back.
		View.OnClickListener backListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StringPickerActivity.this.onBackPressed();

			}
		};
		backImage.setOnClickListener(backListener);
		backPressArea.setOnClickListener(backListener);

		TextView activityTitle = (TextView) actionBarView.findViewById(R.id.actionbar_lvl2_text);
		activityTitle.setText(title);

		// hide operator note in this activity
		TextView operatorNote = (TextView) actionBarView.findViewById(R.id.actionbar_operator_note);
		operatorNote.setVisibility(View.GONE);

		this.mSettingsPressArea = actionBarView.findViewById(R.id.edit_press_area);
		// INVISIBLE keeps the edit area's space in the layout while hiding it.
		this.mSettingsPressArea.setVisibility(View.INVISIBLE);

		this.mActionBar.setCustomView(actionBarView);
		this.mActionBar.setDisplayShowCustomEnabled(true);

		// Zero content insets on the hosting Toolbar let the custom view span its full width.
		Toolbar parent = (Toolbar) this.mActionBar.getCustomView().getParent();
		parent.setContentInsetsAbsolute(0, 0);

	}

	/**
	 * These lifecycle overrides only delegate to the superclass.
	 */
	@Override
	protected void  onResume() {
		super.onResume();
	}

	@Override
	protected void  onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void  onPause() {
		super.onPause();
	}
}
