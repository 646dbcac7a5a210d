/*
 * Wraps the data objects returned by the internal API in rows of a list and binds each one into a
 * shared ViewHolder. The abstract base keeps one data object and offers typed getters and tests
 * that check its runtime class. Each nested subclass implements updateViewHolder to fill the
 * holder's texts, icons and tags for one kind of data. Rows for calls, voice messages and
 * conference members first look for an internal extension by phone number in the data service
 * cache, then fall back to other contact sources. ValtatixListHelper formats the views and
 * ImageHelperUtils loads avatars asynchronously. Two subclasses also keep a selection flag and a
 * changed flag.
 */
package se.valtatix.android.otg.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.activity.ValtatixActivity;
import se.valtatix.android.otg.utils.ContactHelper;
import se.valtatix.android.otg.utils.DateFormatHelper;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ConferenceMemberDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.dto.MainNumberDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.PositionDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.QueueMemberDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

/**
 * Generic row wrapper whose getters test the runtime class of the wrapped object, so code holding
 * any Listable can reach the DTO without knowing T. A getter whose class test fails returns null,
 * -1 or false instead of throwing.
 */
public abstract class Listable<T> {
    /**
     * Assigned once in the constructor. If the constructor gets null, every instanceof test below
     * is false, so the getters return null and getType returns Unknown.
     */
    private final T mData;

    protected Listable(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }

    /**
     * getType below returns only some of these constants. It never returns Contact, ChatSession or
     * MainNumberListable, whatever the data.
     */
    public enum Type {Refer, Queue, Extension, LoggedCall, LoggedCallGroup, Voicemail, Voicemessage, Conference, Contact, ChatSession, Unknown, MainNumberListable}

    /**
     * Fills every view of vHolder that the row kind uses. parent supplies resources and strings.
     * Several subclasses also cast parent to ValtatixActivity to reach the data service.
     */
    protected abstract void updateViewHolder(Activity parent, ViewHolder vHolder);

    /**
     * Implemented in this file by ExtensionListable and QueueMemberListable. A selection is
     * tracked with two flags: the selected state, and whether that state has changed since a
     * caller last reset the changed flag.
     */
    public interface SelectableListable {
        /**
         * In both implementations, doIcon true skips setting the left icon and skips the async
         * avatar fetch. The texts and the live status are still bound.
         */
        void updateViewHolder(boolean doIcon, Activity parent, ViewHolder vHolder);
        void setSelected(boolean selected);
        boolean isSelected();
        /**
         * Becomes true when setSelected flips the selected state. Only setChanged clears it again.
         */
        boolean isChanged();
        void setChanged(boolean changed);
        ContactDTO getContact();
    }

    /**
     * Null unless the data is an ExtensionDTO. Refers and queues have their own state types, which
     * this getter does not read.
     */
    public ExtensionDTO.ExtensionState getExtensionState() {
        return mData instanceof ExtensionDTO ? ((ExtensionDTO)mData).getState() : null;
    }

    public ProfileDTO getActiveProfile() {
        return mData instanceof ExtensionDTO ? ((ExtensionDTO)mData).getActiveProfile() : null;
    }

    /**
     * Only refers, queues and extensions are consulted. Any other data, including conferences and
     * voicemails that carry profiles of their own, yields null.
     */
    public List<ProfileDTO> getProfiles() {
        return  mData instanceof ReferDTO ? ((ReferDTO)mData).getProfiles()
                : mData instanceof QueueDTO ? ((QueueDTO)mData).getProfiles()
                : mData instanceof ExtensionDTO ? ((ExtensionDTO)mData).getProfiles()
                : null;

    }

    /**
     * Gives a timestamp in epoch milliseconds. Voice messages use their received date, logged
     * calls their start time, call groups their stored time, and chat sessions the sent time of
     * their latest message. A chat session with no latest message, and any other data, gives -1.
     */
    public long getTime() {
        return  mData instanceof VoiceMessageDTO ? ((VoiceMessageDTO)mData).getReceivedDate().getTime()
                : mData instanceof LoggedCallDTO ? ((LoggedCallDTO)mData).getStartTime().getTime()
                : mData instanceof LoggedCallGroup ? ((LoggedCallGroup)mData).getTime().longValue()
                : mData instanceof ChatSessionDTO ?  (((ChatSessionDTO)mData).getLatestMessage() != null ? ((ChatSessionDTO)mData).getLatestMessage().getSent().getTime() : -1)
                : -1;
    }

    public PositionDTO getPositionDTO() {
        return mData instanceof ExtensionDTO ? ((ExtensionDTO)mData).getPosition() : null;
    }
    /**
     * Refers, queues and extensions return their attached contact. A ContactDTO returns itself.
     * Anything else returns null.
     */
    public ContactDTO getContact() {
        return  mData instanceof ReferDTO ? ((ReferDTO)mData).getContact()
                : mData instanceof QueueDTO ? ((QueueDTO)mData).getContact()
                : mData instanceof ExtensionDTO ? ((ExtensionDTO)mData).getContact()
                :mData instanceof ContactDTO ? (ContactDTO) mData
                : null;
    }

    public boolean isRefer() {
        return mData instanceof ReferDTO;
    }

    public boolean isConference() {return mData instanceof ConferenceDTO;}
    public boolean isQueue() {
        return mData instanceof QueueDTO;
    }

    public boolean isExtension() {
        return mData instanceof ExtensionDTO;
    }

    public boolean isVoiceMail() {
        return mData instanceof VoicemailDTO;
    }

    public boolean isVoiceMessage() {
        return mData instanceof VoiceMessageDTO;
    }

    public boolean isContact() {return mData instanceof ContactDTO;}

    public boolean isLoggedCall() {
        return mData instanceof LoggedCallDTO;
    }

    public boolean isLoggedCallGroup() {
        return mData instanceof LoggedCallGroup;
    }

    public boolean isChatSession() {return mData instanceof ChatSessionDTO;}

    public ReferDTO getRefer() {
        return mData instanceof ReferDTO ? (ReferDTO)mData : null;
    }

    public QueueDTO getQueue() {
        return mData instanceof QueueDTO ? (QueueDTO)mData : null;
    }

    public ExtensionDTO getExtension() {
        return mData instanceof ExtensionDTO ? (ExtensionDTO)mData : null;
    }

    public VoicemailDTO getVoiceMail() {
        return mData instanceof VoicemailDTO ? (VoicemailDTO)mData : null;
    }

    public ConferenceDTO getConference() {
        return mData instanceof ConferenceDTO ?  (ConferenceDTO) mData : null;
    }

    public VoiceMessageDTO getVoiceMessage() {
        return mData instanceof VoiceMessageDTO ? (VoiceMessageDTO)mData : null;
    }

    public LoggedCallDTO getLoggedCall() {
        return mData instanceof LoggedCallDTO ? (LoggedCallDTO)mData : null;
    }

    public LoggedCallGroup getLoggedCallGroup() {
        return mData instanceof LoggedCallGroup ? (LoggedCallGroup)mData :  null;
    }

    /**
     * The tests run in the order written and the first match wins. Data that matches none of them,
     * such as a contact or chat session, maps to Unknown.
     */
    public Type getType() {
        return isExtension() ? Type.Extension
                : isRefer() ? Type.Refer
                : isQueue() ? Type.Queue
                : isLoggedCall() ? Type.LoggedCall
                : isLoggedCallGroup() ? Type.LoggedCallGroup
                : isVoiceMail() ? Type.Voicemail
                : isVoiceMessage() ? Type.Voicemessage
                : isConference() ? Type.Conference
                : Type.Unknown;
    }

