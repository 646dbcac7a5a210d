/*
 * Describes a flow account: its type, invoice and delivery places, contact, country, license and
 * phone numbers, keyed by a FlowAccountEntityKey. The nested FlowAccountDTOType enum writes its
 * lowercase text to JSON and reads it back case-insensitively through the constant name. The
 * deprecated accountType and active fields are still kept behind their own getters and setters.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

import se.valtatix.api.internal.entity.FlowAccountEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class FlowAccountDTO extends IdentifiableEntity<FlowAccountEntityKey> implements Serializable {
    

	/**
	 * Every text is the lowercase form of its constant name, which is what lets fromString read
	 * back what toString writes: "queue" becomes "QUEUE" and then QUEUE.
	 */
	public enum FlowAccountDTOType {
        REFER("refer"), FAX("fax"), USER("user"), QUEUE("queue"), VOICEMAIL("voicemail"), SHARED("shared"), RESERVED("reserved"),  UNKNOWN("unknown");
        
        private final String str;
        
        FlowAccountDTOType(String str) {
            this.str = str;
        }
        
        /**
         * Uppercases the input and looks it up by constant name, so any case works: "Voicemail"
         * gives VOICEMAIL. A name that matches no constant makes valueOf throw
         * IllegalArgumentException, which is caught here, so "bogus" gives UNKNOWN. A null input
         * throws NullPointerException at toUpperCase, and that exception is not caught.
         */
        @JsonCreator
        public static FlowAccountDTOType fromString(String value) {
            FlowAccountDTOType ret;
            
            try {
                ret = valueOf(value.toUpperCase());
            } catch (IllegalArgumentException e) {
                ret = UNKNOWN;
            }
            
            return ret;
        }
        
        @Override
        @JsonValue // Tell jackson; this is the _singular_ string defining this instance when serializing
        public String toString() {
            return str;
        }
    };

    private FlowAccountDTOType type;
    @Deprecated
    private String accountType;
    @Deprecated
    private Boolean active;
    private InvoicePlaceDTO invoicePlace;
	private DeliveryPlaceDTO deliveryPlace;
	private ContactDTO contact;
    private CountryDTO country;
	private FlowLicenseDTO license;
    private PhoneNumberDTO number;
    
    private ValtatixNumberDTO tvxNumber;
    private ValtatixNumberDTO tvxMobile;

    @Deprecated
    public String getAccountType() {
        return accountType;
    }

    @Deprecated
    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }
    
	public FlowLicenseDTO getLicense() {
		return license;
	}

	public void setLicense(FlowLicenseDTO license) {
		this.license = license;
	}
    
	public ContactDTO getContact() {
		return contact;
	}

	public void setContact(ContactDTO contact) {
		this.contact = contact;
	}

	public FlowAccountDTOType getType() {
		return type;
	}

	public void setType(FlowAccountDTOType type) {
		this.type = type;
	}

    @Deprecated
	public Boolean getActive() {
		return active;
	}

    @Deprecated
	public void setActive(Boolean active) {
		this.active = active;
	}

	public PhoneNumberDTO getNumber() {
		return number;
	}

	public void setNumber(PhoneNumberDTO number) {
		this.number = number;
	}

	public CountryDTO getCountry() {
		return country;
	}

	public void setCountry(CountryDTO country) {
		this.country = country;
	}

    public InvoicePlaceDTO getInvoicePlace() {
        return invoicePlace;
    }

    public void setInvoicePlace(InvoicePlaceDTO invoicePlace) {
        this.invoicePlace = invoicePlace;
    }

    public DeliveryPlaceDTO getDeliveryPlace() {
        return deliveryPlace;
    }

    public void setDeliveryPlace(DeliveryPlaceDTO deliveryPlace) {
        this.deliveryPlace = deliveryPlace;
    }

    public ValtatixNumberDTO getTvxNumber() {
        return tvxNumber;
    }

    public void setTvxNumber(ValtatixNumberDTO tvxNumber) {
        this.tvxNumber = tvxNumber;
    }

    public ValtatixNumberDTO getTvxMobile() {
        return tvxMobile;
    }

    public void setTvxMobile(ValtatixNumberDTO tvxMobile) {
        this.tvxMobile = tvxMobile;
    }

   
    
}
