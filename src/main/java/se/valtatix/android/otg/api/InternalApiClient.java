/*
 * Wraps a RESTEasy JAX-RS client that turns server resource interfaces into typed proxies aimed at
 * mApiUrl. setUpClient registers basic authentication, the JSON and form providers, and two
 * filters that carry the JSESSIONID session cookie between requests, starting from the session id
 * given to the constructor. The fetch methods and the password methods call their proxies
 * synchronously on the caller's thread. execute and requestDirectoryContacts instead run their
 * work in an AsyncTask, and the directory result is stored in a field. setUpClient should run
 * before any request so its registrations apply.
 */
package se.valtatix.android.otg.api;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.NewCookie;

import org.jboss.resteasy.client.jaxrs.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.jboss.resteasy.client.jaxrs.engines.URLConnectionEngine;
import org.jboss.resteasy.plugins.providers.ByteArrayProvider;
import org.jboss.resteasy.plugins.providers.FormUrlEncodedProvider;
import org.jboss.resteasy.plugins.providers.JaxrsFormProvider;
import org.jboss.resteasy.plugins.providers.ServerFormUrlEncodedProvider;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.DirectoryDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.resource.ContactsResource;
import se.valtatix.api.internal.resource.DirectoryResource;
import se.valtatix.api.internal.resource.ExtensionsResource;
import se.valtatix.api.internal.resource.PasswordResetResource;
import se.valtatix.api.internal.resource.QueuesResource;
import se.valtatix.api.internal.resource.RefersResource;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;

@SuppressWarnings("ALL")
public class InternalApiClient {
    /**
     * Shared by every proxy that getResource builds, so the registrations in setUpClient affect
     * all later requests.
     */
    public Client mClient;

    /**
     * Latest session id, written by the response filter and read by the request filter. These
     * filters run on whichever thread makes the request, including AsyncTask threads, so the value
     * is held atomically.
     */
    private final AtomicReference<String> mSessionId = new AtomicReference<String>();

    private final String mApiUrl;
    /**
     * Last directory stored by broadCastAndSetDirectory, written from a background thread.
     */
    DirectoryDTO directory;

    private final static Logger LOG = LoggerFactory.getLogger(InternalApiClient.class);

    /**
     * Subclass it with a concrete type argument, as in new ApiRunnable<DirectoryResource>() {...},
     * so that execute can find which resource proxy to build.
     */
    public abstract static class ApiRunnable<T>
    {
        private Class<T> getType() {
            // Reads the type argument from the anonymous subclass's generic superclass; for the
            // example above it returns DirectoryResource.class. The cast fails if the argument is
            // not a plain class, such as a type variable or a parameterized type.
            return (Class<T>) ((ParameterizedType) this.getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0];
        }
        public abstract void run(T resource);
    }

    /**
     * Uses URLConnectionEngine, so requests go through HttpURLConnection. A null lastSessionId
     * means no cookie is sent until a response sets one.
     */
    public InternalApiClient(String lastSessionId, String apiUrl)
    {
        ResteasyClientBuilder resteasyClientBuilder = new ResteasyClientBuilder();
        URLConnectionEngine urlConnectionEngine = new URLConnectionEngine();
        resteasyClientBuilder.httpEngine(urlConnectionEngine);
        mClient = resteasyClientBuilder.build();
        mApiUrl = apiUrl;
        mSessionId.set(lastSessionId);
    }

    public void setUpClient(String username, String password){
        LOG.debug("InternalApiClient. Authentication", username);
        mClient.register(new BasicAuthentication(username, password));
        mClient.register(ResteasyJackson2Provider.class);
        // Makes the Jackson provider use the ObjectMapper configured in JacksonConfigurator.
        mClient.register(JacksonConfigurator.class);
        mClient.register(new ByteArrayProvider());
        mClient.register(new FormUrlEncodedProvider());
        mClient.register(new JaxrsFormProvider());
        mClient.register(new ServerFormUrlEncodedProvider(true));


        mClient.register(new ClientRequestFilter()
        {
            @Override
            public void filter(ClientRequestContext requestContext) throws IOException
            {
                // Adds the headers only when a session id is known; the first request of a fresh
                // client goes out without them.
                String cookie = mSessionId.get();
                if (cookie != null)
                {
                    // Sends the cookie as "JSESSIONID=<id>". Accept-Language carries the default
                    // locale's country code, so a sv_SE locale sends "SE".
                    requestContext.getHeaders().addAll("Cookie", "JSESSIONID=" + cookie);
                    requestContext.getHeaders().add("Accept-Language", Locale.getDefault().getCountry());
                }
                requestContext.getUri();
            }
        });

        mClient.register(new ClientResponseFilter()
        {
            @Override
            public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException
            {
                // Updates the stored id only when a response carries a JSESSIONID cookie;
                // otherwise the previous id stays in use.
                if(responseContext != null && responseContext.getCookies() != null && responseContext.getCookies().containsKey("JSESSIONID"))
                {
                    mSessionId.set(responseContext.getCookies().get("JSESSIONID").getValue());
                }
            }
        });
    }

