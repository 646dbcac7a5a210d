/*
 * Serializable type adding no state beyond IdentifiableEntity typed with TerminalEntityKey.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.TerminalEntityKey;

public class TerminalDTO extends IdentifiableEntity<TerminalEntityKey> implements Serializable {

	private static final long serialVersionUID = 1L;
}
