/*
 * Shows the profiles of one extension, queue or refer element as a list and lets the user
 * activate, edit or create a profile, forwarding each choice to a ProfileSettingsDialogListener.
 * The element arrives as a Serializable argument in onCreate. onCreateView turns its profiles into
 * one sorted group per profile and hands them to a ProfileListAdapter, which calls back
 * activateProfile and editProfile on this fragment. Text typed into the operator message box is
 * kept in mTextToOperator and sent with every activation. Creating a profile dismisses this
 * fragment and opens a separately built AlertDialog whose OK button assembles the new ProfileDTO
 * and passes it to the listener.
 */
package se.valtatix.android.otg.dialog;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.ProfileEditActivity;
import se.valtatix.android.otg.data.ProfileGroup;
import se.valtatix.android.otg.data.ProfileListAdapter;
import se.valtatix.android.otg.fragments.listeners.ProfileSettingsDialogListener;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.ReferDTO;

public class ProfileSelectionDialog extends DialogFragment implements ProfileListAdapter.ActivateProfileListener
{

	/**
	 * Argument key for the Serializable element (ExtensionDTO, QueueDTO or ReferDTO) whose
	 * profiles are listed.
	 */
	public static final String BUNDLE_ELEMENT = "ELEMENT";
	/**
	 * Optional boolean argument key, passed on to the adapter; when absent, onCreate treats it as
	 * false.
	 */
	public static final String LOGGED_IN_EXTENSION = "LOGGED_IN_EXTENSION";
	private ProfileListAdapter mAdapter;

	private EditText mMessageToOperatorEditText;

	private Button mNewProfileButton;

	/**
	 * The element being shown; its runtime type decides which profiles are listed, whether the
	 * message box shows and which dispatch overload runs.
	 */
	private Object mElement = null;
	/**
	 * Latest operator message, updated by the text watcher and reset by clear(); an empty string
	 * means no message was typed.
	 */
	private String mTextToOperator = "";
	private boolean loggedInExtension = false;

	/**
	 * Receives activations and new profiles; while it is null, both are silently dropped.
	 */
	private ProfileSettingsDialogListener mListener = null;

