/*
 * Shows a dialog for creating or editing a chat session: it lists the members other than the
 * logged-in user, lets an owner add members through a SelectUserDialog and remove them by tapping,
 * and can delete the chat. Bundle arguments set the title, the session being edited (absent when
 * creating), and whether the add, OK and delete buttons appear. The selectedUsers map is the
 * shared state: onCreateView seeds it from the session, and the add and remove handlers rebuild
 * the list adapter from it. The OK button turns the map into a ChatSessionDTO through
 * updateChatSession, and createChatSession sends that on an AsyncTask before opening the result in
 * ChatMessageLogActivity.
 */
package se.valtatix.android.otg.dialog;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.activity.ChatMessageLogActivity;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.data.ValtatixListAdapter;
import se.valtatix.android.otg.fragments.ValtatixFragment;
import se.valtatix.android.otg.fragments.listeners.ValtatixListener;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

public class EditChatSessionDialog extends DialogFragment {
	/**
	 * Argument keys read in onCreate; callers put values under these keys in the bundle passed to
	 * setArguments before showing the dialog.
	 */
	public static final String DIALOG_SHOW_SELECT_USER_DIALOG = "DIALOG_SHOW_SELECT_USER_DIALOG";
	public static String DIALOG_EDIT_CHATSESSION_TITLE = "DIALOG_EDIT_CHATSESSION_TITLE";
	public static String DIALOG_EDIT_CHATSESSION_CHATSESSION = "DIALOG_EDIT_CHATSESSION_CHATSESSION";
	public static String DIALOG_EDIT_CHATSESSION_OWNER = "DIALOG_EDIT_CHATSESSION_OWNER";
	public static String DIALOG_EDIT_CHATSESSION_DELETE = "DIALOG_EDIT_CHATSESSION_DELETE";
	private static final Logger LOG = LoggerFactory.getLogger(EditChatSessionDialog.class);
	private ValtatixListAdapter mSelectedUsersAdapter = null;
	private String mDialogTitle = null;
	private ChatSessionDTO mChatSession = null;
	/**
	 * When true, members can be added and removed and the OK button is shown; otherwise the dialog
	 * is view-only.
	 */
	private boolean owner = false;
	/**
	 * Controls only the visibility of the delete button.
	 */
	private boolean delete = false;
	private Boolean mShowSelectUser = null;
	private Button dialogChatOkButton;

	private SelectUserDialog<Listable.ExtensionListable> mSelectUserDialog = null;
	/**
	 * Extensions currently chosen as members, each with the row shown for it, never including the
	 * logged-in user; the adapter is always rebuilt from this map's values.
	 */
	Map<ExtensionDTO, Listable.ExtensionListable> selectedUsers = new HashMap<>();
	EditChatSessionListener listener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getArguments() must be non-null here, so the dialog has to be created with setArguments;
		// the boolean keys default to false when absent.
		mSelectedUsersAdapter = new ValtatixListAdapter(getActivity());
		mDialogTitle = getArguments().getString(DIALOG_EDIT_CHATSESSION_TITLE);
		mChatSession = (ChatSessionDTO) getArguments().getSerializable(DIALOG_EDIT_CHATSESSION_CHATSESSION);
		owner = getArguments().getBoolean(DIALOG_EDIT_CHATSESSION_OWNER);
		delete = getArguments().getBoolean(DIALOG_EDIT_CHATSESSION_DELETE);
		mShowSelectUser = getArguments().getBoolean(DIALOG_EDIT_CHATSESSION_DELETE);

		listener = new EditChatSessionListener();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The select-user dialog is built on every view creation and filled right away; on first
		// creation selectedUsers is still empty here, so the refill in dispatchAddChatMember is
		// what excludes current members.
		mSelectUserDialog = new SelectUserDialog<>();
		Bundle bundle = new Bundle();
		bundle.putString(SelectUserDialog.DIALOG_TITLE, getString(R.string.chat_select_user));
		mSelectUserDialog.setArguments(bundle);
		populateSelectUserDialog();

		getDialog().setTitle(mDialogTitle);
		View view = inflater.inflate(R.layout.dialog_chat_new_session, container);
		ListView chatmembers = view.findViewById(R.id.chat_member_list);

