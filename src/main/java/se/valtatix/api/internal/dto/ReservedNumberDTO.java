/*
 * Describes a reserved number with its type and a NumberDTO, and keeps a deprecated PhoneNumberDTO
 * field and its accessors alongside the newer phoneNumber.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.ReservedNumberEntityKey;

public class ReservedNumberDTO extends IdentifiableEntity<ReservedNumberEntityKey> implements Serializable {
  private ReservedNumberType type;
  private NumberDTO phoneNumber;
  
  @Deprecated
  private PhoneNumberDTO number;
  
  public ReservedNumberType getType() {
    return type;
  }

  public void setType(ReservedNumberType type) {
    this.type = type;
  }
  
  public NumberDTO getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(NumberDTO phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  @Deprecated
  public PhoneNumberDTO getNumber() {
    return number;
  }

  @Deprecated
  public void setNumber(PhoneNumberDTO number) {
    this.number = number;
  }



  /**
   * Each constant's wire text equals its lowercased name, which is what lets fromString uppercase
   * its input and use valueOf.
   */
  public static enum ReservedNumberType {
    MOBILE("mobile"),
    LANDLINE("landline"),
    ALL("all"),
    UNKNOWN("unknown"),
    ;

    private ReservedNumberType(String str) {
      this.str = str;
    }
    private final String str;

    @Override
    @JsonValue
    public String toString() {
      return this.str;
    }

    /**
     * Unlike the other enums here, this matches constant names case-insensitively through valueOf,
     * so mobile or Mobile give MOBILE and unmatched text gives UNKNOWN. A null argument throws
     * NullPointerException from toUpperCase, which the catch does not cover.
     */
    @JsonCreator
    public static ReservedNumberType fromString(String str) {
      ReservedNumberType type;
      try {
        type = ReservedNumberType.valueOf(str.toUpperCase());
      }
      catch(IllegalArgumentException e) {
        type = UNKNOWN;
      }
      return type;
    }
  }  
}
