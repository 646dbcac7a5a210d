/*
 * Static helpers that fill the widgets of a list row from the app's data objects: logged calls and
 * call groups, contacts, voice messages, chat sessions, profiles, and live extension, queue, refer
 * and conference states. filterObject decides whether a list item matches a search string. Each
 * setup method takes the row's widgets as arguments and sets their text, images, tags and
 * visibility; the class holds no fields, so nothing is shared between calls. Colored icons come
 * from ImageHelperUtils.getDrawableInColor, and contact photos come from
 * ImageHelperUtils.getCachedBitmap keyed by the contact key. The status methods branch on a
 * state's runtime type or value, and the Object overload of setStatusBarLiveState hands off to the
 * extension, queue or refer variant.
 */
package se.valtatix.android.otg.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.android.otg.data.Listable.ChatSessionListable;
import se.valtatix.android.otg.utils.ContactHelper;
import se.valtatix.android.otg.utils.DateFormatHelper;
import se.valtatix.android.otg.utils.DateFormatHelper.Duration.FormatType;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.ExtensionDTO.ExtensionState;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO.LoggedCallType;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.QueueDTO.QueueState;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.dto.ReferDTO.ReferState;
import se.valtatix.api.internal.dto.VoiceMessageDTO;

/**
 * Every member is static, so callers pass in all views and data on each call.
 */
public class ValtatixListHelper {

