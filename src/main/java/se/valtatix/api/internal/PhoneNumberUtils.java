package se.valtatix.api.internal;

public class PhoneNumberUtils {
	
	/**
	 * Matches by prefix, so any number starting with 112 or 9000 counts as emergency, but 11414
	 * only as an exact match. A null number throws.
	 */
	public static final boolean notEmergencyNumber(String number) {
		if(number.startsWith("112") || number.startsWith("9000") || number.equals("11414")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Order matters: spaces and dashes go first, then "(0)" is dropped before the other
	 * parentheses. Otherwise its 0 would survive. Example: "+46 (0)70-123 45 67" becomes
	 * "+46701234567", then "0046701234567".
	 */
	public static final String humanCallableToCallableAnumber(String number) {
		String _number = number
			.trim()
			.replace(" ", "")
			.replace("-", "")
			.replaceFirst("\\(0\\)", "")
			.replace("(", "")
			.replace(")", "");
		
		if(_number.startsWith("+")) {
			_number = "00" + _number.substring(1);
		}
		
		return _number;
	}
	
	public static final String internationalPhoneNumber(String number) {
		
		// Cleaned first, so "+" has already become "00".
		String _number = humanCallableToCallableAnumber(number);
		
		// A number not already in 00 form loses its first character and gets 0046. Example:
		// "070123" becomes "0046" + "70123".
		if(!_number.startsWith("00")) {
			_number = "0046" + _number.substring(1);
		}
		
		return _number;
	}
	
	/**
	 * Returns null for null input or for anything that fails the check below. Example: "08 123
	 * 456" becomes "+468123456".
	 */
	public static String convertToE164(String number) {
        String e164number = null;

        if (number != null) {
        	// Only whitespace and parentheses are stripped, so a dash makes the number fail the
        	// digit check.
        	String s = number.replaceAll("[\\s\\(\\)]", "");

	        // Needs at least 6 characters: digits only, with an optional leading plus.
	        if (s.length() > 5 && s.matches("^\\+?[0-9]+$")) {
	
	            if (s.startsWith("00")) {
	                e164number = "+" + s.substring(2);
	            } else if (s.startsWith("0")) {
	                e164number = "+46" + s.substring(1);
	            } else if (s.matches("^[1-9][0-9]*$")) {
	                e164number = "+46" + s;
	            } else {
	                // Only an already "+"-prefixed number reaches here and is returned unchanged.
	                e164number = s;
	            }
	        }
        }

        return e164number;
    }
	
		//Regex patterns for every possible combination of caller id numbers in Valtatix.
		public enum ValtatixNumberRegex {
			
			//Swedish, Danish and international analognumbers
			INTERNATIONALANUMBER("(00)[0-9]{9,18}"),
			SWEDISHANUMBER("0[1-9][0-9]{6,18}"),
			DANISHANUMBER("(3[2-689]|4[3-9]|5[4-9]|6[2-69]|7[02-9]|8[026-9]|9[06-9])\\d{6}"),
			DANISHCELLPHONE("(2[0-9]|3[0-1]|4[0-2]|5[0-3]|6[0-1]|71|81|9[1-3])\\d{6}"),
			//Norwegian numbers have no trunk prefix: eight digits, landlines from 2, 3, 5, 6 or 7 and
			//mobiles from 4 or 9, and twelve-digit machine-to-machine numbers from 58 or 59
			NORWEGIANANUMBER("[235-7]\\d{7}"),
			NORWEGIANCELLPHONE("[49]\\d{7}"),
			NORWEGIANMACHINE2MACHINE("5[89]\\d{10}"),
			
			//Phonenumbers that are not analog numbers and are valid caller ids
			SWEDENSPECIFICNUMBERS("112|11414|90[0-9]{3}|1177|118[0-9]{3}|11313|133"),
			DANISHSPECIFICNUMBERS("112|114|10[0-9]{2}|18[0-9]{2}|16[0-9]{3}|116[0-9]{3}"),
			
			//Shortnumbers
			SHORTNUMBER("[0-9]{1,18}"),
			
			//Services
			INACTIVEATENUMBER("#(21|61|67|24)#"),
			/**
			 * Enum constants may only use constants declared above them, so the referenced
			 * patterns must stay earlier in this list.
			 */
			ACTIVATESERVICE("\\*(21|61|67|75|60)\\*("+SWEDISHANUMBER.getRegex()+"|"+DANISHANUMBER.getRegex()+"|"+DANISHCELLPHONE.getRegex()+"|"+SWEDENSPECIFICNUMBERS.getRegex()+"|"+DANISHSPECIFICNUMBERS.getRegex()+")#"),
			LOGOUTCALLGROUP("#75\\*("+SWEDISHANUMBER.getRegex()+"|"+DANISHANUMBER.getRegex()+"|"+DANISHCELLPHONE.getRegex()+"|"+SWEDENSPECIFICNUMBERS.getRegex()+"|"+DANISHSPECIFICNUMBERS.getRegex()+")#"),
			SPECIALNUMBERS("\\*(80|31)\\*"+SWEDISHANUMBER.getRegex()+"|"+DANISHANUMBER.getRegex()+"|"+DANISHCELLPHONE.getRegex()+"|"+SWEDENSPECIFICNUMBERS.getRegex()+"|"+DANISHSPECIFICNUMBERS.getRegex()),
			MOVEONGOINGNUMBER("#("+SWEDISHANUMBER.getRegex()+"|"+DANISHANUMBER.getRegex()+"|"+DANISHCELLPHONE.getRegex()+"|"+SWEDENSPECIFICNUMBERS.getRegex()+"|"+DANISHSPECIFICNUMBERS.getRegex()+")#(|\\*)"),
			BYPASSNUMBERS("\\*(59|60)\\*("+SWEDISHANUMBER.getRegex()+"|"+DANISHANUMBER.getRegex()+"|"+DANISHCELLPHONE.getRegex()+"|"+SWEDENSPECIFICNUMBERS.getRegex()+"|"+DANISHSPECIFICNUMBERS.getRegex()+"|"+SHORTNUMBER.getRegex()+")#"),

			/**
			 * Accepts e.g. "*24*12#" or "*24*12*3#".
			 */
			ACTIVATEPROFILE("(\\*24\\*)[0-9]{1,6}(|\\*[0-9]{1,6})#"),
			
			EMAIL("[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?"),

			FLOWTECHNICAL("^(0989)[0-9]{0,}");
			
			private String regex;

			private ValtatixNumberRegex(String regex) {
				// Each pattern is wrapped in a group, so joining patterns with "|" keeps the
				// alternation inside each one.
				this.regex = "(" + regex + ")";
			}

			public String getRegex() {
				return this.regex;
			}

			public static String getValtatixNumberRegex() {
				String contactedRegex = "";

				for(ValtatixNumberRegex r : ValtatixNumberRegex.values()) {
					// Free-form short numbers, e-mail and FLOWTECHNICAL are left out of the
					// combined caller-id pattern.
					if(!r.equals(SHORTNUMBER) && !r.equals(EMAIL) && !r.equals(FLOWTECHNICAL)) {
						contactedRegex += r.regex + "|";
					}
				}
				// The trailing "|" and the first two characters of the joined text are cut off, so
				// the result depends on which constant is declared first.
				return "(((\\+|" + contactedRegex.substring(2, contactedRegex.length()-1 ) + ")";
			}

			public static String getValidAnumberRegex() {
				return "(" + SWEDISHANUMBER.getRegex() + "|" + DANISHANUMBER.getRegex() + "|" + DANISHCELLPHONE.getRegex() + ")";
			}

			public static String getValidCallableAnumberRegex() {
				return "(" + INTERNATIONALANUMBER.getRegex() + "|" + getValidAnumberRegex() + "|(" + SWEDENSPECIFICNUMBERS.getRegex() + "|" + DANISHSPECIFICNUMBERS.getRegex() + "))";
			}

			public static String getEmailRegex() {
				return "(" + EMAIL.getRegex() + ")";
			}
		}

	/**
	 * A dialled or stored number read in the context of a country (ISO 3166-1 code such as "se",
	 * may be null). Service codes starting with * or # are functions; a national number of a known
	 * country, or one with an international prefix, is E164; other digit strings (short numbers,
	 * national numbers without a country) miss their context; anything else is not a number.
	 */
	public static class ValtatixNumber {

		public enum NumberType {
			E164,
			FUNCTION,
			MISSING_CONTEXT,
			NOT_A_NUMBER
		}

		// ISO code, calling code, trunk prefix and the national number pattern (trunk prefix included)
		// of each known country.
		private static final String[][] COUNTRIES = {
			{ "se", "46", "0", ValtatixNumberRegex.SWEDISHANUMBER.getRegex() },
			{ "dk", "45", "", ValtatixNumberRegex.DANISHANUMBER.getRegex() + "|" + ValtatixNumberRegex.DANISHCELLPHONE.getRegex() },
			{ "no", "47", "", ValtatixNumberRegex.NORWEGIANANUMBER.getRegex() + "|" + ValtatixNumberRegex.NORWEGIANCELLPHONE.getRegex() + "|" + ValtatixNumberRegex.NORWEGIANMACHINE2MACHINE.getRegex() }
		};

		private final String mNumber;
		private final String mCountryCode;
		private final String mNationalNumber;
		private final NumberType mNumberType;

		/**
		 * Example: ("070-123 45 67", "se") gives E164 "+46701234567", national "0701234567" and
		 * country "se"; ("0045 32123456", null) gives "+4532123456", "32123456" and "dk".
		 */
		public ValtatixNumber(String number, String countryCode) {
			String callable = number == null ? "" : humanCallableToCallableAnumber(number);
			String[] country = null;
			String national = null;

			if (callable.matches("[*#][0-9*#]*")) {
				mNumberType = NumberType.FUNCTION;
			} else if (!callable.matches("[0-9]+")) {
				mNumberType = NumberType.NOT_A_NUMBER;
			} else if (callable.matches(ValtatixNumberRegex.INTERNATIONALANUMBER.getRegex())) {
				mNumberType = NumberType.E164;
				for (String[] c : COUNTRIES) {
					if (callable.startsWith("00" + c[1])) {
						country = c;
						national = c[2] + callable.substring(2 + c[1].length());
					}
				}
				callable = "+" + callable.substring(2);
			} else {
				for (String[] c : COUNTRIES) {
					if (c[0].equalsIgnoreCase(countryCode) && callable.startsWith(c[2]) && callable.matches(c[3])) {
						country = c;
					}
				}
				if (country != null) {
					mNumberType = NumberType.E164;
					national = callable;
					callable = "+" + country[1] + callable.substring(country[2].length());
				} else {
					mNumberType = NumberType.MISSING_CONTEXT;
				}
			}

			mNumber = callable;
			mNationalNumber = national;
			mCountryCode = country != null ? country[0] : countryCode;
		}

		/**
		 * The callable form: "+" and the calling code for E164, otherwise the cleaned input.
		 */
		public String getNumber() {
			return mNumber;
		}

		public String getCountryCode() {
			return mCountryCode;
		}

		/**
		 * The national form, with the trunk prefix where the country uses one; null unless the
		 * country is known.
		 */
		public String getNationalNumber() {
			return mNationalNumber;
		}

		public NumberType getNumberType() {
			return mNumberType;
		}
	}
}
