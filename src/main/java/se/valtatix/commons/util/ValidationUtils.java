package se.valtatix.commons.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.valtatix.api.internal.PhoneNumberUtils;

/**
 *
 * Utility for validation routines.
 *
 */
public class ValidationUtils {

    /**
     * Not meant to be instantiated outside this package
     */
    ValidationUtils() { }

    public static final boolean validAnumber(String ISO_3166_1_CountryCode, String anumber) {
        boolean valid = false;

        // Country codes are compared case-insensitively; any other country throws rather than
        // returning false, and a null code throws NullPointerException.
        if (ISO_3166_1_CountryCode.equalsIgnoreCase("se")) {
            valid = ValidationUtils.validAnumber(anumber);
        } else if (ISO_3166_1_CountryCode.equalsIgnoreCase("dk")) {
            valid = ValidationUtils.validDanishAnumber(anumber);
        } else if (ISO_3166_1_CountryCode.equalsIgnoreCase("no")) {
            valid = ValidationUtils.validNorwegianAnumber(anumber);
        } else {
            throw new RuntimeException("Did not find validation method for country id " + ISO_3166_1_CountryCode);
        }

        return valid;
    }

    /**
     * Checks if anumber is valid
     *
     * @param anumber
     * @return boolean
     */
    public final static boolean validAnumber(String anumber) {
        Pattern patternObj = Pattern.compile("^" + PhoneNumberUtils.ValtatixNumberRegex.getValidAnumberRegex() + "$");
        Matcher matcherObj = patternObj.matcher(anumber);
        return matcherObj.matches();
    }


    /**
     * Checks if anumber is Danish
     *
     * @param anumber
     * @return boolean
     */
    public final static boolean validDanishAnumber(String anumber) {
        // matches() requires the whole string to match even without anchors; the country prefix
        // 0045 is optional.
        Pattern patternObj = Pattern.compile("(0045)?(" + PhoneNumberUtils.ValtatixNumberRegex.DANISHANUMBER.getRegex() + "|" + PhoneNumberUtils.ValtatixNumberRegex.DANISHCELLPHONE.getRegex() + ")");
        Matcher matcherObj = patternObj.matcher(anumber);
        return matcherObj.matches();
    }


    /**
     * Checks if anumber is Norwegian
     *
     * @param anumber
     * @return boolean
     */
    public final static boolean validNorwegianAnumber(String anumber) {
        // Same structure as the Danish check, with optional prefix 0047 and three accepted number
        // kinds.
        Pattern patternObj = Pattern.compile("(0047)?(" + PhoneNumberUtils.ValtatixNumberRegex.NORWEGIANANUMBER.getRegex() + "|" +
                PhoneNumberUtils.ValtatixNumberRegex.NORWEGIANCELLPHONE.getRegex() + "|" +
                PhoneNumberUtils.ValtatixNumberRegex.NORWEGIANMACHINE2MACHINE.getRegex() + ")");
        Matcher matcherObj = patternObj.matcher(anumber);
        return matcherObj.matches();
    }


    /**
     * Valid e-mail address
     *
     * Checks properly formatted e-mail address
     *
     * @param email	E-mail address to check
     * @return true if properly formatted e-mail address
     *
     */
    public final static boolean validEmail(String email) {
        // The address is lowercased before matching, so the pattern only needs to cover lowercase
        // letters.
        return ((StringUtils.isEmpty(email)) ? false : Pattern.matches("^" + PhoneNumberUtils.ValtatixNumberRegex.getEmailRegex() + "$", email.toLowerCase()));
    }

    public static boolean validRegnr(String countryCode, String regnr) {
        boolean valid = false;
        // Same dispatch as for A-numbers: an unsupported country throws instead of reporting the
        // number as invalid.
        if (countryCode.equalsIgnoreCase("se")) {
            valid = ValidationUtils.validSwedishRegnr(regnr);
        } else if (countryCode.equalsIgnoreCase("dk")) {
            valid = ValidationUtils.validDanishRegnr(regnr);
        } else if (countryCode.equalsIgnoreCase("no")) {
            valid = ValidationUtils.validNorwegianRegnr(regnr);
        } else {
            throw new RuntimeException("Did not find validation method for country id " + countryCode);
        }
        return valid;
    }

    /**
     * Check if regnr is formatted like a swedish social security number
     *
     * @param regnr	The regnr to check
     * @return true if the regnr is properly formatted
     */
    @Deprecated
    public final static boolean validRegnr(String regnr) {
        return ValidationUtils.validSwedishRegnr(regnr);
    }

