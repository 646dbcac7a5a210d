/*
 * Shows and edits one queue that arrives as a serialized QueueDTO in the launching intent, while
 * subclasses supply the broadcast receiver, the action bar and the rendering through the abstract
 * hooks. On resume the receiver is registered and the data services are bound if needed. Once they
 * are ready, the GUI is drawn from the intent's queue and a full fetch of that queue is requested
 * on the service thread pool. Each edit (queue fields, member add or remove, member login status)
 * runs in an AsyncTask. The task shows a non-cancelable progress dialog, calls the data service
 * off the UI thread, then redraws through setQueueInfo or shows a failure toast. mQueueDTO is the
 * current queue that these paths read and that subclasses may replace.
 */
package se.valtatix.android.otg.activity.queue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.activity.ValtatixActivity;
import se.valtatix.api.internal.dto.MultitenantQueueDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.QueueMemberDTO;
import se.valtatix.api.internal.entity.QueueEntityKey;
import se.valtatix.api.internal.util.RequestConfig;

public abstract class QueueActivity extends ValtatixActivity {

    private static final Logger LOG = LoggerFactory.getLogger(QueueActivity.class);

    protected QueueDTO mQueueDTO;
    /**
     * Intent extra key for the queue: onCreate casts its value straight to QueueDTO, so launchers
     * must put a QueueDTO (or subclass) here or the cast throws ClassCastException.
     */
    public static final String EXTRA_DATA = "DATA";

    /**
     * Null from a successful unregister in onPause until the next onResume, which builds a new one
     * whenever it finds null.
     */
    protected InternalApiDataReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Serializable data = intent.getSerializableExtra(EXTRA_DATA);
        mQueueDTO = (QueueDTO) data;

