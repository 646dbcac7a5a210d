package se.valtatix.api.internal.resource;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.EditableContactDTO;
import se.valtatix.api.internal.dto.FeatureProductDTO;
import se.valtatix.api.internal.dto.MassEditExtensionDTO;
import se.valtatix.api.internal.entity.CustomerEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

/**
 * Interface for mass-editing of e.g. contacts, mobile data settings and voicemails
 * for multiple extensions at the same time.
 * 
 * Contacts for multiple extensions can be edited through the getContactTemplate 
 * and updateContacts methods.
 * 
 * The elements that can be edited are also:
 * <br><br>
 * <ul>
 * <li>Mobile data connection for one or several subscriptions and terminals.
 * See the listMobileSubscriptions and updateMobileDataSettings methods.
 * <li>Voicemails. See the listVoicemails and updateVoicemails methods. 
 * </ul>
 * <br>
 */
@Path("/massedit")
@Produces("application/json;charset=utf-8")
public interface MassEditResource {

    /**
     * Returns a list of operator-extensions which have corresponding flow-accounts. 
     * @param keys - the keys for the operators
     * @return A list of abbreviated extension-DTOs.
     */
    @PUT
    @Path("/flowaccounts")
    @Consumes("application/json;charset=utf-8")
    List<MassEditExtensionDTO> listFlowAccounts(List<ExtensionEntityKey> keys);
    
    /**
     * @return A list of abbreviated extension-DTOs.
     */
    @GET
    @Path("/extensions")
    public List<MassEditExtensionDTO> listExtensions();
    
    /**
     * @return A list of abbreviated extension-DTOs.
     */
    @GET
    @Path("/abbreviatedExtensions")
    public List<MassEditExtensionDTO> listAbbreviatedExtensions();

    /**
     * @return A list of abbreviated extension-DTOs with voicemails.
     */
    @GET
    @Path("/voicemails")
    public List<MassEditExtensionDTO> listVoicemails();

    /**
     * Gets a template contact for the specified contact type
     * @param contactType
     * @return An EditableContactDTO containing the template
     */
    @GET
    @Path("/contactTemplate/{contactType: (bound|shared|personal|hidden|global)}")
    EditableContactDTO getContactTemplate(@PathParam("contactType") ContactDTO.ContactDTOType contactType);
    
    /**
     * Gets a template EditableContactDTO containing only the customer custom contact fields
     * @param customerEntityKey
     * @return A template EditableContactDTO containing only the customer custom contact fields. 
     */
    @GET
    @Path("/customContactFields/{customerEntityKey}")
    public EditableContactDTO getCustomContactFields(@PathParam("customerEntityKey") CustomerEntityKey customerEntityKey);

    /**
     * @return A list of mobile extensions represented by abbreviated extension-DTOs.
     */
    @GET
    @Path("/mobileExtensions")
    public List<MassEditExtensionDTO> listMobileExtensions();

    /**
     * Lists all entities with mobile subscriptions and returns them as abbreviated extension-DTOs.
     * @return A list of mobile subscriptions represented by abbreviated extension-DTOs.
     */
    @GET
    @Path("/mobilesubscriptions")
    public List<MassEditExtensionDTO> listMobileSubscriptions();
    
    /**
     * @return A list of the customer's feature products.
     */
    @GET
    @Path("/featureproducts")
    public List<FeatureProductDTO> listCustomerFeatureProducts();
    
    /**
     * Lists terminals as abbreviated extension-DTOs. These are candidates for
     * updateMobileDataSettings, which accepts terminals as well as mobile subscriptions. The GET
     * here and the PUT there are separate resources, even though listMobileSubscriptions and
     * updateMobileDataSettings share the "/mobilesubscriptions" path.
     */
    @GET
    @Path("/terminals")
    public List<MassEditExtensionDTO> listTerminals();
    
    /**
     * Updates the current mobileData setting for a list of mobile subscriptions or terminals.
     * @param abbreviatedExtensions A list of abbreviated extension-DTOs with mobileData set.
     * @return A list of abbreviated extension-DTOs for all
     *                              extensions for which mobileData could not be applied.
     */
    @PUT
    @Path("/mobilesubscriptions")
    @Consumes("application/json;charset=utf-8")
    public List<MassEditExtensionDTO> updateMobileDataSettings(List<MassEditExtensionDTO> abbreviatedExtensions);

    /**
     * Updates the contacts on the given extensions.
     * 
     * @param abbreviatedExtensions A list of abbreviated extension-DTOs with editableContact set.
     * @return A list of abbreviated extension-DTOs for all
     *  extensions for which contact could not be applied. 
     */
    @PUT
    @Path("/contacts")
    @Consumes("application/json;charset=utf-8")
    public List<MassEditExtensionDTO> updateContacts(List<MassEditExtensionDTO> abbreviatedExtensions);

    /**
     * Updates the voicemails of the given extensions.
     * 
     * @param voicemails - A list of abbreviated extension-DTOs with voicemail fields set.
     *                              
     * @return a list of abbreviated extension-DTOs
     *          for all voicemails that could not be updated.                            
     */
    @PUT
    @Path("/voicemails")
    @Consumes("application/json;charset=utf-8")
    public List<MassEditExtensionDTO> updateVoicemails(List<MassEditExtensionDTO> voicemails);
}
