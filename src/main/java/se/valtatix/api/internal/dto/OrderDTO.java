/*
 * Collects what an order contains, identified by an OrderEntityKey: user licenses, number
 * portings, one PBX license product and flow accounts. Lists and the single product are stored by
 * reference with no checks, so null and empty lists both pass through unchanged.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.List;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.OrderEntityKey;

public class OrderDTO extends IdentifiableEntity<OrderEntityKey> implements Serializable
{
    private List<LicenseProductDTO> userLicenses;
    private List<PortingDTO> portings;
    /**
     * The only single-valued member. Its setter's parameter name differs from the field but
     * assigns it directly.
     */
    private PbxLicenseProductDTO pbxLicenseProduct;
    private List<FlowAccountDTO> flowAccounts;

    public List<LicenseProductDTO> getUserLicenses()
    {
        return userLicenses;
    }

    public void setUserLicenses(List<LicenseProductDTO> userLicenses)
    {
        this.userLicenses = userLicenses;
    }

    public List<PortingDTO> getPortings()
    {
        return portings;
    }

    public void setPortings(List<PortingDTO> portings)
    {
        this.portings = portings;
    }

    public PbxLicenseProductDTO getPbxLicenseProduct()
    {
        return pbxLicenseProduct;
    }

    public void setPbxLicenseProduct(PbxLicenseProductDTO pbxLicenseProductDTO)
    {
        this.pbxLicenseProduct = pbxLicenseProductDTO;
    }

    public List<FlowAccountDTO> getFlowAccounts()
    {
        return flowAccounts;
    }

    public void setFlowAccounts(List<FlowAccountDTO> flowAccounts)
    {
        this.flowAccounts = flowAccounts;
    }
}
