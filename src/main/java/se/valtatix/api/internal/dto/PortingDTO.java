/*
 * Serializable entity keyed by PortingEntityKey through IdentifiableEntity; it adds no fields
 * beyond that key.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.PortingEntityKey;

public class PortingDTO extends IdentifiableEntity<PortingEntityKey> implements Serializable {

	private static final long serialVersionUID = 1L;
}
