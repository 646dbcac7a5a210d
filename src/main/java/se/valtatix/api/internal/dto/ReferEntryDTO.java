/*
 * Serializable refer entry keyed by ReferEntryEntityKey that pairs a text description with a
 * SoundDTO; both fields are plain get/set pairs and start as null.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.ReferEntryEntityKey;

public class ReferEntryDTO extends IdentifiableEntity<ReferEntryEntityKey> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String description;
	private SoundDTO sound;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public SoundDTO getSound() {
		return sound;
	}

	public void setSound(SoundDTO sound) {
		this.sound = sound;
	}
}
