/*
 * Serializable type with no fields beyond its serialVersionUID.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

public class QueueExtraMessageDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