    public final static boolean validSwedishRegnr(String regnr) {
        boolean result = false;
        if (!StringUtils.isEmpty(regnr)) {
            // Requires exactly six digits, a hyphen and four digits; the Luhn check then runs over
            // the ten digits with the hyphen removed.
            boolean matchesPattern = regnr.matches("^[0-9]{6}\\-[0-9]{4}$");
            if (matchesPattern) {
                result = ValidationUtils.validLuhnString(regnr);		// Also run a luhn check if they look like a valid social security number
            }
        }
        return result;
    }

    public final static boolean validDanishRegnr(String regnr) {
        boolean result = false;
        if (!StringUtils.isEmpty(regnr)) {
            String danishRegnr = regnr.replaceAll("-", "").trim();
            // An all-zero number sums to 0 and would pass the mod 11 check, so it is rejected
            // explicitly. Hyphens are stripped first, so only the 8 digits count toward the
            // length.
            if (!danishRegnr.equals("00000000") && danishRegnr.length() == 8) {
                result = ValidationUtils.validMod11(danishRegnr);
            }
        }
        return result;
    }

    public final static boolean validNorwegianRegnr(String regnr) {
        boolean result = false;
        if (!StringUtils.isEmpty(regnr)) {
            String norwegianRegnr = regnr.replaceAll("-", "").trim();
            // As for Danish numbers, all zeros would pass mod 11 and is excluded; 9 digits are
            // required once hyphens are removed.
            if (!norwegianRegnr.equals("000000000") && norwegianRegnr.length() == 9) {
                result = ValidationUtils.validMod11(norwegianRegnr);
            }
        }
        return result;
    }

    /**
     * Weights run 1, 2, 3, 4, 5, 6, 7 from the rightmost digit, then restart at 2, so nine digits
     * get 1..7, 2, 3. Any non-digit throws NumberFormatException, and an empty string sums to 0
     * and passes.
     */
    public static boolean validMod11(String number) {
        int weight = 1, sum = 0;

        for (int i = number.length(); i > 0; i--) {
            if (weight > 7) {
                weight = 2; // starta om vikten
            }
            int digit = Integer.parseInt(number.substring(i-1, i));
            sum += digit * weight;
            weight++;
        }
        return (sum % 11) == 0;
    }

