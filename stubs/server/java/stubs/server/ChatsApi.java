/* Stand-in of the switchboard's internal REST API, for tests and the start command: chat sessions,
 * messages with read marks, members, and chat attachments, served from the PbxStore for the logged-in user. */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;

import se.valtatix.api.internal.dto.AttachmentDTO;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.entity.AccountClientEntityKey;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.resource.AttachmentResource;
import se.valtatix.api.internal.resource.ChatsResource;

public final class ChatsApi
{
	/** Messages per page of history, and in the first fetch of a conversation. */
	static final int PAGE = 20;

	private ChatsApi()
	{
	}

	public static class Chats implements ChatsResource
	{
		private final PbxStore mStore;

		Chats(PbxStore store)
		{
			mStore = store;
		}

		/** A session the logged-in user is a member of (404 otherwise). */
		private ChatSessionDTO session(ChatSessionEntityKey key)
		{
			ChatSessionDTO s = PbxStore.find(mStore.data().chatSessions, key);
			if (!mStore.isMember(s, mStore.myChatUser()))
				throw new NotFoundException();
			return s;
		}

		private ChatMessageDTO message(ChatSessionDTO s, ChatMessageEntityKey key)
		{
			return PbxStore.find(mStore.messages(s), key);
		}

		@Override
		public List<ChatSessionDTO> getSessions()
		{
			ChatUserEntityKey me = mStore.myChatUser();
			// A user without a chat account has no right to chat.
			if (me == null)
				throw new WebApplicationException(403);
			return mStore.views(mStore.data().chatSessions, s -> mStore.isMember(s, me), mStore::view);
		}

		@Override
		public ChatSessionDTO getSession(ChatSessionEntityKey chatSessionEntityKey)
		{
			return mStore.view(session(chatSessionEntityKey));
		}

		/**
		 * A 1:1 session between the same two users is reused; otherwise (and always for a named group
		 * room) a new session is made, with the logged-in user as a member and as the room's owner.
		 */
		@Override
		public ChatSessionDTO createSession(ChatSessionDTO chatSession)
		{
			ChatUserEntityKey me = mStore.myChatUser();
			Set<ChatUserEntityKey> members = new HashSet<>();
			members.add(me);
			for (ChatUserDTO m : chatSession.getMembers())
				members.add(m.getKey());
			boolean room = Boolean.TRUE.equals(chatSession.getIsChatRoom());
			if (!room && members.size() == 2)
				for (ChatSessionDTO s : mStore.data().chatSessions)
					if (!Boolean.TRUE.equals(s.getIsChatRoom()) && s.getMembers().size() == 2 && members.contains(s.getMembers().get(0).getKey())
							&& members.contains(s.getMembers().get(1).getKey()))
						return mStore.view(s);
			ChatSessionDTO s = new ChatSessionDTO();
			s.setKey(new ChatSessionEntityKey(mStore.nextId()));
			s.setIsChatRoom(room);
			s.setDescription(chatSession.getDescription());
			for (ChatUserEntityKey key : members)
			{
				if (mStore.extensionOfChatUser(key) == null)
					throw new WebApplicationException(400);
				ChatUserDTO m = new ChatUserDTO();
				m.setKey(key);
				s.getMembers().add(m);
			}
			if (room)
			{
				ChatUserDTO owner = new ChatUserDTO();
				owner.setKey(me);
				s.setOwner(owner);
			}
			mStore.data().chatSessions.add(s);
			return mStore.view(s);
		}

		/** The room's new name, by its owner. */
		@Override
		public void updateChatRoom(ChatSessionDTO chatSession)
		{
			ChatSessionDTO s = session(chatSession.getKey());
			ownerOnly(s);
			s.setDescription(chatSession.getDescription());
		}

		@Override
		public void deleteChatRoom(ChatSessionEntityKey chatSessionEntityKey)
		{
			ChatSessionDTO s = session(chatSessionEntityKey);
			ownerOnly(s);
			mStore.data().chatSessions.remove(s);
			mStore.data().chatMessages.remove(s.getKey().toString());
		}

		private void ownerOnly(ChatSessionDTO s)
		{
			if (s.getOwner() == null || !s.getOwner().getKey().equals(mStore.myChatUser()))
				throw new WebApplicationException(403);
		}

		@Override
		public ChatUserDTO invite(ChatSessionEntityKey chatSessionEntityKey, boolean showHistory, ChatUserDTO chatUser)
		{
			ChatSessionDTO s = session(chatSessionEntityKey);
			ownerOnly(s);
			if (mStore.extensionOfChatUser(chatUser.getKey()) == null)
				throw new NotFoundException();
			s.getMembers().removeIf(m -> m.getKey().equals(chatUser.getKey()));
			ChatUserDTO m = new ChatUserDTO();
			m.setKey(chatUser.getKey());
			s.getMembers().add(m);
			return mStore.chatUser(chatUser.getKey());
		}

