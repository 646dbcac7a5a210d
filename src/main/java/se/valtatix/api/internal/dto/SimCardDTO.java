/*
 * Carries one SIM card's identifiers, codes, blocked and main-card flags, usage and roaming data
 * as a bean keyed by SimCardEntityKey through IdentifiableEntity. Every field is nullable and is
 * accessed through plain getters and setters.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.SimCardEntityKey;

public class SimCardDTO extends IdentifiableEntity<SimCardEntityKey> implements Serializable {
  private static final long serialVersionUID = 1L;
  private Boolean isMainSimcard;
  private String imsi;
  /**
   * These codes are held as strings rather than numbers, so any leading zeros in a code are
   * preserved.
   */
  private String pin1;
  private String puk1;
  /**
   * The accessors are named getIsBlocked and setIsBlocked, so Jackson exposes the property as
   * isBlocked, and a null here means the flag is not set rather than false.
   */
  private Boolean isBlocked;
  
  private MobileUsageDTO usage;
  private MobileRoamingDTO roamingData;
  
  public String getImsi() {
    return imsi;
  }
  public void setImsi(String imsi) {
    this.imsi = imsi;
  }
  public String getPin1() {
    return pin1;
  }
  public void setPin1(String pin1) {
    this.pin1 = pin1;
  }
  public String getPuk1() {
    return puk1;
  }
  public void setPuk1(String puk1) {
    this.puk1 = puk1;
  }
  public Boolean getIsBlocked() {
    return isBlocked;
  }
  public void setIsBlocked(Boolean isBlocked) {
    this.isBlocked = isBlocked;
  }
  public MobileUsageDTO getUsage() {
    return usage;
  }
  public void setUsage(MobileUsageDTO usage) {
    this.usage = usage;
  }
  public MobileRoamingDTO getRoamingData() {
    return roamingData;
  }
  public void setRoamingData(MobileRoamingDTO roamingData) {
    this.roamingData = roamingData;
  }
  public Boolean getIsMainSimcard() {
    return isMainSimcard;
  }
  public void setIsMainSimcard(Boolean isMainSimcard) {
    this.isMainSimcard = isMainSimcard;
  }
}
