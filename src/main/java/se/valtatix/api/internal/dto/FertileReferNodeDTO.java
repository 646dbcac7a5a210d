/*
 * Is a refer node that can hold further refer nodes as children, so nodes nest into a tree, and it
 * also has an optional timeout value.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.List;

public class FertileReferNodeDTO extends ReferNodeDTO implements Serializable {
    
    protected static final String DTO_SUBTYPE = "FertileReferNodeDTO"; // must match DTO class
    
    private List<ReferNodeDTO> children;
    private Integer timeoutTime;
    
    /**
     * @return the child nodes, embedded in the
     * serialized structure.
     */
    public List<ReferNodeDTO> getChildren() {
        return children;
    }

    public void setChildren(List<ReferNodeDTO> children) {
        this.children = children;
    }

	public Integer getTimeoutTime() {
		return timeoutTime;
	}

	/**
	 * Takes a primitive int, so this setter can never clear the timeout back to null. The getter
	 * returns null only until the setter is first called.
	 */
	public void setTimeoutTime(int time) {
		this.timeoutTime = time;
	}

}
