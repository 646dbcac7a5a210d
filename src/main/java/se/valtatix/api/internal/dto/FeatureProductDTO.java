/*
 * Describes a feature product with a name, a description, a monthly cost and a one-time cost. The
 * Jackson annotations make it the base of a small type family. When written, each object gets a
 * "DTOSubtype" property naming its class. When read, that property picks FeatureProductDTO or
 * SurfPackageFeatureProductDTO. If the property is missing, reading falls back to
 * FeatureProductDTO through defaultImpl.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import se.valtatix.api.internal.entity.FeatureProductEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

@JsonSubTypes({
    @JsonSubTypes.Type(name=FeatureProductDTO.DTO_SUBTYPE,          value=FeatureProductDTO.class),
    @JsonSubTypes.Type(name="SurfPackageFeatureProductDTO", value=SurfPackageFeatureProductDTO.class)
})
@JsonTypeInfo(
    use=JsonTypeInfo.Id.NAME,
    include=JsonTypeInfo.As.PROPERTY, 
    property="DTOSubtype", 
    defaultImpl=FeatureProductDTO.class)
public class FeatureProductDTO extends IdentifiableEntity<FeatureProductEntityKey> implements Serializable {
    
	// Is used as this class's registered subtype name, so Jackson writes
	// "DTOSubtype":"FeatureProductDTO" for a plain instance. Changing the value changes the id
	// that clients must send.
	protected static final String DTO_SUBTYPE = "FeatureProductDTO"; // must match DTO class
    
    private static final long serialVersionUID = 1L;
    
    private String description;
    private String name;
    // The costs are primitive doubles, so they are 0.0 when never set or absent from the JSON, and
    // they can never be null.
    private double monthCost;
    private double oneTimeCost;
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public double getMonthCost() {
        return monthCost;
    }
    
    public void setMonthCost(double monthCost) {
        this.monthCost = monthCost;
    }
    
    public double getOneTimeCost() {
        return oneTimeCost;
    }
    
    public void setOneTimeCost(double oneTimeCost) {
        this.oneTimeCost = oneTimeCost;
    }
    
}
