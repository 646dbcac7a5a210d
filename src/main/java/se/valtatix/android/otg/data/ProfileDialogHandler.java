/*
 * Applies a profile chosen in the profile selection dialog to an extension, a refer or a queue,
 * and creates new profiles. Each dispatchActivateProfile overload follows the same steps. It
 * dismisses the dialog, writes the end time and operator note into the given profile, and queues a
 * SET_PRESENCE request keyed on the target. It then queues a refresh of the matching list. If no
 * dialog was given, or the end time is not after now, it only shows an error toast and sends
 * nothing. createProfile does its service calls on an AsyncTask.
 */
package se.valtatix.android.otg.data;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.dialog.ProfileSelectionDialog;
import se.valtatix.android.otg.fragments.listeners.ProfileSettingsDialogListener;
import se.valtatix.android.otg.utils.StatisticsHelper;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.util.RequestConfig;

public class ProfileDialogHandler implements ProfileSettingsDialogListener {

    private static final Logger LOG = LoggerFactory.getLogger(ProfileDialogHandler.class);

    private Context mContext = null;

    /**
     * Runs every request this class makes, either queued on its thread pool or, in createProfile,
     * called directly on the task's background thread.
     */
    private InternalApiDataService mDataService = null;

    /**
     * When this is null, every dispatchActivateProfile call ends in the error toast.
     */
    private ProfileSelectionDialog mProfileSelectionDialog = null;


    public ProfileDialogHandler(final Context context, final ProfileSelectionDialog profileSelectionDialog, final InternalApiDataService dataService) {
        mProfileSelectionDialog = profileSelectionDialog;
        mDataService = dataService;
        mContext = context;
    }

    @Override
    public void dispatchActivateProfile(final String message, final ExtensionDTO extension, final ProfileDTO profile, final Date activateUntil) {
        LOG.debug("Change profile to Profile: "+profile.getDescription()+" "+((activateUntil != null) ? activateUntil.toGMTString() : "null"));

        // A null end time means the profile stays active until changed; this branch is tested
        // first, so the else-if never calls after on null.
        if(mProfileSelectionDialog != null && activateUntil == null) {
            mProfileSelectionDialog.dismiss();
            profile.setActiveUntil(activateUntil);
            profile.setOperatorNote(message);

            // The third argument is the target key's inner key turned into a string; the full key
            // is also set on the settings, and the profile rides along as append data.
            final RequestSettings settings = new RequestSettings(InternalApiDataService.CacheType.SET_PRESENCE, null, extension.getKey().getKey()+"");
            settings.setKey(extension.getKey());
            settings.setAppendData(profile);

            // Only the extension overload logs statistics: UNTILFURTHERNOTICE here, and DEFAULT
            // for a timed activation.
            StatisticsHelper.logChangeProfileWithName(profile.getDescription(), StatisticsHelper.ProfileDuration.UNTILFURTHERNOTICE);

            mDataService.requestOnThreadPool(settings);

        } else if(mProfileSelectionDialog != null && activateUntil.after(new Date())) {
            // Reached only with a non-null end time; an end one hour ahead passes, while one a
            // minute in the past falls through to the toast.
            mProfileSelectionDialog.dismiss();
            profile.setActiveUntil(activateUntil);
            profile.setOperatorNote(message);

            final RequestSettings settings = new RequestSettings(InternalApiDataService.CacheType.SET_PRESENCE, null, extension.getKey().getKey()+"");
            settings.setKey(extension.getKey());
            settings.setAppendData(profile);

            StatisticsHelper.logChangeProfileWithName(profile.getDescription(), StatisticsHelper.ProfileDuration.DEFAULT);

            mDataService.requestOnThreadPool(settings);
        } else {
            // Also reached whenever the dialog is null, whatever the end time; the return skips
            // the list refresh below.
            Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.presence_settings_active_time_bef_now_err), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // Runs only after a successful branch and refetches the extension list with the LIVE
        // request parameter.
        mDataService.requestOnThreadPool(new RequestSettings(InternalApiDataService.CacheType.EXTENSIONS, false, new RequestConfig(RequestConfig.RequestParam.LIVE), "LIVE", false));
    }


