/*
 * Describes a flow license, keyed by a FlowLicenseEntityKey: a name, a description, a country, a
 * binding period given both as a time and an end date, and two lists of feature products. The
 * lists hold FeatureProductDTO elements, so Jackson reads each element's "DTOSubtype" property and
 * may build a SurfPackageFeatureProductDTO for that element.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import se.valtatix.api.internal.entity.FlowLicenseEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class FlowLicenseDTO extends IdentifiableEntity<FlowLicenseEntityKey> implements Serializable {

    /**
     * Date objects can be changed, and this one is stored and returned by reference, so changing
     * the returned Date changes this license.
     */
    private Date   boundUntil;
    /**
     * Is a primitive int, so it reads as 0 when never set.
     */
    private int    bindtime;
    private List<FeatureProductDTO> featureProducts;
    private List<FeatureProductDTO> availableFeatureProducts;
    private CountryDTO country;
	private String description;
	private String name;
	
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

	public Date getBoundUntil() {
        return boundUntil;
    }
    
    public void setBoundUntil(Date boundUntil) {
        this.boundUntil = boundUntil;
    }
    
    public int getBindtime() {
        return bindtime;
    }
    
    public void setBindtime(int bindtime) {
        this.bindtime = bindtime;
    }
    
    public List<FeatureProductDTO> getFeatureProducts() {
        return featureProducts;
    }
    
    /**
     * The parameter is named featureProductNames, but it holds full FeatureProductDTO objects, not
     * names.
     */
    public void setFeatureProducts(List<FeatureProductDTO> featureProductNames) {
        this.featureProducts = featureProductNames;
    }

    public List<FeatureProductDTO> getAvailableFeatureProducts() {
        return availableFeatureProducts;
    }
    
    public void setAvailableFeatureProducts(List<FeatureProductDTO> availableFeatureProducts) {
        this.availableFeatureProducts = availableFeatureProducts;
    }

    public CountryDTO getCountry() {
        return country;
    }

    public void setCountry(CountryDTO country) {
        this.country = country;
    }

}
