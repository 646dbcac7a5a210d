/*
 * ReferNodeDTO subtype, registered as SharedRedirectDTO, that adds a nested SharedExtensionDTO
 * held in a package-private field.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

public class SharedRedirectDTO extends ReferNodeDTO implements Serializable {
    SharedExtensionDTO sharedExtension;

  public SharedExtensionDTO getSharedExtension() {
    return sharedExtension;
  }

  public void setSharedExtension(SharedExtensionDTO sharedExtension) {
    this.sharedExtension = sharedExtension;
  }
}