        // Created here but only registered in onResume, so no broadcasts are received before the
        // activity is resumed.
        mReceiver = initializeDataReceiver();
    }

    @Override
    protected void onPause() {
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
                // Cleared only after a successful unregister; if unregistering throws, the old
                // instance is kept and onResume registers that same instance again.
                mReceiver = null;
            } catch (RuntimeException runtimeException) {
                LOG.error("Could not unregister receiver", runtimeException);
            }
        }
        // Pairs with startRefresherThread in onResume, so the refresher runs only while the screen
        // is in the foreground.
        stopRefresherThread();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The receiver is dropped in onPause, so recreate it when coming back
        if (mReceiver == null) {
            mReceiver = initializeDataReceiver();
        }
        // Registered for the intent filter built by CacheType, so the receiver hears data-service
        // cache broadcasts until the next onPause.
        registerReceiver(mReceiver, InternalApiDataService.CacheType.genIntentFilter());
        setupDataService();
        // Points the UI thread's context class loader at the loader of this class, so code that
        // resolves classes through the context loader on this thread finds the app's classes.
        Thread.currentThread().setContextClassLoader(QueueActivity.class.getClassLoader());

        startRefresherThread("QueueInfoActivity");
        refreshContext();
        super.onResume();
    }

    /**
     * Called from onCreate and again from onResume whenever onPause dropped the previous receiver,
     * so it may be called several times per activity instance.
     */
    protected abstract InternalApiDataReceiver initializeDataReceiver();

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Non-null here only if onPause did not clear it; an unregister failure is printed and not
        // rethrown, so destruction always completes.
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * With services already bound the GUI is built at once. Otherwise a ServiceConnector is bound,
     * and its setupComplete posts initializeGUI through runOnUiThread so the views are touched on
     * the UI thread whichever thread makes the callback.
     */
    private void setupDataService() {
        if (mServices != null && mServices.hasBoundServices()) {
            initializeGUI();
        } else {
            mServices = new ServiceConnector(getApplicationContext()) {
                @Override
                public void setupComplete() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initializeGUI();
                        }
                    });
                }
            };

            mServices.doBindServices();
        }
    }

    /**
     * Marks the screen online, draws the intent-provided queue, then asks the server for fresh
     * data; the request is not awaited here. mQueueDTO must be non-null at this point, since its
     * key is read.
     */
    private void initializeGUI() {
        updateOfflineStatus(false);
        initActionBar(mQueueDTO, true);
        setQueueInfo(mQueueDTO);
        requestQueue(mQueueDTO.getKey());
    }

    /**
     * Does nothing when the data service is not available. Otherwise it queues a QUEUE request for
     * ALL, CONTACT, LIVE and SETTINGS data for the given key, tagged with this class's canonical
     * name.
     */
    private void requestQueue(QueueEntityKey queueEntityKey) {
        if (getDataService() != null) {
            RequestSettings requestSettings = new RequestSettings(InternalApiDataService.CacheType.QUEUE,
                    new RequestConfig(RequestConfig.RequestParam.ALL, RequestConfig.RequestParam.CONTACT,
                            RequestConfig.RequestParam.LIVE, RequestConfig.RequestParam.SETTINGS),
                    QueueActivity.class.getCanonicalName());

            requestSettings.setKey(queueEntityKey);

            getDataService().requestOnThreadPool(requestSettings);
        }
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // Always reports RESULT_CANCELED with an empty intent, even after edits were saved;
        // callers cannot tell from the result whether anything changed.
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    protected abstract void initActionBar(QueueDTO queueDTO, boolean online);
    protected abstract void setQueueInfo(QueueDTO queueDTO);

    /**
     * Sends the given (possibly key-only) QueueDTO to the server; the server's returned queue is
     * drawn and written to the cache. A null result, whether from a missing data service or a
     * caught exception, ends in the failure toast instead.
     */
    protected void updateQueueDTO(QueueDTO queueDTO) {
        new AsyncTask<QueueDTO,QueueDTO,QueueDTO>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(QueueActivity.this);
                progressDialog.setTitle(getString(R.string.updating_queue));
                progressDialog.setMessage(getString(R.string.loading));
                // Non-cancelable, so the user cannot interact with the screen until onPostExecute
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }

            @Override
            protected QueueDTO doInBackground(QueueDTO... params) {
                QueueDTO resultDTO = null;
                try {
                    if (params != null && params.length > 0 && getDataService() != null) {
                        resultDTO = getDataService().updateQueue(params[0]);
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    LOG.error("UpdateQueue", ex);
                }
                return resultDTO;
            }

            @Override
            protected void onPostExecute(final QueueDTO queueDTO) {
                progressDialog.dismiss();

                if (queueDTO == null) {
                    Toast.makeText(QueueActivity.this, getResources().getString(R.string.failed_to_update_queue), Toast.LENGTH_LONG).show();
                }
                else {
                    setQueueInfo(queueDTO);
                    if (getDataService() != null && queueDTO != null) {
                        // The cache entry is written under a QUEUE request for ALL, CONTACT and
                        // LIVE data, tagged "QueueUpdate", without the SETTINGS parameter that
                        // requestQueue uses.
                        RequestSettings requestSettings = new RequestSettings(InternalApiDataService.CacheType.QUEUE,
                                new RequestConfig(RequestConfig.RequestParam.ALL, RequestConfig.RequestParam.CONTACT,
                                        RequestConfig.RequestParam.LIVE), "QueueUpdate");

                        getDataService().getCache().updateQueue(requestSettings, queueDTO);
                    }
                }
                super.onPostExecute(queueDTO);
            }
        }.execute(queueDTO);
    }


    public enum AlterQueueMemberType {
        ADD, REMOVE;
    }

    /**
     * Runs one service call per user, in list order, on the background thread; each call returns a
     * member list, and only the list from the last call that returned is kept and set on queueDTO.
     * Example: with 3 users the dialog max is 3 and progress goes 1, 2, 3. If the second call
     * throws, the loop stops and the first call's list is shown. If no call returns, including
     * when users is empty, the result is null and the failure toast appears.
     */
    protected void alterQueueMembers(final QueueDTO queueDTO, final List<QueueMemberDTO> users, final AlterQueueMemberType type) {
        new AsyncTask<Void,Integer,List<QueueMemberDTO>>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(QueueActivity.this);
                progressDialog.setTitle(getString(R.string.updating_queue));
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                // The dialog's max equals the user count, matching the one-per-user progress
                // values published below.
                progressDialog.setMax(users.size());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
            }

            @Override
            protected List<QueueMemberDTO> doInBackground(Void ... params) {
                List<QueueMemberDTO> queueMemberDTOS = null;
                try {
                    if (getDataService() != null) {
                        int progress = 0;
                        for (QueueMemberDTO queueMemberDTO : users) {
                            progress++;
                            if (type == AlterQueueMemberType.ADD) {
                                queueMemberDTOS = getDataService().addQueueMember(queueDTO.getKey(), queueMemberDTO);
                            } else if (type == AlterQueueMemberType.REMOVE) {
                                queueMemberDTOS = getDataService().removeQueueMember(queueDTO.getKey(), queueMemberDTO.getKey());
                            }

                            // Published after each user, so the dialog shows the count of users
                            // handled so far.
                            publishProgress(progress);
                        }
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    LOG.error("UpdateQueue", ex);
                }
                return queueMemberDTOS;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                progressDialog.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(final List<QueueMemberDTO> queueMemberDTOS) {
                progressDialog.dismiss();

                if (queueMemberDTOS == null) {
                    Toast.makeText(QueueActivity.this, getResources().getString(R.string.failed_to_update_queue), Toast.LENGTH_LONG).show();
                } else {
                    queueDTO.setQueueMembers(queueMemberDTOS);
                    setQueueInfo(queueDTO);
                }
            }
        }.execute();
    }

    /**
     * Sends one member's new state to the server. On success the login flag is copied onto the
     * matching local members and the queue is redrawn, without a refetch. On any failure a toast
     * is shown and the whole queue is requested again, using the key of mQueueDTO rather than the
     * queueDTO argument.
     */
    protected void alterQueueMemberLoggedInStatus(final QueueDTO queueDTO, final QueueMemberDTO user) {
        new AsyncTask<Void,Void,QueueMemberDTO>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(QueueActivity.this);
                progressDialog.setTitle(getString(R.string.updating_queue));
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
            }

            @Override
            protected QueueMemberDTO doInBackground(Void ... params) {
                try {
                    if (getDataService() != null) {
                        return getDataService().updateQueueMember(queueDTO.getKey(), user.getKey(), user);
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    LOG.error("UpdateQueue", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(final QueueMemberDTO user) {
                progressDialog.dismiss();

                if (user != null) {
                    try {
                        // Update the queue member with the new logged in status until queue-list is refreshed.
                        for (QueueMemberDTO member : queueDTO.getQueueMembers()) {
                            // Local members are matched by extension key against the returned
                            // user's extension key; a null key anywhere throws, and the catch then
                            // reloads the whole queue from the server.
                            if (member.getExtensionKey().getKey().equals(user.getExtensionKey().getKey())) {
                                member.setLoggedIn(user.getLoggedIn());
                            }
                        }
                        setQueueInfo(queueDTO);
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                        Toast.makeText(QueueActivity.this, getResources().getString(R.string.failed_to_update_queue), Toast.LENGTH_LONG).show();
                        // The local copy may now be partly patched, so the queue is reloaded from
                        // the server to restore a consistent view.
                        requestQueue(mQueueDTO.getKey());
                    }
                } else {
                    Toast.makeText(QueueActivity.this, getResources().getString(R.string.failed_to_update_queue), Toast.LENGTH_LONG).show();
                    requestQueue(mQueueDTO.getKey());
                }
            }
        }.execute();
    }

    /**
     * Builds an object of the same kind as the original (multitenant or plain) that carries only
     * the key, so callers can set just the fields they change before passing it to updateQueueDTO.
     */
    protected QueueDTO createEmptyQueueWithKeyFromQueueDTO(QueueDTO original) {
        QueueDTO queueDTO;

        if (original instanceof MultitenantQueueDTO) {
            queueDTO = new MultitenantQueueDTO();
        }
        else {
            queueDTO = new QueueDTO();
        }
        queueDTO.setKey(original.getKey());

        return queueDTO;
    }
}
