/*
 * Shows an extension's profiles in a list and builds a dialog for creating a new profile, either
 * blank or copied from an existing one. Both paths report to the one registered
 * ProfileSelectionListener: a row tap goes to selectedProfile, and confirming the dialog goes to
 * createProfile. createProfileSelectionView must run before setProfiles, because it creates the
 * adapter that setProfiles uses. The list and the dialog's spinner both read their profiles from
 * the ExtensionDTO given to the constructor.
 */
package se.valtatix.android.otg.activity.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.ProfileSelectionActivity;
import se.valtatix.android.otg.data.profile.ProfileSelectionAdapter;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.ProfileDTO;

public class ProfileSelectionView
{
	/**
	 * Callbacks the view sends its results to; the view itself never changes the profile list.
	 */
	public interface ProfileSelectionListener
	{
		void selectedProfile(ProfileDTO profileDTO);
		void createProfile(ProfileDTO profileDTO);
	}

	/**
	 * Supplies the profiles for the initial list fill and for the spinner's copy-from choices.
	 */
	private ExtensionDTO mExtensionDTO = null;
	private ProfileSelectionListener mProfileSelectionListener = null;
	private ListView mProfileEditList = null;
	private Button mProfileCreateButton = null;
	/**
	 * Null until createProfileSelectionView runs; setProfiles dereferences it without a check.
	 */
	private ProfileSelectionAdapter mProfileSelectionAdapter;
	private Context mContext = null;

	public ProfileSelectionView(Context context, ExtensionDTO extension)
	{
		mExtensionDTO = extension;
		mContext = context;
	}

	/**
	 * Replaces any earlier listener, since only one is kept; with none set, taps and dialog
	 * confirmations are dropped.
	 */
	public void addListener(ProfileSelectionListener profileSelectionListener)
	{
		mProfileSelectionListener = profileSelectionListener;
	}

