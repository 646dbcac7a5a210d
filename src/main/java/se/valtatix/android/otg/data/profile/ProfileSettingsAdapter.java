/*
 * Builds one row view per profile setting for a list, and picks the layout by the setting's
 * runtime type. The layouts are notification rows with up to four checkboxes, single-checkbox
 * rows, two-valued rows, and a shared generic layout set up either as a radio group or by the
 * setting's type. Settings are appended with addSetting and dropped with clear, and each change
 * notifies the list. User edits flow back through the one registered ProfileSettingListener.
 * Notification and radio edits first write the new value into the setting object and then call the
 * listener, while single checkboxes and the remove button only report to it.
 */
package se.valtatix.android.otg.data.profile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.android.otg.utils.ProfileHelper;

public class ProfileSettingsAdapter extends BaseAdapter {

	/**
	 * Backing list in display order. Positions passed to getItem, isEnabled and getView index into
	 * it directly, so an out-of-range position throws.
	 */
	private ArrayList<ProfileSetting> settings = new ArrayList<>();
	
	private LayoutInflater mInflater = null;
	private Context mContext = null;
	/**
	 * Single listener, and addListener replaces any earlier one. While it is null, checkbox edits
	 * are neither reported nor written into notification settings, and the remove button does
	 * nothing.
	 */
	private ProfileSettingListener mListener = null;
	/**
	 * Overwritten by each getView call that uses the generic layout, so it refers to the most
	 * recently built such row.
	 */
	private LinearLayout mainLinearLayout;

	/**
	 * Callbacks for user edits. In notificationSettingChanged the number names the checkbox: 1
	 * mobile, 2 desktop, 3 email, 4 sms, matching the getters read in getView.
	 */
	public interface ProfileSettingListener {
		public void delete(ProfileSetting profileSetting);
		public void radioButtonSelected(ProfileRadioButtonGroupSetting radioSetting);
		public void singleCheckBoxChanged(ProfileCheckBoxSetting singleCbSetting, boolean checked);
		public void notificationSettingChanged(int checkBoxNumber, ProfileNotificationSetting notificationSetting);
	}

