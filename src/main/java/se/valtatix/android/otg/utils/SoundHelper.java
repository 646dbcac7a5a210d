/*
 * Tells a profile that forwards calls apart from one that plays a recorded sound, by checking
 * whether its call-forwarding redirect number starts with PROFILESOUNDPREFIX. The digits after
 * that prefix are the recording PIN: getPIN strips the prefix, getNumberFromPin adds it back, and
 * getSound finds the SoundDTO whose recording PIN matches.
 */
package se.valtatix.android.otg.utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.SoundDTO;

public class SoundHelper {

    public static final String PROFILESOUNDPREFIX = "0046913582599";
    private static final Logger LOG = LoggerFactory.getLogger(SoundHelper.class);


    public static String getPIN(ProfileDTO profile){
        String ret = "";
        if(!SoundHelper.isForward(profile)){
            // Runs only after isForward has found a redirect number starting with the prefix, so
            // substring removes exactly the prefix; a forwarding profile gets an empty string.
            ret = profile.getCallForwarding().getRedirect().getNumber().substring(PROFILESOUNDPREFIX.length());
            LOG.debug("pin = "+ret);
        }

        return ret;
    }

    public static String getNumberFromPin(String pin){
        return  PROFILESOUNDPREFIX + pin;
    }

    public static SoundDTO getSound(String PIN, List<SoundDTO> sounds){
        LOG.debug("Searching for PIN="+PIN);

        SoundDTO ret = null;
        // Linear search returning the first sound with an equal recording PIN, or null when none
        // matches; each sound's recording PIN must be non-null since equals is called on it.
        for(SoundDTO sound : sounds){
            LOG.debug("Name="+sound.getName()+" PATH="+sound.getPath()+" Desc="+sound.getDescription()+" URL="+sound.getPlaybackURL()+" PIN="+sound.getRecordingPIN());
            if(sound.getRecordingPIN().equals(PIN)) {
                LOG.debug("Found it = "+sound.getName());
                ret = sound;
                break;
            }
        }
        return ret;
    }

    // Checks if user is forwarding or using a sound
    public static boolean isForward(ProfileDTO profile) {
        // With no call forwarding, no redirect or no redirect number, the profile counts as
        // forwarding.
        boolean ret = true;

        if((profile.getCallForwarding() != null) && (profile.getCallForwarding().getRedirect() != null) && (profile.getCallForwarding().getRedirect().getNumber() != null)) {
            String number = profile.getCallForwarding().getRedirect().getNumber();
            LOG.debug("Number = "+number);
            if (number.startsWith(PROFILESOUNDPREFIX)) {
                LOG.debug("It starts with "+PROFILESOUNDPREFIX);
                ret = false;
            } else {
                LOG.debug("Something is wrong " + number);
            }
        }
        return ret;
    }
}
