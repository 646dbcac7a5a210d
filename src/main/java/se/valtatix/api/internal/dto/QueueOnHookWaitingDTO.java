/*
 * Groups the settings for on-hook waiting in a queue: whether it is enabled, positions, timing,
 * the callback sound and number, and an exception type. Values are nullable wrappers with plain
 * accessors, and the class itself applies no range or consistency checks between fields. The
 * nested enum maps exception types to lowercase wire strings.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

/**
 * Implements Serializable without declaring serialVersionUID, so the JVM computes one from the
 * class shape, and any change to the fields changes it.
 */
public class QueueOnHookWaitingDTO implements Serializable {

  private Boolean enableOnHookWaiting;
  private OnHookWaitingCallbackDTO onHookWaitingCallback;
  private Integer offerPosition;
  private SoundDTO callbackSound;
  /**
   * Null until set, and when read from JSON, any string other than delay or stale becomes UNKNOWN.
   */
  private OnHookWaitingExceptionType exceptionType;
  private Integer exceptionTime;
  private Integer callbackPosition;
  private Boolean customerFirst;
  private Integer announceFrequency;

  public Boolean getEnableOnHookWaiting() {
    return enableOnHookWaiting;
  }

  public void setEnableOnHookWaiting(Boolean enableOnHookWaiting) {
    this.enableOnHookWaiting = enableOnHookWaiting;
  }

  public OnHookWaitingCallbackDTO getOnHookWaitingCallback() {
    return onHookWaitingCallback;
  }

  public void setOnHookWaitingCallback(
      OnHookWaitingCallbackDTO onHookWaitingCallback) {
    this.onHookWaitingCallback = onHookWaitingCallback;
  }

  public Integer getOfferPosition() {
    return offerPosition;
  }

  public void setOfferPosition(Integer offerPosition) {
    this.offerPosition = offerPosition;
  }

  public SoundDTO getCallbackSound() {
    return callbackSound;
  }

  public void setCallbackSound(SoundDTO callbackSound) {
    this.callbackSound = callbackSound;
  }

  public OnHookWaitingExceptionType getExceptionType() {
    return exceptionType;
  }

  public void setExceptionType(OnHookWaitingExceptionType exceptionType) {
    this.exceptionType = exceptionType;
  }

  public void setExceptionTime(Integer exceptionTime) {
    this.exceptionTime = exceptionTime;
  }

  public Integer getExceptionTime() {
    return exceptionTime;
  }

  public void setCallbackPosition(Integer callbackPosition) {
    this.callbackPosition = callbackPosition;
  }

  public Integer getCallbackPosition() {
    return callbackPosition;
  }

  public Boolean getCustomerFirst() {
    return customerFirst;
  }

  public void setCustomerFirst(Boolean customerFirst) {
    this.customerFirst = customerFirst;
  }

  public void setAnnounceFrequency(Integer announceFrequency) {
    this.announceFrequency = announceFrequency;
  }

  public Integer getAnnounceFrequency() {
    return announceFrequency;
  }

  public static enum OnHookWaitingExceptionType {
    DELAY("delay"),
    STALE("stale"),
    UNKNOWN("unknown"),
    ;

    private OnHookWaitingExceptionType(String text) {
      this.text = text;
    }
    private final String text;

    @Override
    @JsonValue
    public String toString() {
      return this.text;
    }

    /**
     * Matches the wire text exactly and case-sensitively: stale gives STALE, while Stale, null or
     * any other string gives UNKNOWN rather than an exception.
     */
    @JsonCreator
    public static OnHookWaitingExceptionType fromString(String text) {
      for (OnHookWaitingExceptionType b : OnHookWaitingExceptionType.values()) {
        if (b.text.equals(text)) {
          return b;
        }
      }
      return UNKNOWN;
    }
  }  
}
