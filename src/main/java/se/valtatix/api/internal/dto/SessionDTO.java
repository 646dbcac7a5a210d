/*
 * Holds the session's extension and a nullable debug-logging flag for transfer, and
 * serialVersionUID 2 must match on both sides for Java deserialization to succeed.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

public class SessionDTO implements Serializable {
  private static final long serialVersionUID = 2L;

  private ExtensionDTO extension;

  private Boolean debugLevelLogging;

  public ExtensionDTO getExtension() {
    return extension;
  }

  public void setExtension(ExtensionDTO extension) {
    this.extension = extension;
  }

  public Boolean getDebugLevelLogging() {
    return debugLevelLogging;
  }

  public void setDebugLevelLogging(Boolean debugLevelLogging) {
    this.debugLevelLogging = debugLevelLogging;
  }

}
