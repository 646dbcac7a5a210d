/*
 * Declares the JAX-RS contract for chat sessions under /chats. It covers creating, reading,
 * updating and deleting sessions, posting and paging messages, read receipts and session
 * membership. The runtime converts session, message and account client keys from path or query
 * strings into entity key types, and bodies are UTF-8 JSON DTOs. Path-segment names come from the
 * interface constants, so a path template and its @PathParam stay bound only while both use the
 * same constant.
 */
package se.valtatix.api.internal.resource;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.entity.AccountClientEntityKey;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;

@Path("/chats")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public interface ChatsResource {
	/**
	 * Interface fields are implicit compile-time constants, so this one and the path constants
	 * declared further down can appear in annotation values anywhere in the interface, whatever
	 * the declaration order.
	 */
	String ACCOUNTCLIENT_QUERYPARAM = "accountClient";
	
	/**
	 * Handles PUT /chats/{session}/messages. The accountClient query parameter has no default, so
	 * it is null when the query omits it.
	 */
	@PUT
	@Path("/{"+ CHATSESSION_PATHPARAM +"}/messages")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public ChatMessageDTO createMessage(@PathParam(CHATSESSION_PATHPARAM) ChatSessionEntityKey chatSessionEntityKey, @QueryParam(ACCOUNTCLIENT_QUERYPARAM) AccountClientEntityKey accountClient, ChatMessageDTO chatMessage);

	/**
	 * PUT on the bare /chats path creates a session, while POST on the same path goes to
	 * updateChatRoom.
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public ChatSessionDTO createSession(ChatSessionDTO chatSession);
	
	@DELETE
	@Consumes(MediaType.WILDCARD)
	@Path("/{"+ CHATSESSION_PATHPARAM +"}")
	public void deleteChatRoom(@PathParam(CHATSESSION_PATHPARAM) ChatSessionEntityKey chatSessionEntityKey);

	String CHATMESSAGE_PATHPARAM = "chatMessageEntityKey";
	
	/**
	 * Has one more segment than getMessages, so GET /chats/{session}/messages/{key} never reaches
	 * that method.
	 */
	@GET
	@Path("/{"+ CHATSESSION_PATHPARAM +"}/messages/{beforeMessageKey}")
	public List<ChatMessageDTO> getMessageHistory(@PathParam(CHATSESSION_PATHPARAM) ChatSessionEntityKey chatSessionEntityKey, @PathParam("beforeMessageKey") ChatMessageEntityKey beforeMessageKey);

	/**
	 * When since is missing, the runtime converts the empty default into a ChatMessageEntityKey
	 * instead of passing null. The literal messages segment outranks the template of getReadBy in
	 * JAX-RS matching, so GET /chats/s1/messages lands here and not on getReadBy with the message
	 * key messages.
	 */
	@GET
	@Path("/{"+ CHATSESSION_PATHPARAM +"}/messages")
	public List<ChatMessageDTO> getMessages(@PathParam(CHATSESSION_PATHPARAM) ChatSessionEntityKey chatSessionEntityKey, @DefaultValue("") @QueryParam("since") ChatMessageEntityKey since);

	String CHATSESSION_PATHPARAM = "chatSessionEntityKey";
	String CHATUSER_PATHPARAM = "chatUserEntityKey";
	
	String SHOWHISTORY_QUERYPARAM = "showHistory";
	
	/**
	 * Any second segment other than messages reaches this method. For example, GET /chats/s1/m7
	 * passes s1 as the session key and m7 as the message key.
	 */
	@GET
	@Path("/{"+ CHATSESSION_PATHPARAM +"}/{"+ CHATMESSAGE_PATHPARAM +"}")
	public List<ChatUserEntityKey> getReadBy(@PathParam(CHATSESSION_PATHPARAM) ChatSessionEntityKey chatSessionEntityKey, @PathParam(CHATMESSAGE_PATHPARAM) ChatMessageEntityKey chatMessageEntityKey);

	@GET
	@Path("/{"+ CHATSESSION_PATHPARAM +"}")
	public ChatSessionDTO getSession(@PathParam(CHATSESSION_PATHPARAM) ChatSessionEntityKey chatSessionEntityKey);

	@GET
	public List<ChatSessionDTO> getSessions();
	
	/**
	 * showHistory falls back to true when the query omits it.
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	@Path("/{"+ CHATSESSION_PATHPARAM +"}/members")
	public ChatUserDTO invite (@PathParam(CHATSESSION_PATHPARAM) ChatSessionEntityKey chatSessionEntityKey, @DefaultValue("true") @QueryParam(SHOWHISTORY_QUERYPARAM) boolean showHistory, ChatUserDTO chatUser);

	@DELETE
	@Consumes(MediaType.WILDCARD)
	@Path("/{"+ CHATSESSION_PATHPARAM +"}/members/{"+ CHATUSER_PATHPARAM +"}")
	public void uninvite (@PathParam(CHATSESSION_PATHPARAM) ChatSessionEntityKey chatSessionEntityKey, @PathParam(CHATUSER_PATHPARAM) ChatUserEntityKey chatUserEntityKey);

	/**
	 * No key appears in the path, so any session identity must come from the DTO.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public void updateChatRoom(ChatSessionDTO chatSession);

	/**
	 * createMessage (PUT), getMessages (GET) and this method (POST) share the /messages path and
	 * are told apart only by HTTP method.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	@Path("/{"+ CHATSESSION_PATHPARAM +"}/messages")
	public void updateMessage(@PathParam(CHATSESSION_PATHPARAM) ChatSessionEntityKey chatSessionEntityKey, ChatMessageDTO chatMessage);
}