	public ProfileSelectionDialog()
	{
		super();
		mTextToOperator = "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// getArguments() must be non-null, so the fragment has to be created with an arguments
		// bundle before it is shown.
		Serializable object = getArguments().getSerializable(BUNDLE_ELEMENT);
		if (getArguments().containsKey(LOGGED_IN_EXTENSION))
		{
			loggedInExtension = getArguments().getBoolean(LOGGED_IN_EXTENSION);
		}
		else
		{
			loggedInExtension = false;
		}

		mElement = object;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// The layout is inflated into the container, and the views below are looked up in it.
		View view = inflater.inflate(R.layout.fragment_presence_dialog, container);
		SparseArray<ProfileGroup> groups = createData();

		// A null result means the element is not one of the three known types or has no profile
		// list, so the dialog closes itself and shows no view.
		if (groups == null)
		{
			dismissAllowingStateLoss();
			view = null;
		}
		else
		{
			ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.profile_list);

			mMessageToOperatorEditText = (EditText) view.findViewById(R.id.editText1);
			mNewProfileButton = (Button) view.findViewById(R.id.create_profile_button);

			// Must run after mMessageToOperatorEditText is assigned, because setupExtensionText
			// changes its visibility.
			setupExtensionText(mElement);
			if (loggedInExtension)
			{
				if (mElement instanceof ExtensionDTO)
				{
					// don't show the button
				}
			}
			// The create button is set to GONE in every case, whatever loggedInExtension or the
			// element type is.
			mNewProfileButton.setVisibility(View.GONE);

			mAdapter = new ProfileListAdapter(getActivity(), groups, loggedInExtension);
			listView.setAdapter(mAdapter);
			// Registers this fragment, so taps in the list reach activateProfile and editProfile
			// below.
			mAdapter.addActivateProfileListener(this);

			// changing the title above the dialog
			getDialog().setTitle(getResources().getString(R.string.presence_settings_title));
		}
		return view;
	}

	/**
	 * Builds spinner options with "none" at index 0 followed by one description per profile, so
	 * option index i maps to values.get(i - 1). For example, profiles A and B give options [none,
	 * A, B] and values [A, B]. A null extension does nothing.
	 */
	public void showCreateNewProfileDialog(ExtensionDTO extensionDTO)
	{
		if (extensionDTO != null)
		{

			final List<ProfileDTO> profiles = extensionDTO.getProfiles();
			List<String> options = new ArrayList<String>();
			List<ProfileDTO> values = new ArrayList<ProfileDTO>();
			options.add(getActivity().getString(R.string.none));
			for (ProfileDTO profile : profiles)
			{
				options.add(profile.getDescription());
				values.add(profile);
			}
			createAndShowSpinnerDialog(getActivity().getText(R.string.profile_create_new_profile).toString(), options, values, 0);
		}
	}

	/**
	 * Replaces this fragment with a code-built AlertDialog holding a description field and a
	 * spinner of options, preselecting option index. The OK handler casts mElement to
	 * ExtensionDTO, so it only works while the element is an extension.
	 */
	private void createAndShowSpinnerDialog(String title, List<String> options, final List<ProfileDTO> values, int index)
	{
		// This fragment is dismissed before the new dialog is shown; the builder still uses
		// getActivity(), so the activity must be available at this point.
		dismissAllowingStateLoss();
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		final LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams((LayoutParams.WRAP_CONTENT), (LayoutParams.WRAP_CONTENT)));

		LinearLayout.LayoutParams textLParams = new LinearLayout.LayoutParams((LayoutParams.WRAP_CONTENT),
				(LayoutParams.WRAP_CONTENT));

		TextView descrText = new TextView(getActivity());
		descrText.setText(getActivity().getText(R.string.profile_create_description_title_help_text));
		descrText.setLayoutParams(textLParams);

		linearLayout.addView(descrText);

		EditText profileDescriptionText = new EditText(getActivity());
		LinearLayout.LayoutParams layparams = new LinearLayout.LayoutParams((LayoutParams.WRAP_CONTENT), (LayoutParams.WRAP_CONTENT));

		profileDescriptionText.setLayoutParams(layparams);
		profileDescriptionText.setText("");
		profileDescriptionText.setHint(getActivity().getText(R.string.profile_create_description_title_help_text));
		profileDescriptionText.setInputType(InputType.TYPE_CLASS_TEXT);

		linearLayout.addView(profileDescriptionText);

		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams((LayoutParams.WRAP_CONTENT), (LayoutParams.WRAP_CONTENT));

		TextView titleText = new TextView(getActivity());
		titleText.setText(getActivity().getText(R.string.profile_create_as_profile_help_text));
		titleText.setLayoutParams(textParams);

		linearLayout.addView(titleText);

		Spinner spinner = new Spinner(getActivity());
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams((LayoutParams.WRAP_CONTENT), (LayoutParams.WRAP_CONTENT));

		spinner.setLayoutParams(lparams);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, options);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(dataAdapter);

		linearLayout.addView(spinner);

		spinner.setSelection(index);

		builder.setView(linearLayout);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				if (mListener != null)
				{
					if (profileDescriptionText.getText() != null && profileDescriptionText.getText().toString() != null)
					{
						ProfileDTO profile;
						// Position 0 is "none" and creates an empty profile; any other position
						// copies the matching existing profile, clearing the copy's plusId so it is
						// sent as a new one.
						if (spinner.getSelectedItemPosition() != 0)
						{
							// SerializationUtils.clone makes a deep copy, so changing the copy's
							// plusId and description leaves the listed profile untouched. With
							// options [none, A, B], choosing position 2 clones values.get(1),
							// which is B.
							profile = SerializationUtils.clone(values.get(spinner.getSelectedItemPosition() - 1));
							profile.setPlusId(null);
							profile.setDescription(profileDescriptionText.getText().toString());
						}
						else
						{
							profile = new ProfileDTO();
							profile.setDescription(profileDescriptionText.getText().toString());
						}
						// The new profile is sent together with the extension's key, and the
						// dialog is cancelled only after the listener has been called.
						mListener.createProfile(((ExtensionDTO) mElement).getKey(), profile);
						dialog.cancel();
					}
				}
				else
				{
					Log.e("ProfileCreation", "Must provide description");
				}

			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// User cancelled the dialog
				dialog.cancel();
			}
		});

		builder.show();

	}

	/**
	 * Empties the list and the stored operator message; the adapter is only touched once the view
	 * has been created.
	 */
	public void clear()
	{
		mTextToOperator = "";
		if (mAdapter != null)
		{
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Switches the dialog to another element. Before onCreateView has created the adapter, the
	 * call is ignored entirely and mElement keeps its old value.
	 */
	public void setExtension(Object extension)
	{
		if (mAdapter != null)
		{
			mElement = extension;
			setupExtensionText(extension);

			// Groups are rebuilt from the new element, using the same sorting as the first
			// display.
			SparseArray<ProfileGroup> groups = createData();

			mAdapter.setGroups(groups);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Queues and refers get no operator message box. Any other element shows the box and attaches
	 * a watcher that copies each edit into mTextToOperator. Each call adds one more watcher to the
	 * same box.
	 */
	private void setupExtensionText(Object extension)
	{
		if ((extension != null && extension instanceof QueueDTO) || (extension instanceof ReferDTO))
		{
			mMessageToOperatorEditText.setVisibility(View.GONE);
		}
		else
		{
			mMessageToOperatorEditText.setVisibility(View.VISIBLE);
			mMessageToOperatorEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					mTextToOperator = mMessageToOperatorEditText.getText().toString();
				}
			});
		}
	}

	/**
	 * Copies the element's profile list into a LinkedList before sorting, so the DTO's own list
	 * keeps its order. It returns null when the element is of none of the three types or its
	 * profile list is null.
	 */
	private SparseArray<ProfileGroup> createData()
	{
		SparseArray<ProfileGroup> groups = null;
		if (mElement instanceof ExtensionDTO)
		{
			if (mElement != null && ((ExtensionDTO) mElement).getProfiles() != null)
			{
				LinkedList<ProfileDTO> profilesToBeSorted = new LinkedList<ProfileDTO>(((ExtensionDTO) mElement).getProfiles());
				groups = sortAndCreateProfileGroupArray(profilesToBeSorted);
			}
		}
		else if (mElement instanceof QueueDTO)
		{
			if (mElement != null && ((QueueDTO) mElement).getProfiles() != null)
			{
				LinkedList<ProfileDTO> profilesToBeSorted = new LinkedList<ProfileDTO>(((QueueDTO) mElement).getProfiles());
				groups = sortAndCreateProfileGroupArray(profilesToBeSorted);
			}
		}
		else if (mElement instanceof ReferDTO)
		{
			if (mElement != null && ((ReferDTO) mElement).getProfiles() != null)
			{
				LinkedList<ProfileDTO> profilesToBeSorted = new LinkedList<ProfileDTO>(((ReferDTO) mElement).getProfiles());
				groups = sortAndCreateProfileGroupArray(profilesToBeSorted);
			}

		}

		return groups;
	}

	/**
	 * Sorts the profiles in place with ProfileComparator and wraps each one in its own
	 * ProfileGroup, titled by its description. The groups are keyed 0, 1, 2 and so on in sorted
	 * order, because append uses the current size as the key.
	 */
	private SparseArray<ProfileGroup> sortAndCreateProfileGroupArray(List<ProfileDTO> profilesToBeSorted)
	{
		SparseArray<ProfileGroup> groups = new SparseArray<ProfileGroup>();
		Collections.sort(profilesToBeSorted, new ProfileComparator());
		for (ProfileDTO profile : profilesToBeSorted)
		{
			ProfileGroup group = new ProfileGroup(profile.getDescription());
			profile.getPlusId();
			group.addChild(profile);
			groups.append(groups.size(), group);
		}
		return groups;
	}

	/**
	 * Called by the list adapter when a profile is chosen. It picks the listener overload that
	 * matches the element's runtime type and passes along the current operator message and the
	 * optional activation end date. Elements of any other type are ignored.
	 */
	@Override
	public void activateProfile(ProfileDTO profile, Date date)
	{
		if (mElement instanceof ReferDTO)
		{
			dispatchActivateProfile(mTextToOperator, (ReferDTO) mElement, profile, date);
		}
		else if (mElement instanceof ExtensionDTO)
		{
			dispatchActivateProfile(mTextToOperator, (ExtensionDTO) mElement, profile, date);
		}
		else if (mElement instanceof QueueDTO)
		{
			dispatchActivateProfile(mTextToOperator, (QueueDTO) mElement, profile, date);
		}
	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void addProfileSettingsDialogListener(ProfileSettingsDialogListener listener)
	{
		mListener = listener;
	}

	private void dispatchActivateProfile(String message, ExtensionDTO extension, ProfileDTO profile, Date activeUntil)
	{
		if (mListener != null)
		{
			mListener.dispatchActivateProfile(message, extension, profile, activeUntil);
		}
	}

	private void dispatchActivateProfile(String message, ReferDTO extension, ProfileDTO profile, Date activeUntil)
	{
		if (mListener != null)
		{
			mListener.dispatchActivateProfile(message, extension, profile, activeUntil);
		}
	}

	private void dispatchActivateProfile(String message, QueueDTO extension, ProfileDTO profile, Date activeUntil)
	{
		if (mListener != null)
		{
			mListener.dispatchActivateProfile(message, extension, profile, activeUntil);
		}
	}

	/**
	 * Opens ProfileEditActivity with the extension, the profile and a HAS_CHAT flag of true.
	 * Queues and refers do not open an editor.
	 */
	@Override
	public void editProfile(ProfileDTO profile)
	{
			if (mElement instanceof ExtensionDTO)
			{
				ExtensionDTO extension = (ExtensionDTO) mElement;
				Intent profileEditIntent = new Intent(getActivity(), ProfileEditActivity.class);
				profileEditIntent.putExtra("EXTENSION", extension);
				profileEditIntent.putExtra("PROFILE", profile);
				profileEditIntent.putExtra("HAS_CHAT", true);

				startActivity(profileEditIntent);
			}
	}

	/**
	 * Internal structure to sort profiles
	 */
	private static class ProfileComparator implements Comparator<ProfileDTO>
	{

		/**
		 * Orders profiles by ascending plusId; for example, ids 3 and 7 give 3 - 7 = -4, so the
		 * profile with id 3 comes first.
		 */
		@Override
		public int compare(ProfileDTO p1, ProfileDTO p2)
		{
			if (p1.getPlusId() != null && p2.getPlusId() != null)
			{
				return p1.getPlusId() - p2.getPlusId();
			}

			// When either plusId is null, the pair counts as equal, and Collections.sort leaves
			// the two in their existing relative order.
			return 0;
		}

	}
}
