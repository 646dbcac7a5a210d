/*
 * Carries a call queue's configuration and live data between layers as a Jackson-mapped,
 * Java-serializable bean keyed by QueueEntityKey through IdentifiableEntity. Every field is a
 * nullable reference type with a plain getter and setter, so an unset value stays null rather than
 * taking a default. The class is the root of a small polymorphic hierarchy: Jackson writes a
 * DTOSubtype property naming the concrete class and reads it back to choose QueueDTO or
 * MultitenantQueueDTO. Nested enums for queue state and call strategy map to lowercase wire
 * strings and fall back to UNKNOWN for any string they do not recognise.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.QueueEntityKey;

/**
 * Jackson stores the logical type name in a DTOSubtype property next to the other fields, and when
 * that property is absent or names no registered subtype, defaultImpl makes the payload
 * deserialize as a plain QueueDTO.
 */
@JsonTypeInfo(
  use = JsonTypeInfo.Id.NAME,
  include = JsonTypeInfo.As.PROPERTY,
  property="DTOSubtype",
  defaultImpl=QueueDTO.class)
  
@JsonSubTypes({
	// These names are the values DTOSubtype carries in JSON, so renaming one stops JSON written
	// with the old name from resolving to that class.
	@JsonSubTypes.Type(value = QueueDTO.class, name = "QueueDTO"),
	@JsonSubTypes.Type(value = MultitenantQueueDTO.class, name = "MultitenantQueueDTO")
})

public class QueueDTO extends IdentifiableEntity<QueueEntityKey> implements Serializable {
  // Holds the same string this class is registered under in JsonSubTypes, so the two must be kept
  // equal.
  protected static final String DTO_SUBTYPE = "QueueDTO";
  
  // Changing this value makes Java-serialized instances written before the change fail to
  // deserialize.
  private static final long serialVersionUID = 1L;

  private List<QueueMemberDTO> queueMembers;
  private List<QueueCallDTO> queueCalls;
  private List<LoggedCallDTO> loggedCalls;
  private List<ProfileDTO> profiles;
  private ProfileDTO activeProfile;
  private ContactDTO contact;
  private String description;
  // Null until set, and when read from JSON an unrecognised string becomes UNKNOWN rather than
  // causing a failure.
  private QueueState queueState;
  private Boolean nameAsCallerId;
  private Boolean reportHoldTime;
  private Boolean onlyFollowMex;
  private LanguageDTO language;
  private Boolean isMainAnumber;
  private Boolean editable;
  // Marked deprecated together with both of its accessors, so any use of them triggers compiler
  // deprecation warnings.
  @Deprecated
  private Boolean active;
  
  private NumberDTO number;
  private String callSuffix;
  private Integer wrapUpTime;
  private Integer waitTimeLimit;
  private NumberDTO redirectTo;
  // Maps an integer key to a target number, and the setter stores and the getter returns the same
  // map instance, so callers share it.
  private Map<Integer, NumberDTO> keyPressAlternatives;
  private Integer callInterval;
  private QueuePositionAnnounceDTO queuePositionAnnounce;
  private QueueOnHookWaitingDTO queueOnHookWaiting;
  private QueueExtraMessageDTO queueExtraMessage;
  private SoundDTO welcomeSound;
  private QueueCallStrategy queueCallStrategy;
  private Integer priority;
  private SoundDTO waitingSound;
  // Holds the option lists described by QueueSettingsDTO, such as languages, call strategies and
  // sounds.
  private QueueSettingsDTO settings;

  public List<QueueCallDTO> getQueueCalls() {
    return queueCalls;
  }

  public void setQueueCalls(List<QueueCallDTO> queueCalls) {
    this.queueCalls = queueCalls;
  }

  public List<QueueMemberDTO> getQueueMembers() {
    return queueMembers;
  }

  public void setQueueMembers(List<QueueMemberDTO> queueMembers) {
    this.queueMembers = queueMembers;
  }

  public List<ProfileDTO> getProfiles() {
    return profiles;
  }

  public void setProfiles(List<ProfileDTO> profiles) {
    this.profiles = profiles;
  }

  public ContactDTO getContact() {
    return contact;
  }

  public void setContact(ContactDTO contact) {
    this.contact = contact;
  }
  
  public String getDescription() {
    return description;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }

  public ProfileDTO getActiveProfile() {
    return activeProfile;
  }

  public void setActiveProfile(ProfileDTO activeProfile) {
    this.activeProfile = activeProfile;
  }

  public QueueState getQueueState() {
    return queueState;
  }

  public void setQueueState(QueueState queueState) {
    this.queueState = queueState;
  }

  public NumberDTO getNumber() {
    return number;
  }

  public void setNumber(NumberDTO number) {
    this.number = number;
  }

  @Deprecated
  public Boolean getActive() {
    return active;
  }

  @Deprecated
  public void setActive(Boolean active) {
    this.active = active;
  }

  public String getCallSuffix() {
    return callSuffix;
  }

  public void setCallSuffix(String callSuffix) {
    this.callSuffix = callSuffix;
  }

  public Integer getWrapUpTime() {
    return wrapUpTime;
  }

  public void setWrapUpTime(Integer wrapUpTime) {
    this.wrapUpTime = wrapUpTime;
  }

  public Integer getWaitTimeLimit() {
    return waitTimeLimit;
  }

  public void setWaitTimeLimit(Integer waitTimeLimit) {
    this.waitTimeLimit = waitTimeLimit;
  }

  public NumberDTO getRedirectTo() {
    return redirectTo;
  }

  public void setRedirectTo(NumberDTO redirectTo) {
    this.redirectTo = redirectTo;
  }

