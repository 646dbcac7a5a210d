/* Stand-in of the switchboard's internal REST API, for tests and the start command: serves the JAX-RS
 * resources of se.valtatix.api.internal.resource over HTTPS on the loopback (port 443, context
 * /api/internal) with RESTEasy's jdk-http server, logs users in with HTTP Basic or a JSESSIONID
 * session cookie, and serves the sound files of the www1 hosts. Data lives in a PbxStore. */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;

import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;
import org.jboss.resteasy.plugins.server.sun.http.HttpContextBuilder;

import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.api.JacksonConfigurator;
import se.valtatix.api.internal.entity.EntityKey;

public class PbxServer
{
	public static final String CONTEXT_PATH = "/api/internal";
	public static final String SESSION_COOKIE = "JSESSIONID";
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	private static PbxServer sInstance;

	private final PbxStore mStore;
	private final HttpsServer mHttpsServer;
	private final ExecutorService mExecutor;

	private PbxServer(PbxStore store, HttpsServer httpsServer, ExecutorService executor)
	{
		mStore = store;
		mHttpsServer = httpsServer;
		mExecutor = executor;
	}

	/**
	 * Starts the server once and returns the running instance. A server started by this class in another
	 * class loader of the JVM (another Robolectric sandbox) is stopped first, so port 443 has one owner
	 * and store() gives objects of the caller's own classes.
	 */
	public static synchronized PbxServer start()
	{
		if (sInstance != null)
			return sInstance;
		try
		{
			synchronized (System.getProperties())
			{
				Object other = System.getProperties().remove(PbxServer.class.getName());
				if (other instanceof AutoCloseable)
					((AutoCloseable) other).close();
			}
			PbxStore store = new PbxStore();
			HttpsServer https = HttpsServer.create(new InetSocketAddress(address(), 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			// One thread serves all requests in turn, so the store needs no locking.
			ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "pbx-stand-in");
				t.setDaemon(true);
				return t;
			});
			https.setExecutor(executor);

			HttpContextBuilder api = new HttpContextBuilder();
			api.setPath(CONTEXT_PATH);
			api.getDeployment().getProviders().addAll(Arrays.asList(new ResteasyJackson2Provider(), new JacksonConfigurator(), new AuthFilter(store), new KeyParams()));
			api.getDeployment().getResources().addAll(Arrays.asList(
					new AccountApi.Session(store), new AccountApi.Customers(store), new AccountApi.Clients(store),
					new AccountApi.PasswordReset(store), new AccountApi.Directory(store),
					new ExtensionsApi.Extensions(store), new ExtensionsApi.Profiles(store),
					new PbxApi.Queues(store), new PbxApi.Refers(store), new PbxApi.Conferences(store),
					new PbxApi.Voicemails(store), new PbxApi.Sounds(store),
					new ContactsApi(store), new ChatsApi.Chats(store), new ChatsApi.Attachments(store)));
			api.bind(https);
			https.createContext("/", exchange -> serveSound(store, exchange));
			https.start();
			sInstance = new PbxServer(store, https, executor);
			AutoCloseable stopper = PbxServer::stop;
			System.getProperties().put(PbxServer.class.getName(), stopper);
			return sInstance;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Could not start the switchboard stand-in on the loopback port 443", e);
		}
	}

	/** The address the run's hosts file gives the app's API host: a loopback address of this machine. */
	private static InetAddress address() throws Exception
	{
		return InetAddress.getByName(new URI(InternalApiDataService.BASE_API_LOCATION).getHost());
	}

	/** The data the server holds, for tests to inspect or change. */
	public PbxStore store()
	{
		return mStore;
	}

	/** Drops all changes and sessions and reloads the seed. */
	public void reset()
	{
		mStore.reset();
	}

	/** Stops the running server, if any; a later start() begins again from the seed. */
	public static synchronized void stop()
	{
		if (sInstance != null)
		{
			sInstance.mHttpsServer.stop(0);
			sInstance.mExecutor.shutdown();
			sInstance = null;
		}
	}

	public static void main(String[] args)
	{
		start();
		System.out.println("Switchboard stand-in listening on https://" + sInstance.mHttpsServer.getAddress().getAddress().getHostAddress() + ":443" + CONTEXT_PATH);
	}

	private static SSLContext sslContext() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = PbxServer.class.getResourceAsStream("/pbx-server.p12"))
		{
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** The www1 hosts: a GET on a sound's playback path returns its audio; no login needed. */
	private static void serveSound(PbxStore store, HttpExchange exchange) throws IOException
	{
		byte[] audio = "GET".equals(exchange.getRequestMethod()) ? store.soundAudio(exchange.getRequestURI().getPath()) : null;
		if (audio == null)
		{
			exchange.sendResponseHeaders(404, -1);
		}
		else
		{
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(audio);
			}
		}
		exchange.close();
	}

	/**
	 * Login. Basic credentials, when sent, must match a user (else 401; a blocked user gets 403); a valid JSESSIONID cookie of
	 * the same user keeps that session, otherwise a new session is opened and its cookie set. Without
	 * Basic credentials a valid session cookie is enough. The password reset needs no login.
	 */
	public static class AuthFilter implements ContainerRequestFilter, ContainerResponseFilter
	{
		private final PbxStore mStore;
		/** The id of a session opened by this request; thread-bound, as this server shares exchange attributes. */
		private final ThreadLocal<String> mNewSession = new ThreadLocal<>();

		AuthFilter(PbxStore store)
		{
			mStore = store;
		}

		@Override
		public void filter(ContainerRequestContext request)
		{
			mStore.setCurrent(null);
			mNewSession.remove();
			if (request.getUriInfo().getPath().matches("/?passwordreset.*"))
				return;
			Cookie cookie = request.getCookies().get(SESSION_COOKIE);
			String cookieId = cookie == null ? null : cookie.getValue();
			String authorization = request.getHeaderString(HttpHeaders.AUTHORIZATION);
			PbxStore.Session session = mStore.login(authorization, cookieId);
			if (session == null)
			{
				request.abortWith(Response.status(Response.Status.UNAUTHORIZED).header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"switchboard\"").build());
				return;
			}
			if (session.user.blocked)
			{
				request.abortWith(Response.status(Response.Status.FORBIDDEN).build());
				return;
			}
			mStore.setCurrent(session);
			if (!session.id.equals(cookieId))
				mNewSession.set(session.id);
		}

		@Override
		public void filter(ContainerRequestContext request, ContainerResponseContext response)
		{
			String id = mNewSession.get();
			mNewSession.remove();
			if (id != null)
				response.getHeaders().add(HttpHeaders.SET_COOKIE, new NewCookie(SESSION_COOKIE, id, CONTEXT_PATH, null, null, NewCookie.DEFAULT_MAX_AGE, true));
		}
	}

	/**
	 * Entity keys in paths and queries are read with their fromString; an empty value (a query
	 * parameter the client left out, e.g. "since") gives null rather than a failed conversion.
	 */
	public static class KeyParams implements ParamConverterProvider
	{
		@Override
		@SuppressWarnings("unchecked")
		public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations)
		{
			if (!EntityKey.class.isAssignableFrom(rawType))
				return null;
			return new ParamConverter<T>()
			{
				@Override
				public T fromString(String value)
				{
					if (value == null || value.isEmpty())
						return null;
					try
					{
						return (T) rawType.getMethod("fromString", String.class).invoke(null, value);
					}
					catch (InvocationTargetException e)
					{
						throw new javax.ws.rs.NotFoundException(e.getCause().getMessage());
					}
					catch (ReflectiveOperationException e)
					{
						throw new IllegalStateException(e);
					}
				}

				@Override
				public String toString(T value)
				{
					return value.toString();
				}
			};
		}
	}
}