    /**
     * Returns at once; the proxy is built and the runnable is run on an AsyncTask background
     * thread, and any result must be handled inside run itself.
     */
    public <T> void execute(final ApiRunnable<T> runnable)
    {
        // The task runs the runnable on a background thread
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            public Void doInBackground(Void... data)
            {
                runnable.run(getResource(mApiUrl, runnable.getType()));
                return null;
            }
        };
        task.execute();
    }

    /**
     * Builds a fresh target and proxy on each call, so it picks up whatever has been registered on
     * mClient by then. The cast holds because mClient comes from ResteasyClientBuilder.
     */
    protected <T> T getResource(String url, Class<T> clazz)
    {
        WebTarget target =  mClient.target(url);
        ResteasyWebTarget resteasyTarget = (ResteasyWebTarget) target;
        return resteasyTarget.proxy(clazz);
    }
    /**
     * Blocks until the server answers, asking for contact, all and live data, filtered to mobile.
     */
    public List<ExtensionDTO> fetchExtensions() {
        ExtensionsResource extensionResource = getResource(mApiUrl, ExtensionsResource.class);
        return extensionResource.getExtensions(new RequestConfig(RequestConfig.RequestParam.CONTACT, RequestConfig.RequestParam.ALL, RequestConfig.RequestParam.LIVE), EntityFilter.MOBILE);
    }

    public List<ReferDTO> fetchRefers() {
        RefersResource referResource = getResource(mApiUrl, RefersResource.class);
        // Same as fetchExtensions but without the LIVE parameter.
        return referResource.getRefers(new RequestConfig(RequestConfig.RequestParam.CONTACT, RequestConfig.RequestParam.ALL), EntityFilter.MOBILE);
    }

    public List<QueueDTO> fetchQueues() {
        QueuesResource queuesResource = getResource(mApiUrl, QueuesResource.class);
        return queuesResource.getQueues(new RequestConfig(RequestConfig.RequestParam.CONTACT, RequestConfig.RequestParam.ALL), EntityFilter.MOBILE);
    }

    /**
     * Asynchronous: the directory appears in the directory field once the background request
     * finishes, and this method itself returns nothing.
     */
    public void requestDirectoryContacts() {

        execute(new ApiRunnable<DirectoryResource>()
        {
            @Override
            public void run(DirectoryResource resource)
            {
                DirectoryResource directoryResource = getResource(mApiUrl, DirectoryResource.class);
                DirectoryDTO directoryDTO = directoryResource.listFullDirectory(new RequestConfig(RequestConfig.RequestParam.CONTACT), EntityFilter.MOBILE);
                broadCastAndSetDirectory(directoryDTO);

            }
        });
    }

    public List<ContactDTO> fetchContacts() {
        ContactsResource contactsResource = getResource(mApiUrl, ContactsResource.class);
        List<ContactDTO> contacts = contactsResource.listContacts();
        return contacts;
    }

    public boolean sendPasswordResetToken(String username) {
        PasswordResetResource passwordResource = getResource(mApiUrl, PasswordResetResource.class);

        // Returns the server's boolean and tags the request as coming from an Android client.
        return passwordResource.requestPasswordResetToken(username, ClientDTO.ClientType.ANDROID);
    }

    public void resetPassword(String token, String password){
        PasswordResetResource passwordResource = getResource(mApiUrl, PasswordResetResource.class);
        passwordResource.resetPassword(token, password);
    }


    public void broadCastAndSetDirectory(DirectoryDTO directory) {
        this.directory = directory;
    }

    /**
     * Returns null when the key or its inner key is missing, or when the call throws
     * NullPointerException or NotFoundException. Other exceptions reach the caller.
     */
    public byte[] fetchAvatarImage(ContactEntityKey contactEntityKey){
        byte[] avatarData = null;

        if (contactEntityKey != null && contactEntityKey.getKey() != null){
            ContactsResource contactsResource = getResource(mApiUrl, ContactsResource.class);
            try{
                avatarData = contactsResource.getAvatarData(contactEntityKey);
            }catch (NullPointerException npex){
                npex.printStackTrace();
            }catch (NotFoundException notFoundException){
                notFoundException.printStackTrace();
            }
        }
        return avatarData;
    }
}