  public Map<Integer, NumberDTO> getKeyPressAlternatives() {
    return keyPressAlternatives;
  }

  public void setKeyPressAlternatives(
      Map<Integer, NumberDTO> keyPressAlternatives) {
    this.keyPressAlternatives = keyPressAlternatives;
  }

  public Integer getCallInterval() {
    return callInterval;
  }

  public void setCallInterval(Integer callInterval) {
    this.callInterval = callInterval;
  }

  public QueuePositionAnnounceDTO getQueuePositionAnnounce() {
    return queuePositionAnnounce;
  }

  public void setQueuePositionAnnounce(
      QueuePositionAnnounceDTO queuePositionAnnounce) {
    this.queuePositionAnnounce = queuePositionAnnounce;
  }

  public QueueOnHookWaitingDTO getQueueOnHookWaiting() {
    return queueOnHookWaiting;
  }

  public void setQueueOnHookWaiting(QueueOnHookWaitingDTO queueOnHookWaiting) {
    this.queueOnHookWaiting = queueOnHookWaiting;
  }

  public QueueExtraMessageDTO getQueueExtraMessage() {
    return queueExtraMessage;
  }

  public void setQueueExtraMessage(QueueExtraMessageDTO queueExtraMessage) {
    this.queueExtraMessage = queueExtraMessage;
  }

  public SoundDTO getWelcomeSound() {
    return welcomeSound;
  }

  public void setWelcomeSound(SoundDTO welcomeSound) {
    this.welcomeSound = welcomeSound;
  }

  public QueueCallStrategy getQueueCallStrategy() {
    return queueCallStrategy;
  }

  public void setQueueCallStrategy(QueueCallStrategy queueCallStrategy) {
    this.queueCallStrategy = queueCallStrategy;
  }

  public Integer getPriority() {
    return priority;
  }

  public void setPriority(Integer priority) {
    this.priority = priority;
  }

  public SoundDTO getWaitingSound() {
    return waitingSound;
  }

  public void setWaitingSound(SoundDTO waitingSound) {
    this.waitingSound = waitingSound;
  }

  public Boolean getNameAsCallerId() {
    return nameAsCallerId;
  }

  public void setNameAsCallerId(Boolean nameAsCallerId) {
    this.nameAsCallerId = nameAsCallerId;
  }

  public Boolean getReportHoldTime() {
    return reportHoldTime;
  }

  public void setReportHoldTime(Boolean reportHoldTime) {
    this.reportHoldTime = reportHoldTime;
  }

  public Boolean getOnlyFollowMex() {
    return onlyFollowMex;
  }

  public void setOnlyFollowMex(Boolean onlyFollowMex) {
    this.onlyFollowMex = onlyFollowMex;
  }
  
  public LanguageDTO getLanguage() {
    return language;
  }

  public void setLanguage(LanguageDTO language) {
    this.language = language;
  }

  public QueueSettingsDTO getSettings() {
    return settings;
  }

  public void setSettings(QueueSettingsDTO settings) {
    this.settings = settings;
  }

  public List<LoggedCallDTO> getLoggedCalls() {
    return loggedCalls;
  }

  public void setLoggedCalls(List<LoggedCallDTO> loggedCalls) {
    this.loggedCalls = loggedCalls;
  }

  public Boolean getIsMainAnumber() {
    return isMainAnumber;
  }

  public void setIsMainAnumber(Boolean isMainAnumber) {
    this.isMainAnumber = isMainAnumber;
  }

  public Boolean getEditable() {
    return editable;
  }

  public void setEditable(Boolean editable) {
    this.editable = editable;
  }

  // Each constant is paired with a lowercase wire string, and toString and fromString convert
  // between the two, so OPERATORS_BUSY is written as busy rather than as its constant name.
  public static enum QueueState {
    AVAILABLE("available"),
    UNAVAILABLE("unavailable"),
    OPERATORS_BUSY("busy"),
    UNKNOWN("unknown"),
    ;

    private QueueState(String text) {
      this.text = text;
    }
    private final String text;

    @Override
    @JsonValue
    public String toString() {
      return this.text;
    }

    /**
     * Jackson calls this when reading JSON. The match on the wire text is exact and
     * case-sensitive, so busy gives OPERATORS_BUSY while Busy or OPERATORS_BUSY give UNKNOWN.
     */
    @JsonCreator
    public static QueueState fromString(String text) {
      for (QueueState b : QueueState.values()) {
        // Calling equals on the constant's text means a null argument matches nothing and falls
        // through to UNKNOWN instead of throwing.
        if (b.text.equals(text)) {
          return b;
        }
      }
      return UNKNOWN;
    }
  }
  
  // Uses the same text mapping as QueueState: RING_ALL is written and read as ringall, and any
  // other string, including null or a differently cased one, reads back as UNKNOWN.
  public static enum QueueCallStrategy {
    RING("ring"),
    RING_ALL("ringall"),
    ROUNDROBIN("roundrobin"),
    LEAST_RECENT("leastrecent"),
    FEWEST_CALLS("fewestcalls"),
    RANDOM("random"),
    SEQUENTIAL("sequential"),
    UNKNOWN("unknown"),
    ;

    private QueueCallStrategy(String text) {
      this.text = text;
    }
    private final String text;

    @Override
    @JsonValue
    public String toString() {
      return this.text;
    }

    @JsonCreator
    public static QueueCallStrategy fromString(String text) {
      for (QueueCallStrategy b : QueueCallStrategy.values()) {
        if (b.text.equals(text)) {
          return b;
        }
      }
      // UNKNOWN absorbs unrecognised strategies, so JSON carrying a strategy name not listed here
      // yields UNKNOWN rather than an exception.
      return UNKNOWN;
    }
  }
}
