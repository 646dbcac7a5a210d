/*
 * Shows one chat session's message log and lets the user send messages, attach images, load older
 * history and name or edit the group. The session arrives serialized in the intent. onCreate
 * builds the ChatMessageView, loads any message list cached on disk under the session key, and
 * sets up a custom action bar. onResume restores a per-session draft, binds the data service,
 * registers a push receiver and starts the refresher; the service's setupComplete registers the
 * API receiver and fetches messages, and onPause saves the draft and undoes the registrations.
 * Fetched messages, whether from AsyncTask results or InternalApiDataReceiver callbacks, all pass
 * through setChatMessageList, which either replaces the shown list or appends to it.
 */
package se.valtatix.android.otg.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.activity.view.ChatMessageView;
import se.valtatix.android.otg.dialog.EditChatSessionDialog;
import se.valtatix.android.otg.utils.AttachmentUtil;
import se.valtatix.android.otg.utils.ContactHelper;
import se.valtatix.android.otg.utils.FileUtils;
import se.valtatix.android.otg.utils.StatisticsHelper;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.AttachmentDTO;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.entity.AccountClientEntityKey;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.util.RequestConfig;

/**
 * Implements ChatMessageCallback, so the view calls back here to send messages, open attachments,
 * pick or capture images and load older history on pull-to-refresh.
 */
public class ChatMessageLogActivity extends ValtatixActivity implements ChatMessageView.ChatMessageCallback {

	/**
	 * Request codes that let onActivityResult tell a gallery pick from a camera capture.
	 */
	private static final int ATTACHMENT_IMAGE_SELECT_ACTIVITY_REQUEST_CODE = 300;
	private static final int ATTACHMENT_IMAGE_CAMERA_ACTIVITY_REQUEST_CODE = 400;
	
	/**
	 * Limits the name typed in the create-group dialog through an InputFilter.LengthFilter; the
	 * rename dialog for an existing room sets no such filter.
	 */
	private static final int GROUP_NAME_MAX_LENGTH = 30;
	
	private static final Logger LOG = LoggerFactory.getLogger(ChatMessageLogActivity.class);

	/**
	 * Set only in ServiceConnector.setupComplete and null until binding finishes, so background
	 * tasks check it before use.
	 */
	private InternalApiDataService mDataService = null;
	private InternalApiDataReceiver internalApiDataReceiver = null;
	private BroadcastReceiver mGCMReceiver = null;

	private ChatMessageView mChatMessageView;

	private ChatSessionDTO mChatSession = null;

	private TextView titleText = null;
	private TextView statusText = null;

	/**
	 * Lets unregisterInternalApiDataReceiver unregister only after a matching registerReceiver;
	 * Android throws IllegalArgumentException when a receiver that is not registered is
	 * unregistered.
	 */
	private boolean registeredInternalApiReceiver = false;
	
	public static final String EXTRA_DATA = "DATA";
	public static final String EXTRA_MESSAGE = "MESSAGE";
	/**
	 * Request tags. updateChatMessages compares them ignoring case: UPDATE marks an incremental
	 * fetch whose result is appended, and any other tag, such as COMPLETE, marks a full load that
	 * replaces the list.
	 */
	private static final String COMPLETE = "Complete";
	private static final String UPDATE = "Update";
	
	/**
	 * Action put on the result intent returned by onBackPressed.
	 */
	public static final String CHAT = "CHAT";
	
	/**
	 * Members of the current session, keyed by chat user key. They are filled from the session in
	 * onResume, skipping members with a null key, and cleared in changeToChatSession.
	 */
	private Map<ChatUserEntityKey, ChatUserDTO> mCurrentChatUsers = new HashMap<ChatUserEntityKey, ChatUserDTO>();

	/**
	 * Timestamp of the last send that was let through. Example: with lastSent at 1000 ms, a call
	 * at 1050 ms gives 50 < 100 and is dropped, while a call at 1100 ms gives 100 and is sent.
	 */
	private long lastSent = 0L;
	private static final long MINIMUM_TIME_BETWEEN_CLICKS = 100L;
	