    /**
     * Shared binding for rows that show a main text plus live profile info. The top line shows
     * mainString, or the contact's formatted info when no mainString is given. The bottom line
     * shows the live info, or defaultSubString when there is none.
     */
    protected void setContactAndActiveProfile(Activity parent, ViewHolder vHolder, String mainString, ContactDTO contactDTO, ProfileDTO activeProfileDTO, Object state, String defaultSubString) {
        // The contact is used only when mainString is null. A queue with description "Support"
        // shows "Support" even when it has a contact. A null description with a contact shows the
        // contact info. A null description with no contact writes null text.
        if(contactDTO != null && mainString == null)
            ValtatixListHelper.setupContactInfo(contactDTO, vHolder.leftTopText);
        else {
            vHolder.leftTopText.setText(mainString);
            vHolder.leftTopText.setVisibility(View.VISIBLE);
        }

        //Set active profile live info
        if(!ValtatixListHelper.setLiveInfo(parent, activeProfileDTO, state, vHolder.leftBottomText, vHolder.statusIcon)) {
            vHolder.leftBottomText.setText(defaultSubString);
            vHolder.leftBottomText.setVisibility(View.VISIBLE);
            vHolder.statusIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Row for an internal extension. It can be selected, and its right-hand icon can be hidden or
     * replaced per instance. By default it shows a call icon tagged with the ExtensionDTO, but
     * only when the extension's contact has a number.
     */
    public static final class ExtensionListable extends Listable<ExtensionDTO> implements Listable.SelectableListable {
        /**
         * When true, the right icon stays invisible even if the contact has a number.
         */
        private boolean hideRightIcon = false;
        /**
         * When non-null, this drawable is shown in place of the call icon, tinted with the same
         * grey.
         */
        private Integer rightIconResourceId = null;

        public boolean isHideRightIcon() {
            return hideRightIcon;
        }

        public void setHideRightIcon(boolean hideRightIcon) {
            this.hideRightIcon = hideRightIcon;
        }

        public Integer getRightIconResourceId() {
            return rightIconResourceId;
        }

        public void setRightIconResourceId(Integer rightIconResourceId) {
            this.rightIconResourceId = rightIconResourceId;
        }

        public ExtensionListable(ExtensionDTO extension) {
            super(extension);
        }
        public ExtensionListable(ExtensionDTO extension, boolean hideRightIcon, Integer rightIconResourceId) {
            super(extension);
            this.hideRightIcon = hideRightIcon;
            this.rightIconResourceId = rightIconResourceId;
        }

        private boolean mSelected = false;
        private boolean mChanged = false;

        /**
         * Marks the row changed only when the value actually flips. Going from false to true sets
         * changed. A second setSelected(true) leaves changed as it was.
         */
        @Override
        public void setSelected(boolean value) {
            if(mSelected != value)
                mChanged = true;

            mSelected = value;
        }

        @Override
        public boolean isSelected() {
            return mSelected;
        }

        @Override
        public boolean isChanged() {
            return mChanged;
        }

        @Override
        public void setChanged(boolean value) {
            mChanged = value;
        }

        /**
         * Returns the extension's contact, or null when the data or its contact is missing.
         */
        public ContactDTO getContactDTO() {
            return getData() != null && getData().getContact() != null ? getData().getContact() : null;
        }

        /**
         * The base entry point always binds with doIcon false, so the left icon and avatar are
         * always set up on this path.
         */
        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            updateViewHolder(false, parent, vHolder);
        }

        public void updateViewHolder(boolean doIcon, Activity parent, final ViewHolder vHolder) {
            final ExtensionDTO extensionDTO = getExtension();

            //If hideRightIcon is set we will never show call button
            boolean hideRightIcon = true;

            if(extensionDTO != null && extensionDTO.getContact() != null)
                hideRightIcon = !ContactHelper.contactHasNumber(extensionDTO.getContact());

            // Either the per-instance flag or the missing number hides the icon.
            if(this.hideRightIcon || hideRightIcon)
                vHolder.rightIcon.setVisibility(View.INVISIBLE);
            else {
                // Both icon branches end by tagging the icon with the ExtensionDTO and making it
                // visible. The tag lets a click handler find which extension was pressed.
                if (rightIconResourceId != null) //A different kind of icon is added
                    vHolder.rightIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(parent, rightIconResourceId, parent.getResources().getColor(R.color.flow_mid_grey_50)));
                else {
                    vHolder.rightIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(parent, R.drawable.ic_call_white_24dp, parent.getResources().getColor(R.color.flow_mid_grey_50)));
                    vHolder.rightIcon.setTag(extensionDTO);
                    vHolder.rightIcon.setVisibility(View.VISIBLE);
                }

                vHolder.rightIcon.setTag(extensionDTO);

                vHolder.rightIcon.setVisibility(View.VISIBLE);
            }


            if(!doIcon) {
                //Try to load image from cache
                Bitmap bm = extensionDTO.getContact() != null ? ImageHelperUtils.getCachedBitmap(extensionDTO.getContact().getKey()) : null;

                if(bm != null)
                    setCachedImage(extensionDTO,vHolder,bm);
                else
                    vHolder.leftIcon.setImageDrawable(parent.getResources().getDrawable(R.drawable.ic_account_circle_white_48dp));

                vHolder.leftIcon.setVisibility(View.VISIBLE);
            }
            //leftTopText
            ValtatixListHelper.setupContactInfo(extensionDTO.getContact(), vHolder.leftTopText);

            // The async fetch starts only after a cached or default image is already in place. It
            // is skipped when the contact has no key or no avatar resource.
            if(!doIcon && extensionDTO.getContact() != null && extensionDTO.getContact().getKey() != null && extensionDTO.getContact().getAvatarResource() != null) {
                ImageHelperUtils.fetchImageAsync(vHolder.leftIcon, parent, extensionDTO.getContact().getKey(), ((ValtatixActivity) parent).getDataService(), true, extensionDTO.getContact().getLastUpdate(), false);
            }

            // If setLiveInfo returns false, the bottom text is cleared to empty and the status
            // icon hidden. No source text is shown here.
            if(!ValtatixListHelper.setLiveInfo(parent, extensionDTO.getActiveProfile(), extensionDTO.getState(), vHolder.leftBottomText, vHolder.statusIcon)) {
                vHolder.leftBottomText.setText("");
                vHolder.leftBottomText.setVisibility(View.VISIBLE);
                vHolder.statusIcon.setVisibility(View.INVISIBLE);
            }

            vHolder.centerIcon.setVisibility(View.GONE);
        }