		mSelectedUsersAdapter.addItemClickedListener(new ValtatixListener() {

			@Override
			public void filteredList() {

			}

			@Override
			public void actionForItem(Serializable object) {
				// Only owners can remove, and only an ExtensionDTO already in selectedUsers is
				// removed; the adapter is cleared and refilled from the map, so row order follows
				// HashMap iteration.
				if (object instanceof ExtensionDTO
						&& owner) {

					if (selectedUsers.containsKey((ExtensionDTO) object)) {
						mSelectedUsersAdapter.clear();
						selectedUsers.remove((ExtensionDTO) object);
						for (Listable.ExtensionListable ext : selectedUsers.values()) {
							mSelectedUsersAdapter.addObject(ext);
						}
						mSelectedUsersAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void infoForItem(Serializable object) {

			}

			@Override
			public void requestRefresh(ValtatixFragment.FragmentType requestType) {

			}

			@Override
			public void settingChanged(String preferenceId) {

			}
		});

		chatmembers.setAdapter(mSelectedUsersAdapter);
		LinkedList<Listable.ExtensionListable> users = new LinkedList<>();
		if (mChatSession != null) {
			List<ChatUserDTO> chatUsers = mChatSession.getMembers();
			// Members are resolved through the cache; an extension that cannot be resolved gets no
			// close icon and is never added to selectedUsers.
			final ChatUserEntityKey loggedInChatUserKey = MainActivity.getServices().getDataService().getCache()
					.getLoggedInExtension().getChatUserKey();

			for (ChatUserDTO chatUser : chatUsers) {
				ExtensionDTO extension = MainActivity.getServices().getDataService().getCache()
						.getExtensionFromKey(chatUser.getExtensionKey());

				Listable.ExtensionListable extensionListable = new Listable.ExtensionListable(extension);

				if (owner && extension != null) {
					extensionListable.setRightIconResourceId(R.drawable.ic_close_white_24dp);
				} else {
					extensionListable.setHideRightIcon(true);
				}

				// If the logged-in extension has no chat user key, no member at all is listed or
				// selected.
				if (loggedInChatUserKey != null &&
						extension != null &&
						// the logged in user is not listed
						!loggedInChatUserKey.equals(extension.getChatUserKey())) {
					selectedUsers.put(extension, extensionListable);
					users.add(extensionListable);
				}

			}
		}

		for (Listable.ExtensionListable eListable : users) {
			mSelectedUsersAdapter.addObject(eListable);
		}

		mSelectedUsersAdapter.notifyDataSetChanged();

		Button addChatMember = view.findViewById(R.id.chat_add_member);
		addChatMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.dispatchAddChatMember();
			}
		});

		// Visibility is set in both branches so the layout's default never decides it.
		if (owner == false) {
			// a user who is not owner can only view the chat session
			addChatMember.setVisibility(View.GONE);
		} else {
			addChatMember.setVisibility(View.VISIBLE);
		}

