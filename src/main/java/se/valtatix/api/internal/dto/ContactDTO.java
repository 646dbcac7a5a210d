/*
 * Carries one contact entry, keyed by ContactEntityKey through IdentifiableEntity, with its name,
 * company, address, two numbers and some metadata. Every field is a plain getter and setter pair
 * with no checks or conversion, so what a null or empty field means is left to the code that reads
 * it. The kind of contact is one of the ContactDTOType constants.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.Date;

import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class ContactDTO extends IdentifiableEntity<ContactEntityKey> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null while unset; unknown is a separate constant, not the default.
	 */
	private ContactDTOType type;
	private String firstName;
	private String lastName;
	private String companyName;
	private String department;
	private String description;
	private String keywords;
	private String email;
	/**
	 * The street address is held as one string, while postal code, city and country are separate
	 * fields.
	 */
	private String address;
	private String postalcode;
	private String city;
	private String country;
	/**
	 * The number objects take precedence over the plain number strings below.
	 */
	private NumberDTO fixed;
	private NumberDTO mobile;
	/**
	 * Plain-text forms of the two numbers; this class does nothing to keep them in step with the
	 * fixed and mobile objects.
	 */
	private String fixedNumber;
	private String mobileNumber;
	/**
	 * Holds only a reference string; no image data is kept here.
	 */
	private String avatarResource;
	/**
	 * A Boolean object, so it can be null as well as true or false, and unboxing a null value
	 * throws.
	 */
	private Boolean editable;
	private Date lastUpdate;

	public ContactDTOType getType() {
		return type;
	}

	public void setType(ContactDTOType type) {
		this.type = type;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPostalcode() {
		return postalcode;
	}

	public void setPostalcode(String postalcode) {
		this.postalcode = postalcode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public NumberDTO getFixed() {
		return fixed;
	}

	public void setFixed(NumberDTO fixed) {
		this.fixed = fixed;
	}

	public NumberDTO getMobile() {
		return mobile;
	}

	public void setMobile(NumberDTO mobile) {
		this.mobile = mobile;
	}

	public String getFixedNumber() {
		return fixedNumber;
	}

	public void setFixedNumber(String fixedNumber) {
		this.fixedNumber = fixedNumber;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getAvatarResource() {
		return avatarResource;
	}

	public void setAvatarResource(String avatarResource) {
		this.avatarResource = avatarResource;
	}

	public Boolean getEditable() {
		return editable;
	}

	public void setEditable(Boolean editable) {
		this.editable = editable;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Constant names are the JSON and path text, e.g. "bound".
	 */
	public enum ContactDTOType {
		/**
		 * The constant names are the values sent and accepted, so renaming one changes what is
		 * written and what can be read.
		 */
		bound,
		personal,
		shared,
		hidden,
		global,
		unknown
	}
}
