/*
 * Base product record with name, description, image, binding time and three costs, identified by a
 * ProductEntityKey. Its Jackson annotations add a "DTOSubtype" property to the JSON. On read, that
 * property's value picks the class, so one payload shape can produce ProductDTO,
 * PbxLicenseProductDTO or LicenseProductDTO.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.ProductEntityKey;

/**
 * Each entry maps a DTOSubtype value to a class, e.g. {"DTOSubtype":"LicenseProductDTO",...} is
 * read as LicenseProductDTO. A new subtype needs its own entry here to be recognised.
 */
@JsonSubTypes({
		@JsonSubTypes.Type(value = ProductDTO.class, name = ProductDTO.DTO_SUBTYPE),
		@JsonSubTypes.Type(value = PbxLicenseProductDTO.class, name = "PbxLicenseProductDTO"),
		@JsonSubTypes.Type(value = LicenseProductDTO.class, name = "LicenseProductDTO")
	})
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = "DTOSubtype")
public class ProductDTO extends IdentifiableEntity<ProductEntityKey> implements Serializable
{
	// Must stay a compile-time constant because the annotation above refers to it.
	protected static final String DTO_SUBTYPE = "ProductDTO";

	// Package-private fields, so classes in this package can read and write them without the
	// accessors.
	String name;
	String description;
	String image;
	// The int and double fields default to 0, so an unset value and a real zero look the same.
	int bindTime;
	double monthCost;
	double originalMonthCost;
	double oneTimeCost;

	public double getMonthCost()
	{
		return monthCost;
	}

	public void setMonthCost(double monthCost)
	{
		this.monthCost = monthCost;
	}

	public double getOriginalMonthCost()
	{
		return originalMonthCost;
	}

	public void setOriginalMonthCost(double originalMonthCost)
	{
		this.originalMonthCost = originalMonthCost;
	}

	public double getOneTimeCost()
	{
		return oneTimeCost;
	}

	public void setOneTimeCost(double oneTimeCost)
	{
		this.oneTimeCost = oneTimeCost;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public int getBindTime()
	{
		return bindTime;
	}

	public void setBindTime(int bindTime)
	{
		this.bindTime = bindTime;
	}

}
