/* Stand-in of the switchboard's internal REST API, for tests and the start command: session, customer,
 * push clients, password reset and the full directory, served from the PbxStore. */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;

import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.dto.ContactDTO.ContactDTOType;
import se.valtatix.api.internal.dto.CustomerDTO;
import se.valtatix.api.internal.dto.CustomerMobileSettingDTO;
import se.valtatix.api.internal.dto.DirectoryDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.entity.AccountClientEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.resource.ClientsResource;
import se.valtatix.api.internal.resource.CustomersResource;
import se.valtatix.api.internal.resource.DirectoryResource;
import se.valtatix.api.internal.resource.PasswordResetResource;
import se.valtatix.api.internal.resource.SessionResource;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;

public final class AccountApi
{
	private AccountApi()
	{
	}

	public static class Session implements SessionResource
	{
		private final PbxStore mStore;

		Session(PbxStore store)
		{
			mStore = store;
		}

		@Override
		public SessionDTO getLoggedInSession(RequestConfig include)
		{
			SessionDTO session = new SessionDTO();
			session.setExtension(mStore.view(mStore.me(), include));
			session.setDebugLevelLogging(false);
			return session;
		}

		@Override
		public void logout()
		{
			mStore.logout(mStore.current());
		}
	}

	public static class Customers implements CustomersResource
	{
		private final PbxStore mStore;

		Customers(PbxStore store)
		{
			mStore = store;
		}

		@Override
		public CustomerDTO getLoggedInCustomer()
		{
			return mStore.copy(mStore.data().customer);
		}

		@Override
		public CustomerDTO updateLoggedInCustomer(CustomerDTO customer) { throw new WebApplicationException(501); }
		@Override
		public CustomerDTO updateMobileSettings(CustomerMobileSettingDTO mobileSetting) { throw new WebApplicationException(501); }
	}

	/** Push clients: registered per extension, each given an account client key. */
	public static class Clients implements ClientsResource
	{
		private final PbxStore mStore;

		Clients(PbxStore store)
		{
			mStore = store;
		}

		private List<ClientDTO> clients(ExtensionEntityKey extension)
		{
			mStore.extension(extension);
			return mStore.data().clients.computeIfAbsent(extension.toString(), k -> new ArrayList<>());
		}

		@Override
		public ClientDTO register(ExtensionEntityKey extensionEntityKey, ClientDTO client)
		{
			client.setKey(new AccountClientEntityKey(mStore.nextId()));
			clients(extensionEntityKey).add(client);
			return mStore.copy(client);
		}

		@Override
		public void unregister(ExtensionEntityKey extensionEntityKey, AccountClientEntityKey accountClientEntityKey)
		{
			if (!clients(extensionEntityKey).removeIf(c -> accountClientEntityKey.equals(c.getKey())))
				throw new NotFoundException();
		}

		@Override
		public void update(ExtensionEntityKey extensionEntityKey, ClientDTO client)
		{
			List<ClientDTO> clients = clients(extensionEntityKey);
			clients.set(clients.indexOf(PbxStore.find(clients, client.getKey())), client);
		}
	}

	/** Needs no login. A known user is sent a six-digit PIN (the token the app's reset screen asks for); the reset sets the password it was for. */
	public static class PasswordReset implements PasswordResetResource
	{
		private final PbxStore mStore;

		PasswordReset(PbxStore store)
		{
			mStore = store;
		}

		@Override
		public boolean requestPasswordResetToken(String username, ClientDTO.ClientType clientType)
		{
			if (mStore.user(username) == null)
				return false;
			mStore.data().resetTokens.put(String.format("%06d", ThreadLocalRandom.current().nextInt(1000000)), username);
			return true;
		}

		@Override
		public void resetPassword(String token, String password)
		{
			String username = mStore.data().resetTokens.remove(token);
			if (username == null)
				throw new NotFoundException();
			mStore.user(username).password = password;
		}
	}

	/** Extensions, queues, refers, conferences, shared voicemails and the non-bound contacts the user sees. */
	public static class Directory implements DirectoryResource
	{
		private final PbxStore mStore;

		Directory(PbxStore store)
		{
			mStore = store;
		}

		@Override
		public DirectoryDTO listFullDirectory(RequestConfig rc, EntityFilter filter)
		{
			PbxStore.Data d = mStore.data();
			DirectoryDTO dir = new DirectoryDTO();
			dir.setExtensions(mStore.views(d.extensions, e -> PbxStore.passes(filter, e.getContact()), e -> mStore.view(e, rc)));
			dir.setQueues(mStore.views(d.queues, q -> PbxStore.passes(filter, q.getContact()), q -> mStore.view(q, rc)));
			dir.setRefers(mStore.views(d.refers, r -> PbxStore.passes(filter, r.getContact()), r -> mStore.view(r, rc)));
			dir.setConferences(mStore.views(d.conferences, c -> true, c -> mStore.view(c, rc)));
			dir.setVoicemails(mStore.views(d.voicemails, v -> PbxStore.passes(filter, v.getContact()), v -> mStore.view(v, rc)));
			dir.setContacts(mStore.views(d.contacts, c -> mStore.visible(c) && PbxStore.passes(filter, c)
					&& (c.getType() == ContactDTOType.shared || c.getType() == ContactDTOType.personal), mStore::copy));
			return dir;
		}
	}
}
