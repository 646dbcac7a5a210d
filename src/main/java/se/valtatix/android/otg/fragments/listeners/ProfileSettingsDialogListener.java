package se.valtatix.android.otg.fragments.listeners;

import java.util.Date;

import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

/**
 * The three dispatchActivateProfile overloads differ only in their target type, so each caller
 * chooses the overload by the kind of entity the profile is activated on.
 */
public interface ProfileSettingsDialogListener {

    void dispatchActivateProfile(String tag, ExtensionDTO extension, ProfileDTO profile, Date expiresAt);

    void dispatchActivateProfile(String tag, QueueDTO queue, ProfileDTO profile, Date expiresAt);

    void dispatchActivateProfile(String tag, ReferDTO refer, ProfileDTO profile, Date expiresAt);

    void createProfile(ExtensionEntityKey extensionKey, ProfileDTO profile);

}
