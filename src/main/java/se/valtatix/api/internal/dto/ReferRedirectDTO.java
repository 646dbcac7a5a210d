/*
 * ReferNodeDTO subtype, registered as ReferRedirectDTO, that adds a nested ReferDTO to the node.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

public class ReferRedirectDTO extends ReferNodeDTO implements Serializable {
  ReferDTO refer;

  public ReferDTO getRefer() {
    return refer;
  }

  public void setRefer(ReferDTO refer) {
    this.refer = refer;
  }
}
