/*
 * Feeds a list view with chat messages drawn as coloured bubbles, with sender avatar, title, time
 * and any attachment. Messages are kept in display order alongside a set of their keys, so that
 * repeated keys are skipped when messages are appended or prepended. Each getView call inflates a
 * fresh row, choosing the right-hand "me" style only when the bound data service can resolve both
 * the sender's extension and the logged-in extension and their keys match. Attachment clicks and
 * new-message events go to a single ChatMessageListener, which must be registered before
 * addMessage runs because addMessage calls it without a null check.
 */
package se.valtatix.android.otg.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.android.otg.utils.AttachmentUtil;
import se.valtatix.android.otg.utils.ContactHelper;
import se.valtatix.android.otg.utils.DateFormatHelper;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.api.internal.dto.AttachmentDTO;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.EntityKey;

public class ChatMessageAdapter extends BaseAdapter {

	private static final Logger LOG = LoggerFactory.getLogger(ChatMessageAdapter.class);

	/**
	 * Display order of the rows; position N in the list view is index N here.
	 */
	private ArrayList<ChatMessageDTO> chatMessages = null;
	/**
	 * Keys of every message added so far, used by addMessage to drop messages already shown.
	 */
	private Set<EntityKey> chatMessageIdsInList;

	private LayoutInflater mInflater = null;

	private Activity mActivity = null;

	/**
	 * Conversation size; a value of 2 hides sender titles on every row, while the default 0 leaves
	 * them governed by the other rules in getView.
	 */
	private int mNumberOfMembers = 0;

	/**
	 * Only one listener is held; addListener replaces any earlier one.
	 */
	private ChatMessageListener mListener;

	/**
	 * fetchAttachment receives the row's progress bar so download progress can be shown there;
	 * newMessage fires once per message accepted by addMessage; openAttachment is used for
	 * attachments already stored on the device.
	 */
	public interface ChatMessageListener {
		public void fetchAttachment(AttachmentDTO attachment, ProgressBar progress);
		public void newMessage();
		public void openAttachment(AttachmentDTO attachment);
	}
	
	public ChatMessageAdapter(Activity activity) {
		super();
		this.chatMessages = new ArrayList<ChatMessageDTO>();
		this.chatMessageIdsInList = new HashSet<EntityKey>();
		this.mInflater = LayoutInflater.from(activity);
		this.mActivity = activity;

	}
	
	/**
	 * Null-safe, so a row tapped before a listener is registered only updates its progress bar.
	 */
	private void dispatchAttachmentRequested(AttachmentDTO attachment, ProgressBar progress){
		if(mListener!=null){
			mListener.fetchAttachment(attachment, progress);
		}
	}
	
	private void openAttachment(AttachmentDTO attachment){
		if(mListener!=null){
			mListener.openAttachment(attachment);
		}
	}