		Button deleteChatButton = view.findViewById(R.id.dialog_chat_delete_button);
		deleteChatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.dispatchDeleteChat();
			}
		});

		if (delete == false) {
			deleteChatButton.setVisibility(View.GONE);
		} else {
			deleteChatButton.setVisibility(View.VISIBLE);
		}

		dialogChatOkButton = view.findViewById(R.id.dialog_chat_ok);
		dialogChatOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean chatRoom = null;
				// A new session is marked as not a chat room; when editing, chatRoom stays null so
				// updateChatSession leaves the existing flag untouched.
				if (mChatSession == null) {
					chatRoom = false;
				}

				// The logged-in user is not in selectedUsers, so at least one other member is
				// needed before anything is sent; otherwise only a toast is shown.
				if (selectedUsers != null && selectedUsers.size() > 0) {
					ChatSessionDTO chatSession = updateChatSession(selectedUsers, chatRoom, null);
					listener.dispatchOK(chatSession);
				} else {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.chat_no_users_selected_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		if (owner == false) {
			// see comment about addChatMember button
			dialogChatOkButton.setVisibility(View.GONE);
		} else {
			dialogChatOkButton.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * Builds the member list from the map keys plus the logged-in extension, appended last. When
	 * editing, the existing mChatSession object itself is modified and returned; groupName is used
	 * only when chatRoom is true.
	 */
	public ChatSessionDTO updateChatSession(Map<ExtensionDTO, Listable.ExtensionListable> selectedUsers, Boolean chatRoom, String groupName) {
		ChatSessionDTO chatSession;
		if (mChatSession != null) {
			chatSession = mChatSession;
		} else {
			chatSession = new ChatSessionDTO();
		}

		List<ChatUserDTO> chatUsers = new LinkedList<>();
		for (ExtensionDTO extension : selectedUsers.keySet()) {
			ChatUserDTO chatUser = new ChatUserDTO();
			chatUser.setKey(extension.getChatUserKey());
			chatUser.setExtensionKey(extension.getKey());
			chatUsers.add(chatUser);
		}

		ChatUserDTO chatUser = new ChatUserDTO();
		// Needs a logged-in extension in the cache; it is added because selectedUsers never
		// contains that user.
		ExtensionDTO loggedInExtension = MainActivity.getServices().getDataService().getCache().getLoggedInExtension();
		chatUser.setExtensionKey(loggedInExtension.getKey());
		chatUser.setKey(loggedInExtension.getChatUserKey());
		chatUsers.add(chatUser);

		chatSession.setMembers(chatUsers);

		if (chatRoom != null) {
			chatSession.setIsChatRoom(chatRoom);
			if (chatRoom) {
				chatSession.setDescription(groupName);
			}
		}

		return chatSession;
	}

	/**
	 * Offers every chat user whose extension key is not already selected; nothing is added when
	 * the data service is unavailable.
	 */
	private void populateSelectUserDialog() {
		InternalApiDataService dataService = MainActivity.getServices().getDataService();
		if (dataService != null) {
			List<ExtensionDTO> allChatUsers = dataService.getCache().getAllChatUsers();
			List<ExtensionEntityKey> selectedUserKeys = getSelectedUsers();

			List<Listable.ExtensionListable> selectableUsers = new LinkedList<>();
			for (ExtensionDTO extension : allChatUsers) {
				if (!selectedUserKeys.contains(extension.getKey())) {
					Listable.ExtensionListable extensionListable = new Listable.ExtensionListable(extension, true, null);
					selectableUsers.add(extensionListable);
				}
			}

			mSelectUserDialog.addListables(selectableUsers);
		}
	}

	private void createChatSession(final ChatSessionDTO session) {
		// Skipped entirely when the fragment is detached, so no request is sent and the dialog
		// stays open.
		if (isAdded() && getActivity() != null) {
			AsyncTask<Void, Void, ChatSessionDTO> createChatSession = new AsyncTask<Void, Void, ChatSessionDTO>() {

				@Override
				protected void onPreExecute() {
					if (getActivity() != null) {
						// Disabling OK while the request runs keeps a second tap from starting
						// another request.
						dialogChatOkButton.setEnabled(false);
					}
				}

				@Override
				protected ChatSessionDTO doInBackground(Void... params) {
					ChatSessionDTO newSession = null;
					if (MainActivity.getServices() != null &&
							MainActivity.getServices().hasBoundServices()) {
						InternalApiDataService dataService =
								MainActivity.getServices().getDataService();
						boolean isChatRoom = false;
						if (session != null &&
								session.getIsChatRoom() != null &&
								session.getIsChatRoom()) {
							isChatRoom = true;
						}
						boolean isOwner = false;
						// Ownership compares the owner's extension key with the logged-in key from
						// the cache.
						if (session != null &&
								session.getOwner() != null &&
								session.getOwner().getExtensionKey().equals(dataService.getCache().getLoggedInKey())) {
							isOwner = true;
						}

						ChatSessionDTO currentSession = null;
						if (session != null && session.getKey() != null) {
							// The server's current member list is fetched so it can be compared
							// with the edited list.
							currentSession = dataService.fetchChatSession((ChatSessionEntityKey) session.getKey());
						}
						// Only an owned, existing chat room is edited member by member; any other
						// case, including an edited one-to-one or group chat, goes through
						// createChatSession.
						if (isOwner && isChatRoom && currentSession != null) {
							// edit chat room
							List<ChatUserDTO> currentMembers = currentSession.getMembers();
							if (currentMembers != null) {
								List<ChatUserEntityKey> currentMemberKeys = new ArrayList<>();
								for (ChatUserDTO currentMember : currentMembers) {
									currentMemberKeys.add(currentMember.getKey());
								}

								List<ChatUserDTO> newMembers = session.getMembers();
								// This is the same list object as currentMemberKeys, so each match
								// also drops the key from the contains check. Example: current A,
								// B, C and new A, D (plus the logged-in user, who is already a
								// member) invites D and uninvites B and C.
								List<ChatUserEntityKey> membersToBeUninvited = currentMemberKeys;
								for (ChatUserDTO chatUser : newMembers) {
									if (currentMemberKeys.contains(chatUser.getKey())) {
										// member already exists
										membersToBeUninvited.remove(chatUser.getKey());
									} else {
										// member has to be invited
										dataService.createChatInvite((ChatSessionEntityKey) session.getKey(), true, chatUser);
									}
								}

								for (ChatUserEntityKey memberToBeUninvited : membersToBeUninvited) {
									dataService.chatUninvite((ChatSessionEntityKey) session.getKey(), memberToBeUninvited);
								}
							}

							newSession = session;
						} else if (session != null && session.getMembers() != null &&
								session.getMembers().size() > 0) {
							// create one-to-one chat, or group chat
							try {
								// A failure here is only logged and leaves newSession null, which
								// onPostExecute reports with a toast.
								newSession = dataService.createChatSession(session);
							} catch (Exception ex) {
								LOG.error("Failed to create session", ex);
							}
						}
					}

					// Null when services are unbound, when there are no members, or when creation
					// failed.
					return newSession;
				}

				@Override
				protected void onPostExecute(final ChatSessionDTO result) {
					// The chat is opened only for a non-null result and while an activity is
					// attached.
					if (result != null) {
						super.onPostExecute(result);
						if (getActivity() != null) {
							openChatSession(result);
						}
					} else if (getActivity() != null) {
						Toast.makeText(getActivity(),
								getResources().getString(R.string.chat_create_session_error),
								Toast.LENGTH_SHORT).show();
					}

					if (getActivity() != null) {
						dialogChatOkButton.setEnabled(true);
					}
					// While still added, the dialog closes whether the request succeeded or failed.
					// The button is re-enabled first only if the fragment is still attached.
					if (isAdded()) {
						EditChatSessionDialog.this.dismissAllowingStateLoss();
					}
				}
			};

			createChatSession.execute();
		}
	}

	private void openChatSession(ChatSessionDTO chatSession) {
		// Inside the message log screen the session is switched in place; from anywhere else a new
		// ChatMessageLogActivity is started with the session under the "DATA" extra and request
		// code 1.
		if (getActivity() instanceof ChatMessageLogActivity) {
			((ChatMessageLogActivity) getActivity()).changeToChatSession(chatSession);
		} else {
			Intent intent = new Intent(getActivity(), ChatMessageLogActivity.class);
			intent.putExtra("DATA", chatSession);
			getActivity().startActivityForResult(intent, 1);
		}
	}

	/**
	 * A fresh row is built from the chosen extension so it shows the close icon even if the
	 * selector's row hid it; an extension already selected is ignored, though the adapter is still
	 * notified.
	 */
	public void addSelectedUsers(Listable.ExtensionListable extList) {
		Listable.ExtensionListable extension = new Listable.ExtensionListable(extList.getData());
		extension.setHideRightIcon(false);
		extension.setRightIconResourceId(R.drawable.ic_close_white_24dp);
		if (!selectedUsers.containsKey(extension.getExtension())) {
			mSelectedUsersAdapter.clear();
			selectedUsers.put(extension.getExtension(), extension);

			for (Listable.ExtensionListable ext : selectedUsers.values()) {
				mSelectedUsersAdapter.addObject(ext);
			}
		}
		mSelectedUsersAdapter.notifyDataSetChanged();
	}

	/**
	 * Extension keys of the selected members, used to filter the select-user list.
	 */
	private List<ExtensionEntityKey> getSelectedUsers() {
		List<ExtensionEntityKey> selectedUserKeys = new ArrayList<>();
		for (ExtensionDTO extension : selectedUsers.keySet()) {
			selectedUserKeys.add(extension.getKey());
		}

		return selectedUserKeys;
	}

	/**
	 * Routes the dialog's button clicks and the select-user callback to the enclosing fragment's
	 * methods.
	 */
	public class EditChatSessionListener {

		public void dispatchOK(ChatSessionDTO chatSessionDTO) {
			createChatSession(chatSessionDTO);
		}

		/**
		 * The selectable list is refilled just before showing, so members added or removed since
		 * the last time are reflected.
		 */
		public void dispatchAddChatMember() {
			populateSelectUserDialog();

			mSelectUserDialog.show(getFragmentManager(), getString(R.string.chat_select_user));
			mSelectUserDialog.addListener(new SelectUserDialog.SelectUserListener<Listable.ExtensionListable>() {
				@Override
				public void selectedUser(Listable.ExtensionListable extension) {
				 // Picking a user closes the selector and adds the user to selectedUsers and the
				 // member list.
				 mSelectUserDialog.dismiss();
				 addSelectedUsers(extension);
				}
			});
		}

		public void dispatchDeleteChat() {
			AsyncTask<Void, Void, Boolean> deleteChat = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						InternalApiDataService dataService =
								MainActivity.getServices().getDataService();

						if (dataService != null) {
							// A null mChatSession throws inside the try and is logged and reported
							// like any other failure, returning false.
							if (mChatSession.getKey() != null) {
								dataService.deleteChatRoom((ChatSessionEntityKey) mChatSession.getKey());
							} else {
								return false;
							}
						} else {
							return false;
						}
					} catch (Exception e) {
						LOG.error("Failed to delete chat", e);
						Crashlytics.logException(e);
						return false;
					}

					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// Only after a successful delete from the message log screen is back pressed,
					// leaving the deleted chat. The dialog is dismissed in every case while added.
					if (result &&
							isAdded() &&
							getActivity() != null &&
							getActivity() instanceof ChatMessageLogActivity) {
						// Only on success, while still attached to ChatMessageLogActivity, is back
						// pressed to leave the deleted chat.
						getActivity().onBackPressed();
					}

					if (isAdded()) {
						EditChatSessionDialog.this.dismissAllowingStateLoss();
					}
				}
			};

			deleteChat.execute();
		}
	}
}
