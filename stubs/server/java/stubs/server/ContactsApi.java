/* Stand-in of the switchboard's internal REST API, for tests and the start command: contacts (the phone
 * book the user sees, number lookup, editing, avatars), served from the PbxStore. */
package stubs.server;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;

import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ContactDTO.ContactDTOType;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.resource.ContactsResource;

public class ContactsApi implements ContactsResource
{
	private final PbxStore mStore;

	ContactsApi(PbxStore store)
	{
		mStore = store;
	}

	/** Colleagues (bound), shared contacts and the user's own personal ones. */
	@Override
	public List<ContactDTO> listContacts()
	{
		return mStore.views(mStore.allContacts(), c -> mStore.visible(c)
				&& (c.getType() == ContactDTOType.bound || c.getType() == ContactDTOType.shared || c.getType() == ContactDTOType.personal), mStore::copy);
	}

	@Override
	public List<ContactDTO> listContactsByType(ContactDTOType contactType, boolean sharedOperator)
	{
		return mStore.views(mStore.allContacts(), c -> mStore.visible(c) && c.getType() == contactType, mStore::copy);
	}

	@Override
	public ContactDTO getContactUsingEntityKey(ContactEntityKey contactEntityKey)
	{
		return mStore.copy(mStore.contact(contactEntityKey));
	}

	/** Every visible contact, global directory entries included, that has the number. */
	@Override
	public List<ContactDTO> lookupContactsUsingNumber(String number)
	{
		return mStore.views(mStore.allContacts(), c -> mStore.visible(c) && c.getType() != ContactDTOType.hidden && PbxStore.hasNumber(c, number), mStore::copy);
	}

	/** Keeps the editable fields sent (e-mail, department, company, address, description, keywords); numbers stay. */
	@Override
	public ContactDTO updateContact(ContactDTO contact)
	{
		ContactDTO c = mStore.contact(contact.getKey());
		if (!Boolean.TRUE.equals(c.getEditable()))
			throw new WebApplicationException(403);
		c.setEmail(contact.getEmail());
		c.setDepartment(contact.getDepartment());
		c.setCompanyName(contact.getCompanyName());
		c.setAddress(contact.getAddress());
		c.setPostalcode(contact.getPostalcode());
		c.setCity(contact.getCity());
		c.setCountry(contact.getCountry());
		c.setDescription(contact.getDescription());
		c.setKeywords(contact.getKeywords());
		c.setLastUpdate(new Date());
		return mStore.copy(c);
	}

	@Override
	public byte[] getAvatarData(ContactEntityKey contactEntityKey)
	{
		mStore.contact(contactEntityKey);
		byte[] avatar = mStore.data().avatars.get(contactEntityKey.toString());
		if (avatar == null)
			throw new NotFoundException();
		return avatar;
	}

	@Override
	public ContactDTO updateAvatarWithData(ContactEntityKey contactEntityKey, byte[] body)
	{
		ContactDTO c = mStore.contact(contactEntityKey);
		mStore.data().avatars.put(contactEntityKey.toString(), body);
		c.setAvatarResource("contacts/" + contactEntityKey + "/avatar");
		c.setLastUpdate(new Date());
		return mStore.copy(c);
	}

	@Override
	public ContactDTO deleteAvatar(ContactEntityKey contactEntityKey)
	{
		ContactDTO c = mStore.contact(contactEntityKey);
		mStore.data().avatars.remove(contactEntityKey.toString());
		c.setAvatarResource(null);
		c.setLastUpdate(new Date());
		return mStore.copy(c);
	}

	@Override
	public List<ContactDTO> collectContactsFromFile(String encoding, String fileType, InputStream inputStream) { throw new WebApplicationException(501); }
	@Override
	public ContactDTO createContact(ContactDTO contact) { throw new WebApplicationException(501); }
	@Override
	public List<ContactDTO> createContacts(List<ContactDTO> contacts) { throw new WebApplicationException(501); }
	@Override
	public void deleteContactUsingEntityKey(ContactEntityKey contactEntityKey) { throw new WebApplicationException(501); }
	@Override
	public ContactDTO updateAvatarWithFacebook(ContactEntityKey contactEntityKey, String body) { throw new WebApplicationException(501); }
}
