/*
 * Serializable chat session identified by its inherited key: a description, a chat-room flag, an
 * owner, the member list, an unread count and the latest message.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class ChatSessionDTO extends IdentifiableEntity<ChatSessionEntityKey> implements Serializable {
	private static final long serialVersionUID = 1L;

	private String description;
	private Boolean isChatRoom;
	private ChatUserDTO owner;
	/**
	 * Starts as an empty list, so getMembers returns non-null unless setMembers is passed null.
	 * setMembers keeps the caller's list object itself, so later changes to that list show here.
	 */
	private List<ChatUserDTO> members = new ArrayList<ChatUserDTO>();
	
	/**
	 * A primitive int, so it reads 0 when never set, unlike isChatRoom, which stays null.
	 */
	private int numberOfUnreadMessages;
	private ChatMessageDTO latestMessage;
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public Boolean getIsChatRoom() {
		return isChatRoom;
	}
	
	public void setIsChatRoom(Boolean isChatRoom) {
		this.isChatRoom = isChatRoom;
	}
	
	public ChatUserDTO getOwner() {
		return owner;
	}
	
	public void setOwner(ChatUserDTO owner) {
		this.owner = owner;
	}
	
	public List<ChatUserDTO> getMembers() {
		return members;
	}
	
	public void setMembers(List<ChatUserDTO> members) {
		this.members = members;
	}
	
	public int getNumberOfUnreadMessages() {
		return numberOfUnreadMessages;
	}
	
	public void setNumberOfUnreadMessages(int numberOfUnreadMessages) {
		this.numberOfUnreadMessages = numberOfUnreadMessages;
	}
	
	public ChatMessageDTO getLatestMessage() {
		return latestMessage;
	}
	
	public void setLatestMessage(ChatMessageDTO latestMessage) {
		this.latestMessage = latestMessage;
	}
	
}
