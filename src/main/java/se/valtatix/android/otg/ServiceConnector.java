package se.valtatix.android.otg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.api.InternalApiClientService;
import se.valtatix.android.otg.softphone.SoftphoneService;

/**
 * Utility class to bind to both the data service and SIP/softphone services and
 * hand back appropriate references as needed.
 *
 * You must implement {@link #setupComplete()} which will be called by an asynchronous thread
 * once all services have been bound.
 *
 */
public abstract class ServiceConnector {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceConnector.class);

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final AtomicReference<InternalApiDataService> mDataService = new AtomicReference<InternalApiDataService>();
    private final AtomicReference<SoftphoneService> mSoftphoneService = new AtomicReference<SoftphoneService>();
    /**
     * A fresh latch is created for each bind attempt; the connection callbacks count down
     * whichever latch is current.
     */
    private final AtomicReference<CountDownLatch> mConnectionLatch = new AtomicReference<CountDownLatch>();

    private final AtomicBoolean mServicesBound = new AtomicBoolean(false);

    /** The waiter of the bind attempt in progress, or null; guarded by this. */
    private Thread mWaiter;

    private final Context mContext;

    public ServiceConnector(Context context) {
        mContext = context;
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        // One connection object serves both services, so the binder type tells them apart; any
        // other binder is ignored and does not count down.
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (service instanceof InternalApiClientService.InternalApiBinder) {
                mDataService.set((InternalApiDataService) ((InternalApiClientService.InternalApiBinder)service).getService());
                mConnectionLatch.get().countDown();
            } else if (service instanceof SoftphoneService.SoftphoneBinder) {
                mSoftphoneService.set(((SoftphoneService.SoftphoneBinder)service).getService());
                mConnectionLatch.get().countDown();
            }
        }

        // Clears the flag, so a later doBindServices binds again and the getters throw until then.
        public void onServiceDisconnected(ComponentName className) {
            // This should not happen
            mDataService.set(null);
            mSoftphoneService.set(null);
            mServicesBound.set(false);
            LOG.error("Service was disconnected unexpectedly");
        }
    };

    /**
     * A call to this method will asynchronously attempt to bind to all required services (e.g.
     * softphone, data).
     */
    public final synchronized void doBindServices() {
        if (mServicesBound.get()) {
            LOG.warn("Services have already been bound.");
        } else {
            // Count of 2, one per service: each successful connect or failed bind counts down
            // once.
            final CountDownLatch cdl = new CountDownLatch(2);
            mConnectionLatch.set(cdl);
            // Bind each service explicitly; a failed bind counts down so the waiter isn't held up
            if (!mContext.bindService(new Intent(mContext, InternalApiDataService.class), mConnection, Context.BIND_AUTO_CREATE)) {
                LOG.error("Unable to bind to data service");
                cdl.countDown();
            }
            if (!mContext.bindService(new Intent(mContext, SoftphoneService.class), mConnection, Context.BIND_AUTO_CREATE)) {
                LOG.error("Unable to bind to softphone service");
                cdl.countDown();
            }
            // Setup thread that will wait for the countdown latch (or timeout) and call
            // back when done...
            Thread waiter = new Thread() {
                {
                    // Daemon, so the waiter never keeps the process alive.
                    setDaemon(true);
                }
                @Override
                public void run() {
                    try {
                        // On timeout the flag is still set and setupComplete still runs, so a
                        // service that never connected makes its getter throw.
                        if (!cdl.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                            LOG.error("-------x-x-x------- Maximum service wait-time was hit! (dataservice:"+mDataService.get()+"/softphoneservice:"+mSoftphoneService.get()+")");
                        }
                        synchronized (ServiceConnector.this) {
                            if (mWaiter != this) {
                                return;
                            }
                            mWaiter = null;
                            mServicesBound.set(true);
                        }
                        // Runs on this background thread, not the main thread.
                        setupComplete();
                    } catch (InterruptedException e) {
                        // On interrupt the flag stays false and setupComplete is never called.
                        LOG.error("Interrupted while waiting for services to bind", e);
                    }
                }
            };
            mWaiter = waiter;
            waiter.start();
        }
    }

    /**
     * A call to this method will unbind from all services that have been bound.
     */
    public final synchronized void doUnbindServices() {
        if (!mServicesBound.get() && mWaiter == null) {
            LOG.warn("Trying to unbind services that are unbound, this could happen with early application close.");
        } else {
            mWaiter = null;
            // One unbind covers both bindings, because both used the same connection object.
            mContext.unbindService(mConnection);
            mDataService.set(null);
            mSoftphoneService.set(null);
            mServicesBound.set(false);
        }
    }

    /**
     * Get bound data service.
     *
     * @return InternalApiDataService A reference
     */
    public final synchronized InternalApiDataService getDataService() {
        // Both getters throw rather than return null, so callers must wait for setupComplete
        // first.
        if (!mServicesBound.get()) {
            throw new IllegalStateException("Services have not been bound");
        }
        if (mDataService.get() == null) {
            throw new IllegalStateException("Data service has not been bound");
        }
        return mDataService.get();
    }

    /**
     * Get bound softphone service.
     *
     * @return SoftphoneService instance
     */
    public final synchronized SoftphoneService getSoftphoneService() {
        if (!mServicesBound.get()) {
            throw new IllegalStateException("Services have not been bound");
        }
        if (mSoftphoneService.get() == null) {
            throw new IllegalStateException("Softphone service has not been bound");
        }
        return mSoftphoneService.get();
    }

    /**
     * Check if services have been bound.
     *
     * @return boolean true if services have been bound.
     */
    public final boolean hasBoundServices() {
        // Not synchronized; the flag is read atomically, but this call can race with a bind or
        // unbind in progress.
        return mServicesBound.get();
    }

    /* ############################## PUBLIC ABSTRACT METHODS #################################### */

    /**
     * The code to call once all services are bound.
     */
    public abstract void setupComplete();

    /* ############################## [END] PUBLIC ABSTRACT METHODS ############################## */

}