	public void addListener(ChatMessageListener listener){
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		return chatMessages != null ? chatMessages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null, e.g. with 3 messages position 3 returns null.
		return (getCount() > 0 && position < getCount()) ? chatMessages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ChatMessageDTO chatMessageDTO = (ChatMessageDTO) getItem(position);

		ExtensionDTO extension = null;
		ExtensionDTO myExtension = null;
		InternalApiDataService dataService = null;
		// Without bound services both extensions stay null, which forces the left-hand "other"
		// style and the unknown title below.
		if(MainActivity.getServices() != null && MainActivity.getServices().hasBoundServices()){
			dataService = MainActivity.getServices().getDataService();
			extension = dataService.getCache().getExtensionFromKey(chatMessageDTO.getFrom().getExtensionKey());
			myExtension = dataService.getCache().getLoggedInExtension();
		}
		
		int textColorMe = this.mActivity.getResources().getColor(R.color.flow_grey_bg);
		int textColorOther = this.mActivity.getResources().getColor(R.color.flow_grey_light_50);
		
		// The date on own messages is white at 0.7 alpha; the bubble below is the theme colour at
		// 0.8 alpha.
		int dateColorMe = ImageHelperUtils.setAlphaChannelOnColor(this.mActivity.getResources().getColor(R.color.white),0.7f);
		int dateColorOther = this.mActivity.getResources().getColor(R.color.flow_grey_lighter_30);
		
		int bubbleColorMe = ImageHelperUtils.setAlphaChannelOnColor(this.mActivity.getResources().getColor(R.color.apptheme_base_color),0.8f);
		int bubbleColorOther = this.mActivity.getResources().getColor(R.color.flow_custom_other_bubble_color);
		
		View view;
		int textColor;
		int dateColor;
		int bubbleColor;
		
		// Own-message styling needs both extensions resolved and equal keys; every other case,
		// including a failed lookup, uses the left bubble.
		if(extension != null && myExtension != null){
			
			if(extension.getKey().equals(myExtension.getKey())){
				
				textColor = textColorMe;
				dateColor = dateColorMe;
				bubbleColor = bubbleColorMe;
				
				// Inflated with no parent and convertView is ignored, so each call builds a new
				// row.
				view = mInflater.inflate(R.layout.fragment_me_chat_message, null);
				TextView textField = (TextView)view.findViewById(android.R.id.summary);
				textField.setLinkTextColor(textColorMe);
				TextView timeLabel = (TextView)view.findViewById(R.id.timelabel);
			    timeLabel.setTextColor(dateColor);
			    textField.setTextColor(textColor);
			    
				// The bubble drawable is white, so the MULTIPLY filter turns it into exactly
				// bubbleColor.
				NinePatchDrawable background = (android.graphics.drawable.NinePatchDrawable) view.getContext().getResources().getDrawable(R.drawable.white_chat_bubble_right);
				background.setColorFilter(bubbleColor, PorterDuff.Mode.MULTIPLY);
				View textLayout = view.findViewById(R.id.chat_text_layout);
				textLayout.setBackground(background);
			} else{
				textColor = textColorOther;
				dateColor = dateColorOther;
				bubbleColor = bubbleColorOther;
				
				view = mInflater.inflate(R.layout.fragment_other_chat_message, null);
				TextView textField = (TextView)view.findViewById(android.R.id.summary);
				textField.setLinkTextColor(textColorOther);
				TextView timeLabel = (TextView)view.findViewById(R.id.timelabel);
			    timeLabel.setTextColor(dateColor);
			    textField.setTextColor(textColor);
			    
				NinePatchDrawable background = (android.graphics.drawable.NinePatchDrawable) view.getContext().getResources().getDrawable(R.drawable.white_chat_bubble_left);
				background.setColorFilter(bubbleColor, PorterDuff.Mode.MULTIPLY);
				View textLayout = view.findViewById(R.id.chat_text_layout);
				textLayout.setBackground(background);
			}

		} else {

			textColor = textColorOther;
			dateColor = dateColorOther;
			bubbleColor = bubbleColorOther;
			
			view = mInflater.inflate(R.layout.fragment_other_chat_message, null);
			
			TextView textField = (TextView)view.findViewById(android.R.id.summary);
			textField.setLinkTextColor(textColorOther);
			TextView timeLabel = (TextView)view.findViewById(R.id.timelabel);
		    timeLabel.setTextColor(dateColor);
		    textField.setTextColor(textColor);
		    
			NinePatchDrawable background = (android.graphics.drawable.NinePatchDrawable) view.getContext().getResources().getDrawable(R.drawable.white_chat_bubble_left);
			background.setColorFilter(bubbleColor, PorterDuff.Mode.MULTIPLY);
			View textLayout = view.findViewById(R.id.chat_text_layout);
			textLayout.setBackground(background);
		}

		TextView title = ((TextView) view.findViewById(android.R.id.title));
		
		// Compares raw sender key strings case-insensitively with the previous row; the first row
		// never counts as a repeat.
		boolean sameUser = false;
		if(position > 0){
			ChatMessageDTO previousMessage = (ChatMessageDTO) getItem(position - 1);
			sameUser = previousMessage.getFrom().getKey().getKey().equalsIgnoreCase(chatMessageDTO.getFrom().getKey().getKey());
		}
		
		// Example in a three-member chat: senders A, A, B at positions 0, 1, 2 show titles at 0
		// and 2 only; own messages never show one.
		if(mNumberOfMembers == 2 || sameUser || (extension != null && myExtension != null && extension.getKey().equals(myExtension.getKey()))){
			title.setVisibility(View.GONE);
		} else{
			title.setVisibility(View.VISIBLE);
		}

		TextView textArea = ((TextView) view.findViewById(android.R.id.summary));
		ImageView imageView = ((ImageView) view.findViewById(android.R.id.icon1));
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.text_layout);
		TextView timeLabel = (TextView)view.findViewById(R.id.timelabel);

		// A grey placeholder avatar is set first, so a row shows it whenever no avatar fetch is
		// started below.
		Drawable drawable = ImageHelperUtils.getDrawableInColor(mActivity, R.drawable.ic_account_circle_white_48dp, mActivity.getResources().getColor(R.color.flow_mid_grey_50_custom));
		imageView.setImageDrawable(drawable);
		
		// The title and avatar need the sender's contact and the data service; otherwise the title
		// reads as unknown.
		if (extension != null && extension.getContact() != null && dataService!=null) {
			
			title.setText(ContactHelper.getExtensionTitle(extension));

			if(extension.getContact().getAvatarResource()!=null){
				ImageHelperUtils.fetchImageAsync(imageView, mActivity, extension.getContact().getKey(), dataService, true, extension.getContact().getLastUpdate(), false);
			}
			
		} else {
			title.setText(mActivity.getString(R.string.unknown));
		}