    public static boolean validLuhnString(String luhn) {
        boolean result = false;
        if (!StringUtils.isEmpty(luhn)) {
            String luhnNbrs = luhn;
            if (luhnNbrs.contains("-")) {
                luhnNbrs = luhnNbrs.replaceAll("-", "");
            }
            if (StringUtils.isNumeric(luhnNbrs)) {
                int luhnSum = ValidationUtils.luhnSummarization(luhnNbrs, false);
                if (luhnSum % 10 == 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Calculates the luhn control digit
     *
     * @param idNumberString
     * @return the control digit
     */
    public static int luhnControlDigit(String idNumberString) {
        // The check digit is not yet part of the string, so the rightmost given digit is doubled,
        // as it would be once the check digit is appended.
        int sum = ValidationUtils.luhnSummarization(idNumberString, true);
        // The outer modulo maps a sum ending in 0 to check digit 0 instead of 10, e.g. sum 37
        // gives 3 and sum 40 gives 0.
        return (10 - (sum % 10)) % 10;
    }

    /**
     * Calculates sum of oddly weighted digits. It adds the digits in the odd or the even places,
     * depending on whether or not the number of digits is odd or even.
     *
     * @param idNumberString
     * @param doubleLastDigit	If true, start with double
     * @return the luhn sum
     */
    private static int luhnSummarization(String idNumberString, boolean doubleLastDigit) {
        int mul = (doubleLastDigit ? 2 : 1);

        int sum = 0;
        // Digits are walked from the right, so the rightmost digit always gets the first weight;
        // mul then alternates 1, 2, 1, 2.
        for (char c : new StringBuilder(idNumberString).reverse().toString().toCharArray()) {
            int i = (c - '0') * mul;
            // A doubled digit above 9 contributes its digit sum, e.g. 7 doubled is 14, which adds
            // 1 + 4 = 5.
            sum += ((i % 10) + i / 10);
            mul = (mul & 1) + 1;
        }
        return sum;
    }

    /**
     * Checks if anumber is validCallable
     *
     * @param anumber
     * @return boolean
     */
    public final static boolean validCallableAnumber(String anumber) {
        return ((StringUtils.isEmpty(anumber)) ? false : Pattern.matches("^" + PhoneNumberUtils.ValtatixNumberRegex.getValidCallableAnumberRegex() + "$", anumber));
    }

    /**
     * Checks if mac is valid
     *
     * @param mac
     * @return boolean
     */
    public final static boolean validMAC(String mac) {
        // Exactly twelve hex digits in either case, with no separators between the pairs.
        Pattern patternObj = Pattern.compile("^([a-f0-9]{2}){6}$", Pattern.CASE_INSENSITIVE);
        Matcher matcherObj = patternObj.matcher(mac);
        return matcherObj.matches();
    }

    /**
     * Checks if an ip is valid
     *
     * @param ip
     * @return boolean
     */
    public final static boolean validIP(String ip) {
        boolean result = false;
        try {
            String[] parts = ip.split("\\.");
            if (parts.length == 4) {
                int c = 0;
                for(String s : parts) {
                    int i = Integer.parseInt(s);
                    // The first octet must be 1 to 255 while the others may be 0 to 255.
                    // Non-numeric parts end up in the catch and give false.
                    if((i < ((c > 0) ? 0 : 1)) || (i > 255)) return result;
                    c++;
                }
                result = true;
            }
        } catch(NumberFormatException e) { }
        return result;
    }

    /**
     * Checks if anumber is valid
     *
     * @param anumber
     * @return boolean
     */
    public final static boolean validHumanCallableAnumber(String anumber) {
        // The human-entered form is converted to callable form before being validated.
        return ((StringUtils.isEmpty(anumber)) ? false : ValidationUtils.validCallableAnumber(PhoneNumberUtils.humanCallableToCallableAnumber(anumber)));
    }

    /**
     * Checks if anumber is valid for being a speeddial
     *
     * @param number
     * @return boolean
     */
    public final static boolean validSpeeddial(String number) {
        // Numbers starting with 133 and emergency numbers cannot be speed dials. A null number
        // throws here, as this check has no null guard.
        return (!number.startsWith("133") && PhoneNumberUtils.notEmergencyNumber(number));
    }

    /**
     * Checks if anumber is a valid human speeddial target
     *
     * @param number
     * @return boolean
     */
    public static boolean validHumanSpeeddialTarget(String number) {
        return ((number == null) ? false : validSpeeddialTarget(PhoneNumberUtils.humanCallableToCallableAnumber(number)));
    }

    public final static boolean validSpeeddialTarget(String nbr) {
        boolean ok = true;
        boolean result = false;
        if (ValidationUtils.validCallableAnumber(nbr)) {
            result = true;

        } else if (nbr != null && (nbr.startsWith("*") || nbr.startsWith("#")) && nbr.length() > 1) {
            String number = nbr;
            // A leading "*#" is dropped as one prefix; otherwise only the single "*" or "#" is
            // dropped.
            if ("*".equals(number.substring(0, 1)) && "#".equals(number.substring(1, 2))) {
                number = number.substring(2);
            } else {
                number = number.substring(1);
            }
            // The next two digits are the service code; an optional trailing "#" is removed, and a
            // code with nothing after it is accepted on its own.
            if (number.matches("^[0-9][0-9].*")) {
                String service = number.substring(0, 2);
                number = number.substring(2);
                if (number.endsWith("#")) {
                    number = number.substring(0, number.length() - 1);
                }
                if (number.length() == 0) {
                    result = true;

                } else if (number.startsWith("*")) {
                    number = number.substring(1);
                    // Service 24 takes a one- or two-digit argument, optionally followed by "*"
                    // and a numeric time of 1 to 4 or 6 digits, where a one-digit time must not be
                    // 0.
                    if ("24".equals(service)) {
                        if (number.matches("^[0-9]{1,2}$")) {
                            result = true;

                        } else if (number.contains("*")) {
                            if (number.split("\\*", 2)[0].matches("[0-9]{1,2}")) {
                                String time = number.split("\\*", 2)[1];
                                if (StringUtils.isNumeric(time)) {
                                    if (time.length() != 1 || time.matches("[1-9]")) {
                                        if ((time.length() > 0 && time.length() <= 6) && time.length() != 5) {
                                            result = ok;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // For other services the part after "*" must itself be a callable number.
                        result = validCallableAnumber(number);
                    }
                }
            }
        }
        return result;
    }

    /**
     *
     *
     * Verifies if an URL format is correct
     *
     * @param url
     * @return true if valid formatted URL, otherwise false
     */
    public static boolean validUrl(String url) {
        boolean validUrl = false;
        try{
            URL u = new URL(url);
            // Only http and https are accepted; any other protocol gives false even when the URL
            // parses.
            if (!(u.getProtocol().equals("http") || u.getProtocol().equals("https"))) {
                return validUrl;
            }
            validUrl = true;
        }
        catch (MalformedURLException e) {
            return false;
        }
        return validUrl;
    }
}
