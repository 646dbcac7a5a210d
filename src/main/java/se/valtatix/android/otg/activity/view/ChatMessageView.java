/*
 * Builds and drives a chat screen: it inflates the layout, wires the message field, the attachment
 * popup, the send button and a swipe-to-refresh list, and feeds messages into a
 * ChatMessageAdapter. It also keeps a parallel list, mChatMessages, whose first and last entries
 * anchor requests for older and newer messages. User actions go out through the
 * ChatMessageCallback set by addListener, and adapter and attachment events come back through the
 * listener methods this class implements. createChatView must run before setChatSession,
 * setChatMessages and most other methods, because they use the views and the adapter it creates.
 * Messages can be saved to and loaded from a cache file named after the session key.
 */
package se.valtatix.android.otg.activity.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.felipecsl.gifimageview.library.GifImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.activity.ValtatixActivity;
import se.valtatix.android.otg.data.ChatMessageAdapter;
import se.valtatix.android.otg.utils.AttachmentUtil;
import se.valtatix.android.otg.utils.FileUtils;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.api.internal.dto.AttachmentDTO;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.util.RequestConfig;

/**
 * Acts as the swipe listener for its own list, as the adapter's row-event listener and as the
 * attachment-fetch listener, so one object links view, adapter and callback.
 */
public class ChatMessageView implements SwipeRefreshLayout.OnRefreshListener, ChatMessageAdapter.ChatMessageListener, AttachmentUtil.AttachmentListener {

    private static final Logger LOG = LoggerFactory.getLogger(ChatMessageView.class);

    private SwipeRefreshLayout mChatMessageListSwipeRefresh;
    private ListView mListView;
    private ImageView mSendImage;
    private View mSendButton;
    private EditText mMessageText;
    private ImageView mAttachmentImage;
    private PopupMenu mPopupMenu;
    /**
     * Mirrors what has been added to the adapter; getFirstMessage and getLastMessage read its
     * ends. setChatSession replaces it with a new empty list, and setChatMessages swaps in the
     * caller's list reference.
     */
    private List<ChatMessageDTO> mChatMessages = new LinkedList<>();
    private ChatSessionDTO mChatSession;
    /**
     * Set by addListener; the send and swipe-refresh paths do nothing while it is null.
     */
    private ChatMessageCallback mListener = null;
    private ChatMessageAdapter mChatMessageListAdapter = null;
    private ValtatixActivity mActivity;
    private Context mContext;
    private CoordinatorLayout mSnackbarHolder;
    private int IMAGE_SELECT_ACTIVITY_REQUEST_CODE = 10;

    /**
     * Pending attachment for the next send; while non-null the attach button acts as a remove
     * button instead of opening the popup.
     */
    private AttachmentDTO attachment;

    public interface ChatMessageCallback {
        void openAttachment(AttachmentDTO attachment);
        void sendChatMessage(ChatSessionEntityKey entityKey, String message, AttachmentDTO attachment);
        void getImageFromPhotoSelector();
        void getImageFromCamera();
        void onRefresh();
    }

    /**
     * Only stores the session; no views exist until createChatView is called.
     */
    public ChatMessageView(ChatSessionDTO chatSession) {
        this.mChatSession = chatSession;
    }

    public void setChatMessageText(String chatMessageText) {
        if (this.mMessageText != null) {
            this.mMessageText.setText(chatMessageText);
        }
    }

    /**
     * Same as the three-argument form with an empty starting text.
     */
    public View createChatView(final ValtatixActivity activity, final LayoutInflater inflater) {
        return createChatView(activity, inflater, "");
    }