	public View createProfileSelectionView(ProfileSelectionActivity profileSelectionActivity, LayoutInflater layoutInflater)
	{
		View rootView = layoutInflater.inflate(R.layout.view_profile, null);

		// The create button is forced visible here, whatever the layout sets, and it opens the
		// creation dialog.
		mProfileCreateButton = (Button) rootView.findViewById(R.id.create_profile_button);
		mProfileCreateButton.setVisibility(View.VISIBLE);
		mProfileCreateButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showCreateNewProfileDialog();
			}
		});

		mProfileEditList = (ListView) rootView.findViewById(R.id.view_profile_list);
		// The list shows the emptyElement view instead whenever the adapter holds no items.
		mProfileEditList.setEmptyView((rootView.findViewById(R.id.emptyElement)));
		mProfileSelectionAdapter = new ProfileSelectionAdapter(profileSelectionActivity);
		mProfileEditList.setAdapter(mProfileSelectionAdapter);
		mProfileEditList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tapped position indexes straight into the adapter, so the row order matches
				// the order of the last list given to setProfiles.
				requestProfileSelection(mProfileSelectionAdapter.getItem(position));
			}
		});
		// Fills the list once at creation from the extension's current profiles; later changes
		// need setProfiles or refresh.
		setProfiles(mExtensionDTO.getProfiles());

		return rootView;
	}

	/**
	 * Replaces the adapter's whole contents with the given list, then invalidates the list so
	 * every row is redrawn.
	 */
	public void setProfiles(List<ProfileDTO> profileDTOs)
	{

		mProfileSelectionAdapter.clear();
		mProfileSelectionAdapter.addAllItems(profileDTOs);
		mProfileSelectionAdapter.notifyDataSetInvalidated();
	}

	public void refresh()
	{
		// Does nothing if called before createProfileSelectionView has created the adapter.
		if (mProfileSelectionAdapter != null)
		{
			mProfileSelectionAdapter.notifyDataSetInvalidated();
		}

	}

	/**
	 * Null profiles and a missing listener are both ignored; synchronized serializes calls on this
	 * view instance.
	 */
	private synchronized void requestProfileSelection(ProfileDTO selectedProfile)
	{
		if(selectedProfile != null && mProfileSelectionListener != null)
		{
			mProfileSelectionListener.selectedProfile(selectedProfile);
		}
	}

	public void showCreateNewProfileDialog()
	{
		// Without an extension no dialog opens at all.
		if(mExtensionDTO !=  null)
		{
			List<ProfileDTO> profiles = mExtensionDTO.getProfiles();

			List<String> options = new ArrayList<>();
			List<ProfileDTO> values = new ArrayList<>();

			// Index 0 of options is the "none" entry, which has no matching profile, so options
			// index i matches values index i-1. For example, profiles A and B give options [none,
			// A, B] and values [A, B], and choosing spinner position 2 yields values.get(1), which
			// is B.
			options.add(mContext.getString(R.string.none));

			for(ProfileDTO profile : profiles)
			{
				options.add(profile.getDescription());
				values.add(profile);
			}

			// Start index 0 preselects "none", so a plain confirm creates a blank profile.
			createAndShowSpinnerDialog(mContext.getText(R.string.profile_create_new_profile).toString(), options, values, 0);
		}
	}

	/**
	 * Builds the dialog in code as a vertical stack: a help label, a single-line text field for
	 * the description, a second label, and the spinner of copy-from options.
	 */
	private void createAndShowSpinnerDialog(String title, List<String> options, final List<ProfileDTO> values, int index)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);

		LinearLayout linearLayout = new LinearLayout(mContext);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams textLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView descrText = new TextView(mContext);
		descrText.setText(mContext.getText(R.string.profile_create_description_title_help_text));
		descrText.setLayoutParams(textLParams);
		linearLayout.addView(descrText);

		// Declared final so the OK handler below can read what was typed when the button is
		// pressed.
		final EditText profileDescriptionText = new EditText(mContext);
		LinearLayout.LayoutParams layparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		profileDescriptionText.setLayoutParams(layparams);
		profileDescriptionText.setText("");
		profileDescriptionText.setHint(mContext.getText(R.string.profile_create_description_title_help_text));
		profileDescriptionText.setInputType(InputType.TYPE_CLASS_TEXT);

		linearLayout.addView(profileDescriptionText);

		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView titleText = new TextView(mContext);
		titleText.setText(mContext.getText(R.string.profile_create_as_profile_help_text));
		titleText.setLayoutParams(textParams);
		linearLayout.addView(titleText);

		final Spinner spinner = new Spinner(mContext);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		spinner.setLayoutParams(lparams);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, options);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		linearLayout.addView(spinner);

		// Preselects the caller's index, which must be a valid position in options.
		spinner.setSelection(index);

		builder.setView(linearLayout);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (mProfileSelectionListener != null)
				{
					// The typed text becomes the new profile's description whichever branch runs;
					// an empty field passes an empty string.
					if (profileDescriptionText.getText() != null && profileDescriptionText.getText().toString() != null)
					{
						ProfileDTO profile;

						//skip the first position, which is None
						if (spinner.getSelectedItemPosition() != 0)
						{
							// A copy of the profile in the extension's profile list, so clearing
							// plusId and changing the description leave that list as it was.
							profile = SerializationUtils.clone(values.get(spinner.getSelectedItemPosition() - 1));
							profile.setPlusId(null);
							profile.setDescription(profileDescriptionText.getText().toString());
						}
						else
						{
							// Choosing "none" gives a fresh ProfileDTO whose only field set here
							// is the description.
							profile = new ProfileDTO();
							profile.setDescription(profileDescriptionText.getText().toString());
						}
						// The listener receives the profile; this view does not add it to its own
						// list.
						mProfileSelectionListener.createProfile(profile);
						dialog.cancel();
					}
				}
				else
				{
					Log.e("ProfileCreation", "Must provide description");
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		builder.show();
	}
}