		@Override
		public void uninvite(ChatSessionEntityKey chatSessionEntityKey, ChatUserEntityKey chatUserEntityKey)
		{
			ChatSessionDTO s = session(chatSessionEntityKey);
			ownerOnly(s);
			if (!s.getMembers().removeIf(m -> m.getKey().equals(chatUserEntityKey)))
				throw new NotFoundException();
		}

		/** The messages after "since", or the latest page without it. */
		@Override
		public List<ChatMessageDTO> getMessages(ChatSessionEntityKey chatSessionEntityKey, ChatMessageEntityKey since)
		{
			List<ChatMessageDTO> all = mStore.messages(session(chatSessionEntityKey));
			int from = since == null ? Math.max(0, all.size() - PAGE) : all.indexOf(PbxStore.find(all, since)) + 1;
			return mStore.views(all.subList(from, all.size()), m -> true, mStore::view);
		}

		/** The page of messages before the given one. */
		@Override
		public List<ChatMessageDTO> getMessageHistory(ChatSessionEntityKey chatSessionEntityKey, ChatMessageEntityKey beforeMessageKey)
		{
			List<ChatMessageDTO> all = mStore.messages(session(chatSessionEntityKey));
			int to = all.indexOf(PbxStore.find(all, beforeMessageKey));
			return mStore.views(all.subList(Math.max(0, to - PAGE), to), m -> true, mStore::view);
		}

		@Override
		public ChatMessageDTO createMessage(ChatSessionEntityKey chatSessionEntityKey, AccountClientEntityKey accountClient, ChatMessageDTO chatMessage)
		{
			ChatSessionDTO s = session(chatSessionEntityKey);
			ChatUserDTO from = new ChatUserDTO();
			from.setKey(mStore.myChatUser());
			chatMessage.setKey(new ChatMessageEntityKey(mStore.nextId()));
			chatMessage.setFrom(from);
			chatMessage.setSent(new Date());
			chatMessage.setRead(null);
			mStore.messages(s).add(chatMessage);
			return mStore.view(chatMessage);
		}

		/**
		 * Marks the message, and all before it, read by the logged-in user: the client posts the last
		 * message it has shown, as it got it (its "read" still false when it was unread).
		 */
		@Override
		public void updateMessage(ChatSessionEntityKey chatSessionEntityKey, ChatMessageDTO chatMessage)
		{
			List<ChatMessageDTO> all = mStore.messages(session(chatSessionEntityKey));
			int last = all.indexOf(PbxStore.find(all, chatMessage.getKey()));
			for (ChatMessageDTO m : all.subList(0, last + 1))
				mStore.readBy(m).add(mStore.myChatUser().toString());
		}

		@Override
		public List<ChatUserEntityKey> getReadBy(ChatSessionEntityKey chatSessionEntityKey, ChatMessageEntityKey chatMessageEntityKey)
		{
			List<ChatUserEntityKey> keys = new ArrayList<>();
			for (String key : mStore.readBy(message(session(chatSessionEntityKey), chatMessageEntityKey)))
				keys.add(ChatUserEntityKey.fromString(key));
			return keys;
		}
	}

	/** Uploaded files, kept by uuid; images get a preview (the data itself). */
	public static class Attachments implements AttachmentResource
	{
		private final PbxStore mStore;

		Attachments(PbxStore store)
		{
			mStore = store;
		}

		@Override
		public AttachmentDTO uploadAttachment(String fileName, InputStream data)
		{
			byte[] bytes;
			try
			{
				bytes = data.readAllBytes();
			}
			catch (IOException e)
			{
				throw new WebApplicationException(e, 400);
			}
			AttachmentDTO attachment = new AttachmentDTO();
			attachment.setUuid(UUID.randomUUID().toString());
			attachment.setFileName(fileName);
			attachment.setFileSize(bytes.length);
			if (fileName != null && fileName.toLowerCase().matches(".*\\.(png|jpe?g|gif)"))
				attachment.setPreviewData(bytes);
			mStore.data().attachments.put(attachment.getUuid(), bytes);
			return attachment;
		}

		@Override
		public InputStream fetchAttachment(String uuid)
		{
			byte[] bytes = mStore.data().attachments.get(uuid);
			if (bytes == null)
				throw new NotFoundException();
			return new ByteArrayInputStream(bytes);
		}
	}
}