	/**
	 * Creates the receiver once and reuses it after that. It reacts only to broadcasts whose
	 * "MessageType" extra equals the gcm_new_chat_message string, ignoring case, and then runs an
	 * incremental or full message fetch.
	 */
	private void registerGCMBroadcastReceiver() {
		if (mGCMReceiver == null) {
			mGCMReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String messageType = intent.getStringExtra("MessageType");
					Log.v("Message type", "Message type: " + messageType);

					if (messageType != null && messageType.equalsIgnoreCase(getString(R.string.gcm_new_chat_message))) {
						requestLastMessages();
					}
				}
			};
		}
		// A new filter for action "Message" is built on each registration; onResume and onPause
		// call register and unregister as a pair.
		IntentFilter filter = new IntentFilter("Message");
		registerReceiver(mGCMReceiver, filter);
	}
	
	/**
	 * Runtime exceptions from unregisterReceiver, for example when the receiver is not registered,
	 * are logged and swallowed so that onPause can go on.
	 */
	private void unregisterGCMBroadcastReceiver() {
		try {
			if (mGCMReceiver != null) {
				unregisterReceiver(mGCMReceiver);
			}
		} catch (RuntimeException e) {
			LOG.error("UnregisterInternalApiDataReceiver got runtime exception", e.getMessage());
		}
	}

	/**
	 * Clears the registered flag only after a successful unregister, so a failed attempt leaves
	 * the flag as it was.
	 */
	private void unregisterInternalApiDataReceiver() {
		try {
			if (internalApiDataReceiver != null && registeredInternalApiReceiver) {
				unregisterReceiver(internalApiDataReceiver);
				registeredInternalApiReceiver = false;
			}
		}
		catch (RuntimeException e) {
			LOG.error("UnregisterInternalApiDataReceiver got runtime exception", e.getMessage());
		}
	}

	/**
	 * Drops the receiver references; the receivers themselves were already unregistered in
	 * onPause.
	 */
	@Override
	protected void onDestroy() {
		mGCMReceiver = null;
		internalApiDataReceiver = null;
		registeredInternalApiReceiver = false;
		super.onDestroy();
	}
	
	/**
	 * Saves the draft text under the session key's string, or removes it when the view reports no
	 * text. commit() writes synchronously, so the draft exists before onResume reads it back.
	 */
	@Override
	protected void onPause() {
		if(mChatSession != null) {
			String sessionId = mChatSession.getKey().toString();
			SharedPreferences prefs = Utils.getSharedPreferences(this);
			if(mChatMessageView != null && mChatMessageView.getNewChatMessageText() != null) {
				prefs.edit().putString(sessionId, mChatMessageView.getNewChatMessageText()).commit();
			} else {
				prefs.edit().remove(sessionId).commit();
			}
		}
		LOG.debug("onPause start: " + System.currentTimeMillis());

		// Unregister GCM receiver
		unregisterGCMBroadcastReceiver();

		// Unregister API receiver
		unregisterInternalApiDataReceiver();

        // Stops the refresher that onResume started with startRefresherThread.
        stopRefresherThread();
		LOG.debug("onPause end: " + System.currentTimeMillis());

		super.onPause();
	}

	/**
	 * Call order matters here: the draft is restored before the service bind, so text is in place
	 * before messages arrive. The receivers are registered and the refresher started only after
	 * the session data is loaded.
	 */
	@Override
	protected void onResume() {
		if(mChatSession != null) {
			String sessionId = mChatSession.getKey().toString();
			SharedPreferences prefs = Utils.getSharedPreferences(this);
			if(mChatMessageView != null && prefs.contains(sessionId)) {
				// Restores the unsent draft saved in onPause under the session key; without a
				// stored draft the text given with the intent (MESSAGE) stays.
				mChatMessageView.setChatMessageText(prefs.getString(sessionId, ""));
			} else {
				// Clears any stale entry for this session when there is no draft to restore or no
				// view to put it in.
				prefs.edit().remove(sessionId).commit();
			}
		}
		
		LOG.debug("ChatMessageLogActivity onResume");
		
		// Binding finishes asynchronously; the first message fetch and the title update happen in
		// setupComplete, not here.
		setUpService(mChatSession.getKey());
		
		if(mChatSession.getMembers() != null) {
			for(ChatUserDTO chatUser : mChatSession.getMembers()) {
				if(chatUser.getKey() != null) {
					mCurrentChatUsers.put(chatUser.getKey(), chatUser);
				}
			}
		}
		
		updateOfflineStatus(false);
		registerGCMBroadcastReceiver();

		// Sets the current thread's context class loader to the activity's class loader, so code
		// that looks up classes through the context loader finds the app's classes.
		Thread.currentThread().setContextClassLoader(ChatMessageLogActivity.class.getClassLoader());
		
		startRefresherThread("Chat");
        
        refreshContext();
        
        super.onResume();
	}


	/**
	 * Runs the message fetch and then, only when services are bound, asks the data service for a
	 * contact update through the EXTENSIONS cache. changeToChatSession calls this so that contacts
	 * new to the session get loaded.
	 */
	@Override
	public void fetchAndUpdateCurrentContext() {
		requestLastMessages();
		
		if (mServices != null && mServices.hasBoundServices()) {
			RequestSettings requestSettings = new RequestSettings(InternalApiDataService.CacheType.EXTENSIONS, false, new RequestConfig(
					RequestConfig.RequestParam.CONTACT), "Fetch contact", false);
			requestSettings.setUpdate(true);

			mServices.getDataService().request(requestSettings);
		}
	}

	/**
	 * Picks the fetch mode from the last shown message. If there is one with key K, it sends an
	 * UPDATE request with update=true and appendData K, and the result is appended. If the view is
	 * empty, it sends a COMPLETE request with update=false, and the result replaces the list.
	 */
	public void requestLastMessages() {		
		if(mChatSession != null && mChatSession.getKey() != null) {
			LOG.debug("Requesting logged messages for chat: " + mChatSession.getKey().getKey());
			new AsyncTask<Void, Void, List<ChatMessageDTO>>() {
				@Override
				protected List<ChatMessageDTO> doInBackground(Void... params) {
					try {
						if(mDataService != null && mChatMessageView.getLastMessage() != null) {
							RequestConfig requestConfig = RequestConfig.EVERYTHING;
							RequestSettings requestSettings = new RequestSettings(
									InternalApiDataService.CacheType.CHAT_MESSAGES,
									requestConfig, UPDATE);
							requestSettings.setUpdate(true);
							requestSettings.setKey(mChatSession.getKey());
							requestSettings.setAppendData(mChatMessageView.getLastMessage().getKey());
							return mDataService.requestChatMessages(requestSettings);
						} else if(mDataService != null && mChatMessageView.getLastMessage() == null) {
							RequestConfig requestConfig = RequestConfig.EVERYTHING;
							RequestSettings requestSettings = new RequestSettings(
									InternalApiDataService.CacheType.CHAT_MESSAGES,
									requestConfig, COMPLETE);
							requestSettings.setUpdate(false);
							requestSettings.setKey(mChatSession.getKey());
							return mDataService.requestChatMessages(requestSettings);
						}
					} catch(Exception e) {
						LOG.error("Received exception while trying to fetch chat messages", e);
						Crashlytics.logException(e);
					}
					// Reached when mDataService is still null or the request threw, and
					// onPostExecute treats it as offline.
					return null;
				}

				@Override
				protected void onPostExecute(List<ChatMessageDTO> result) {
					super.onPostExecute(result);
					if(result != null) {
						// The append flag is read again on the UI thread after the fetch, from
						// whatever the view holds at that point.
						setChatMessageList(result, mChatMessageView.getLastMessage() != null ? true : false);
						updateOfflineStatus(false);
					} else {
						// With a null result the activity is marked offline and the view is only
						// redrawn; the list stays as it was.
						updateOfflineStatus(true);
						mChatMessageView.refresh();
					}
					
					// Ends the pull-to-refresh indicator in both branches.
					mChatMessageView.setRefreshing(false);
				}
			}.execute();
		}
	}

	/**
	 * Creates the view for the current session and registers this activity as its callback;
	 * pLoggedMessage is passed through as the view's starting message text.
	 */
	public View createChatMessageLogView(LayoutInflater inflater, String pLoggedMessage) {
		mChatMessageView = new ChatMessageView(mChatSession);
		mChatMessageView.addListener(this);
		return mChatMessageView.createChatView(this, inflater, pLoggedMessage);
	}

	/**
	 * synchronized together with the lastSent check, so rapid double taps within 100 ms send only
	 * one message. A send needs a stored client key; without it only a toast is shown.
	 */
	@Override
	public synchronized void sendChatMessage(final ChatSessionEntityKey chatSessionKey, final String text, final AttachmentDTO attachmentDTO) {
		if(System.currentTimeMillis() - lastSent >= MINIMUM_TIME_BETWEEN_CLICKS) {
			lastSent = System.currentTimeMillis();
			final ChatMessageDTO message = new ChatMessageDTO();
			message.setMessage(text);
			message.setAttachment(attachmentDTO);

			StatisticsHelper.logSendChatMessage(attachmentDTO != null);

			final String key = Utils.getPreferenceString(getApplicationContext(), "GCM_PROPERTY_CLIENT_KEY", null);

			if (key != null) {
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();

						// Sending stays disabled from here until onPostExecute, which blocks a
						// second send while the write is in progress.
						mChatMessageView.enableMessageSending(false);
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						AccountClientEntityKey acek = AccountClientEntityKey.fromString(key);
						// The task returns true on failure, so the true branch in onPostExecute is
						// the error path.
						Boolean failed = false;

						if (mDataService != null) {
							try {
								mDataService.writeChatMessage(chatSessionKey, acek, message);
							} catch (Exception e) {
								failed = true;
								LOG.error("Failed to send chat message");
								Crashlytics.logException(e);
							}
						}

						return failed;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if (result) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_sending_chat_message), Toast.LENGTH_SHORT).show();
						} else {
							// After a successful send the stored draft for this session is
							// removed, so onResume does not restore text that was already sent.
							if(mChatSession != null) {
								String sessionId = ((ChatSessionEntityKey)mChatSession.getKey()).toString();
								SharedPreferences prefs = Utils.getSharedPreferences(ChatMessageLogActivity.this);
								if(mChatMessageView != null) {
									prefs.edit().remove(sessionId).commit();
								}
							}
						}
						// In both outcomes sending is enabled again and any pending attachment is
						// dropped.
						mChatMessageView.enableMessageSending(true);
						mChatMessageView.removeAttachment();
						super.onPostExecute(result);
					}
				}.execute();
			} else {
				Toast.makeText(getApplicationContext(), "No client key", Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Replaces the default action bar title and home views with a custom layout. The back image
	 * and its surrounding area share one listener that calls onBackPressed, the title opens the
	 * naming dialogs, and the edit area opens the session options dialog.
	 */
	private void initActionBar(boolean online, String groupTitle, String usernames, boolean isChatRoom) {
		mActionBar = getSupportActionBar();

		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);

		View ab = getLayoutInflater().inflate(R.layout.ab_activity_custom, null);

		View backPressArea = ab.findViewById(R.id.back_press_area);

		ImageView backImagesView = (ImageView) ab.findViewById(R.id.actionbar_back_image);
		backImagesView.setVisibility(View.VISIBLE);
		View.OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
		backImagesView.setOnClickListener(backListener);
		backPressArea.setOnClickListener(backListener);
		
		titleText = (TextView) ab.findViewById(R.id.actionbar_lvl2_text);
		
		// With no description the title invites naming the group.
		if(groupTitle != null) {
			titleText.setText(groupTitle);
		} else {
			titleText.setText(getString(R.string.chat_create_group));
		}
			titleText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An existing chat room can only be renamed, and the rename dialog appears
					// only when the owner's extension key equals the logged-in key, ignoring case.
					// A session that is not a room instead gets the create-group dialog below.
					if(mChatSession != null && mChatSession.getIsChatRoom() != null && mChatSession.getIsChatRoom()) {
						final EditText inputEditText = new EditText(ChatMessageLogActivity.this);
						
						// show edit dialog only if user created group
						if(mChatSession.getOwner() != null && mChatSession.getOwner().getExtensionKey() != null &&
								mChatSession.getOwner().getExtensionKey().getKey() != null &&
								mDataService.getCache().getLoggedInKey() != null &&
								mChatSession.getOwner().getExtensionKey().getKey().equalsIgnoreCase(mDataService.getCache().getLoggedInKey().getKey())) {
							new AlertDialog.Builder(ChatMessageLogActivity.this).setTitle(getString(R.string.chat_update_group_name))
							.setMessage(getString(R.string.chat_update_group_name_info))
							.setView(inputEditText)
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									Editable value = inputEditText.getText();
									// Empty input shows an error toast and leaves the session
									// unchanged.
									if(value != null && value.toString() != null && value.toString().length() > 0) {
										if(mChatSession != null) {
											mChatSession.setDescription(value.toString()); // update favorite name or start group name if not previously set
											mChatSession.setIsChatRoom(true);
											
											// Keeps the existing owner object but sets its key to
											// the logged-in user's chat user key.
											ChatUserDTO owner = mChatSession.getOwner() != null ? mChatSession.getOwner() : new ChatUserDTO();
		                                    owner.setKey(mServices.getDataService().getCache().getLoggedInExtension().getChatUserKey());
		                                    mChatSession.setOwner(owner); // set the current user as owner
										
											// The task always returns null and logs any update
											// error. onPostExecute then applies the locally edited
											// session through changeToChatSession, so the new name
											// shows even if the update threw.
											new AsyncTask<Void, Void, ChatSessionDTO>() {
												@Override
												protected ChatSessionDTO doInBackground(Void... params) {
													try {
														mDataService.updateChatRoom(mChatSession);
													} catch (Exception e) {
														LOG.error("Received exception while trying to update chat room", e);
													}
													return null;
												}

												@Override
												protected void onPostExecute(ChatSessionDTO result) {
													if(mChatSession != null) {
														changeToChatSession(mChatSession);
													}
												}
											}.execute();
										}
										dialog.dismiss();
									} else {
										Toast.makeText(getApplicationContext(), getString(R.string.chat_no_group_name_error), Toast.LENGTH_SHORT).show();
									}
								}
							})
							.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).show();
						}
					} else if(mServices != null && mServices.getDataService() != null) { // set name for group if not previously named
						// Naming a session that is not yet a room turns it into a group, with the
						// current user as the new owner.
						final EditText inputEditText = new EditText(ChatMessageLogActivity.this);
						inputEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(GROUP_NAME_MAX_LENGTH) });
						new AlertDialog.Builder(ChatMessageLogActivity.this).setTitle(getString(R.string.chat_create_group))
								.setMessage(getString(R.string.chat_create_group_info))
								.setView(inputEditText)
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										Editable value = inputEditText.getText();
										if(value != null && value.toString() != null && value.toString().length() > 0) {
											if(mChatSession != null) {
												mChatSession.setDescription(value.toString()); // update favorite name or start group name if not previously set
												mChatSession.setIsChatRoom(true);
												
												ChatUserDTO owner = new ChatUserDTO();
			                                    owner.setKey(mServices.getDataService().getCache().getLoggedInExtension().getChatUserKey());
			                                    mChatSession.setOwner(owner); // set the current user as owner
											
												new AsyncTask<Void, Void, ChatSessionDTO>() {
													@Override
													protected ChatSessionDTO doInBackground(Void... params) {
														ChatSessionDTO result = null;
														try {
															// createChatSession returns the stored session. On
															// success the activity switches to that returned
															// object; a null result, including after an
															// exception, shows a failure toast.
															result = mDataService.createChatSession(mChatSession);
														} catch (Exception e) {
															LOG.error("Failed to create chatsession", e);
															Crashlytics.logException(e);
														}
														return result;
													}

													@Override
													protected void onPostExecute(ChatSessionDTO result) {
														if(result != null) {
															changeToChatSession(result);
														} else {
															Toast.makeText(ChatMessageLogActivity.this, R.string.failed_to_create_session, Toast.LENGTH_SHORT).show();
														}
													}
												}.execute();
											}
											dialog.dismiss();
										} else {
											Toast.makeText(getApplicationContext(), getString(R.string.chat_no_group_name_error), Toast.LENGTH_SHORT).show();
										}
									}
								})
								.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								}).show();
					}
				}
			});
		// Shows the member names; it reads "loading" until setChatTitle replaces the text.
		statusText = (TextView) ab.findViewById(R.id.actionbar_operator_note);
		statusText.setVisibility(View.VISIBLE);
		statusText.setText(usernames);
		statusText.setSelected(true);

		// Edit / groups
		final View editPressArea = ab.findViewById(R.id.edit_press_area);
		// Works out what the options dialog allows. For a one-to-one session, leave, create and
		// owner are all true. For a room, leave is true, while owner and deleteGroup are true only
		// when the room owner's extension key matches the logged-in key. Only owner and
		// deleteGroup are passed on to the dialog.
		editPressArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean owner = false;
				boolean add = true;
				boolean leave = false;
				boolean create = false;
				boolean deleteGroup = false;
				
				if(mChatSession.getIsChatRoom() == null || !mChatSession.getIsChatRoom()) {
					leave = true;
					create = true;
					owner = true;
				} else {
					leave = true;
					if(mDataService != null && mChatSession.getOwner().getExtensionKey().getKey().equalsIgnoreCase(mDataService.getCache().getLoggedInKey().getKey()))
					{
						owner = true;
						deleteGroup = true;
					} else {
						owner = false;
					}
				}

				showDialogWithOptions(owner, add, leave, create, deleteGroup);
			}
		});
		editPressArea.setVisibility(View.VISIBLE);

		mActionBar.setCustomView(ab);
		mActionBar.setDisplayShowCustomEnabled(true);
		
		// The custom view's parent is the support Toolbar; zero content insets let the custom
		// layout start at the bar's left edge.
		Toolbar parent = (Toolbar) mActionBar.getCustomView().getParent();

		parent.setContentInsetsAbsolute(0, 0);

		// Called with online=true from onCreate, so the bar starts out not marked offline.
		updateOfflineStatus(!online);

	}

	/**
	 * The intent must carry a session: its key names the cache file and its description gives the
	 * first title.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.debug("ChatMessageLogActivity onCreate start: " + System.currentTimeMillis());
		super.onCreate(savedInstanceState);
		
        Intent intent = getIntent();
	    mChatSession = (ChatSessionDTO) intent.getSerializableExtra(EXTRA_DATA);
	    String pLoggedMessage = intent.getStringExtra(EXTRA_MESSAGE);
	    
	    setContentView(createChatMessageLogView(getLayoutInflater(), pLoggedMessage));

		// A list cached earlier under the session key's string in the cache dir is shown at once,
		// before the service has bound. If the object is not a List it is ignored, and read errors
		// are only logged.
		File f = new File(getCacheDir(), mChatSession.getKey().getKey());

		if (f.exists()) {
			try {
				Object object = FileUtils.readObjectFromFile(f);
				if (object instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<ChatMessageDTO> mChatMessages = (List<ChatMessageDTO>) object;
					mChatMessageView.setChatMessages(mChatMessages);
				}
			} catch (IOException e) {
				LOG.error("Received IOException while trying to read cached chatsessions", e);
			} catch (ClassNotFoundException e) {
				LOG.error("Received ClassNotFoundException while trying to read cached chatsessions", e);
			}
		}
		
		final boolean isChatRoom = mChatSession != null && mChatSession.getIsChatRoom() != null && mChatSession.getIsChatRoom();
		// onCreate already runs on the UI thread, so runOnUiThread runs this at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initActionBar(true, mChatSession.getDescription(), getString(R.string.loading), isChatRoom);
			}
		});
	}
	
	 /**
	  * Works out the title and the member list, then updates the views on the UI thread. A room
	  * shows its description, or an empty title when it has none; any other session shows the
	  * create-group prompt even if it has a description.
	  */
	 private void setChatTitle() {
		 boolean isChatGroup = false;
		 String title = null;
		 if(mChatSession != null && mChatSession.getIsChatRoom() != null) {
			 isChatGroup = mChatSession.getIsChatRoom();
		 }
		 
		 if(mChatSession != null && mChatSession.getDescription() != null) {
			 title = mChatSession.getDescription();
		 }
		 
		 // The usernames string comes from the session and the data service; a null result becomes
		 // an empty string before it is shown.
		 final String usernames = ContactHelper.getOtherChatMembers(mChatSession, mDataService);

		 final String tTitle = title != null ? title : "";
		 final String tUsernames = usernames != null ? usernames : "";
		 final boolean tIsChatGroup = isChatGroup;
		 
		 if(titleText != null) {
			 runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(tIsChatGroup) {
						titleText.setText(tTitle);
					} else {
						titleText.setText(getString(R.string.chat_create_group));
					}
					if(statusText != null) {
						// The member string is rendered as HTML, so it may contain markup.
						statusText.setText(Html.fromHtml(tUsernames));
					}
				}
			});
		 }
	 }

	/**
	 * Saves the current log, returns RESULT_OK with the CHAT action and finishes without calling
	 * super.
	 */
	@Override
	public void onBackPressed() {
		//Save chatmessage log
		mChatMessageView.saveLogToFile(getApplicationContext());
	
		Intent returnIntent = new Intent();
		returnIntent.setAction(CHAT);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Creates a new ServiceConnector on each call, and onResume calls it every time. setupComplete
	 * sets mDataService, registers the API receiver for all cache-type intents, starts a fetch,
	 * and then refreshes the title and view on the UI thread.
	 */
	public void setUpService(final ChatSessionEntityKey pKey) {
		
		mServices = new ServiceConnector(getApplicationContext()) {
			@Override
			public void setupComplete() {
				mDataService = getDataService();
				
				internalApiDataReceiver = initializeDataReceiver();
				
				registerReceiver(internalApiDataReceiver, InternalApiDataService.CacheType.genIntentFilter());
				registeredInternalApiReceiver = true;
				
				requestLastMessages();
				
				ChatMessageLogActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setChatTitle();
						mChatMessageView.refresh();
					}
				});
			}
		};
		
		mServices.doBindServices();
	}

	/**
	 * Non-empty lists replace or extend the view, and then the new last message is sent to
	 * updateMessage in the background. An empty or null list clears the view only on a full load
	 * (pAppend false); an empty incremental result changes nothing.
	 */
	public void setChatMessageList(List<ChatMessageDTO> pChats, final boolean pAppend) {
		
		if(pChats != null && pChats.size() != 0) {
			if(!pAppend) {
				mChatMessageView.setChatMessages(pChats);
			} else {
				/* Add to list already stored in chat message view */
				mChatMessageView.addChatMessagesLast(pChats);
			}
			if(mChatSession != null && mChatSession.getKey() != null && mChatMessageView.getLastMessage() != null) {
				new AsyncTask<Void, Void, Exception>() {
					@Override
					protected Exception doInBackground(Void... params) {
						Exception exception = null;
						try {
							// Checked again inside the task because the session or the view's last
							// message may have changed before the background thread runs.
							if(mChatSession != null && mChatSession.getKey() != null && mChatMessageView.getLastMessage() != null) {
								mDataService.updateMessage((ChatSessionEntityKey)mChatSession.getKey(), mChatMessageView.getLastMessage());
							}
						} catch(Exception e) {
							exception = e;
							LOG.error("Failed to update chatmessage", e);
							Crashlytics.logException(e);
						}
						return exception;
					}
				}.execute();
			}
		} else if(!pAppend) {
			mChatMessageView.setChatMessages(pChats);
		}
		
	}

	/**
	 * Loads history older than the first shown message and puts it in front of the list. When
	 * nothing is shown yet, no request is made; a failed fetch only shows a toast.
	 */
	@Override
	public synchronized void onRefresh() {
		if(mChatMessageView != null && mChatMessageView.getFirstMessage() != null) {
            final ChatMessageDTO firstMessage = mChatMessageView.getFirstMessage();
			new AsyncTask<Void, Void, List<ChatMessageDTO>>() {
				@Override
				protected List<ChatMessageDTO> doInBackground(Void... params) {
                    List<ChatMessageDTO> result = null;
					try {
						result = mDataService.fetchChatMessageHistory((ChatSessionEntityKey)mChatSession.getKey(), (ChatMessageEntityKey)firstMessage.getKey());
					} catch (Exception e) {
						LOG.error("Failed to update chatmessage", e);
						Crashlytics.logException(e);
					}
					return result;
				}

				@Override
				protected void onPostExecute(List<ChatMessageDTO> result) {
					if(result != null) {
						mChatMessageView.addChatMessagesFirst(result);
						mChatMessageView.setRefreshing(false);
					} else {
						Toast.makeText(ChatMessageLogActivity.this, R.string.failed_to_fetch_chat_history, Toast.LENGTH_SHORT).show();
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
		
	}

	/**
	 * Maps data service broadcasts onto this screen: update failures set the offline state, and
	 * message lists go to setChatMessageList, appended when the tag is UPDATE and replacing the
	 * list otherwise.
	 */
	private InternalApiDataReceiver initializeDataReceiver() {
		return new InternalApiDataReceiver() {

            @Override
            protected void updateFailed(boolean failed) {
                updateOfflineStatus(failed);
            }

            @Override
            protected void updateChatMessages(String requestTag, List<ChatMessageDTO> pChatMessages) {
            	updateOfflineStatus(false);
                if(requestTag.equalsIgnoreCase(UPDATE)) {
                    setChatMessageList(pChatMessages, true);
                } else {
                    setChatMessageList(pChatMessages, false);
                }
                updateOfflineStatus(false);
            }
        };
	}

	/**
	 * Switches the screen to another session: it replaces the session, empties the member map and
	 * hands the session to the view. Contacts and messages are then fetched off the UI thread, and
	 * the title is refreshed afterwards.
	 */
	public void changeToChatSession(ChatSessionDTO pChatSession) {
		mChatSession = pChatSession;
		mCurrentChatUsers.clear();

		mChatMessageView.setChatSession(mChatSession);
		
		//Load contacts that may be new in this chatsession
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				fetchAndUpdateCurrentContext();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				setChatTitle();
			}
		}.execute();
		
	}

	/**
	 * Opens the edit dialog only when the service is bound and a session exists. The bundle
	 * carries the title, the session and the owner and delete flags.
	 */
	private void showDialogWithOptions(boolean owner, boolean add, boolean leave, boolean create, boolean deleteGroup) {
		if (mDataService != null && mChatSession != null) {
			EditChatSessionDialog ecsd = new EditChatSessionDialog();
			Bundle bundle = new Bundle();
			bundle.putString(EditChatSessionDialog.DIALOG_EDIT_CHATSESSION_TITLE, getString(R.string.chat_session_edit));
			bundle.putSerializable(EditChatSessionDialog.DIALOG_EDIT_CHATSESSION_CHATSESSION, mChatSession);
			bundle.putSerializable(EditChatSessionDialog.DIALOG_EDIT_CHATSESSION_OWNER, owner);
			bundle.putSerializable(EditChatSessionDialog.DIALOG_EDIT_CHATSESSION_DELETE, deleteGroup);

			ecsd.setArguments(bundle);
			ecsd.show(getSupportFragmentManager(), getString(R.string.chat_session_edit));
		}
	}

	@Override
	public void openAttachment(AttachmentDTO attachment) {
		if (attachment != null) {
			String fileName = attachment.getFileName();
			String uuid = attachment.getUuid();

			// The downloaded copy is looked up in a subfolder of Downloads under a name made of
			// the uuid followed by the original file name.
			File file = AttachmentUtil.getStoredDownloadedFile(this, Environment.DIRECTORY_DOWNLOADS, "valtatix",
					uuid + fileName);

			LOG.debug("Opening attachment from location: " + file.getAbsolutePath());
			Uri path = Uri.fromFile(file);
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);

			// Look up the MIME type from the extension only, using a placeholder base name "a"
			String checkExtensionForFile = fileName;
			if (fileName != null && fileName.contains(".")) {
				checkExtensionForFile = "a" + fileName.substring(fileName.lastIndexOf("."));
			}

			// setDataAndTypeAndNormalize lower-cases the MIME type; an unknown extension gives a
			// null type.
			intent.setDataAndTypeAndNormalize(path, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(checkExtensionForFile)));

			// A null result means no installed app can handle this data and type, so a toast is
			// shown instead of starting an activity that would throw.
			if (intent.resolveActivity(getPackageManager()) == null) {
				// Could not handle filetype
				Toast.makeText(this, R.string.error_could_not_handle_filetype, Toast.LENGTH_LONG).show();

			}
			else {
				startActivity(intent);
			}
		}
	}

	@Override
	public void getImageFromPhotoSelector() {
		// The picked image comes back through onActivityResult as a content URI, under the select
		// request code.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, ATTACHMENT_IMAGE_SELECT_ACTIVITY_REQUEST_CODE);

	}

	/**
	 * A gallery result uses the returned URI. A camera result uses the URI if there is one;
	 * otherwise it uses the bitmap in the "data" extra, or, when there are no extras, the fixed
	 * DCIM file that getImageFromCamera prepared. Results that are not RESULT_OK are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle extras = null;
		if (requestCode == ATTACHMENT_IMAGE_SELECT_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
	    		if (data != null && data.getData() != null) { // Use data only when uri is available
	    			AttachmentUtil.addAttachment(this, data.getData(), mChatMessageView);	
	    		}
	        }
		} else if(requestCode == ATTACHMENT_IMAGE_CAMERA_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				if (data != null && data.getData() != null) { // Use data only when uri is available
					AttachmentUtil.addAttachment(this, data.getData(), mChatMessageView);
				} 
				else if (data != null) {
					if(data.getExtras() != null) {
						try {
							extras = data.getExtras();
							if (extras.containsKey("data")) {
								Bitmap bmp = (Bitmap) data.getExtras().get("data");

								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								// The thumbnail is written out as a JPEG at quality 100 so that it
								// can be attached like a file.
								bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
								byte[] bmapArray = baos.toByteArray();
								baos.close();

								// Stored in the cache dir under the current time in milliseconds
								// plus ".jpg", so repeated captures do not overwrite each other.
								File outputFile = FileUtils.storeFileData(getCacheDir(), (System.currentTimeMillis()) + ".jpg", bmapArray);

								if (outputFile != null) {
									AttachmentUtil.addAttachment(this, Uri.fromFile(outputFile), mChatMessageView);
								}
								else {
									Toast.makeText(this, "Could not add attachment", Toast.LENGTH_SHORT).show();
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					} else {
						File f = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "valtatix.jpg");
						if(f != null && f.exists()) {
							AttachmentUtil.addAttachment(this, Uri.fromFile(f), mChatMessageView);
							// deleteOnExit removes the file only when the VM exits normally;
							// getImageFromCamera also deletes it before the next capture.
							f.deleteOnExit();
						}
						
					}
				}
				else {
					File f = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "valtatix.jpg");
					if(f != null && f.exists()) {
						AttachmentUtil.addAttachment(this, Uri.fromFile(f), mChatMessageView);
						f.deleteOnExit();
					}
				}
			}
		}

		// Runs for every request code and result, clearing the offline indicator.
		updateOfflineStatus(false);
	}

	/**
	 * Recreates an empty fixed file in the app's external DCIM folder and passes its URI as
	 * EXTRA_OUTPUT, so that onActivityResult can find the photo there. If creating the file fails,
	 * the capture starts without an output target and the result comes back in the intent instead.
	 */
	@Override
	public void getImageFromCamera() {
		Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");

		File f = null;

		try {
			f = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "valtatix.jpg");
			if(f.exists()) {
				f.delete();
			}
			f.createNewFile();
		}
		catch (IOException e) {
			LOG.error("Failed to create or remove temp file");
			f = null;
		}

		if(f != null) {
			Uri fileUri = Uri.fromFile(f);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		}

		startActivityForResult(takePictureIntent, ATTACHMENT_IMAGE_CAMERA_ACTIVITY_REQUEST_CODE);
	}

}
