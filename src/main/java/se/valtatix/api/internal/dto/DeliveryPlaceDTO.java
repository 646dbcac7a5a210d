/*
 * Serializable entity keyed by DeliveryPlaceEntityKey through IdentifiableEntity; it adds no
 * fields beyond that key.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

import se.valtatix.api.internal.entity.DeliveryPlaceEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class DeliveryPlaceDTO extends IdentifiableEntity<DeliveryPlaceEntityKey> implements Serializable {

	private static final long serialVersionUID = 1L;
}
