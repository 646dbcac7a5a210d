/*
 * Compares notification settings within each push type: the entry with no profile is the default,
 * and entries with a profile are overrides. getProfilesWithUniqueSetting lists the profiles whose
 * override differs from the default. getNotificationValue picks the setting that applies to one
 * profile.
 */
package se.valtatix.android.otg.utils;

import java.util.LinkedList;
import java.util.List;

import se.valtatix.api.internal.dto.NotificationSettingsDTO;
import se.valtatix.api.internal.dto.PushtypeDTO;
import se.valtatix.api.internal.entity.ProfileEntityKey;

public class NotificationHelper {
    public static List<ProfileEntityKey> getProfilesWithUniqueSetting(List<PushtypeDTO> notifSettingsItems) {
        List<ProfileEntityKey> uniqueRows = new LinkedList<>();

        for (PushtypeDTO pushType : notifSettingsItems) {
            String standardProfileSett = "";
            for (NotificationSettingsDTO notifSetting : pushType.getNotificationSettings()) {
                if (notifSetting.getProfile() == null) {
                    // The four channel flags are joined into one string so that a whole setting is
                    // compared at once. Example: desktop true, email false, mobile true and sms
                    // false give "true;false;true;false;". Only the first entry without a profile
                    // counts.
                    standardProfileSett = String.valueOf((notifSetting.getDesktop())  + ";" + notifSetting.getEmail() + ";" +
                            notifSetting.getMobile() + ";" + notifSetting.getSms() + ";");
                    break;
                }
            }

            for (NotificationSettingsDTO notifSettingItems : pushType.getNotificationSettings()) {
                if (notifSettingItems.getProfile() != null) {
                    String profileSetting = String.valueOf((notifSettingItems.getDesktop()) + ";" + notifSettingItems.getEmail() +
                            ";" + notifSettingItems.getMobile() + ";" + notifSettingItems.getSms() + ";");
                    if (!standardProfileSett.equalsIgnoreCase(profileSetting)) {
                        // Each profile key is collected once across all push types, in the order
                        // it is first found.
                        if (!uniqueRows.contains(notifSettingItems.getProfile().getKey()))
                            uniqueRows.add(notifSettingItems.getProfile().getKey());
                    }
                }
            }
        }

        return uniqueRows;
    }


    /**
     * Returns the entry whose profile key id matches key, otherwise the default entry without a
     * profile, or null when there is neither. A null key yields the default.
     */
    public static NotificationSettingsDTO getNotificationValue(ProfileEntityKey key, PushtypeDTO pushtype) {
        NotificationSettingsDTO notifStandard = null;
        NotificationSettingsDTO notifProfile = null;
        NotificationSettingsDTO result = null;

        for (NotificationSettingsDTO notifSetting : pushtype.getNotificationSettings()) {
            if (notifSetting.getProfile() == null) {
                notifStandard = notifSetting;
            } else {
                // Profiles are matched by numeric id rather than by key equality. The first match
                // ends the loop, since the override takes precedence over any default.
                if (key != null && (notifSetting.getProfile().getKey().getId().intValue() == key.getId().intValue())) {
                    notifProfile = notifSetting;
                    break;
                }
            }
        }

        if (notifProfile != null) {
            result = notifProfile;
        } else {
            if (notifStandard != null)
                result = notifStandard;
        }
        return result;
    }


}
