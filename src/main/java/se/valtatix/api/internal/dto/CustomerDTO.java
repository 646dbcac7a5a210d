/*
 * Holds a customer's data for transfer as a serializable bean keyed by a CustomerEntityKey through
 * IdentifiableEntity. The nested ProductType enum sets how the product type is written to and read
 * from JSON by Jackson, as a lowercase text. Every other member is a plain getter and setter pair
 * over a field. Lists and nested DTOs are stored and returned as the same references that were
 * passed in.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.List;

import se.valtatix.api.internal.entity.CustomerEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class CustomerDTO extends IdentifiableEntity<CustomerEntityKey> implements Serializable {

	/**
	 * Each constant carries the lowercase text that stands for it in JSON, and UNKNOWN is the
	 * fallback for any text that matches none of them.
	 */
	public enum ProductType {
		MPBX("mpbx"),
		CENTREX("centrex"),
		SIP("sip"),
		FLOW("flow"),
		PRIVATE("private"),
		UNKNOWN("unknown");

		private final String text;

		ProductType(String text) {
			this.text = text;
		}

		/**
		 * Jackson calls this when it reads a product type. It scans the constants in order and
		 * compares texts exactly, so case matters: "sip" gives SIP, but "SIP" gives UNKNOWN. A
		 * null value matches no text, because equals(null) is false, so it also gives UNKNOWN. No
		 * input makes this method throw.
		 */
		@JsonCreator
		public static ProductType fromString(String value) {
			for (ProductType t : values()) {
				if (t.text.equals(value)) {
					return t;
				}
			}
			return UNKNOWN;
		}

		@Override
		@JsonValue
		public String toString() {
			return text;
		}
	}

	/**
	 * Holds only keys for the accessible customers, not full customer DTOs, so a reader has to
	 * resolve each key on its own.
	 */
	private List<CustomerEntityKey> accessibleCustomers;
	private List<MainNumberDTO> accessibleMainNumbers;
	private CountryDTO country;
	private List<CountryDTO> activeCountries;
	
	private List<InvoicePlaceDTO>  invoicePlaces;
	private List<DeliveryPlaceDTO> deliveryPlaces;
	
	/**
	 * These fields have package access, so other classes in this package can reach them without
	 * the accessors.
	 */
	String phonenumber;
	String registrationNumber;
	ContactAddressDTO companyAddress;
	ContactAddressDTO deliveryAddress;
	ContactAddressDTO invoiceAddress;
	/**
	 * Uses Boolean wrappers so that null, meaning not set, can be told apart from false.
	 */
	private Boolean premiumCustomer;
	private ProductType productType;
	private Boolean contactedSeller;

	/**
	 * Each element is a full CustomerDTO, so serializing this customer also writes out the nested
	 * customers with all their fields.
	 */
	private List<CustomerDTO> sharedOperators;
	
	private CustomerMobileSettingDTO mobileSettings;

	public ProductType getProductType() {
		return productType;
	}

	public void setProductType(ProductType productType) {
		this.productType = productType;
	}

	public String getPhonenumber() {
		return phonenumber;
	}

	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}
	
	public String getRegistrationNumber() {
		return registrationNumber;
	}

	public void setRegistrationNumber(String registrationNumber) {
		this.registrationNumber = registrationNumber;
	}
	
	public ContactAddressDTO getCompanyAddress() {
		return companyAddress;
	}

	public void setCompanyAddress(ContactAddressDTO companyAddress) {
		this.companyAddress = companyAddress;
	}

	public ContactAddressDTO getDeliveryAddress() {
		return deliveryAddress;
	}

	public void setDeliveryAddress(ContactAddressDTO deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}
	
	public ContactAddressDTO getInvoiceAddress() {
		return invoiceAddress;
	}

	public void setInvoiceAddress(ContactAddressDTO invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	public Boolean getPremiumCustomer() {
		return premiumCustomer;
	}
	
	public void setPremiumCustomer(Boolean premiumCustomer) {
		this.premiumCustomer = premiumCustomer;
	}

	public Boolean getContactedSeller() {
		return contactedSeller;
	}

	public void setContactedSeller(Boolean contactedSeller) {
		this.contactedSeller = contactedSeller;
	}

	public List<CustomerDTO> getSharedOperators() {
		return sharedOperators;
	}

	public void setSharedOperators(List<CustomerDTO> sharedOperators) {
		this.sharedOperators = sharedOperators;
	}

	public List<CustomerEntityKey> getAccessibleCustomers() {
		return accessibleCustomers;
	}

	public void setAccessibleCustomers(List<CustomerEntityKey> accessibleCustomers) {
		this.accessibleCustomers = accessibleCustomers;
	}

	public List<MainNumberDTO> getAccessibleMainNumbers() {
		return accessibleMainNumbers;
	}

	public void setAccessibleMainNumbers(List<MainNumberDTO> accessibleMainNumbers) {
		this.accessibleMainNumbers = accessibleMainNumbers;
	}

	public void setCountry(CountryDTO country) {
		this.country = country;
	}

	public CountryDTO getCountry() {
		return country;
	}

	public List<CountryDTO> getActiveCountries() {
		return activeCountries;
	}

	public void setActiveCountries(List<CountryDTO> activeCountries) {
		this.activeCountries = activeCountries;
	}

	public List<InvoicePlaceDTO> getInvoicePlaces() {
		return invoicePlaces;
	}

	public void setInvoicePlaces(List<InvoicePlaceDTO> invoicePlaces) {
		this.invoicePlaces = invoicePlaces;
	}

	public List<DeliveryPlaceDTO> getDeliveryPlaces() {
		return deliveryPlaces;
	}

	public void setDeliveryPlaces(List<DeliveryPlaceDTO> deliveryPlaces) {
		this.deliveryPlaces = deliveryPlaces;
	}

	public CustomerMobileSettingDTO getMobileSettings() {
		return mobileSettings;
	}

	public void setMobileSettings(CustomerMobileSettingDTO mobileSettings) {
		this.mobileSettings = mobileSettings;
	}

}