    /**
     * Views are looked up and wired first, and the adapter is created before setChatSession,
     * because setChatSession clears the adapter and toggles the send button and text field.
     */
    public View createChatView(final ValtatixActivity activity, final LayoutInflater inflater, String message) {

        this.mActivity = activity;
        View v = inflater.inflate(R.layout.fragment_chat_list, null);

        // The layout-behind-navigation flag is applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        mMessageText = (EditText) v.findViewById(R.id.chat_message_edit_text);
        mMessageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is requested first and the keyboard is shown 200 ms later, so
                // showSoftInput runs after the field has actually taken focus.
                mMessageText.requestFocus();

                mMessageText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager keyboard = (InputMethodManager)
                                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(mMessageText, 0);
                    }
                },200);

            }
        });
        mAttachmentImage = (ImageView) v.findViewById(R.id.chat_message_attachment_button);
        mAttachmentImage.setVisibility(View.VISIBLE);

        // The field outlives the views, so an attachment picked before the view was rebuilt still
        // shows the remove icon here.
        if (attachment != null) {
            mAttachmentImage.setImageResource(android.R.drawable.ic_input_delete);

        } else {
            mAttachmentImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(activity, R.drawable.ic_attach_file_white_24dp, activity.getResources().getColor(R.color.apptheme_base_color)));

        }

        // The popup is anchored on the attach button; item ids 1 and 2 are the ones matched in the
        // click switch below.
        mPopupMenu = new PopupMenu(mActivity, v.findViewById(R.id.chat_message_attachment_button));
        mPopupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "From gallery");
        mPopupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, "From camera");
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any other id returns false, so the click is not consumed.
                switch (item.getItemId()) {
                    case 1:
                        mListener.getImageFromPhotoSelector();
                        return true;
                    case 2:
                        mListener.getImageFromCamera();
                        return true;
                }
                return false;
            }
        });

        mAttachmentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the button drops the pending attachment and restores the attach
                // icon instead of showing the popup.
                if (attachment != null) {
                    attachment = null;
                    mAttachmentImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(activity, R.drawable.ic_attach_file_white_24dp, activity.getResources().getColor(R.color.apptheme_base_color)));

                } else {
                    mPopupMenu.show();
                }
            }
        });

        final ImageView clear_button = (ImageView) v.findViewById(R.id.clear_button);
        clear_button.setImageDrawable(ImageHelperUtils.getDrawableInColor(clear_button.getContext(), R.drawable.ic_close_white_24dp, clear_button.getContext().getResources().getColor(R.color.flow_mid_grey_50_custom)));
        clear_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMessageText.setText("");
            }
        });

        // A null message leaves the field as inflated. This text is set before the TextWatcher is
        // added, so it does not change the clear button's visibility.
        if (message != null) mMessageText.setText(message);

        mMessageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start,
                                      int before, int count) {

                // The clear button is visible only while the field holds at least one character.
                if (text != null && text.length() > 0) {
                    clear_button.setVisibility(View.VISIBLE);
                } else {
                    clear_button.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSendButton = v.findViewById(R.id.chat_message_send_button);
        mSendImage = (ImageView) v.findViewById(R.id.chat_message_send_image);
        mSendImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(activity, R.drawable.ic_send_white_24dp, activity.getResources().getColor(R.color.apptheme_base_color)));
        mListView = (ListView) v.findViewById(R.id.chat_list);
        // When a row leaves the screen, its GIF animation is stopped so recycled rows do not keep
        // animating; rows without that view return null and are skipped.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                GifImageView gifImageView = (GifImageView) view.findViewById(R.id.attachmentimagegif);
                if (gifImageView != null && gifImageView.isAnimating()) {
                    gifImageView.stopAnimation();
                }

            }
        });


        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A message goes out if it has text or an attachment. Empty text becomes null, so
                // an attachment-only message is sent with null text. The field is not cleared
                // here; enableMessageSending(true) clears it.
                if (mMessageText.getText().length() > 0 || attachment != null) {
                    String message = mMessageText.getText().toString();
                    if (message.isEmpty()) {
                        message = null;
                    }

                    if (mListener != null && mChatSession != null) {
                        // The session key is cast to ChatSessionEntityKey for the callback.
                        mListener.sendChatMessage((ChatSessionEntityKey) mChatSession.getKey(), message, attachment );
                    }
                }
            }
        });

        this.mChatMessageListSwipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        this.mChatMessageListSwipeRefresh.setOnRefreshListener(this);
        this.mChatMessageListSwipeRefresh.setColorSchemeResources(R.color.apptheme_base_color, R.color.white, R.color.apptheme_base_color, R.color.white);

        this.mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Swipe-to-refresh is enabled only while the first child's top is at or below the
                // list edge: a top of 0 enables it, while -12 (scrolled partway) disables it.
                // Scrolling up inside the list therefore does not start a refresh.
                int topRowVerticalPosition = (mListView == null || mListView.getChildCount() == 0) ?
                        0 : mListView.getChildAt(0).getTop();
                mChatMessageListSwipeRefresh.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        mChatMessageListAdapter = new ChatMessageAdapter(activity);
        mChatMessageListAdapter.addListener(this);


        // Applies the constructor's session now that the adapter and input views exist.
        setChatSession(mChatSession);

        mListView.setAdapter(mChatMessageListAdapter);

        // Parent for the new-message snackbar shown by newMessage.
        mSnackbarHolder = (CoordinatorLayout) v.findViewById(R.id.snackbarHolder);

        return v;
    }

    public void addListener(ChatMessageCallback chatMessageCallback) {
        this.mListener = chatMessageCallback;
    }

    /**
     * Resets the adapter and the local list, then enables input only when the session has a member
     * list, passing its size to the adapter. A null session or null members disables both the send
     * button and the text field.
     */
    public void setChatSession(ChatSessionDTO session) {
        mChatSession = session;
        mChatMessageListAdapter.clear();
        mChatMessages = new LinkedList<>();

        if (mChatSession != null && mChatSession.getMembers() != null) {
            mChatMessageListAdapter.setNumberOfMembers(mChatSession.getMembers().size());
            mSendButton.setEnabled(true);
            mMessageText.setEnabled(true);
        }
        else {
            mSendButton.setEnabled(false);
            mMessageText.setEnabled(false);
        }

        // The adapter notification is posted through runOnUiThread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatMessageListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds each message to the adapter in list order without clearing the adapter first, so a
     * fresh list relies on a prior setChatSession.
     */
    public void setChatMessages(List<ChatMessageDTO> chatMessages) {
        mChatMessages = chatMessages;
        if (mChatMessages != null) {
            for (ChatMessageDTO msg : mChatMessages) {
                mChatMessageListAdapter.addMessage(msg) ;
            }
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatMessageListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Null when the list is empty; the key of this message is sent as append data when requesting
     * newer messages.
     */
    public ChatMessageDTO getLastMessage() {
        return mChatMessages.size() > 0 ? mChatMessages.get(mChatMessages.size() - 1) : null;
    }

    /**
     * Null when the list is empty; requestOldMessagesFromService uses its key as the history
     * anchor and stops if it is null.
     */
    public ChatMessageDTO getFirstMessage() {
        return mChatMessages.size() > 0 ? mChatMessages.get(0) : null;
    }

    /**
     * Prepends older messages and keeps the same message on screen. For example, if the first
     * visible position is 3 and 20 messages are added, the target becomes 23. The setSelection
     * call is posted so it runs after the adapter change is laid out, and the pre-draw listener
     * removes itself once the list reports that position. It always returns true, so no frame is
     * skipped.
     */
    public void addChatMessagesFirst(List<ChatMessageDTO> chatMessages) {
        mChatMessageListAdapter.addMessagesFirst(chatMessages);
        mChatMessages.addAll(0, chatMessages);

        final int positionAfterRefresh = mListView.getFirstVisiblePosition() + chatMessages.size();

        mListView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (mListView.getFirstVisiblePosition() == positionAfterRefresh) {
                            mListView.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        return true;
                    }
                });

        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(positionAfterRefresh);
            }
        });
    }

    /**
     * Appends to both the local list and the adapter; a null list, or a view not yet created,
     * leaves both unchanged.
     */
    public void addChatMessagesLast(List<ChatMessageDTO> chatMessages) {
        if (mListView != null && mChatMessageListAdapter != null && chatMessages != null) {
            mChatMessages.addAll(chatMessages);
            mChatMessageListAdapter.addMessages(chatMessages);
            mChatMessageListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A swipe is forwarded to the callback, which is expected to load data and later call
     * setRefreshing(false).
     */
    @Override
    public void onRefresh() {
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    public Object getChatMessages() {
        return mChatMessages;
    }

    public void refresh() {
        mChatMessageListAdapter.notifyDataSetChanged();
    }

    /**
     * Disabling swaps in the other send icon. Enabling restores the normal icon and clears the
     * text field, which is why finishedFetchingAttachment saves the typed text first.
     */
    public void enableMessageSending(boolean enabled) {
        mSendButton.setEnabled(enabled);

        if (enabled) {
            mSendImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(mSendImage.getContext(), R.drawable.ic_send_white_24dp, mSendImage.getContext().getResources().getColor(R.color.apptheme_base_color)));
            // The text is cleared when sending is enabled again.
            mMessageText.setText("");
        }
        else {
            mSendImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(mSendImage.getContext(), R.drawable.ic_lsend_white_24dp, mSendImage.getContext().getResources().getColor(R.color.apptheme_base_color)));
        }
    }

    public ChatSessionDTO getChatSession() {
        return mChatSession;
    }

    public void setRefreshing(boolean refreshing) {
        mChatMessageListSwipeRefresh.setRefreshing(refreshing);
    }

    /**
     * The cache file lives in the app cache directory, named by the session key string. Only a
     * List is accepted, and its elements are cast unchecked to ChatMessageDTO. Read failures are
     * logged and leave the view unchanged.
     */
    public void loadChatMessagesFromFile(Context context) {
        LOG.debug("LoadChatMessagesFromFile");
        if (mChatSession != null) {
            File cacheFile = new File(context.getCacheDir(), mChatSession.getKey().getKey());
            if (cacheFile.exists()) {
                try {
                    Object obj = FileUtils.readObjectFromFile(cacheFile);
                    if (obj instanceof List<?>) {
                        List<?> list = (List<?>) obj;
                        setChatMessages((List<ChatMessageDTO>) list);
                        LOG.debug("setChatMessages: found chat messages");
                    }
                } catch (IOException e) {
                    LOG.error("Received IOException while trying to read cached chatsessions", e);
                } catch (ClassNotFoundException e) {
                    LOG.error("Received ClassNotFoundException while trying to read cached chatsessions", e);
                }
            }
        }

    }

    /**
     * Writes the current list under the same file name that loadChatMessagesFromFile reads.
     */
    public void saveLogToFile(Context context) {
        if (mChatSession != null && getChatMessages() != null) {
            File cacheFile = new File(context.getCacheDir(), mChatSession.getKey().getKey());
            try {
                FileUtils.writeObjectToFile(cacheFile, getChatMessages());
            } catch (IOException e) {
                LOG.error("Error writing chatmessages to cached", e);
            }
        }
    }

    /**
     * Needs a session and at least one message, whose key anchors the history fetch. The fetch
     * runs on the AsyncTask's background thread. Any exception is logged and reported, and the
     * task returns null. Only a non-null result is prepended and stops the refresh spinner. The
     * method lock covers only the setup, not the background work.
     */
    public synchronized void requestOldMessagesFromService(final Activity activity, final InternalApiDataService dataService) {
        if (activity != null && dataService != null) {
            if (getChatSession() == null) return;
            if (getFirstMessage() == null) return;


            new AsyncTask<Void, Void, List<ChatMessageDTO>>() {
                @Override
                protected List<ChatMessageDTO> doInBackground(Void... params) {
                    List<ChatMessageDTO> messages = null;

                    try {
                        messages = dataService.fetchChatMessageHistory(getChatSession().getKey() , getFirstMessage().getKey());
                    } catch (Exception e) {
                        LOG.error("Failed to update chatmessage", e);
                        Crashlytics.logException(e);
                    }

                    return messages;
                }

                @Override
                protected void onPostExecute(final List<ChatMessageDTO> result) {
                    if (result != null) {
                        addChatMessagesFirst(result);
                        setRefreshing(false);
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        }
    }

    /**
     * Asks the data service to update chat messages for the current session. When a last message
     * exists, its key is passed as append data; with an empty list, no anchor is set. The results
     * are not handled in this method.
     */
    public synchronized void requestNewMessagesFromService(final InternalApiDataService dataService) {

        if (getChatSession() ==  null) return;
        if (dataService == null) return;

        ChatSessionDTO currentChatSession = getChatSession();
        RequestSettings settings = new RequestSettings(InternalApiDataService.CacheType.CHAT_MESSAGES, RequestConfig.EVERYTHING, "New messages");
        settings.setUpdate(true);
        settings.setKey(currentChatSession.getKey());
        if (getLastMessage() != null) settings.setAppendData(getLastMessage().getKey());
        dataService.request(settings);
    }


    /**
     * A null attachment resets the button to the attach icon, the same as removeAttachment.
     */
    private void addAttachment(AttachmentDTO newAttachment) {
        attachment = newAttachment;

        if (attachment != null) {
            LOG.error("AttachmentDTO setting attachment and changing icon to DELETE");
            mAttachmentImage.setImageResource(android.R.drawable.ic_delete);
        }
        else {
            LOG.error("AttachmentDTO setting attachment and changing icon to ADD");
            mAttachmentImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(mAttachmentImage.getContext(), R.drawable.ic_attach_file_white_24dp, mAttachmentImage.getContext().getResources().getColor(R.color.apptheme_base_color)));
        }
    }

    public void removeAttachment() {
        LOG.error("AttachmentDTO removing attachment and setting icon to ADD");
        attachment = null;
        mAttachmentImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(mAttachmentImage.getContext(), R.drawable.ic_attach_file_white_24dp, mAttachmentImage.getContext().getResources().getColor(R.color.apptheme_base_color)));
    }


    /**
     * Downloads on a background thread into a "valtatix" folder under the Downloads directory,
     * reporting progress to the given bar. The file name is the uuid's base name followed by the
     * file name's base name: uuid "abc" and "x/photo.jpg" give "abcphoto.jpg", and a null part
     * becomes "null" in the concatenation. A file is returned only for images, but the list is
     * refreshed in every case.
     */
    @Override
    public void fetchAttachment(final AttachmentDTO attachment, ProgressBar progressBar) {
        new AsyncTask<AttachmentDTO, Void, File>() {
            @Override
            protected File doInBackground(final AttachmentDTO... params) {


                if (mActivity.getDataService() != null) {

                    String attachmentName = params[0].getFileName();
                    String attachmentUuid = params[0].getUuid();
                    InputStream dataStream = mActivity.getDataService().fetchAttachment(params[0]);
                    AttachmentUtil.ProgressListener listener = new AttachmentUtil.ProgressListener() {
                        @Override
                        public void publishProgress(int p) {
                            progressBar.setProgress(p);
                        }
                    };

                    File saveFile = AttachmentUtil.storeInputStreamToFile(mActivity, dataStream, Environment.DIRECTORY_DOWNLOADS, "valtatix", fileNameOnly(attachmentUuid)+fileNameOnly(attachmentName), listener);

                    if (saveFile != null) {
                        if (AttachmentUtil.isImage(attachmentName)) {
                            return saveFile;
                        }
                    }
                }


                return null;
            }

            @Override
            protected void onPostExecute(final File result) {
                refreshContentWhileMaintainingPosition();
                mChatMessageListAdapter.notifyDataSetInvalidated();
            }
        }.execute(attachment);

    }

    /**
     * Strips any directory part: "a/b/c.png" becomes "c.png"; null stays null.
     */
    private static String fileNameOnly(String name) {
        return name == null ? null : new File(name).getName();
    }

    /**
     * Returns null rather than an empty string when the field is missing or empty.
     */
    public String getNewChatMessageText() {
        if (mMessageText != null && mMessageText.getText() != null && !mMessageText.getText().toString().isEmpty()) {
            return mMessageText.getText().toString();
        }
        return null;
    }

    /**
     * Forwards the adapter's request to the callback.
     */
    @Override
    public void openAttachment(AttachmentDTO attachment) {
        mListener.openAttachment(attachment);
    }

    /**
     * The snackbar appears only when the user has scrolled away from the bottom. The first row
     * must not be at position 0, rows must be laid out (last visible is not -1), and the last item
     * must not be visible. Its action scrolls smoothly to the last item, and it stays until
     * dismissed.
     */
    @Override
    public void newMessage() {
        if (mListView.getFirstVisiblePosition() != 0 && !(mListView.getLastVisiblePosition() == -1) && !(mListView.getLastVisiblePosition() == mListView.getCount()-1) ) {
            String newMessage = mActivity.getResources().getString(R.string.chat_new_message);
            String show = mActivity.getResources().getString(R.string.chat_new_message_show);
            Snackbar snackbar = Snackbar.make(mSnackbarHolder, newMessage, Snackbar.LENGTH_INDEFINITE);

            snackbar.setAction(show, new View.OnClickListener() {
                public void onClick(View v) {
                    mListView.smoothScrollToPositionFromTop(mListView.getCount() - 1, 0);
                }
            });

            snackbar.show();
        }
    }

    /**
     * Sending is blocked while an attachment is being prepared, so a message cannot go out without
     * it.
     */
    @Override
    public void startFetchingAttachment() {
        enableMessageSending(false);
    }

    /**
     * Stores the resulting attachment and refreshes the list. The typed text is saved because
     * enableMessageSending(true) clears the field; it is then restored with the cursor placed at
     * its end.
     */
    @Override
    public void finishedFetchingAttachment(boolean success, AttachmentDTO attachment) {
        LOG.debug("finishedFetchingAttachment: {success = " + success + " attachment: " + attachment + "}");
        addAttachment(attachment);
        refreshContentWhileMaintainingPosition();
        String typedText = mMessageText.getText().toString();
        enableMessageSending(true);
        mMessageText.setText(typedText);
        mMessageText.setSelection(typedText.length());
    }

    /**
     * Keeps the first visible position across an adapter refresh, the same technique as
     * addChatMessagesFirst with an offset of zero. The pre-draw listener stays until the list
     * reports the saved position.
     */
    private void refreshContentWhileMaintainingPosition() {
        final int positionAfterRefresh = mListView.getFirstVisiblePosition();

        mListView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (mListView.getFirstVisiblePosition() == positionAfterRefresh) {
                            mListView.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        return true;
                    }
                });

        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(positionAfterRefresh);
            }
        });
    }


}
