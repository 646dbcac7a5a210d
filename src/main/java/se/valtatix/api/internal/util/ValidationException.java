/*
 * Unchecked exception that carries a message for the log, a separate message for the client and a
 * growing list of error objects. No message reaches the superclass, so getMessage() returns null,
 * and callers read the two messages through their getters.
 */
package se.valtatix.api.internal.util;

import java.util.ArrayList;
import java.util.List;

import se.valtatix.api.internal.dto.ErrorDTO;

public class ValidationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	private List<ErrorDTO> errorDTOs = new ArrayList<ErrorDTO>();
	
	private String logMessage;
	private String clientMessage;
	
	
	public ValidationException(String logMessage, String clientMessage)
	{
		super();
		this.logMessage = logMessage;
		this.clientMessage = clientMessage;
	}
	
	public ValidationException()
	{
		this(null);
	}

	public ValidationException(String logMessage)
	{
		this(logMessage, null);
	}

	public List<ErrorDTO> getErrorDTOs()
	{
		// Returns the live list, so additions made through it and through addError both stay in
		// the exception.
		return errorDTOs;
	}
	
	public void addError(ErrorDTO errorDTO)
	{
		errorDTOs.add(errorDTO);
	}

	public String getClientMessage()
	{
		return clientMessage;
	}

	public void setClientMessage(String clientMessage)
	{
		this.clientMessage = clientMessage;
	}

	public String getLogMessage()
	{
		return logMessage;
	}

	public void setLogMessage(String logMessage)
	{
		this.logMessage = logMessage;
	}
}