		if(chatMessageDTO.getMessage() != null && !chatMessageDTO.getMessage().isEmpty()){

			textArea.setText(chatMessageDTO.getMessage());
			textArea.setVisibility(View.VISIBLE);
			
		} else{

			textArea.setVisibility(View.GONE);
		}

		timeLabel.setText(DateFormatHelper.formatBrief(mActivity,
				chatMessageDTO.getSent(), false));
		
		final ImageView attachmentImage = ((ImageView) view.findViewById(R.id.attachmentimage));
		final GifImageView attachmentImageGif = ((GifImageView) view.findViewById(R.id.attachmentimagegif));
		
		final ProgressBar progress = ((ProgressBar) view.findViewById(R.id.download_progress));
		final TextView download = ((TextView) view.findViewById(R.id.attachmenttext));
		download.setTextColor(textColor);
		
		Drawable drawableDownload = this.mActivity.getResources().getDrawable(R.drawable.arrow_down_bold);
		
		// setCompoundDrawables draws using the drawable's own bounds, so they must be set (here 80
		// by 80) before attaching it.
		drawableDownload.setBounds(0, 0, 80, 80);
		
		download.setCompoundDrawables(drawableDownload, null, null, null);

		// Reads the attachment from the clicked view's tag, so every view given this listener must
		// be tagged with the attachment first, as the download text and the preview image are. The
		// bar's maximum is the file size in bytes.
		final OnClickListener downloadListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				AttachmentDTO attachment = (AttachmentDTO)v.getTag();
				
