/*
 * Base type for a contact field, holding a field type, an editable flag and a label. On JSON
 * writing, Jackson adds a property named by ResourceConfig.DTO_SUBTYPE whose value is a registered
 * subtype name. On reading, that value picks StringContactFieldDTO or NumberContactFieldDTO.
 */
package se.valtatix.api.internal.dto;

import static se.valtatix.api.internal.ResourceConfig.DTO_SUBTYPE;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

/**
 * The names "StringContactsDTO" and "NumberContactsDTO" are the values placed in JSON, not the
 * class names, so renaming them breaks reading JSON written with the old names.
 */
@JsonSubTypes( { @Type( name = "StringContactsDTO", value = StringContactFieldDTO.class ),
		@Type( name = "NumberContactsDTO", value = NumberContactFieldDTO.class ) } )
@JsonTypeInfo( include = As.PROPERTY, use = Id.NAME, property = DTO_SUBTYPE )
public class ContactFieldDTO implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	// Package-private, so subclasses in this package can reach these fields directly.
	FieldType fieldType;
	Boolean editable;
	String label;
	
	
	public FieldType getFieldType() {
		return fieldType;
	}
	
	public void setFieldType(FieldType fieldType) {
		this.fieldType = fieldType;
	}
	
	public Boolean getEditable() {
		return editable;
	}
	
	public void setEditable(Boolean editable) {
		this.editable = editable;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public enum FieldType {
		BASIC_STRING("BASIC_STRING"), EMAIL("EMAIL"), NUMBER("NUMBER"), UNKNOWN("UNKNOWN");

		private final String str;

		private FieldType(final String str) {
			this.str = str;
		}

		@JsonValue
		public String toString() {
			return str;
		}

		@JsonCreator
		public static FieldType fromString(String s) {
			FieldType ct;
			try {
				// valueOf matches constant names, which equal each str, so "EMAIL" works but
				// "email" gives UNKNOWN; a null s throws NullPointerException, which is not
				// caught.
				ct = FieldType.valueOf(s);
			} catch (IllegalArgumentException exception) {
				ct = UNKNOWN;
			}
			return ct;
		}

	}
}