    @Override
    public void dispatchActivateProfile(final String message, final ReferDTO extension, final ProfileDTO profile, final Date activateUntil) {
        LOG.debug("Change profile to Profile: "+profile.getDescription()+" "+((activateUntil != null) ? activateUntil.toGMTString() : "null"));

        // Same branching as the extension overload, without statistics logging.
        if(mProfileSelectionDialog != null && activateUntil == null) {
            mProfileSelectionDialog.dismiss();
            profile.setActiveUntil(activateUntil);
            profile.setOperatorNote(message);

            final RequestSettings settings = new RequestSettings(InternalApiDataService.CacheType.SET_PRESENCE, null, extension.getKey().getKey()+"");
            settings.setKey(extension.getKey());
            settings.setAppendData(profile);
            mDataService.requestOnThreadPool(settings);

        } else if(mProfileSelectionDialog != null && activateUntil.after(new Date())) {
            mProfileSelectionDialog.dismiss();
            profile.setActiveUntil(activateUntil);
            profile.setOperatorNote(message);

            final RequestSettings settings = new RequestSettings(InternalApiDataService.CacheType.SET_PRESENCE, null, extension.getKey().getKey()+"");
            settings.setKey(extension.getKey());
            settings.setAppendData(profile);
            mDataService.requestOnThreadPool(settings);
        } else {
            Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.presence_settings_active_time_bef_now_err), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // Refreshes the refers list with the ALL parameter instead of extensions.
        mDataService.requestOnThreadPool(new RequestSettings(InternalApiDataService.CacheType.REFERS, false, new RequestConfig(RequestConfig.RequestParam.ALL), "ALL", false));
    }


    @Override
    public void dispatchActivateProfile(final String message, final QueueDTO extension, final ProfileDTO profile, final Date activateUntil) {
        LOG.debug("Change profile to Profile: "+profile.getDescription()+" "+((activateUntil != null) ? activateUntil.toGMTString() : "null"));

        // Same branching again, for a queue target.
        if(mProfileSelectionDialog != null && activateUntil == null) {
            mProfileSelectionDialog.dismiss();
            profile.setActiveUntil(activateUntil);
            profile.setOperatorNote(message);

            final RequestSettings settings = new RequestSettings(InternalApiDataService.CacheType.SET_PRESENCE, null, extension.getKey().getKey()+"");
            settings.setKey(extension.getKey());
            settings.setAppendData(profile);
            mDataService.requestOnThreadPool(settings);

        } else if(mProfileSelectionDialog != null && activateUntil.after(new Date())) {
            mProfileSelectionDialog.dismiss();
            profile.setActiveUntil(activateUntil);
            profile.setOperatorNote(message);

            final RequestSettings settings = new RequestSettings(InternalApiDataService.CacheType.SET_PRESENCE, null, extension.getKey().getKey()+"");
            settings.setKey(extension.getKey());
            settings.setAppendData(profile);
            mDataService.requestOnThreadPool(settings);
        } else {
            Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.presence_settings_active_time_bef_now_err), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // Refreshes the queue list with the ALL parameter.
        mDataService.requestOnThreadPool(new RequestSettings(InternalApiDataService.CacheType.QUEUES, false, new RequestConfig(RequestConfig.RequestParam.ALL), "ALL", false));
    }

    @Override
    public void createProfile(final ExtensionEntityKey extensionKey, final ProfileDTO profile) {
        // Both service calls below run on the task's background thread one after the other, so the
        // create finishes before the extension is refetched.
        new AsyncTask<Void, Void, List<ProfileDTO>>() {

            @Override
            protected List<ProfileDTO> doInBackground(Void... params) {
                Utils.getObjectSerializedToString(profile);
                ProfileDTO newProfile = mDataService.createProfile(extensionKey, profile);
                Utils.getObjectSerializedToString(newProfile);
                // Bypasses the cache in both directions for this fetch, and is keyed on the same
                // extension the profile was created for.
                final RequestSettings settings = new RequestSettings(InternalApiDataService.CacheType.EXTENSION, RequestConfig.EVERYTHING, "Profiles");
                settings.setCacheThis(false);
                settings.setFetchFromCache(false);
                settings.setKey(extensionKey);
                mDataService.request(settings);
                // Reads the logged-in extension from the service cache, not the result of the
                // request above.
                final ExtensionDTO extension = mDataService.getCache().getLoggedInExtension();
                return extension.getProfiles();
            }

            // The returned profile list is not used once the task ends.
            @Override
            protected void onPostExecute( List<ProfileDTO> result) {
            }
        }.execute();
    }


}
