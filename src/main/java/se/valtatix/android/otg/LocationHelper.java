package se.valtatix.android.otg;

import android.location.Location;

/**
 * Simple helper class that can evaluate whenever a new location is actually "better" than an
 * existing one or not.
 *
 */
public final class LocationHelper {

    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private LocationHelper() { }

    /**
     * Determines whether one Location reading is better than the current Location fix.
     *
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     * @return boolean true if new location is better than existing
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean res = false;
        if (currentBestLocation == null) {
            res = true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Timestamps are in milliseconds, so the window is 120000 ms either way. A delta of
            // exactly 120000 is neither significantly newer nor older.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            if (isSignificantlyNewer) {
                // If the new location is more than two minutes newer, it must be better
                res = true;
            } else if (isSignificantlyOlder) {
                // If the new location is more than two minutes older, it must be worse
                res = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Example: 50 m against 300 m gives a delta of 250, which is significantly less
                // accurate; the new fix is then rejected unless it is over two minutes newer.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    // A more accurate fix wins even when it is up to two minutes older.
                    res = true;
                } else {
                    if (isNewer && !isLessAccurate) {
                        res = true;
                    } else {
                        // A newer fix that is slightly less accurate (delta 1 to 200) is accepted
                        // only when it comes from the same provider.
                        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                            res = true;
                        }
                    }
                }
            }
        }
        return res;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
