/*
 * Carries one sound's descriptive fields and its SoundEntityKey, inherited through
 * IdentifiableEntity, as a mutable serializable bean. Callers fill it through the setters and read
 * it back through the getters, and no accessor checks, copies or converts a value.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.Set;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.SoundEntityKey;

public class SoundDTO extends IdentifiableEntity<SoundEntityKey> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;
    private String name;
    private String path;
    private String playbackURL;
    /**
     * Boxed Boolean, so null is a third state beside true and false; a caller that unboxes
     * getPrivateSound must handle it.
     */
    private Boolean privateSound;
    private String recordingPIN;
    private Set<String> usage;

    public String getPlaybackURL() {
        return playbackURL;
    }

    public void setPlaybackURL(String playbackURL) {
        this.playbackURL = playbackURL;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRecordingPIN() {
        return recordingPIN;
    }

    public void setRecordingPIN(String recordingPIN) {
        this.recordingPIN = recordingPIN;
    }

    public Boolean getPrivateSound() {
        return privateSound;
    }

    public void setPrivateSound(Boolean privateSound) {
        this.privateSound = privateSound;
    }

    public Set<String> getUsage() {
        return usage;
    }

    /**
     * Stores the caller's set reference itself, so later changes made to that set show through
     * getUsage.
     */
    public void setUsage(Set<String> usage) {
        this.usage = usage;
    }
}