	/**
	 * Fills a row for a single logged call: a clock center icon, an arrow beside the duration only
	 * for outgoing calls, a call button shown only when the call has a number, the brief start
	 * date and the duration. The left icon is chosen only from the contact type; unlike the voice
	 * message and group variants, it never looks up a cached contact photo. loggedCall must be
	 * non-null, since its type is read first.
	 */
	public static void setupLoggedCall(final Context context, ContactDTO contactInfo, LoggedCallDTO loggedCall, TextView leftBottomText, TextView rightTopText, TextView rightBottomText, ImageView leftIcon, ImageView rightIcon, ImageView centerIcon)  {
		centerIcon.setImageResource(R.drawable.clock);
		centerIcon.setVisibility(View.VISIBLE);
		
		if(loggedCall.getLoggedCallType() == LoggedCallType.outgoing)
		{			
			Drawable outgoingAllowed = ImageHelperUtils.getDrawableInColor(context, R.drawable.outgoing_call_arrow, context.getResources().getColor(R.color.flow_grey_light_50));			
			// setCompoundDrawables uses the bounds exactly as given, so they are computed from the
			// text's measured height with integer division: a square half the height wide, inset
			// by an eighth. For a height of 40 px that is 40/8 = 5 and 5 + 40/2 = 25, giving
			// bounds (5, 5, 25, 25). Before the view has been measured the height is 0, and the
			// arrow gets empty bounds.
			outgoingAllowed.setBounds(rightBottomText.getMeasuredHeight()/8, rightBottomText.getMeasuredHeight()/8, rightBottomText.getMeasuredHeight()/8+rightBottomText.getMeasuredHeight()/2, rightBottomText.getMeasuredHeight()/8+rightBottomText.getMeasuredHeight()/2);
			rightBottomText.setCompoundDrawables(outgoingAllowed, null, null, null);
			rightBottomText.setCompoundDrawables(outgoingAllowed, null, null, null);
		}
		else
		{
			// Clearing is needed because the same TextView may already carry an arrow from an
			// earlier call to this method.
			rightBottomText.setCompoundDrawables(null, null, null, null);
		}
		
		rightIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_call_white_24dp, context.getResources().getColor(R.color.flow_mid_grey_50)));
		rightIcon.setTag(loggedCall);
		// The call button is hidden with INVISIBLE rather than GONE, so it keeps its space in the
		// layout when the number is null or empty, and the row's alignment does not shift.
		if(loggedCall != null && loggedCall.getNumber() != null && !loggedCall.getNumber().isEmpty())
		{
			rightIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			rightIcon.setVisibility(View.INVISIBLE);			
		}
		
		// The duration uses the ALPHA style. A missing start time leaves the date text empty
		// instead of failing.
		DateFormatHelper.Duration loggedCallDuration = DateFormatHelper.formatDuration(loggedCall.getDurationInSeconds());
		String date = "";
		Date startTime = loggedCall.getStartTime();
		if(startTime != null)
		{
			date = DateFormatHelper.formatBrief(context, startTime, false);
		}
		
		rightBottomText.setText(loggedCallDuration.getString(FormatType.ALPHA));
		rightBottomText.setVisibility(View.VISIBLE);
		rightTopText.setText(date);
		rightTopText.setVisibility(View.VISIBLE);
		
		// Bound contacts get the account-circle icon in the custom mid grey and global contacts
		// the public icon. Anything else, including a null contact or a null type, gets the face
		// icon.
		if(contactInfo != null && contactInfo.getType() != null && contactInfo.getType() == ContactDTO.ContactDTOType.bound)
		{
			Drawable boundDrawable = ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_account_circle_white_48dp, context.getResources().getColor(R.color.flow_mid_grey_50_custom));
			leftIcon.setImageDrawable(boundDrawable);
			leftIcon.setVisibility(View.VISIBLE);
		}
		else if(contactInfo != null && contactInfo.getType() != null && contactInfo.getType() == ContactDTO.ContactDTOType.global)
		{
			leftIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_public_white_48dp, context.getResources().getColor(R.color.flow_grey_contact)));
			leftIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			leftIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_face_white_48dp, context.getResources().getColor(R.color.flow_grey_contact)));
			leftIcon.setVisibility(View.VISIBLE);
		}		
	}

	/**
	 * Falls back to the unknown string resource when ContactHelper returns a null or empty title;
	 * the view is made visible in both cases.
	 */
	public static void setupContactInfo(ContactDTO contactInfo, TextView leftTopText)
	{
		String titleText = ContactHelper.getContactTitleFromContact(contactInfo, false);
		if(titleText != null && !titleText.isEmpty())
		{
			leftTopText.setText(titleText);
		}
		else
		{
			leftTopText.setText(R.string.unknown);
		}
		leftTopText.setVisibility(View.VISIBLE);		
	}

	/**
	 * Fills a contact row. The left icon prefers a cached photo looked up by the contact's key.
	 * Without one, a global contact gets the public icon, and every other case, including a null
	 * contact, gets the face icon. The call button is shown only when ContactHelper reports a
	 * number.
	 */
	public static void setupContact(final Context context, final ContactDTO contactInfo, TextView leftTopText, TextView leftBottomText, TextView rightTopText, TextView rightBottomText, ImageView leftIcon, ImageView rightIcon, ImageView centerIcon)
	{
		if(contactInfo != null)		
		{
			setupContactInfo(contactInfo, leftTopText);
			// The icon's tag is set, to the inner key of the contact key, only when a cached photo
			// is used, so the tag records which photo is shown. The fallback branches leave the
			// tag unchanged.
			Bitmap contactImage = ImageHelperUtils.getCachedBitmap(contactInfo.getKey());	
			if(contactImage != null)
			{
				leftIcon.setImageBitmap(contactImage);
				leftIcon.setVisibility(View.VISIBLE);
				leftIcon.setTag(contactInfo.getKey().getKey());					
			}
			else if(contactInfo.getType() != null && contactInfo.getType() == ContactDTO.ContactDTOType.global)
			{
				leftIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_public_white_48dp, context.getResources().getColor(R.color.flow_grey_contact)));
				leftIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				leftIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_face_white_48dp, context.getResources().getColor(R.color.flow_grey_contact)));
				leftIcon.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			leftIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_face_white_48dp, context.getResources().getColor(R.color.flow_grey_contact)));
			leftIcon.setVisibility(View.VISIBLE);
		}

		rightIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_call_white_24dp, context.getResources().getColor(R.color.flow_mid_grey_50)));
		// The contact is stored as the tag even when it is null, replacing any earlier tag on the
		// button.
		rightIcon.setTag(contactInfo);		
		
		if(ContactHelper.contactHasNumber(contactInfo))
		{
			rightIcon.setVisibility(View.VISIBLE);			
		}
		else
		{
			rightIcon.setVisibility(View.INVISIBLE);			
		}
		
	}
	
	/**
	 * Fills a voice message row: ALPHA-formatted duration, brief received date, voicemail center
	 * icon, and a call button that, unlike on logged call rows, is always visible. message must be
	 * non-null because its duration is read first.
	 */
	public static void setupVoiceMessage(final Context context, final ContactDTO contactInfo, VoiceMessageDTO message, TextView leftTopText, TextView leftBottomText, TextView rightTopText, TextView rightBottomText, ImageView leftIcon, ImageView rightIcon, ImageView centerIcon) {
		DateFormatHelper.Duration voiceMessageDuration = DateFormatHelper.formatDuration(message.getDurationInSeconds());
		String date = "";
		Date receivedDate = message.getReceivedDate();
		if(receivedDate != null)
		{
			date = DateFormatHelper.formatBrief(context, receivedDate, false);
		}
		
		rightBottomText.setText(voiceMessageDuration.getString(FormatType.ALPHA));
		rightBottomText.setVisibility(View.VISIBLE);
		rightTopText.setText(date);
		rightTopText.setVisibility(View.VISIBLE);
		centerIcon.setImageResource(R.drawable.tab_voicemail);
		centerIcon.setVisibility(View.VISIBLE);
		
		rightIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_call_white_24dp, context.getResources().getColor(R.color.flow_mid_grey_50)));
		rightIcon.setTag(message);					
		rightIcon.setVisibility(View.VISIBLE);
		
		
		// Bound contacts use a cached photo if present, else the account-circle icon. Any other
		// contact with a known type uses a cached photo if present, else the face icon. A null
		// contact or a null type also gets the face icon.
		if(contactInfo != null && contactInfo.getType() != null && contactInfo.getType() == ContactDTO.ContactDTOType.bound)
		{
			Bitmap contactImage = ImageHelperUtils.getCachedBitmap(contactInfo.getKey());
			if(contactImage != null)
			{
				leftIcon.setImageBitmap(contactImage);
				leftIcon.setVisibility(View.VISIBLE);
				leftIcon.setTag(contactInfo.getKey().getKey());								
			}
			else
			{
				Drawable boundDrawable = ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_account_circle_white_48dp, context.getResources().getColor(R.color.flow_mid_grey_50_custom));
				leftIcon.setImageDrawable(boundDrawable);
				leftIcon.setVisibility(View.VISIBLE);				
			}		
		}
		else if(contactInfo != null && contactInfo.getType() != null && contactInfo.getType() != ContactDTO.ContactDTOType.bound)
		{
			Bitmap contactImage = ImageHelperUtils.getCachedBitmap(contactInfo.getKey());
			if(contactImage != null)
			{
				leftIcon.setImageBitmap(contactImage);
				leftIcon.setVisibility(View.VISIBLE);
				leftIcon.setTag(contactInfo.getKey().getKey());								
			}
			else
			{
				leftIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_face_white_48dp, context.getResources().getColor(R.color.flow_grey_contact)));
				leftIcon.setVisibility(View.VISIBLE);
			}						
			
		}
		else if(contactInfo != null && contactInfo.getType() != null && contactInfo.getType() == ContactDTO.ContactDTOType.global)
		{
			leftIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_public_white_48dp, context.getResources().getColor(R.color.flow_grey_contact)));
			leftIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			leftIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_face_white_48dp, context.getResources().getColor(R.color.flow_grey_contact)));
			leftIcon.setVisibility(View.VISIBLE);				
		}
	}
	
	/**
	 * Returns whether a list item matches a search string, and a null or empty filter matches
	 * everything. The branches are tried in order and only the first matching item kind is tested,
	 * so an extension is matched by its contact before any ConferenceDTO check. Text comparisons
	 * lowercase both sides in the default locale, which makes them case-insensitive substring
	 * tests. An item of a kind not listed here never matches.
	 */
	public static boolean filterObject(Context context, String filter, Listable<?> infoElement) {
		if(filter == null || filter.isEmpty())
		{
			return true;
		}
		
		// Trimming happens after the emptiness check, so a filter of only spaces becomes empty
		// here. An empty filter is contained in any non-null string, so the plain string checks
		// then match whenever the field is non-null. For example, " abc " is searched as "abc".
		filter = filter.trim();
		
		boolean matchingFilter = false;
		if(infoElement.isExtension())
		{
			matchingFilter = ContactHelper.checkIfContactContainsNameOrNumber(infoElement.getContact(), filter);
		}
		else if(infoElement.getData() instanceof ConferenceDTO)
		{
			ConferenceDTO conferenceDTO = (ConferenceDTO) infoElement.getData();
			if(conferenceDTO.getName() != null && conferenceDTO.getName().toLowerCase().contains(filter.toLowerCase()))
			{
				matchingFilter = true;
			}
		}
		else if(infoElement.isQueue())
		{
			QueueDTO queue = infoElement.getQueue();
			// Queues match either on their contact's name or number or on their description.
			// Short-circuiting skips the description once the contact matches.
			matchingFilter = ContactHelper.checkIfContactContainsNameOrNumber(queue.getContact(), filter) || checkIfStringContainsFilter(queue.getDescription(), filter);			
		}
		else if(infoElement.isRefer())
		{
			ReferDTO refer = infoElement.getRefer();
			// Refers match on their contact or on their own name, with the same short-circuit
			// order as queues.
			matchingFilter = ContactHelper.checkIfContactContainsNameOrNumber(refer.getContact(), filter) || checkIfStringContainsFilter(refer.getName(), filter);
		}
		else if(infoElement.isContact())
		{
			matchingFilter = ContactHelper.checkIfContactContainsNameOrNumber(infoElement.getContact(), filter);
		}
		else if(infoElement.isVoiceMessage())
		{
			// Voice messages hold only a number string, so a contact is resolved from it with
			// fetchContactFromBestSource before matching. When the number is null or no contact is
			// found, only the raw number string is searched.
			VoiceMessageDTO message = infoElement.getVoiceMessage();
			NumberDTO numberDTO = null;
			if(message.getNumber() != null)
			{
				numberDTO = Utils.createNumberDTO(message.getNumber(), null);
			}
			ContactDTO contactFromMessage = null;
			if(numberDTO != null)
			{
				contactFromMessage = ContactHelper.fetchContactFromBestSource(message, numberDTO, context, null);
			}
			if(contactFromMessage != null)
			{
				matchingFilter = ContactHelper.checkIfContactContainsNameOrNumber(contactFromMessage, filter) || checkIfStringContainsFilter(message.getNumber(), filter);				
			}
			else
			{
				matchingFilter = checkIfStringContainsFilter(message.getNumber(), filter);
			}
		}
		else if(infoElement.isLoggedCall())
		{
			LoggedCallDTO loggedCall = infoElement.getLoggedCall();
			// Logged calls resolve their contact from the call's NumberDTO through
			// getContactFromNumber rather than from the number string. The raw number string is
			// searched as well.
			NumberDTO numberDTO = loggedCall.getTelephoneNumber();
			ContactDTO contactFromLoggedCall = null;
			if(numberDTO != null)
			{
				contactFromLoggedCall = ContactHelper.getContactFromNumber(context, numberDTO);
			}
			if(contactFromLoggedCall != null)
			{
				matchingFilter = ContactHelper.checkIfContactContainsNameOrNumber(contactFromLoggedCall, filter) || checkIfStringContainsFilter(loggedCall.getNumber(), filter);
			}
			else
			{
				matchingFilter = checkIfStringContainsFilter(loggedCall.getNumber(), filter);
			}
		}
		else if(infoElement.isLoggedCallGroup())
		{
			LoggedCallGroup loggedCall = infoElement.getLoggedCallGroup();
			NumberDTO numberDTO = null;
			if(loggedCall.getNumber() != null)
			{
				numberDTO = Utils.createNumberDTO(loggedCall.getNumber(), null);
			}
			// Call groups already carry a contact, so no lookup is made. The group's contact or
			// its number string decides the match.
			ContactDTO contactFromLoggedCall = loggedCall.getContact();
			if(contactFromLoggedCall != null)
			{
				matchingFilter = ContactHelper.checkIfContactContainsNameOrNumber(contactFromLoggedCall, filter) || checkIfStringContainsFilter(loggedCall.getNumber(), filter);
			}
			else
			{
				matchingFilter = checkIfStringContainsFilter(loggedCall.getNumber(), filter);
			}
		}
		else if(infoElement instanceof ChatSessionListable)
		{
			// Chat sessions match on the title ContactHelper builds with the data service, which
			// needs MainActivity's services. Without them, with a payload that is not a
			// ChatSessionDTO, or with a null title, the item does not match.
			if(MainActivity.getServices() != null)
			{
				ChatSessionListable chatSessionListable = (ChatSessionListable) infoElement;
				if(chatSessionListable.getData() != null && chatSessionListable.getData() instanceof ChatSessionDTO)
				{
					ChatSessionDTO sessionDTO = (ChatSessionDTO) chatSessionListable.getData();
					String title = ContactHelper.getChatSessionTitle(sessionDTO, MainActivity.getServices().getDataService());
					if(title != null)
					{
						matchingFilter = title.toLowerCase().contains(filter.toLowerCase());							
					}
				}				
			}
		}		
		
		return matchingFilter;
	}

	/**
	 * Case-insensitive substring test with fixed null handling: a null string never matches, and a
	 * null filter matches any non-null string. For example, "+4612345" with filter "123" matches,
	 * and "Sales" with "SAL" matches after lowercasing.
	 */
	private static boolean checkIfStringContainsFilter(String toCheck, String filter) {
		if(toCheck == null)
		{
			return false;
		}
		else if(filter == null)
		{
			return true;
		}
		
		return toCheck.toLowerCase().contains(filter.toLowerCase());
	}

	/**
	 * Shows the first profile in list order whose active flag is set and returns true. When there
	 * is none (null or empty list, or no active entry), no view is touched and false is returned.
	 * The text is the profile description, extended by the until string and a brief date when the
	 * profile has an end time. The status image is hidden when availability is null and otherwise
	 * shows the online or offline dot.
	 */
	public static boolean setActiveProfileInfo(Context context, List<ProfileDTO> profiles, TextView leftBottomText, ImageView statusImage)
	{
		boolean return_value = false;
		ProfileDTO activeProfileDTO = null;
		Date activeUntil = null;
		if(profiles != null)
		{
			for(ProfileDTO pr : profiles)
			{
				if(pr.getActive())
				{
					activeProfileDTO = pr;
					activeUntil = pr.getActiveUntil();
					// Breaking here keeps the first active profile, so any later active entries
					// are ignored.
					break;
				}
			}
		}

		if(activeProfileDTO != null)
		{				
			if(activeUntil == null)
			{
				StringBuilder text = new StringBuilder();
				text.append(activeProfileDTO.getDescription());
				leftBottomText.setText(text);
				
				if(activeProfileDTO.getAvailable() == null)
				{										
					statusImage.setVisibility(View.INVISIBLE);
				}
				else if(activeProfileDTO.getAvailable())
				{										
					statusImage.setVisibility(View.VISIBLE);
					statusImage.setImageResource(R.drawable.status_oval_online);
				}
				else
				{			
					statusImage.setVisibility(View.VISIBLE);
					statusImage.setImageResource(R.drawable.status_oval_offline);
				}				
			}
			else if(activeUntil != null)
			{
				StringBuilder text = new StringBuilder();
				text.append(activeProfileDTO.getDescription());
				// With description "Lunch" and an end time, the text reads "Lunch", a space, the
				// until string, a space, and the brief form of the end date.
				text.append(" " + context.getText(R.string.until) + " " + DateFormatHelper.formatBrief(context, activeUntil, false));
				leftBottomText.setText(text);	
				
				if(activeProfileDTO.getAvailable()== null)
				{										
					statusImage.setVisibility(View.INVISIBLE);
				}
				else if(activeProfileDTO.getAvailable())
				{										
					statusImage.setVisibility(View.VISIBLE);
					statusImage.setImageResource(R.drawable.status_oval_online);
				}
				else
				{			
					statusImage.setVisibility(View.VISIBLE);
					statusImage.setImageResource(R.drawable.status_oval_offline);
				}				
			}
			// Text visibility and the true result apply to both branches; the status image is set
			// only inside them.
			leftBottomText.setVisibility(View.VISIBLE);
			return_value = true;
		}
		
		return return_value;
	}
	
	/**
	 * Fills a row for a group of logged calls. The arrow and call button follow the same rules as
	 * for a single call, but the left icon here prefers a cached photo. The date comes from the
	 * group's time. The duration shown belongs to the first call in the list whose start time
	 * equals the group time, not a sum over the group.
	 */
	public static void setupLoggedGroupCall(final Context context, ContactDTO contactInfo, LoggedCallGroup loggedCallGroup, TextView leftTopText, TextView leftBottomText, TextView rightTopText, TextView rightBottomText, ImageView leftIcon, ImageView rightIcon, ImageView centerIcon) {
		if(loggedCallGroup.getType() == LoggedCallType.outgoing)
		{					
			Drawable outgoingAllowed = ImageHelperUtils.getDrawableInColor(context, R.drawable.outgoing_call_arrow, context.getResources().getColor(R.color.flow_grey_light_50));			
			// Same bounds as for single calls: for a measured height of 40 px, the arrow is the
			// square (5, 5, 25, 25).
			outgoingAllowed.setBounds(rightBottomText.getMeasuredHeight()/8, rightBottomText.getMeasuredHeight()/8, rightBottomText.getMeasuredHeight()/8+rightBottomText.getMeasuredHeight()/2, rightBottomText.getMeasuredHeight()/8+rightBottomText.getMeasuredHeight()/2);
			rightBottomText.setCompoundDrawables(outgoingAllowed, null, null, null);
		}
		else
		{
			rightBottomText.setCompoundDrawables(null, null, null, null);
		}

		rightIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_call_white_24dp, context.getResources().getColor(R.color.flow_mid_grey_50)));
		rightIcon.setTag(loggedCallGroup);
		if(loggedCallGroup != null && loggedCallGroup.getNumber() != null && !loggedCallGroup.getNumber().isEmpty())
		{
			rightIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			rightIcon.setVisibility(View.INVISIBLE);
		}

		String date = "";
		// The group time is read as epoch milliseconds, and its brief form becomes the top-right
		// text.
		Date startTime = new Date(loggedCallGroup.getTime());
		if(startTime != null)
		{
			date = DateFormatHelper.formatBrief(context, startTime, false);
		}

		// When the group has no calls, the bottom-right text is not touched and keeps whatever
		// text and visibility it already had.
		if(loggedCallGroup != null && loggedCallGroup.getLoggedCalls() != null && loggedCallGroup.getLoggedCalls().size() > 0)
		{
			int duration = 0;
			List<LoggedCallDTO> loggedCalls = loggedCallGroup.getLoggedCalls();
			for(LoggedCallDTO call : loggedCalls)
			{
				// Start times are compared to the millisecond. If no call matches, duration stays
				// 0 and a zero duration is displayed.
				if(loggedCallGroup.getTime() == call.getStartTime().getTime())
				{
					duration = call.getDurationInSeconds();
					break;
				}
			}
			rightBottomText.setText(DateFormatHelper.formatDuration(duration).getString(FormatType.ALPHA));
			rightBottomText.setVisibility(View.VISIBLE);
		}
		rightTopText.setText(date);
		rightTopText.setVisibility(View.VISIBLE);		

		// Bound contacts use a cached photo or the account-circle icon. Other typed contacts use a
		// cached photo, else the public icon for global contacts, else the face icon. A null
		// contact or a null type gets the face icon.
		if(contactInfo != null && contactInfo.getType() != null && contactInfo.getType() == ContactDTO.ContactDTOType.bound)
		{
			Bitmap contactImage = ImageHelperUtils.getCachedBitmap(contactInfo.getKey());
			if(contactImage != null)
			{
				leftIcon.setImageBitmap(contactImage);
				leftIcon.setVisibility(View.VISIBLE);
				leftIcon.setTag(contactInfo.getKey().getKey());								
			}
			else
			{
				Drawable boundDrawable = ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_account_circle_white_48dp, context.getResources().getColor(R.color.flow_mid_grey_50_custom));
				leftIcon.setImageDrawable(boundDrawable);
				leftIcon.setVisibility(View.VISIBLE);				
			}		
		}
		else if(contactInfo != null && contactInfo.getType() != null && contactInfo.getType() != ContactDTO.ContactDTOType.bound)
		{
			Bitmap contactImage = ImageHelperUtils.getCachedBitmap(contactInfo.getKey());
			if(contactImage != null)
			{
				leftIcon.setImageBitmap(contactImage);
				leftIcon.setVisibility(View.VISIBLE);
				leftIcon.setTag(contactInfo.getKey().getKey());								
			}
			else if(contactInfo != null && contactInfo.getType() != null && contactInfo.getType() == ContactDTO.ContactDTOType.global)
			{
				leftIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_public_white_48dp, context.getResources().getColor(R.color.flow_grey_contact)));
				leftIcon.setVisibility(View.VISIBLE);
			}		
			else
			{
				leftIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_face_white_48dp, context.getResources().getColor(R.color.flow_grey_contact)));
				leftIcon.setVisibility(View.VISIBLE);
			}						

		}
		else
		{
			leftIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(context, R.drawable.ic_face_white_48dp, context.getResources().getColor(R.color.flow_grey_contact)));
			leftIcon.setVisibility(View.VISIBLE);				
		}		
	}
	
	/**
	 * Sets a row's bottom text and live status dot. A non-null profile takes precedence: its
	 * description, plus the until date if it has one, becomes the text. Otherwise a conference
	 * state in liveInfo sets an open or closed text. Returns true when either case applied;
	 * otherwise nothing changes and false is returned.
	 */
	public static boolean setLiveInfo(Context context, ProfileDTO liveProfile, Object liveInfo, TextView leftBottomText, ImageView liveStatus) {
		boolean return_value = false;
		if(liveProfile != null)
		{
			//Profile
			liveStatus.setVisibility(View.GONE);
			leftBottomText.setVisibility(View.VISIBLE);
			StringBuilder text = new StringBuilder();
			text.append(liveProfile.getDescription());			
			Date activeUntil = liveProfile.getActiveUntil();
			if(activeUntil != null)
			{
				text.append(" " + context.getText(R.string.until) + " " + DateFormatHelper.formatBrief(context, activeUntil, false));				
			}
			leftBottomText.setText(text.toString());
			
			//Check state
			if(liveInfo != null && liveInfo instanceof ExtensionDTO.ExtensionState)
			{				
				// The dot was set to GONE at the start of this branch, and only
				// setLiveExtensionState can make it visible again. A profile without an extension
				// state therefore shows no dot.
				setLiveExtensionState(liveStatus, (ExtensionDTO.ExtensionState)liveInfo);
			}			
			return_value = true;
		}
		else if(liveInfo != null && liveInfo instanceof ConferenceDTO.ConferenceState)
		{
			//State If it's a Conference
			leftBottomText.setVisibility(View.VISIBLE);
			// Only open and closed have texts. Any other conference state hides the bottom text,
			// yet the method still returns true.
			if(liveInfo.equals(ConferenceDTO.ConferenceState.open)) {					
				leftBottomText.setText(R.string.conference_status_open);
			}
			else if(liveInfo.equals(ConferenceDTO.ConferenceState.closed)) {
				leftBottomText.setText(R.string.conference_status_closed);					
			}
			else
			{
				leftBottomText.setVisibility(View.GONE);
			}				
			return_value = true;
		}		
		
		return return_value;
	}
	
	/**
	 * Status bar variant: shows the profile description in bold, followed by the until string and
	 * brief end date when there is one, then passes liveInfo to setStatusBarLiveState. It returns
	 * false and changes nothing when liveProfile is null. When a profile is given, leftBottomText
	 * must be non-null, because its visibility is set on every such call.
	 */
	public static boolean setLiveInfo(Context context, ProfileDTO liveProfile, Object liveInfo, TextView leftBottomText, Button sipToggleButton, ImageView statusImageView, boolean manageSIP) {
		boolean return_value = false;
		if(liveProfile != null)
		{			
			//Profile
			Date activeUntil = liveProfile.getActiveUntil();
			String currentText = "";
			if(leftBottomText != null && leftBottomText.getText() != null)
			{
				leftBottomText.getText().toString();
			}
			if(activeUntil == null)
			{
				StringBuilder text = new StringBuilder();
				text.append("<b>" + liveProfile.getDescription() + "</b>");
				// Html.fromHtml turns the b tags into a bold span, so only the description is bold
				// and the appended until part stays plain.
				Spanned spannedString = Html.fromHtml(text.toString());
				if(!spannedString.toString().equalsIgnoreCase(currentText))
				{					
					leftBottomText.setText(Html.fromHtml(text.toString()));			
				}
				setStatusBarLiveState(liveInfo, sipToggleButton, statusImageView, manageSIP);
			}
			else if(activeUntil != null)
			{
				StringBuilder text = new StringBuilder();
				text.append("<b>" + liveProfile.getDescription() + "</b>");
				text.append(" " + context.getText(R.string.until) + " " + DateFormatHelper.formatBrief(context, activeUntil, false));
				Spanned spannedString = Html.fromHtml(text.toString());
				if(!spannedString.toString().equalsIgnoreCase(currentText))
				{
					leftBottomText.setText(Html.fromHtml(text.toString()));
				}
				setStatusBarLiveState(liveInfo, sipToggleButton, statusImageView, manageSIP);
			}
			// The status image is made visible after the state is applied, since the state methods
			// only set its background, animation and the toggle.
			if(statusImageView != null)
			{
				statusImageView.setVisibility(View.VISIBLE);
			}
			leftBottomText.setVisibility(View.VISIBLE);
			return_value = true;
		}		
		
		return return_value;
	}
	
	/**
	 * Dispatches on the runtime type of liveState; null or any other type does nothing. Each cast
	 * selects the same-named typed overload at compile time, so this is not recursion.
	 */
	public static void setStatusBarLiveState(Object liveState, Button sipToggleButton, ImageView statusImageView, boolean manageSIP) {
		if(liveState instanceof ExtensionDTO.ExtensionState)
		{
			setStatusBarLiveState((ExtensionDTO.ExtensionState)liveState, sipToggleButton, statusImageView, manageSIP);
		}
		else if (liveState instanceof QueueDTO.QueueState)
		{
			setStatusBarQueueLiveState((QueueDTO.QueueState)liveState, sipToggleButton, statusImageView);
		}
		else if (liveState instanceof ReferDTO.ReferState)
		{
			setStatusBarReferLiveState((ReferDTO.ReferState)liveState, sipToggleButton, statusImageView);
		}
		
	}
	
	/**
	 * Shows an extension state in the status bar through the status image's background and the SIP
	 * toggle. The toggle appears only for in-call and ringing states, and only when manageSIP is
	 * true; available and unavailable hide it regardless. Other values leave both views unchanged,
	 * and either view may be null.
	 */
	public static void setStatusBarLiveState(ExtensionState liveState, Button sipToggleButton, ImageView statusImageView, boolean manageSIP) {
		//Check state
		if(liveState == ExtensionDTO.ExtensionState.AVAILABLE)
		{								
			if(sipToggleButton != null)
			{
				sipToggleButton.setVisibility(View.INVISIBLE);
			}
			
			if(statusImageView != null)
			{
				statusImageView.setBackgroundResource(R.drawable.status_oval_online);
				statusImageView.setAnimation(null);
			}
		}
		else if(liveState == ExtensionDTO.ExtensionState.IN_CALL)
		{				
			if(sipToggleButton != null && manageSIP)
			{
				sipToggleButton.setVisibility(View.VISIBLE);
			}
			
			if(statusImageView != null)
			{
				statusImageView.setBackgroundResource(R.drawable.status_oval_in_call);
				// Only the in-call state starts the fade animation. The other handled states call
				// setAnimation(null) to drop the animation set on the view.
				Animation animation = AnimationUtils.loadAnimation(statusImageView.getContext(), R.anim.fade);
				statusImageView.startAnimation(animation);
			}
		}
		else if(liveState == ExtensionDTO.ExtensionState.RINGING_CALL)
		{
			if(sipToggleButton != null && manageSIP)
			{
				sipToggleButton.setVisibility(View.VISIBLE);
			}
			
			if(statusImageView != null)
			{
				statusImageView.setBackgroundResource(R.drawable.status_oval_ringing);
				statusImageView.setAnimation(null);
			}
		}
		else if(liveState == ExtensionDTO.ExtensionState.UNAVAILABLE)
		{						
			if(sipToggleButton != null)
			{
				sipToggleButton.setVisibility(View.INVISIBLE);
			}
			
			if(statusImageView != null)
			{
				statusImageView.setBackgroundResource(R.drawable.status_oval_offline);
				statusImageView.setAnimation(null);
			}
		}
	}
	
	/**
	 * Queue states have two outcomes: available shows the online background and unavailable the
	 * offline one. Both hide the SIP toggle, and any other value changes nothing. No animation is
	 * set or cleared here.
	 */
	public static void setStatusBarQueueLiveState(QueueState liveState, Button sipToggleButton, ImageView statusImageView) {
		//Check state
		if(liveState == QueueDTO.QueueState.AVAILABLE)
		{								
			if(sipToggleButton != null)
			{
				sipToggleButton.setVisibility(View.INVISIBLE);
			}
			
			if(statusImageView != null)
			{
				statusImageView.setBackgroundResource(R.drawable.status_oval_online);
			}
		}		
		else if(liveState == QueueDTO.QueueState.UNAVAILABLE)
		{			
			if(sipToggleButton != null)
			{
				sipToggleButton.setVisibility(View.INVISIBLE);
			}
			
			if(statusImageView != null)
			{
				statusImageView.setBackgroundResource(R.drawable.status_oval_offline);
			}
		}
	}
	
	/**
	 * Same two-state mapping as for queues, applied to refer states, with the same null checks on
	 * both views.
	 */
	public static void setStatusBarReferLiveState(ReferState liveState, Button sipToggleButton, ImageView statusImageView) {
		//Check state
		if(liveState == ReferDTO.ReferState.AVAILABLE)
		{								
			if(sipToggleButton != null)
			{
				sipToggleButton.setVisibility(View.INVISIBLE);
			}
			
			if(statusImageView != null)
			{
				statusImageView.setBackgroundResource(R.drawable.status_oval_online);
			}
		}					
		else if(liveState == ReferDTO.ReferState.UNAVAILABLE)
		{						
			if(sipToggleButton != null)
			{
				sipToggleButton.setVisibility(View.INVISIBLE);
			}
			
			if(statusImageView != null)
			{
				statusImageView.setBackgroundResource(R.drawable.status_oval_offline);
			}
		}
	}
	
	/**
	 * Shows an extension state in a row's status image through its image resource rather than its
	 * background. The four known states make it visible with the matching dot, and only in-call
	 * fades. Any other value hides it with GONE. liveState must be non-null because equals is
	 * called on it; both callers check this first.
	 */
	private static void setLiveExtensionState(ImageView liveStatus, ExtensionDTO.ExtensionState liveState) {
		if(liveState.equals(ExtensionDTO.ExtensionState.AVAILABLE)) {
			liveStatus.setVisibility(View.VISIBLE);	
			liveStatus.setImageResource(R.drawable.status_oval_online);
			liveStatus.setAnimation(null);
		}
		else if(liveState.equals(ExtensionDTO.ExtensionState.IN_CALL)) {										
			liveStatus.setVisibility(View.VISIBLE);
			liveStatus.setImageResource(R.drawable.status_oval_in_call);	
			
			Animation animation = AnimationUtils.loadAnimation(liveStatus.getContext(), R.anim.fade);
			liveStatus.startAnimation(animation);
		}
		else if(liveState.equals(ExtensionDTO.ExtensionState.RINGING_CALL)) {										
			liveStatus.setVisibility(View.VISIBLE);
			liveStatus.setImageResource(R.drawable.status_oval_ringing);	
			liveStatus.setAnimation(null);
		}
		else if(liveState.equals(ExtensionDTO.ExtensionState.UNAVAILABLE)) {										
			liveStatus.setVisibility(View.VISIBLE);
			liveStatus.setImageResource(R.drawable.status_oval_offline);
			liveStatus.setAnimation(null);
		}
		else
		{
			liveStatus.setAnimation(null);
			liveStatus.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills a chat session row with the title, the latest message text, and its brief sent time. A
	 * session without messages shows empty bottom text and hides the top-right time. A null
	 * session leaves those two views as they were. The bottom-right text is always hidden, and the
	 * live dot is updated only when an extension state is given.
	 */
	public static void setupChatSession(final Context context, String title, ChatSessionDTO chatSession,	SimpleDateFormat formatter, TextView leftTopText, TextView leftBottomText, TextView rightTopText, TextView rightBottomText, ImageView leftIcon, ImageView rightIcon, ImageView centerIcon, ExtensionState liveExtensionState, ImageView liveStatus)
	{		
		leftTopText.setText(title);
		leftTopText.setVisibility(View.VISIBLE);
		if(chatSession != null)
		{			
			ChatMessageDTO messageDTO = chatSession.getLatestMessage();
			if(messageDTO != null)
			{
				if(messageDTO.getAttachment() != null)
				{
					// The prefix marks messages that carry an attachment. The message text, if
					// any, is shown after it.
					leftBottomText.setText("\uD83D\uDCCE " + (messageDTO.getMessage() != null ? messageDTO.getMessage() : ""));
				}
				else
				{
					leftBottomText.setText(messageDTO.getMessage());
				}
				// The sent time is formatted with the last argument true, unlike the false passed
				// for call, voice message and profile dates.
				rightTopText.setText(DateFormatHelper.formatBrief(context, messageDTO.getSent(), true));
				rightTopText.setVisibility(View.VISIBLE);
				leftBottomText.setVisibility(View.VISIBLE);	
			}
			else
			{
				leftBottomText.setText("");
				leftBottomText.setVisibility(View.VISIBLE);
				rightTopText.setText("");
				rightTopText.setVisibility(View.INVISIBLE);
			}
		}
		rightBottomText.setVisibility(View.INVISIBLE);
		
		if(liveExtensionState != null)
		{
			setLiveExtensionState(liveStatus, liveExtensionState);
		}			
	}
	
	
}
