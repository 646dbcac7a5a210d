package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.List;

public class ErrorWrapperDTO implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private String clientMessage;
    /**
     * Per-entity errors. Each pairs its own message with the key of the entity it concerns,
     * separate from the single client-facing message.
     */
    private List<ErrorDTO> errorDTOs;

    /**
     * @return the message which should be shown to
     * the end user API client.
     */
    public String getClientMessage() {
        return clientMessage;
    }

    /**
     * @param clientMessage the message which should be shown 
     * to the end API user client.
     */
    public void setClientMessage(String clientMessage) {
        this.clientMessage = clientMessage;
    }

    public List<ErrorDTO> getErrorDTOs() {
        return errorDTOs;
    }

    public void setErrorDTOs(List<ErrorDTO> errorDTOs) {
        this.errorDTOs = errorDTOs;
    }

}
