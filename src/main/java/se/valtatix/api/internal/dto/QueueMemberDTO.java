/*
 * Describes one queue member for transfer: the extension it points to, its contact, and flags for
 * login, MEXA use and editability, each a nullable Boolean with plain accessors.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.QueueMemberEntityKey;

public class QueueMemberDTO extends IdentifiableEntity<QueueMemberEntityKey> implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Holds a key of the member's extension, not the extension itself.
   */
  private ExtensionEntityKey extensionKey;
  private ContactDTO contact;
  private Boolean loggedIn;
  private Boolean useMEXA;
  private Boolean editable;

  /**
   * Returns exactly what getLoggedIn returns, including null when the flag was never set, so
   * callers that unbox it to boolean must check for null first.
   */
  @Deprecated
  /* should now use getLoggedIn */
  public Boolean isLoggedIn() {
    return this.getLoggedIn();
  }

  public Boolean getLoggedIn() {
    return loggedIn;
  }

  public void setLoggedIn(Boolean loggedIn) {
    this.loggedIn = loggedIn;
  }

  public Boolean getUseMEXA() {
    return useMEXA;
  }

  public void setUseMEXA(Boolean useMEXA) {
    this.useMEXA = useMEXA;
  }

  public ContactDTO getContact() {
    return contact;
  }

  public void setContact(ContactDTO contact) {
    this.contact = contact;
  }

  public ExtensionEntityKey getExtensionKey() {
    return extensionKey;
  }

  public void setExtensionKey(ExtensionEntityKey extensionKey) {
    this.extensionKey = extensionKey;
  }

  public Boolean getEditable() {
    return editable;
  }

  public void setEditable(Boolean editable) {
    this.editable = editable;
  }
}
