/*
 * Holds a profile duration and converts it to and from a semicolon-separated string whose first
 * field picks the kind. The kind is 0 for indefinite, 1 for a fixed span of weeks, days, hours and
 * minutes, and 2 for a relative time given as a day choice plus hours and minutes. parseTimeString
 * builds an instance from such a string, toString writes one back, and
 * ProfileHelper.getReadableTime reads the parsed fields for display.
 */
package se.valtatix.android.otg.utils;

public class ProfileTime {

    public enum ProfileTimeType {
        INDEFINITE,
        RELATIVE,
        FIXED,
        UNKNOWN
    };

    public enum FixedType {
        MONDAY,
        NEXT_WEEKDAY,
        UNKNOWN
    };

    private int weeks;
    private int days;
    private int hours;
    private int minutes;
    private ProfileTimeType profileTimeType;
    private FixedType fixedType;

    /**
     * Type and fixed type start null and the numeric fields start at 0, so any part a string does
     * not supply reads as zero.
     */
    public ProfileTime(){
        profileTimeType = null;
        fixedType = null;
    }

    public int getWeeks() {
        return weeks;
    }

    public void setWeeks(int weeks) {
        this.weeks = weeks;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public ProfileTimeType getProfileTimeType() {
        return profileTimeType;
    }

    public void setProfileTimeType(ProfileTimeType profileTimeType) {
        this.profileTimeType = profileTimeType;
    }

    public FixedType getFixedType() {
        return fixedType;
    }

    public void setFixedType(FixedType fixedType) {
        this.fixedType = fixedType;
    }

    public static ProfileTime parseTimeString(String time){

        // The string must be non-null and hold as many fields as its kind reads, since a missing
        // or non-numeric field throws from array indexing or Integer.parseInt. Example: "2;1;8;30"
        // gives RELATIVE, NEXT_WEEKDAY, 8 hours and 30 minutes.
        String[] parameters = time.split(";");
        ProfileTime profileTime = new ProfileTime();

        //INDEFINITE
        if(parameters[0].equals("0")){

            profileTime.setProfileTimeType(ProfileTimeType.INDEFINITE);
        }
        //FIXED
        else if(parameters[0].equals("1")){

            int weeks   = Integer.parseInt(parameters[1]);
            int days    = Integer.parseInt(parameters[2]);
            int hours   = Integer.parseInt(parameters[3]);
            int minutes = Integer.parseInt(parameters[4]);

            profileTime.setProfileTimeType(ProfileTimeType.FIXED);
            profileTime.setWeeks(weeks);
            profileTime.setDays(days);
            profileTime.setHours(hours);
            profileTime.setMinutes(minutes);
        }
        //RELATIVE
        else if(parameters[0].equals("2")){

            profileTime.setProfileTimeType(ProfileTimeType.RELATIVE);

            // A second field other than 0 or 1 leaves fixedType null.
            if(parameters[1].equals("0")){
                profileTime.setFixedType(FixedType.MONDAY);
            }
            else if(parameters[1].equals("1")){
                profileTime.setFixedType(FixedType.NEXT_WEEKDAY);
            }

            int hours   = Integer.parseInt(parameters[2]);
            int minutes = Integer.parseInt(parameters[3]);
            profileTime.setHours(hours);
            profileTime.setMinutes(minutes);

        }

        // An unrecognised first field returns an instance whose type is still null, not UNKNOWN.
        return profileTime;
    }

    @Override
    public String toString(){

        String ret = null;

        // Returns null when the type is null or UNKNOWN.
        if(profileTimeType == ProfileTimeType.INDEFINITE){

            ret = "0;0;0;0;0;";
        }
        //FIXED
        else if(profileTimeType == ProfileTimeType.FIXED){

            ret = "1;"+weeks+";"+days+";"+hours+";"+minutes;

        }
        //RELATIVE
        else if(profileTimeType == ProfileTimeType.RELATIVE){

            int intFixedType;

            if(fixedType == FixedType.MONDAY){
                intFixedType = 0;
            }
            else{
                // Any fixed type other than MONDAY, null included, is written as 1, so parsing the
                // output gives NEXT_WEEKDAY.
                intFixedType = 1;
            }

            ret = "2;"+intFixedType+";"+hours+";"+minutes;
        }

        return ret;
    }
}
