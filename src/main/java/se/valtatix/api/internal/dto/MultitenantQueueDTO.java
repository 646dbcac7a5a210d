package se.valtatix.api.internal.dto;

import java.io.Serializable;

/**
 * A queue shared by several customers; sent with DTOSubtype "MultitenantQueueDTO".
 */
public class MultitenantQueueDTO extends QueueDTO implements Serializable {

	/**
	 * Checked per class on deserialization, so it is independent of QueueDTO's value.
	 */
	private static final long serialVersionUID = 1L;
}
