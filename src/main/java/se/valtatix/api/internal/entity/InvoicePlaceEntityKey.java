/*
 * Typed key for an invoice place, built on EntityKey with the "invoiceplace" tag and an int id;
 * fromString checks the tag with assertType before extracting and wrapping the id.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * Represents the unique, internal identifier of an invoice place
 */
public class InvoicePlaceEntityKey extends EntityKey<Integer> implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private static final String TYPE = "invoiceplace";
	
	@JsonIgnore
	public InvoicePlaceEntityKey(int id) {
		super(TYPE, id);
	}
	
	public static InvoicePlaceEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new InvoicePlaceEntityKey(extractIdInt(entityKey));
	}

}