	/**
	 * Keeps the context for resources and drawables, plus an inflater built from it for every row.
	 */
	public ProfileSettingsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}
		
	/**
	 * Calls notifyDataSetChanged, so the list shows the new row.
	 */
	public void addSetting(ProfileSetting setting) {
		settings.add(setting);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return settings.size();
	}

	@Override
	public ProfileSetting getItem(int position) {
		return settings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    @Override
    public boolean isEnabled(int position) {
        // The list treats rows whose setting reports not enabled as non-clickable.
        return settings.get(position).isEnabled();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and ignores convertView, so the listeners attached below
		// belong only to the returned view and no state from an earlier row carries over.
		View returnView = null;
		final ProfileSetting profileSetting = getItem(position);
		
		// The first matching instanceof check wins, so if one of these types extends another, the
		// order of these checks decides its layout. Any other type falls through to the generic
		// layout.
		if (profileSetting instanceof ProfileNotificationSetting) {
			final ProfileNotificationSetting setting = (ProfileNotificationSetting)profileSetting;

			returnView = mInflater.inflate(R.layout.profile_edit_notification_checkbox_settings, null);
						
			TextView title = (TextView)returnView.findViewById(R.id.profile_edit_title);
			title.setVisibility(View.VISIBLE);
			title.setText(setting.getTitle());
			
			TextView helpTextView = (TextView)returnView.findViewById(R.id.profile_help_text);
			helpTextView.setVisibility(View.GONE);
			// A non-null but empty help text still makes the view visible.
			if(profileSetting.getHelpText() != null){
				helpTextView.setVisibility(View.VISIBLE);
				helpTextView.setText(profileSetting.getHelpText());
			}

			CheckBox value = (CheckBox) returnView.findViewById(R.id.profile_edit_cb1);
			TextView cb1text = (TextView)returnView.findViewById(R.id.profile_edit_cb1_text);
			// A null Boolean means the channel is not offered. The checkbox then collapses (GONE)
			// while its label becomes INVISIBLE and keeps its space in the layout. The same
			// pattern repeats for desktop, email and sms.
			Boolean appSetting = setting.getNotificationsSettings().getMobile();
			if (appSetting != null) {
				value.setVisibility(View.VISIBLE);
				cb1text.setVisibility(View.VISIBLE);
				value.setChecked(appSetting);
				// The setting is changed in place before the listener hears of it, so the listener
				// sees the new value. With no listener, a click changes only the checkbox itself.
				value.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			            @Override
			            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (mListener != null) {
								setting.getNotificationsSettings().setMobile(isChecked);
								mListener.notificationSettingChanged(1,setting);
							}					
			            }
			    });
			}
			else {
				value.setVisibility(View.GONE);
				cb1text.setVisibility(View.INVISIBLE);
			}
			
			CheckBox value2 = (CheckBox) returnView.findViewById(R.id.profile_edit_cb2);
			// The desktop checkbox has its own label view, separate from the email label.
			TextView cb2text = (TextView)returnView.findViewById(R.id.profile_edit_cb2_text);
			Boolean desktopSetting = setting.getNotificationsSettings().getDesktop();
			if (desktopSetting != null) {
				value2.setVisibility(View.VISIBLE);
				cb2text.setVisibility(View.VISIBLE);
				value2.setChecked(desktopSetting);
				value2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            @Override
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (mListener != null) {
							setting.getNotificationsSettings().setDesktop(isChecked);
							mListener.notificationSettingChanged(2, setting);
						}					
		            }
				});
			}
			else {
				value2.setVisibility(View.GONE);
				cb2text.setVisibility(View.INVISIBLE);
			}
			
			CheckBox value3 = (CheckBox) returnView.findViewById(R.id.profile_edit_cb3);
			TextView cb3text = (TextView)returnView.findViewById(R.id.profile_edit_cb3_text);
			Boolean emailSetting = setting.getNotificationsSettings().getEmail();
			if (emailSetting != null) {
				value3.setVisibility(View.VISIBLE);
				cb3text.setVisibility(View.VISIBLE);
				value3.setChecked(emailSetting);
				value3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            @Override
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (mListener != null) {
							setting.getNotificationsSettings().setEmail(isChecked);
							mListener.notificationSettingChanged(3, setting);
						}					
		            }
				});
			}
			else {
				value3.setVisibility(View.GONE);
				cb3text.setVisibility(View.INVISIBLE);
			}
			
			CheckBox value4 = (CheckBox) returnView.findViewById(R.id.profile_edit_cb4);
			TextView cb4text = (TextView)returnView.findViewById(R.id.profile_edit_cb4_text);
			Boolean smsSetting = setting.getNotificationsSettings().getSms();
			if (smsSetting != null) {
				value4.setVisibility(View.VISIBLE);
				cb4text.setVisibility(View.VISIBLE);
				value4.setChecked(smsSetting);
				value4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            @Override
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (mListener != null) {
							setting.getNotificationsSettings().setSms(isChecked);
							mListener.notificationSettingChanged(4,setting);
						}					
		            }
				});
			}
			else {
				value4.setVisibility(View.GONE);
				cb4text.setVisibility(View.INVISIBLE);
			}
		}
		else if (profileSetting instanceof ProfileCheckBoxSetting) {
			final ProfileCheckBoxSetting setting = (ProfileCheckBoxSetting)profileSetting;

			returnView = mInflater.inflate(R.layout.profile_edit_checkbox_settings, null);
			TextView title = (TextView)returnView.findViewById(R.id.profile_edit_title);
			title.setVisibility(View.VISIBLE);
			title.setText(setting.getTitle());
			
			CheckBox value = (CheckBox) returnView.findViewById(R.id.profile_edit_value);
			value.setVisibility(View.VISIBLE);
			value.setChecked(setting.getCheckBoxValue());
			
			// Only reports the new state. Unlike the notification row, the setting object is not
			// updated here, so storing the value is left to the listener.
			value.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (mListener != null) {
						mListener.singleCheckBoxChanged(setting, isChecked);
					}					
	            }
			});
			
			TextView helpTextView = (TextView)returnView.findViewById(R.id.profile_help_text);
			helpTextView.setVisibility(View.GONE);
			if(profileSetting.getHelpText() != null){
				helpTextView.setText(profileSetting.getHelpText());
				helpTextView.setVisibility(View.VISIBLE);
			}
		}
		else if (profileSetting instanceof ProfileTwoValuedSetting) {
			final ProfileTwoValuedSetting setting = (ProfileTwoValuedSetting)profileSetting;
			
			returnView = mInflater.inflate(R.layout.profile_edit_two_valued_settings, null);
			
			ImageView image = (ImageView)returnView.findViewById(R.id.right_arrow);
			// The arrow icon is tinted mid grey through ImageHelperUtils; the generic layout uses
			// the same drawable and colour.
			image.setImageDrawable(ImageHelperUtils.getDrawableInColor(mContext, R.drawable.ic_navigate_next_white_24dp, mContext.getResources().getColor(R.color.flow_mid_grey)));

			TextView title = (TextView)returnView.findViewById(R.id.profile_edit_title);
			// Hidden parts use INVISIBLE rather than GONE, so they keep their space. The first
			// title and value follow element1IsEnabled, the second title follows the setting's
			// overall isEnabled, and the second value follows element2IsEnabled.
			if (setting.element1IsEnabled()) {
				title.setVisibility(View.VISIBLE);
			} else {
				title.setVisibility(View.INVISIBLE);
			}
			title.setText(setting.getTitle());
			
			TextView title2 = (TextView)returnView.findViewById(R.id.profile_edit_title2);
			if (setting.isEnabled()) {
				title2.setVisibility(View.VISIBLE);
			} else {
				title2.setVisibility(View.INVISIBLE);
			}
			title2.setText(setting.getTitle2());

			TextView value = (TextView)returnView.findViewById(R.id.profile_edit_value);
			if (setting.element1IsEnabled()) { 
				value.setVisibility(View.VISIBLE);
			} else {
				value.setVisibility(View.INVISIBLE);
			}
			value.setText(setting.getValue(mContext));

			TextView value2 = (TextView)returnView.findViewById(R.id.profile_edit_value2);
			if (setting.element2IsEnabled()) { 
				value2.setVisibility(View.VISIBLE);
			} else { 
				value2.setVisibility(View.INVISIBLE);
			}
			
			value2.setText(setting.getValue2(mContext));

			TextView helpTextView = (TextView)returnView.findViewById(R.id.profile_help_text);
			helpTextView.setVisibility(View.GONE);
			if(profileSetting.getHelpText() != null){
				helpTextView.setText(setting.getHelpText());
			}
		}
		else {
			// Every child of the generic layout starts GONE and mirrors the setting's enabled
			// state, and the branches below reveal only what their kind of setting needs. A
			// setting type not named in the switch therefore shows no content.
			returnView = mInflater.inflate(R.layout.profile_edit_settings, null);
			
			// Use the linear layout independent on enabled/disabled
			mainLinearLayout = (LinearLayout)returnView.findViewById(R.id.profile_edit_settings_linear_layout);
			mainLinearLayout.setEnabled(profileSetting.isEnabled());
			
			TextView value = (TextView)returnView.findViewById(R.id.profile_edit_value);
			value.setVisibility(View.GONE);
			value.setEnabled(profileSetting.isEnabled());
			
			TextView help_text = (TextView)returnView.findViewById(R.id.profile_help_text);
			help_text.setVisibility(View.GONE);
			help_text.setEnabled(profileSetting.isEnabled());
			
			TextView title = (TextView)returnView.findViewById(R.id.profile_edit_title);
			title.setVisibility(View.GONE);
			title.setEnabled(profileSetting.isEnabled());
			
			ImageView image = (ImageView)returnView.findViewById(R.id.right_arrow);
			image.setVisibility(View.GONE);
			image.setEnabled(profileSetting.isEnabled());
			image.setImageDrawable(ImageHelperUtils.getDrawableInColor(mContext, R.drawable.ic_navigate_next_white_24dp, mContext.getResources().getColor(R.color.flow_mid_grey)));

			RadioGroup radioGroup = (RadioGroup)returnView.findViewById(R.id.radioButtonsGroup);
			radioGroup.setVisibility(View.GONE);
			radioGroup.setEnabled(profileSetting.isEnabled());
			
			Button button = (Button)returnView.findViewById(R.id.profile_remove_add_button);
			button.setVisibility(View.GONE);
			button.setEnabled(profileSetting.isEnabled());
			
			RelativeLayout relativeLayout = (RelativeLayout)returnView.findViewById(R.id.profile_edit_relative_layout);

			if (profileSetting instanceof ProfileRadioButtonGroupSetting) {
				final ProfileRadioButtonGroupSetting profileRadioButtonGroupSetting = (ProfileRadioButtonGroupSetting)profileSetting;
				radioGroup.setVisibility(View.VISIBLE);
				// PRIORITY and AVAILABILITY options sit side by side; every other radio setting
				// stacks its options vertically.
				if ((profileRadioButtonGroupSetting.getSettingType() == ProfileSetting.ProfileSettingType.PRIORITY) || profileRadioButtonGroupSetting.getSettingType() == ProfileSetting.ProfileSettingType.AVAILABILITY) {
					radioGroup.setOrientation(LinearLayout.HORIZONTAL);
				} else {
					radioGroup.setOrientation(LinearLayout.VERTICAL);
				}
				
				title.setVisibility(View.VISIBLE);
				title.setText(profileSetting.getTitle());
				value.setVisibility(View.GONE);
				image.setVisibility(View.GONE);
				if(profileSetting.getHelpText() != null){
					help_text.setText(profileSetting.getHelpText());
					help_text.setVisibility(View.VISIBLE);
				}

				// One button is inflated per option. The option index is stored as the button's
				// tag, so the change listener maps the checked view back to the index without
				// relying on view ids.
				int selectedIndex = profileRadioButtonGroupSetting.getSelectedIndex();
								
				for (int i=0; i < profileRadioButtonGroupSetting.getOptionsCount(); i++) {
					String text = profileRadioButtonGroupSetting.getAlternativeTextForIndex(i);
					
					RadioButton radioButton = (RadioButton)mInflater.inflate(R.layout.profiles_setting_radio_button, null);
					radioButton.setTextAppearance(mContext, R.style.TextTitle);

					// A disabled setting disables every option; otherwise each option follows
					// isOptionEnabled.
					if (!profileSetting.isEnabled()) {
						radioButton.setEnabled(false);
					} else {
						radioButton.setEnabled(profileRadioButtonGroupSetting.isOptionEnabled(i));
					}
					
					// setCompoundDrawables draws nothing without bounds, so they are set to 57 by
					// 72 pixels before the icon is placed to the right of the text.
					if(profileRadioButtonGroupSetting.getRadioButtonOptions().get(i).getDrawableResource() != null){
						Drawable icon = mContext.getResources().getDrawable(profileRadioButtonGroupSetting.getRadioButtonOptions().get(i).getDrawableResource());
						icon.setBounds(0, 0, 57, 72);
						radioButton.setCompoundDrawables(null, null, icon, null);
					}
					
                    radioButton.setText(text);
                    radioButton.setTag(i);
                    radioGroup.addView(radioButton);
                    
					// Checking happens after addView and before the group listener is attached
					// below, so the initial selection does not trigger radioButtonSelected. A
					// selectedIndex outside 0 to count-1 leaves nothing checked.
					if (i == selectedIndex) {
						radioButton.setChecked(true);
					}
				}
				
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		            @Override
		            public void onCheckedChanged(RadioGroup group, int checkedId) {
		            	// Recolours the chosen button's text, writes the new index into the
		            	// setting, then notifies the listener. Example: tapping the third option
		            	// checks the button tagged 2, so setSelectedIndex(2) runs.
		            	RadioButton radioButton = (RadioButton)group.findViewById(checkedId);
		            	radioButton.setTextColor(mContext.getResources().getColor(R.color.apptheme_actionbar_north_color));
                        int newIndex = (int)radioButton.getTag();
                        profileRadioButtonGroupSetting.setSelectedIndex(newIndex);
					    mListener.radioButtonSelected(profileRadioButtonGroupSetting);
		            }
				});
				
			} 
			else {
				switch (profileSetting.getSettingType()) {
				case TITLE:
					// Title rows get a white background and HTML-rendered text. Help text is shown
					// only when non-empty, unlike the other cases, which accept any non-null text.
					returnView.setBackgroundResource(R.color.white);
					title.setVisibility(View.VISIBLE);
					title.setText(Html.fromHtml(profileSetting.getTitle()));
					if (profileSetting.getHelpText() != null && !profileSetting.getHelpText().isEmpty()) {
						help_text.setText(profileSetting.getHelpText());
						help_text.setVisibility(View.VISIBLE);
					}
					break;
				case REMOVE:
					// The title and value area is collapsed and the row becomes a single button
					// labelled with the upper-cased title. A click goes through delete to the
					// listener.
					relativeLayout.setVisibility(View.GONE);
					button.setVisibility(View.VISIBLE);
					button.setText(profileSetting.getTitle().toUpperCase());
					button.setTextColor(mContext.getResources().getColor(R.color.apptheme_color_white_text));
					if (profileSetting.getHelpText() != null) {
						help_text.setVisibility(View.VISIBLE);
						help_text.setText(profileSetting.getHelpText());
					}
					button.setBackgroundResource(R.drawable.custom_button_regular);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							delete(profileSetting);						
						}
					});
					break;
				case HELP_TEXT:
					if (profileSetting.getHelpText() != null) {
						help_text.setText(profileSetting.getHelpText());
						help_text.setVisibility(View.VISIBLE);
					}
					break;
				case MEX_DELAY:
				case TERM_MEX:
				case RECORD_CALLS:
				case DESCRIPTION:
				case AVAILABILITY:
				case PRIORITY:
				case PREDEFINED_OPERATOR_NOTE:
				case DIRECT_CALL_REDIRECT:
				case BUSY_CALL_REDIRECT:
				case DELAYED_CALL_REDIRECT:
				case ERROR_CALL_REDIRECT:
				case PLUS_ID:
				case INCOMING_CALLS:
				case CALLERID_FIXED:
				case REFER_ANNOUNCE_ACTION:
				case REFER_ANNOUNCE_ENDTIME:
				case REFER_ANNOUNCE_GREETING:
				case REFER_ANNOUNCE_SOUND:
				case CALLERID_MOBILE:
				case INCOMING_CALLS_BETA:
				case NOTIFICATIONS:
				case CALLERID:
				case SECONDS_OF_DELAY_BEFORE_REDIRECT:
					// Value rows render the title as HTML and take the value from the setting's
					// getValue. When there is no arrow, it is INVISIBLE rather than GONE, so it
					// keeps its space.
					title.setText(Html.fromHtml(profileSetting.getTitle()));
					title.setVisibility(View.VISIBLE);
					value.setVisibility(View.VISIBLE);
					value.setText(profileSetting.getValue(mContext));
					if (profileSetting.hasRightArrow()) {
						image.setVisibility(View.VISIBLE);
					} else {
						image.setVisibility(View.INVISIBLE);
					}
					if (profileSetting.getHelpText() != null) {
						help_text.setVisibility(View.VISIBLE);
						help_text.setText(profileSetting.getHelpText());
					}
					break;
				case DEFAULT_DURATION:
					title.setVisibility(View.VISIBLE);
					value.setVisibility(View.VISIBLE);
					image.setVisibility(View.VISIBLE);
					title.setText(profileSetting.getTitle());
					// The raw value is passed through ProfileHelper.getReadableTime before
					// display, and the arrow is always shown. The title here is plain text, not
					// HTML.
					value.setText(ProfileHelper.getReadableTime(mContext,profileSetting.getValue(mContext)));
					if (profileSetting.getHelpText() != null) {
						help_text.setVisibility(View.VISIBLE);
						help_text.setText(profileSetting.getHelpText());
					}
					break;	
				}
			}
		}
		return returnView;
	}
	
	/**
	 * Empties the list and invalidates the data set, unlike addSetting, which only reports a
	 * change.
	 */
	public void clear() {
		settings.clear();
		notifyDataSetInvalidated();
	}

	/**
	 * Reached from the remove button; without a listener the click is ignored.
	 */
	private void delete(ProfileSetting profileSetting) {
		if (mListener != null) {
			mListener.delete(profileSetting);
		}
	}

	public void addListener(ProfileSettingListener listener) {
		mListener = listener;
	}
}
