package se.valtatix.api.internal.dto;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Only its presence is used by the app; its fields are not modelled here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MobileExtensionDTO implements Serializable {

	/**
	 * With ignoreUnknown set, any fields the server sends are dropped without error.
	 */
	private static final long serialVersionUID = 1L;
}