        /**
         * Reached only when a cached bitmap was found, which needs a non-null contact. The left
         * icon is tagged with the inner key string of the contact's key.
         */
        private void setCachedImage(final ExtensionDTO extensionDTO, final ViewHolder vHolder, Bitmap bitmap) {
            vHolder.leftIcon.setImageBitmap(bitmap);
            vHolder.leftIcon.setVisibility(View.VISIBLE);
            vHolder.leftIcon.setTag(extensionDTO.getContact().getKey().getKey());
        }
    }



    /**
     * Row for a member of a queue. It may be paired with an ExtensionDTO through
     * setQueueMemberExtension. When paired, the extension's contact comes first for the title and
     * for getContact, and the extension supplies the live status.
     */
    public static final class QueueMemberListable extends Listable<QueueMemberDTO> implements Listable.SelectableListable {
        public QueueMemberListable(QueueMemberDTO queueMemberDTO) {
            super(queueMemberDTO);
        }

        /**
         * Null until setQueueMemberExtension is called. While null, the member's own contact is
         * the only source used.
         */
        private ExtensionDTO mExtensionDTO;

        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            updateViewHolder(false, parent, vHolder);
        }

        private boolean mSelected = false;
        private boolean mChanged = false;

        @Override
        public void setSelected(boolean value) {
            if(mSelected != value)
                mChanged = true;

            mSelected = value;
        }

        @Override
        public boolean isSelected() {
            return mSelected;
        }

        @Override
        public boolean isChanged() {
            return mChanged;
        }

        @Override
        public void setChanged(boolean value) {
            mChanged = value;
        }

        public void updateViewHolder(boolean doIcon, Activity parent, final ViewHolder vHolder) {
            // Every slot the row touches is set to a known state first. Values from an earlier
            // bind of the same holder then cannot carry over.
            vHolder.leftTopText.setVisibility(View.VISIBLE);
            vHolder.leftTopText.setTextColor(parent.getResources().getColor(R.color.flow_grey_light_50));
            vHolder.leftBottomText.setVisibility(View.GONE);
            vHolder.leftBottomText.setTextColor(vHolder.leftBottomText.getContext().getResources().getColor(R.color.flow_mid_grey_50_custom));
            vHolder.statusIcon.setVisibility(View.GONE);
            vHolder.statusIcon.setAnimation(null);
            vHolder.rightTopText.setVisibility(View.INVISIBLE);
            vHolder.rightBottomText.setVisibility(View.INVISIBLE);
            vHolder.rightBottomText.setTag("");

            vHolder.leftIcon.clearAnimation();
            vHolder.leftIcon.setVisibility(View.VISIBLE);
            vHolder.centerIcon.setVisibility(View.INVISIBLE);
            vHolder.notificationNumber.setVisibility(View.GONE);

            // The title comes from the extension's contact, then from the member's contact, and
            // otherwise is the localized unknown string.
            if(getQueueMemberExtension() != null && getQueueMemberExtension().getContact() != null)
                vHolder.leftTopText.setText(ContactHelper.getContactTitleFromContact(getQueueMemberExtension().getContact(), false));
            else if(getQueueMember() != null && getQueueMember().getContact() != null)
                vHolder.leftTopText.setText(ContactHelper.getContactTitleFromContact(getQueueMember().getContact(),false));
            else
                vHolder.leftTopText.setText(parent.getString(R.string.unknown));

            // The seven-argument setLiveInfo overload is called with null for one view argument.
            // Its result is ignored, so the bottom text stays GONE unless that call shows it.
            if(getQueueMemberExtension() != null) {
                ValtatixListHelper.setLiveInfo(parent, getQueueMemberExtension().getActiveProfile(), getQueueMemberExtension().getState(), vHolder.leftBottomText, null, vHolder.statusIcon, false);
            }

            // The avatar order is the reverse of the title order. The member's own contact is
            // tried first, then the extension's contact. The default account image is set before
            // either fetch starts.
            if(!doIcon) {
                vHolder.leftIcon.setImageResource(R.drawable.ic_account_circle_white_48dp);
                if(getQueueMember() != null && getQueueMember().getContact() != null && getQueueMember().getContact().getAvatarResource() != null) {
                    ImageHelperUtils.fetchImageAsync(vHolder.leftIcon, parent, getQueueMember().getContact().getKey(), ((ValtatixActivity) parent).getDataService(), true, getQueueMember().getContact().getLastUpdate(), false);
                } else if (getQueueMemberExtension() != null && getQueueMemberExtension().getContact() != null && getQueueMemberExtension().getContact().getAvatarResource() != null) {
                    ImageHelperUtils.fetchImageAsync(vHolder.leftIcon, parent, getQueueMemberExtension().getContact().getKey(), ((ValtatixActivity) parent).getDataService(), true, getQueueMemberExtension().getContact().getLastUpdate(), false);
                }
            }
        }
        public void setQueueMemberExtension(ExtensionDTO extension) {
            mExtensionDTO = extension;
        }

        public ExtensionDTO getQueueMemberExtension() {
            return mExtensionDTO;
        }

        public QueueMemberDTO getQueueMember() {
            return getData();
        }


        /**
         * Prefers the paired extension's contact, then the member's contact, else null.
         * SelectableListable callers get the same contact the title is built from.
         */
        @Override
        public ContactDTO getContact() {
            return  getQueueMemberExtension() != null && getQueueMemberExtension().getContact() != null ? getQueueMemberExtension().getContact(): getQueueMember() != null && getQueueMember().getContact() != null ? getQueueMember().getContact() : null;
        }
    }

    /**
     * Row for a call queue. It shows the queue description, a queue icon and a call button that is
     * visible only when the queue's contact has a number.
     */
    public static final class QueueListable extends Listable<QueueDTO> {
        public QueueListable(QueueDTO queue) {
            super(queue);
        }

        @Override
        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            final QueueDTO queueDTO = getQueue();
            // The description is read before the null test on queueDTO further down. A null queue
            // therefore fails at this line.
            final String mainString = queueDTO.getDescription();
            ContactDTO contactDTO = null;

            vHolder.rightIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(parent, R.drawable.ic_call_white_24dp, parent.getResources().getColor(R.color.flow_mid_grey_50)));

            // The icon is tagged with the QueueDTO whether it ends up visible or not.
            vHolder.rightIcon.setTag(queueDTO);

            if(queueDTO != null && queueDTO.getContact() != null && ContactHelper.contactHasNumber(queueDTO.getContact()))
                vHolder.rightIcon.setVisibility(View.VISIBLE);
            else
                vHolder.rightIcon.setVisibility(View.INVISIBLE);

            if(queueDTO.getContact() != null)
                contactDTO = queueDTO.getContact();

            // A non-null description always takes priority over the contact. The queue state is
            // passed as the live state object.
            setContactAndActiveProfile(parent, vHolder, mainString, contactDTO, queueDTO.getActiveProfile(), queueDTO.getQueueState(), "");

            // Runs after setContactAndActiveProfile, so the status icon is hidden on queue rows
            // whatever setLiveInfo did.
            vHolder.statusIcon.setVisibility(View.GONE);

            vHolder.leftIcon.setImageDrawable(parent.getResources().getDrawable(R.drawable.ic_valtatix_que_white_48dp));
            vHolder.leftIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row for a refer (IVR) entry. It shows its name, an IVR icon and a call button gated on its
     * contact having a number.
     */
    public static final class ReferListable extends Listable<ReferDTO> {
        public ReferListable(ReferDTO refer) {
            super(refer);
        }

        @Override
        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            final ReferDTO referDTO = getRefer();
            final String mainString = referDTO.getName();
            final String subString = "";
            ContactDTO contactDTO = null;

            // Hidden before the shared binding, so setLiveInfo inside setContactAndActiveProfile
            // can still show the icon, unlike on queue rows.
            vHolder.statusIcon.setVisibility(View.GONE);

            vHolder.rightIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(parent, R.drawable.ic_call_white_24dp, parent.getResources().getColor(R.color.flow_mid_grey_50)));

            vHolder.rightIcon.setTag(referDTO);

            if(referDTO != null && referDTO.getContact() != null && ContactHelper.contactHasNumber(referDTO.getContact()))
                vHolder.rightIcon.setVisibility(View.VISIBLE);
            else
                vHolder.rightIcon.setVisibility(View.INVISIBLE);

            if(referDTO.getContact() != null)
                contactDTO = referDTO.getContact();

            // The fallback bottom text is empty. A refer without live info shows only its name.
            setContactAndActiveProfile(parent, vHolder, mainString, contactDTO, referDTO.getActiveProfile(), referDTO.getReferState(), subString);

            vHolder.leftIcon.setImageDrawable(parent.getResources().getDrawable(R.drawable.ic_ivr_white_48dp));
            vHolder.leftIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row for a voicemail box. It shows the owner's name and a count of unread messages, with an
     * info icon on the right that is always visible.
     */
    public static final class VoicemailListable extends Listable<VoicemailDTO> {
        public VoicemailListable(VoicemailDTO voicemail) {
            super(voicemail);
        }

        @Override
        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            final VoicemailDTO voicemailDTO = getVoiceMail();
            ContactDTO contactDTO = null;
            final String mainString;
            String subString;

            vHolder.rightIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(parent, R.drawable.ic_info_outline_white_24dp, parent.getResources().getColor(R.color.flow_grey_light_50)));

            vHolder.rightIcon.setTag(voicemailDTO);

            vHolder.rightIcon.setVisibility(View.VISIBLE);

            // A box without a contact gets the localized no-name string. mainString is therefore
            // never null, and setContactAndActiveProfile always takes its plain-text branch.
            if(voicemailDTO.getContact() != null) {
                contactDTO = voicemailDTO.getContact();
                mainString = ContactHelper.getContactTitleFromContact(contactDTO, false);
            } else
                mainString = parent.getString(R.string.shared_voicemail_no_name);

            List<ProfileDTO> profiles = voicemailDTO.getProfiles() != null ? voicemailDTO.getProfiles() : null;

            // Only messages in the unread state are counted. A null message list counts as zero.
            int newVoice = 0;
            if (voicemailDTO.getVoiceMessages()!= null) {
                for (VoiceMessageDTO voiceMessageDTO : voicemailDTO.getVoiceMessages()) {
                    if (voiceMessageDTO.getVoiceMessageState() == VoiceMessageDTO.VoiceMessageState.unread)
                        newVoice++;
                }
            }

            // For example, two unread messages out of five give "2 " followed by the localized
            // new-messages text.
            subString = newVoice + " " + parent.getString(R.string.shared_voicemail_new_messages);


            //Set message and state, these are always the same for voicemail
            setContactAndActiveProfile(parent, vHolder, mainString, contactDTO, null, null, subString);

            vHolder.leftIcon.setImageDrawable(parent.getResources().getDrawable(R.drawable.ic_voicemail_white_48dp));
            vHolder.leftIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row for a conference. It shows the name, live info from its active profile and lock state, a
     * member count badge and a call icon that is always visible.
     */
    public static final class ConferenceListable extends Listable<ConferenceDTO> {
        public ConferenceListable(ConferenceDTO conferenceDTO) {
            super(conferenceDTO);
        }

        @Override
        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            final ConferenceDTO conferenceDTO = getData();
            final String mainString = conferenceDTO.getName();
            String subString = "";

            //Get active profile
            ProfileDTO activeProfile = null;
            List<ProfileDTO> profiles = conferenceDTO.getProfiles();

            //Get lock state
            ConferenceDTO.ConferenceState conferenceState = conferenceDTO.getState();

            vHolder.statusIcon.setVisibility(View.GONE);

            vHolder.rightIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(parent, R.drawable.ic_call_white_24dp, parent.getResources().getColor(R.color.flow_mid_grey_50)));

            vHolder.rightIcon.setTag(conferenceDTO);
            vHolder.rightIcon.setVisibility(View.VISIBLE);

            // Picks the first profile whose active flag is TRUE. A null flag is tested before
            // unboxing, so it counts as inactive. With no match, activeProfile stays null.
            if(profiles != null) {
                //Resolve active profile
                for(ProfileDTO profileDTO : profiles) {
                    if(profileDTO.getActive() != null && profileDTO.getActive()) {
                        activeProfile = profileDTO;
                        break;
                    }
                }
            }

            vHolder.leftTopText.setText(mainString);
            vHolder.leftTopText.setVisibility(View.VISIBLE);

            // The conference state object is the live state here. The fallback bottom text is
            // empty.
            if(!ValtatixListHelper.setLiveInfo(parent, activeProfile, conferenceState, vHolder.leftBottomText, vHolder.statusIcon)) {
                vHolder.leftBottomText.setText(subString);
                vHolder.leftBottomText.setVisibility(View.VISIBLE);
                vHolder.statusIcon.setVisibility(View.INVISIBLE);
            }

            //Show number of conference members in notification bubble
            List<ConferenceMemberDTO> conferenceMemberDTOs = conferenceDTO.getConferenceMembers();
            // For example, three members show "3" in the badge. An empty or null member list hides
            // the badge.
            if(conferenceMemberDTOs != null && conferenceMemberDTOs.size() > 0) {
                vHolder.notificationNumber.setVisibility(View.VISIBLE);
                vHolder.notificationNumber.setText(conferenceMemberDTOs.size() + "");
            } else
                vHolder.notificationNumber.setVisibility(View.GONE);

            vHolder.leftIcon.setImageDrawable(parent.getResources().getDrawable(R.drawable.ic_valtatix_my_conference_white_48dp));
            vHolder.leftIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row for a plain contact. ValtatixListHelper.setupContact lays out the row, then the bottom
     * text, status icon and name line are set by this method.
     */
    public static final class ContactListable extends Listable<ContactDTO> {
        public ContactListable(ContactDTO contact) {
            super(contact);
        }

        @Override
        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            final ContactDTO contactDTO = getContact();

            // The contact source string becomes the bottom line. It replaces any value
            // setupContact put in leftBottomText.
            final String subString = ContactHelper.getSourceFromContact(parent,contactDTO);

            // This call goes first because the lines below overwrite several of the same views.
            ValtatixListHelper.setupContact(parent, contactDTO, vHolder.leftTopText, vHolder.leftBottomText,
                    vHolder.rightTopText, vHolder.rightBottomText, vHolder.leftIcon, vHolder.rightIcon, vHolder.centerIcon);

            // Tagged after setupContact so the right icon always carries this row's ContactDTO.
            vHolder.rightIcon.setTag(contactDTO);



            // The parent cast is unconditional here. A contact with a key and an avatar resource
            // therefore needs parent to be a ValtatixActivity, or the cast throws
            // ClassCastException.
            if(contactDTO != null && contactDTO.getKey() != null && contactDTO.getAvatarResource() != null) {
                ImageHelperUtils.fetchImageAsync(vHolder.leftIcon, parent, contactDTO.getKey(), ((ValtatixActivity) parent).getDataService(), true, contactDTO.getLastUpdate(), false);
            }



            vHolder.leftBottomText.setText(subString);
            vHolder.leftBottomText.setVisibility(View.VISIBLE);
            vHolder.statusIcon.setVisibility(View.GONE);
            vHolder.statusIcon.setAnimation(null);

            // Runs last among the text writes, so the formatted contact info is what stays on the
            // top line.
            if (contactDTO != null)
                ValtatixListHelper.setupContactInfo(contactDTO, vHolder.leftTopText);

            vHolder.centerIcon.setVisibility(View.GONE);

        }

    }

    /**
     * Row for a participant in a live conference. It resolves who the caller is, shows how long
     * they have been connected and tags the right icon with the best object found.
     */
    public static final class ConferenceMemberListable extends Listable<ConferenceMemberDTO> {
        public ConferenceMemberListable(ConferenceMemberDTO conferenceMemberDTO) {
            super(conferenceMemberDTO);
        }

        /**
         * Settable per instance. updateViewHolder in this class does not read this field or
         * rightIconResourceId.
         */
        private boolean hideRightIcon = false;
        private Integer rightIconResourceId = null;

        public boolean isHideRightIcon() {
            return hideRightIcon;
        }

        public void setHideRightIcon(boolean hideRightIcon) {
            this.hideRightIcon = hideRightIcon;
        }

        public Integer getRightIconResourceId() {
            return rightIconResourceId;
        }

        public void setRightIconResourceId(Integer rightIconResourceId) {
            this.rightIconResourceId = rightIconResourceId;
        }
        @Override
        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            final ConferenceMemberDTO conferenceMemberDTO = getData();
            ContactDTO contactDTO = null;
            ExtensionDTO extensionDTO = null;

            // A member without caller ID skips resolution entirely. contactDTO stays null and
            // setupContact receives null.
            if (conferenceMemberDTO != null && conferenceMemberDTO.getCallerId() != null) {

                //Initialize api service
                InternalApiDataService mDataService = null;
                if(parent instanceof ValtatixActivity)
                    mDataService = ((ValtatixActivity)parent).getDataService();

                // The caller's E164 number is matched against cached extensions. Lookup needs a
                // ValtatixActivity parent that has a data service.
                if(mDataService != null && conferenceMemberDTO.getCallerId().getE164() != null) {
                    NumberDTO numberDTO = Utils.createNumberDTO(conferenceMemberDTO.getCallerId().getE164(), null);
                    extensionDTO = mDataService.getCache().getExtensionFromTelephoneNumber(numberDTO);
                }

                // The sources are tried in order: the cached extension's contact, the member's own
                // contact, a device contact found by number, and then a name looked up by number.
                // The last resort is a bare personal contact holding only the number.
                if(extensionDTO != null) {
                    contactDTO = extensionDTO.getContact();
                } else if(conferenceMemberDTO.getContact() != null) {
                    contactDTO = conferenceMemberDTO.getContact();
                } else {
                    NumberDTO numberDTO = null;
                    String name = null;
                    if(conferenceMemberDTO.getCallerId() != null && conferenceMemberDTO.getCallerId().getE164() != null)
                        numberDTO = Utils.createNumberDTO(conferenceMemberDTO.getCallerId().getE164(), null);

                    // 1) Direct contact search
                    contactDTO = ContactHelper.getContactFromNumber(parent, numberDTO);

                    // The first branch is empty on purpose, so a contact found by number is kept
                    // as it is.
                    if (contactDTO != null) {
                        // Contact was found in contacts, continue
                    } else {
                        // 2) Guess contact of number
                        String number = "";
                        if(numberDTO != null)
                            number = ContactHelper.getDisplayNumberFromNumberDTO(numberDTO, Utils.countryCode);

                        // This lookup uses the member's getNumber string, not the E164 NumberDTO.
                        // An IllegalArgumentException is printed and leaves name null, which falls
                        // through to the nameless contact.
                        try {
                            name = ContactHelper.getContactDisplayNameByNumber(conferenceMemberDTO.getNumber(), parent);
                        } catch (IllegalArgumentException iae) {
                            iae.printStackTrace();
                        }
                        // A name of "?" counts as not found. Both branches build a personal
                        // contact with the number as fixed number. Only the found name adds a
                        // first name.
                        if(name != null && !name.equals("?")) {
                            contactDTO = new ContactDTO();
                            contactDTO.setFirstName(name);
                            contactDTO.setFixed(numberDTO);
                            contactDTO.setType(ContactDTO.ContactDTOType.personal);
                        } else {
                            contactDTO = new ContactDTO();
                            contactDTO.setFixed(numberDTO);
                            contactDTO.setType(ContactDTO.ContactDTOType.personal);
                        }
                    }
                }
            }
            // Receives whatever contact was resolved, possibly null when there was no caller ID.
            ValtatixListHelper.setupContact(parent, contactDTO, vHolder.leftTopText, vHolder.leftBottomText,
                    vHolder.rightTopText, vHolder.rightBottomText, vHolder.leftIcon, vHolder.rightIcon, vHolder.centerIcon);

            // This line reads conferenceMemberDTO without a null test, so a null member fails here
            // even though the block above tested for it.
            if(conferenceMemberDTO.getJoinTime() != null) {
                //Set how long the conference member has been on the line
                long period = System.currentTimeMillis() - conferenceMemberDTO.getJoinTime().getTime();

                // Milliseconds are divided down to whole seconds before formatting. For example, a
                // join 125,400 ms ago gives period 125400, and 125 seconds are passed on. The text
                // holder is tagged with the member key.
                DateFormatHelper.Duration duration = DateFormatHelper.formatDuration((int) (period / 1000));
                vHolder.rightBottomText.setText(duration.getString(DateFormatHelper.Duration.FormatType.COLON));
                vHolder.rightBottomText.setVisibility(View.VISIBLE);
                vHolder.rightBottomText.setTag(conferenceMemberDTO.getKey());
            } else {
                vHolder.rightBottomText.setVisibility(View.INVISIBLE);
            }

            // Live info is shown only for members matched to an extension. If setLiveInfo returns
            // false, just the status icon is hidden and the bottom text from setupContact is kept.
            if(extensionDTO != null) {
                if(!ValtatixListHelper.setLiveInfo(parent, extensionDTO.getActiveProfile(), extensionDTO.getState(), vHolder.leftBottomText, vHolder.statusIcon)) {
                    vHolder.statusIcon.setVisibility(View.INVISIBLE);
                }

                // The tag priority is extension, then resolved contact, then the raw member.
                // Unresolved callers still give a click handler something to act on.
                vHolder.rightIcon.setTag(extensionDTO);
            } else if(contactDTO != null) {
                vHolder.rightIcon.setTag(contactDTO);
            } else {
                vHolder.rightIcon.setTag(conferenceMemberDTO);
            }


            // The avatar is fetched only inside a ValtatixActivity that has a data service, because
            // the fetch needs that service.
            if(contactDTO != null && contactDTO.getKey() != null && contactDTO.getAvatarResource() != null && parent instanceof ValtatixActivity) {
                if(((ValtatixActivity)parent).getDataService() != null)
                    ImageHelperUtils.fetchImageAsync(vHolder.leftIcon, parent, contactDTO.getKey(), ((ValtatixActivity)parent).getDataService(), true, contactDTO.getLastUpdate(), false);
            }

            vHolder.centerIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Row for a chat session. It picks a single-person or group avatar, shows unread and member
     * count badges, and passes live state to setupChatSession for one-to-one chats. A muted marker
     * is shown when the muted preference lists this session.
     */
    public static final class ChatSessionListable extends Listable<ChatSessionDTO> implements Serializable {
        /**
         * Fixed serialization version for this Serializable class, whose superclass is not
         * Serializable.
         */
        private static final long serialVersionUID = 101010L;

        public ChatSessionListable(ChatSessionDTO chatSession) {
            super(chatSession);
        }

        @Override
        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            final ChatSessionDTO chatSessionDTO = getData();
            // Read before anything else, so a null session fails at this line.
            final int notificationNumber = chatSessionDTO.getNumberOfUnreadMessages();

            Boolean isChatRoom = chatSessionDTO.getIsChatRoom();

            List<ChatUserDTO> chatUserDTOS = chatSessionDTO.getMembers();

            ExtensionDTO lastContactThatIsNotUs = null;

            ExtensionDTO.ExtensionState lastExtensionState = null;

            int nonUsContactCount = 0;

            InternalApiDataService mDataService = null;
            if(parent instanceof ValtatixActivity)
                mDataService = ((ValtatixActivity)parent).getDataService();

            String title = ContactHelper.getChatSessionTitle(chatSessionDTO, mDataService);

            // Members are counted only when the session is not flagged as a chat room. A null flag
            // counts as not a room. In a room the count stays 0, which leads to the group avatar.
            if(isChatRoom == null || !isChatRoom) {
                //Count chat members other than us and remember the last one
                if(chatUserDTOS != null) {
                    for (ChatUserDTO chatUserDTO : chatUserDTOS) {
                        if(chatUserDTO.getExtensionKey() != null && mDataService != null && mDataService.getCache() != null) {
                            ExtensionEntityKey loggedInKey = mDataService.getCache().getLoggedInKey();
                            // The logged-in key is compared case-insensitively with each member's
                            // extension key. Members without an extension key are skipped, as are
                            // all members when there is no service, no cache or no logged-in key.
                            if(loggedInKey != null && !loggedInKey.getKey().equalsIgnoreCase(chatUserDTO.getExtensionKey().getKey())) {
                                ExtensionDTO extensionDTO = mDataService.getCache().getExtensionFromKey(chatUserDTO.getExtensionKey());

                                // Keeps the last matching member in list order. With exactly one
                                // match, that member is the other party of a one-to-one chat.
                                lastContactThatIsNotUs = extensionDTO;
                                nonUsContactCount++;
                            }
                        }
                    }
                }
            }

            //Not a one-to-one chat: show a colored session avatar
            if(chatUserDTOS == null || nonUsContactCount != 1) {
                // The group avatar is a plain oval tinted by a colour picked from the session
                // key's id. The same session therefore gets the same colour on every bind. For
                // example, us plus two others gives a count of 2, which takes this branch.
                vHolder.leftIcon.setImageDrawable(parent.getResources().getDrawable(R.drawable.status_oval_nothing));
                vHolder.leftIcon.setColorFilter(parent.getResources().getColor(ImageHelperUtils.getColorFromInt(chatSessionDTO.getKey().getId().intValue())));

                vHolder.leftIcon.setVisibility(View.VISIBLE);

                //Present number of members in a circle on top of chat avatar
                if(chatUserDTOS != null) {
                    // Counts above 99 show "...". For example, 150 members show "...", 12 show
                    // "12", and 0 hides the badge. A null member list leaves the badge as it was.
                    if(chatUserDTOS.size() > 99) {
                        vHolder.memberNumber.setVisibility(View.VISIBLE);
                        vHolder.memberNumber.setText("...");
                    } else if(chatUserDTOS.size() > 0){
                        vHolder.memberNumber.setVisibility(View.VISIBLE);
                        vHolder.memberNumber.setText(chatUserDTOS.size() + "");
                    } else
                        vHolder.memberNumber.setVisibility(View.GONE);
                }
            } else {
                // For a one-to-one chat the default account image is shown first. An avatar fetch
                // replaces it when the other party's contact has an avatar resource.
                vHolder.leftIcon.setImageDrawable(parent.getResources().getDrawable(R.drawable.ic_account_circle_white_48dp));
                vHolder.leftIcon.setVisibility(View.VISIBLE);

                // lastExtensionState is set only here. Group chats and unresolved one-to-one chats
                // pass null state to setupChatSession.
                if(mDataService != null && lastContactThatIsNotUs != null && lastContactThatIsNotUs.getContact() != null) {
                    //Set extension.
                    lastExtensionState = lastContactThatIsNotUs.getState();

                    //Loading gravatar
                    if(lastContactThatIsNotUs.getContact().getAvatarResource() != null) {
                        ImageHelperUtils.fetchImageAsync(vHolder.leftIcon, parent, lastContactThatIsNotUs.getContact().getKey(), mDataService, true, lastContactThatIsNotUs.getContact().getLastUpdate(), false);
                    }
                }
            }

            //Set number of unread messages to label on left side
            if(notificationNumber > 99) {
                // Uses the same thresholds as the member badge. 7 unread shows "7", 100 shows
                // "...", and 0 hides the badge.
                vHolder.notificationNumber.setVisibility(View.VISIBLE);
                vHolder.notificationNumber.setText("...");
            } else if(notificationNumber > 0) {
                vHolder.notificationNumber.setVisibility(View.VISIBLE);
                vHolder.notificationNumber.setText(notificationNumber + "");
            } else
                vHolder.notificationNumber.setVisibility(View.GONE);


            //Add info icon on right side
            vHolder.rightIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(parent, R.drawable.ic_navigate_next_white_24dp, parent.getResources().getColor(R.color.flow_mid_grey_50_custom)));
            vHolder.rightIcon.setVisibility(View.VISIBLE);
            vHolder.rightIcon.setTag(chatSessionDTO);

            vHolder.statusIcon.setVisibility(View.INVISIBLE);


            // A new SimpleDateFormat with the default pattern and locale is built on every bind
            // and handed to the helper.
            ValtatixListHelper.setupChatSession(parent, title,chatSessionDTO, new SimpleDateFormat(), vHolder.leftTopText, vHolder.leftBottomText,
                    vHolder.rightTopText, vHolder.rightBottomText, vHolder.leftIcon, vHolder.rightIcon, vHolder.centerIcon, lastExtensionState, vHolder.statusIcon);


            // Reset to GONE before the mute check, so the icon appears only when this session is
            // found muted.
            vHolder.centerIcon.setVisibility(View.GONE);

            //Show chat session is muted
            SharedPreferences prefs = Utils.getMultiProcessSharedPreferences(parent.getApplicationContext());

            // The preference is read from the multi-process shared preferences. A missing key
            // leaves the center icon hidden.
            if(prefs.contains("tvx-notification-muted")) {
                String muted = prefs.getString("tvx-notification-muted",null);

                // The check is a substring search for the session key's string form inside the
                // stored value. The system silent-mode drawable marks a match.
                if(muted != null && muted.contains(getData().getKey().toString())) {
                    vHolder.centerIcon.setImageResource(android.R.drawable.ic_lock_silent_mode);
                    vHolder.centerIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Row for one chat message. The sender's avatar comes from the cached extension, and the
     * message text goes on the bottom line.
     */
    public static final class ChatMessageListable extends Listable<ChatMessageDTO> {
        public ChatMessageListable(ChatMessageDTO chatMessage) {
            super(chatMessage);
        }

        @Override
        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            final ChatMessageDTO chatMessageDTO = getData();
            final String message = chatMessageDTO.getMessage();
            final ChatUserDTO chatUserDTO = chatMessageDTO.getFrom();
            ExtensionDTO extensionDTO = null;
            String title = null;

            InternalApiDataService mDataService = null;
            if(parent instanceof ValtatixActivity)
                mDataService = ((ValtatixActivity)parent).getDataService();
            // Message rows never show the right icon.
            vHolder.rightIcon.setVisibility(View.INVISIBLE);

            // The default account image is set before the sender checks. A fetched avatar can
            // replace it later.
            vHolder.leftIcon.setImageDrawable(parent.getResources().getDrawable(R.drawable.ic_account_circle_white_48dp));

            if(chatUserDTO != null) {
                if(mDataService != null)
                    extensionDTO = mDataService.getCache().getExtensionFromKey(chatUserDTO.getExtensionKey());
                // A sender that cannot be resolved, because there is no data service or no cached
                // extension, gets the clock image.
                if(mDataService == null || extensionDTO == null) {
                    vHolder.leftIcon.setImageResource(R.drawable.clock);
                    vHolder.leftIcon.setVisibility(View.VISIBLE);
                } else {
                    //Load from extension cache
                    if(extensionDTO != null && extensionDTO.getContact() != null) {
                        ExtensionDTO.ExtensionState state = extensionDTO.getState();

                        //Load image
                        if(extensionDTO.getContact().getAvatarResource() != null)
                            ImageHelperUtils.fetchImageAsync(vHolder.leftIcon, parent, extensionDTO.getContact().getKey(), mDataService, true, extensionDTO.getContact().getLastUpdate(), false);

                        vHolder.leftIcon.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // A message with no sender gets the app icon.
                vHolder.leftIcon.setImageResource(R.drawable.icon);
                vHolder.leftIcon.setVisibility(View.VISIBLE);
            }

            vHolder.leftTopText.setVisibility(View.VISIBLE);
            vHolder.leftTopText.setText(title);

            vHolder.leftBottomText.setVisibility(View.VISIBLE);
            vHolder.leftBottomText.setText(message);

            // The status icon is made visible on every message row.
            vHolder.statusIcon.setVisibility(View.VISIBLE);

            vHolder.centerIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Row for one voice message. It resolves the caller by number, lets setupVoiceMessage lay out
     * the row, then sets the name, source text and live status.
     */
    public static final class VoiceMessageListable extends Listable<VoiceMessageDTO> {
        public VoiceMessageListable(VoiceMessageDTO voiceMessage) {
            super(voiceMessage);
        }

        @Override
        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            final VoiceMessageDTO voiceMessage = getVoiceMessage();
            String number = voiceMessage.getNumber();
            ContactDTO contactDTO = null;
            ExtensionDTO extensionDTO = null;

            // The stored number string is turned into a NumberDTO. When none results, no lookup
            // runs and the row falls to the unknown name and source.
            NumberDTO numberDTO = Utils.createNumberDTO(number, null);
            InternalApiDataService mDataService = null;

            if(numberDTO != null) {
                //Initialize api service
                if(parent instanceof ValtatixActivity)
                    mDataService = ((ValtatixActivity)parent).getDataService();

                //Is an internal extension?
                if(mDataService != null)
                    extensionDTO = mDataService.getCache().getExtensionFromTelephoneNumber(numberDTO);

                // A cached internal extension wins. Otherwise
                // ContactHelper.fetchContactFromBestSource picks a contact for the message and
                // number.
                if(extensionDTO != null) contactDTO = extensionDTO.getContact();
                else contactDTO = ContactHelper.fetchContactFromBestSource(voiceMessage, numberDTO,parent, mDataService);
            }

            // Called before the texts below so they can replace what it writes to leftTopText and
            // leftBottomText.
            ValtatixListHelper.setupVoiceMessage(parent, contactDTO, voiceMessage, vHolder.leftTopText, vHolder.leftBottomText,
                    vHolder.rightTopText, vHolder.rightBottomText, vHolder.leftIcon, vHolder.rightIcon, vHolder.centerIcon);

            // The right icon carries the VoiceMessageDTO itself, whatever setupVoiceMessage tagged
            // it with.
            vHolder.rightIcon.setTag(voiceMessage);

            //Set contact info
            if (contactDTO != null)
                ValtatixListHelper.setupContactInfo(contactDTO, vHolder.leftTopText);

            // The source line is the contact's source string, or the localized unknown string when
            // no contact was found.
            final String source;
            if(contactDTO != null) {
                if(contactDTO.getKey() != null && contactDTO.getAvatarResource() != null) {
                    // The unconditional cast means parent must be a ValtatixActivity whenever the
                    // contact has a key and an avatar resource.
                    ImageHelperUtils.fetchImageAsync(vHolder.leftIcon, parent, contactDTO.getKey(), ((ValtatixActivity) parent).getDataService(), true, contactDTO.getLastUpdate(), false);
                }

                source = ContactHelper.getSourceFromContact(parent,contactDTO);
            } else {
                vHolder.leftTopText.setText(parent.getString(R.string.unknown));
                source = parent.getString(R.string.unknown);
            }

            // Only extension callers get live info. Everyone else, and extensions for which
            // setLiveInfo returns false, get the source text with the status icon hidden.
            if(extensionDTO != null) {
                if(!ValtatixListHelper.setLiveInfo(parent, extensionDTO.getActiveProfile(), extensionDTO.getState(), vHolder.leftBottomText, vHolder.statusIcon)) {
                    vHolder.leftBottomText.setText(source);
                    vHolder.leftBottomText.setVisibility(View.VISIBLE);
                    vHolder.statusIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                vHolder.leftBottomText.setText(source);
                vHolder.leftBottomText.setVisibility(View.VISIBLE);
                vHolder.statusIcon.setVisibility(View.INVISIBLE);
            }

            vHolder.centerIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Row for one call-log entry. It resolves the caller, saves the result on the DTO, colours
     * missed calls and shows the source or live status.
     */
    public static final class LoggedCallListable extends Listable<LoggedCallDTO> {
        public LoggedCallListable(LoggedCallDTO loggedCallDTO) {
            super(loggedCallDTO);
        }

        @Override
        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            final LoggedCallDTO loggedCallDTO = getLoggedCall();
            String number = loggedCallDTO.getNumber();
            ContactDTO contactDTO = null;
            ExtensionDTO extensionDTO;

            // The structured telephone number is preferred. The plain number string is parsed only
            // when it is missing.
            NumberDTO numberDTO = loggedCallDTO.getTelephoneNumber();
            if(numberDTO == null) numberDTO = Utils.createNumberDTO(number, null);

            InternalApiDataService mDataService = null;
            extensionDTO = null;

            if(numberDTO != null) {
                //Initialize api service
                if(parent instanceof ValtatixActivity)
                    mDataService = ((ValtatixActivity)parent).getDataService();

                //Is an internal extension?
                if(mDataService != null)
                    extensionDTO = mDataService.getCache().getExtensionFromTelephoneNumber(numberDTO);

                // Resolution order: the cached extension's contact, then the contact already
                // stored on the log entry, then fetchContactFromBestSource.
                if(extensionDTO != null) contactDTO = extensionDTO.getContact();
                else
                if(loggedCallDTO.getContact() != null) {
                    contactDTO = loggedCallDTO.getContact();
                    ContactHelper.getSourceFromContact(parent, contactDTO);
                } else contactDTO = ContactHelper.fetchContactFromBestSource(loggedCallDTO, numberDTO,parent, mDataService);

                // Saves the resolved contact on the entry. A later bind then takes the
                // stored-contact branch and skips the best-source fetch, unless the cache now has
                // an extension. A null result is also stored, so the next bind searches again.
                loggedCallDTO.setContact(contactDTO);
            }

            // Only missed calls change the top text colour. Other call types leave the colour as
            // it is.
            if(loggedCallDTO.getLoggedCallType() == LoggedCallDTO.LoggedCallType.missed)
                vHolder.leftTopText.setTextColor(parent.getResources().getColor(R.color.apptheme_color_missed_call));

            // The helper is not given leftTopText. The name line is written below by
            // setupContactInfo, or by the unknown fallback.
            ValtatixListHelper.setupLoggedCall(parent, contactDTO, loggedCallDTO, vHolder.leftBottomText,
                    vHolder.rightTopText, vHolder.rightBottomText, vHolder.leftIcon, vHolder.rightIcon, vHolder.centerIcon);

            //Set contact info
            if(contactDTO != null)
                ValtatixListHelper.setupContactInfo(contactDTO, vHolder.leftTopText);

            final String source;
            if(contactDTO != null) {
                if(contactDTO.getKey() != null && contactDTO.getAvatarResource() != null) {
                    ImageHelperUtils.fetchImageAsync(vHolder.leftIcon, parent, contactDTO.getKey(), ((ValtatixActivity) parent).getDataService(), true, contactDTO.getLastUpdate(), false);
                }

                source = ContactHelper.getSourceFromContact(parent,contactDTO);
            } else {
                vHolder.leftTopText.setText(parent.getString(R.string.unknown));
                source = parent.getString(R.string.unknown);
            }

            // Same pattern as voice messages. The one addition is that the non-extension branch
            // also clears any animation on the status icon.
            if(extensionDTO != null) {
                if(!ValtatixListHelper.setLiveInfo(parent, extensionDTO.getActiveProfile(), extensionDTO.getState(), vHolder.leftBottomText, vHolder.statusIcon)) {
                    vHolder.leftBottomText.setText(source);
                    vHolder.leftBottomText.setVisibility(View.VISIBLE);
                    vHolder.statusIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                vHolder.leftBottomText.setText(source);
                vHolder.leftBottomText.setVisibility(View.VISIBLE);
                vHolder.statusIcon.setVisibility(View.INVISIBLE);
                vHolder.statusIcon.setAnimation(null);
            }

            vHolder.centerIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Row for a group of call-log entries from one number. It resolves the contact once for the
     * group, saves it on the group and adds the call count to the name.
     */
    public static final class LoggedCallGroupListable extends Listable<LoggedCallGroup> {
        public LoggedCallGroupListable(LoggedCallGroup loggedCallGroup) {
            super(loggedCallGroup);
        }

        @Override
        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            final LoggedCallGroup loggedCallGroup = getLoggedCallGroup();
            int groupCount = 0;
            ContactDTO contactDTO = null;
            ExtensionDTO extensionDTO = null;

            // A null call list counts as zero, and zero or one call adds no suffix.
            if(loggedCallGroup.getLoggedCalls() != null)
                groupCount = loggedCallGroup.getLoggedCalls().size();

            String number = loggedCallGroup.getNumber();

            NumberDTO numberDTO = loggedCallGroup.getNumberDTO();
            // As for single calls, the group's NumberDTO is preferred over parsing its plain
            // number string.
            if(numberDTO == null) numberDTO = Utils.createNumberDTO(number, null);

            InternalApiDataService mDataService = null;
            extensionDTO = null;

            if(numberDTO != null) {
                //Initialize api service
                if(parent instanceof ValtatixActivity)
                    mDataService = ((ValtatixActivity)parent).getDataService();

                //Is an internal extension?
                if(mDataService != null)
                    extensionDTO = mDataService.getCache().getExtensionFromTelephoneNumber(numberDTO);

                // The order is cached extension, the group's stored contact, then
                // fetchContactFromBestSource. Unlike the single-call row, no source lookup runs on
                // the stored-contact path.
                if(extensionDTO != null) contactDTO = extensionDTO.getContact();
                else
                if(loggedCallGroup.getContact() != null) {
                    contactDTO = loggedCallGroup.getContact();
                } else contactDTO = ContactHelper.fetchContactFromBestSource(loggedCallGroup, numberDTO,parent, mDataService);

                // Stores the result on the group, including null, so later binds of the same group
                // reuse it.
                loggedCallGroup.setContact(contactDTO);
            }

            if(loggedCallGroup.getType() == LoggedCallDTO.LoggedCallType.missed)
                vHolder.leftTopText.setTextColor(parent.getResources().getColor(R.color.apptheme_color_missed_call));

            // Unlike setupLoggedCall, this helper also receives leftTopText.
            ValtatixListHelper.setupLoggedGroupCall(parent, contactDTO, loggedCallGroup, vHolder.leftTopText,
                    vHolder.leftBottomText, vHolder.rightTopText, vHolder.rightBottomText, vHolder.leftIcon, vHolder.rightIcon, vHolder.centerIcon);

            //Set contact info
            if(contactDTO != null)
                ValtatixListHelper.setupContactInfo(contactDTO, vHolder.leftTopText);

            final String source;
            if(contactDTO != null) {
                if(contactDTO.getKey() != null && contactDTO.getAvatarResource() != null) {
                    ImageHelperUtils.fetchImageAsync(vHolder.leftIcon, parent, contactDTO.getKey(), ((ValtatixActivity) parent).getDataService(), true, contactDTO.getLastUpdate(), false);
                }

                source = ContactHelper.getSourceFromContact(parent,contactDTO);
            } else {
                vHolder.leftTopText.setText(parent.getString(R.string.unknown));
                source = parent.getString(R.string.unknown);
            }

            if(extensionDTO != null) {
                if(!ValtatixListHelper.setLiveInfo(parent, extensionDTO.getActiveProfile(), extensionDTO.getState(), vHolder.leftBottomText, vHolder.statusIcon)) {
                    vHolder.leftBottomText.setText(source);
                    vHolder.leftBottomText.setVisibility(View.VISIBLE);
                    vHolder.statusIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                vHolder.leftBottomText.setText(source);
                vHolder.leftBottomText.setVisibility(View.VISIBLE);
                vHolder.statusIcon.setVisibility(View.INVISIBLE);
            }

            vHolder.centerIcon.setVisibility(View.GONE);

            // Must stay the last write to the top line, because setupContactInfo and the unknown
            // fallback both replace the text. For example, three calls from a contact show the
            // contact's name followed by " (3)".
            if(groupCount > 1)
                vHolder.leftTopText.setText(vHolder.leftTopText.getText() + " (" + groupCount + ")");
        }
    }

    /**
     * Row for a main number. It shows a generic account icon, the description and the E164 form of
     * its phone number, and hides everything else.
     */
    public static final class MainNumberListable extends Listable<MainNumberDTO> {
        public MainNumberListable(MainNumberDTO mainNumber) {
            super(mainNumber);
        }

        @Override
        protected void updateViewHolder(Activity parent, final ViewHolder vHolder) {
            // Every slot is hidden first so nothing from an earlier bind stays visible. The left
            // icon and top text are shown again below.
            vHolder.centerIcon.setVisibility(View.GONE);
            vHolder.leftIcon.setVisibility(View.GONE);
            vHolder.leftTopText.setVisibility(View.GONE);
            vHolder.notificationNumber.setVisibility(View.GONE);
            vHolder.statusIcon.setVisibility(View.GONE);
            vHolder.statusIcon.setAnimation(null);
            vHolder.centerIcon.setVisibility(View.GONE);
            vHolder.rightTopText.setVisibility(View.INVISIBLE);
            vHolder.rightBottomText.setVisibility(View.INVISIBLE);
            vHolder.rightIcon.setVisibility(View.INVISIBLE);

            vHolder.leftIcon.setImageDrawable(parent.getResources().getDrawable(R.drawable.ic_account_circle_white_48dp));
            vHolder.leftIcon.setVisibility(View.VISIBLE);

            vHolder.leftTopText.setText(getData().getDescription());
            vHolder.leftTopText.setVisibility(View.VISIBLE);

            // getPhoneNumber must be non-null here, because its E164 value is read without a
            // check.
            vHolder.leftBottomText.setText(getData().getPhoneNumber().getE164());
            vHolder.leftBottomText.setVisibility(View.VISIBLE);
        }
    }

}