				dispatchAttachmentRequested(attachment,progress);
				progress.setMax(attachment.getFileSize());
				progress.setIndeterminate(false);
				progress.setVisibility(View.VISIBLE);
			}
		};

		download.setOnClickListener(downloadListener);


		// Stays null when the message has no attachment or the helper finds no stored copy; this
		// value picks one of the three attachment cases below.
		File storedFile = null;

		// A downloaded file is looked for under the downloads directory in "valtatix", named by the
		// attachment UUID followed by its file name.
		if(chatMessageDTO.getAttachment()!=null){
			storedFile = AttachmentUtil.getStoredDownloadedFile(mActivity, Environment.DIRECTORY_DOWNLOADS, "valtatix", chatMessageDTO.getAttachment().getUuid()+chatMessageDTO.getAttachment().getFileName());
		}
		
		// Not yet downloaded: the text shows name and size, e.g. "photo.jpg(1.2 MB)", and for
		// images with preview bytes the preview is shown and tapping it starts the download too.
		if(chatMessageDTO.getAttachment()!=null && storedFile ==null){

			download.setText(chatMessageDTO.getAttachment().getFileName() + "("+Formatter.formatFileSize(mActivity,chatMessageDTO.getAttachment().getFileSize())+")");
			download.setTag(chatMessageDTO.getAttachment());

			if(chatMessageDTO.getAttachment().getPreviewData()!=null && AttachmentUtil.isImage(chatMessageDTO.getAttachment().getFileName())){

				byte[] preview = chatMessageDTO.getAttachment().getPreviewData();
				Bitmap bitMap = BitmapFactory.decodeByteArray(preview, 0, preview.length);
				attachmentImage.setImageBitmap(bitMap);

				attachmentImage.setMaxWidth(bitMap.getWidth());
				attachmentImage.setMaxHeight(bitMap.getHeight());
				attachmentImage.setVisibility(View.VISIBLE);
				attachmentImage.setTag(chatMessageDTO.getAttachment());
				attachmentImage.setOnClickListener(downloadListener);

			} 

			drawableDownload = this.mActivity.getResources().getDrawable(R.drawable.arrow_down_bold);
			
			drawableDownload.setBounds(0, 0, 80, 80);
			
			download.setCompoundDrawables(drawableDownload, null, null, null);
			
			download.setVisibility(View.VISIBLE);

		} else if(storedFile!=null && AttachmentUtil.isImage(chatMessageDTO.getAttachment().getFileName()) && chatMessageDTO.getAttachment().getPreviewData()!=null){

			if(AttachmentUtil.isGifImage(chatMessageDTO.getAttachment().getFileName())){

				// The preview bitmap only sizes the GIF view; the animation itself comes from the
				// stored file's bytes.
				final byte[] preview = chatMessageDTO.getAttachment().getPreviewData();
				Bitmap bitMap = BitmapFactory.decodeByteArray(preview, 0, preview.length);

				attachmentImageGif.setMaxWidth(bitMap.getWidth());
				attachmentImageGif.setMaxHeight(bitMap.getHeight());
				attachmentImageGif.setMinimumWidth(bitMap.getWidth());
				attachmentImageGif.setMinimumHeight(bitMap.getHeight());

				InputStream is;
				byte[] fileBytes = null;
				// The buffer is sized by available(); if opening the file fails, fileBytes stays
				// null and no animation starts.
				try {
					is = new FileInputStream(storedFile);
					fileBytes = new byte[is.available()];
					is.read(fileBytes);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if(fileBytes!=null){
					attachmentImageGif.setBytes(fileBytes);
					attachmentImageGif.startAnimation();
				}

				attachmentImageGif.setVisibility(View.VISIBLE);
				attachmentImageGif.setTag(chatMessageDTO.getAttachment());
				attachmentImageGif.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// This view's tag holds the message's attachment.
						openAttachment((AttachmentDTO)v.getTag());
					}
				});

				// The download text is hidden since the file is already stored.
				download.setVisibility(View.GONE);
				
			} else{

				// When the URI is null, the preview bitmap is shown and tapping downloads again;
				// otherwise the stored file is scaled and tapping opens it.
				Uri uriToImage = Uri.fromFile(storedFile);

				try {
					byte[] preview = chatMessageDTO.getAttachment().getPreviewData();
					Bitmap bitMap = BitmapFactory.decodeByteArray(preview, 0, preview.length);

					attachmentImage.setMaxWidth(bitMap.getWidth());
					attachmentImage.setMaxHeight(bitMap.getHeight());
					attachmentImage.setMinimumWidth(bitMap.getWidth());
					attachmentImage.setMinimumHeight(bitMap.getHeight());

					if(uriToImage == null){

						attachmentImage.setImageBitmap(bitMap);
						attachmentImage.setOnClickListener(downloadListener);
						
					} else{

						// If scaling yields null, the image view keeps whatever the inflated
						// layout gives it.
						Bitmap storedImage = ImageHelperUtils.scaleImage(mActivity, uriToImage, 300, 100);

						if(storedImage!=null){
							attachmentImage.setImageBitmap(storedImage);
						}

						attachmentImage.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								openAttachment((AttachmentDTO)v.getTag());
							}
						});
					}

					// Skipped when scaling throws IOException, leaving the image's visibility as
					// inflated.
					attachmentImage.setVisibility(View.VISIBLE);
					attachmentImage.setTag(chatMessageDTO.getAttachment());

				} catch (IOException e) {
					LOG.error("Attachment", "Error when scaling image", e);
				}

				download.setVisibility(View.GONE);
			}

		} else if(storedFile!=null){

			drawableDownload = this.mActivity.getResources().getDrawable(R.drawable.arrow_up_bold);
			
			drawableDownload.setBounds(0, 0, 80, 80);
			
			download.setCompoundDrawables(drawableDownload, null, null, null);
			
			download.setText("Open " + chatMessageDTO.getAttachment().getFileName());
			download.setTag(chatMessageDTO.getAttachment());
			download.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openAttachment((AttachmentDTO)v.getTag());
				}
			});

			download.setVisibility(View.VISIBLE);
		}

		// The row remembers its position in its tag.
		view.setTag(Integer.valueOf(position));

		return view;
	}

	/**
	 * Clearing the key set too lets the same messages be added again later; notifyDataSetChanged
	 * is not called here.
	 */
	public void clear() {
		chatMessages.clear();
		chatMessageIdsInList.clear();
	}

	/**
	 * A null message or one whose key is already listed is ignored; each accepted message is
	 * appended and reported through newMessage.
	 */
	public void addMessage(ChatMessageDTO chatMessage) {
		if(chatMessage!=null && !chatMessageIdsInList.contains(chatMessage.getKey())){
			chatMessages.add(chatMessage);
			chatMessageIdsInList.add(chatMessage.getKey());
			mListener.newMessage();
		}
	}

	/**
	 * Each element goes through addMessage, so nulls and repeats are skipped one by one and
	 * newMessage fires once per accepted message.
	 */
	public void addMessages(List<ChatMessageDTO> chatMessages) {
		if(chatMessages!=null){
			for (ChatMessageDTO chatMessage : chatMessages) {
				addMessage(chatMessage);
			}
		}
	}

	public void setNumberOfMembers(int size) {
		this.mNumberOfMembers = size;
	}

	/**
	 * Walks the batch backwards, inserting each at index 0, so its order is kept: [a,b,c] before
	 * [d] gives [c,d], [b,c,d], then [a,b,c,d]. Keys are recorded but not checked first, and
	 * newMessage is not called.
	 */
	public void addMessagesFirst(List<ChatMessageDTO> result) {
		if(chatMessages!=null && result!=null){
			for (int i = result.size()-1; i >=0; i--) {
				chatMessages.add(0, result.get(i));
				chatMessageIdsInList.add(result.get(i).getKey());
			}
		}
		
	}
}
