/*
 * Serializable chat message identified by its inherited key, carrying text, sender, sent time, a
 * read flag, an SMS flag and an optional attachment.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.Date;

import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class ChatMessageDTO extends IdentifiableEntity<ChatMessageEntityKey> implements Serializable {
	private static final long serialVersionUID = 1L;

	private String message;
	private ChatUserDTO from;
	private Date sent;
	/**
	 * Boolean wrappers start as null, so an unset read or alsoAsSMS can be told apart from false.
	 */
	private Boolean read;
	private Boolean alsoAsSMS;
	private AttachmentDTO attachment;
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public ChatUserDTO getFrom() {
		return from;
	}
	
	public void setFrom(ChatUserDTO from) {
		this.from = from;
	}
	
	public Date getSent() {
		return sent;
	}
	
	public void setSent(Date sent) {
		this.sent = sent;
	}
	
	public Boolean getRead() {
		return read;
	}
	
	public void setRead(Boolean read) {
		this.read = read;
	}
	
	public Boolean getAlsoAsSMS() {
		return alsoAsSMS;
	}
	
	public void setAlsoAsSMS(Boolean alsoAsSMS) {
		this.alsoAsSMS = alsoAsSMS;
	}
	
	public AttachmentDTO getAttachment() {
		return attachment;
	}
	
	public void setAttachment(AttachmentDTO attachment) {
		this.attachment = attachment;
	}
	
}
