/*
 * Describes a node that can hold further nodes of any registered subtype in its events list,
 * forming a tree. Jackson tags every node with a DTOSubtype property and uses it to rebuild the
 * matching subclass, including inside the nested events list, so a tree of mixed node types
 * round-trips through JSON.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.ReferNodeEntityKey;

/**
 * Unlike QueueDTO, there is no defaultImpl, so JSON without a DTOSubtype property, or with an
 * unregistered name, maps to no class, and Jackson fails by default.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property="DTOSubtype")

@JsonSubTypes({
  @JsonSubTypes.Type(value = ReferNodeDTO.class, name = "ReferNodeDTO"),
  @JsonSubTypes.Type(value = FertileReferNodeDTO.class, name = "FertileReferNodeDTO"),
  @JsonSubTypes.Type(value = SoundReferNodeDTO.class, name = "SoundReferNodeDTO"),
  @JsonSubTypes.Type(value = HangupReferNodeDTO.class, name = "HangupReferNodeDTO"),
  
  @JsonSubTypes.Type(value = ReferRedirectDTO.class, name = "ReferRedirectDTO"),
  @JsonSubTypes.Type(value = VoicemailRedirectDTO.class, name = "VoicemailRedirectDTO"),
  @JsonSubTypes.Type(value = QueueRedirectDTO.class, name = "QueueRedirectDTO"),
  @JsonSubTypes.Type(value = ExternalRedirectDTO.class, name = "ExternalRedirectDTO"),
  @JsonSubTypes.Type(value = ContactRedirectDTO.class, name = "ContactRedirectDTO"),
  @JsonSubTypes.Type(value = SharedRedirectDTO.class, name = "SharedRedirectDTO"),
})
public class ReferNodeDTO extends IdentifiableEntity<ReferNodeEntityKey> implements Serializable {
  
  protected static final String DTO_SUBTYPE = "ReferNodeDTO";

  private String contextOrderToken;
  // Elements are deserialized polymorphically as well, so one list can mix redirect, sound and
  // other subtypes.
  private List<ReferNodeDTO> events;


  public String getContextOrderToken() {
    return contextOrderToken;
  }


  public void setContextOrderToken(String contextOrderToken) {
    this.contextOrderToken = contextOrderToken;
  }


  public List<ReferNodeDTO> getEvents() {
    return events;
  }


  public void setEvents(List<ReferNodeDTO> events) {
    this.events = events;
  }



}
