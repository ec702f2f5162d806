package com.renrilin.utils;

import com.renrilin.validation.rules.CreditCardRule;
import com.renrilin.validation.rules.EmailRule;
import com.renrilin.validation.rules.PhoneNumberRule;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that read each parameter through getParam and record each failure in errors with
 * the key mapped to itself. A key therefore appears at most once, however many checks fail on it.
 */
public class Validate {


	/**
	 * This is method is called with the presumption that the parameter must be present in the request object
	 * The presence of the parameter is validated but not the value.
	 */
	public static String requiredString(String key, Map params, Map errors) {
    	
		String value = getParam(key, params);
		
		// getParam never returns an empty string, so a missing value and a blank one both arrive
		// here as null.
		if (value == null || value.length() < 1)
			errors.put(key, key);
		
		return value;
    }

	/**
	 * This is method is called with the presumption that the parameter must be present in the request object
	 * The presence and the length of the parameter are validated.
	 */
	public static String requiredString(String key, Map params, Map errors, int minLength, int maxLength) {
    	
		String value = getParam(key, params);
		
		// The bounds are inclusive: with 6,6 only a six-character trimmed value passes. A missing
		// value is an error even when minLength is 0.
		if (value == null || value.length() < minLength || value.length() > maxLength)
			errors.put(key, key);
		
		return value;
    }
	
	/**
	 * This method is called with the presumption that the parameter is NOT mandatory in the request object
	 */
	public static String optionalString(String key, Map params, Map errors) {
    	
		return getParam(key, params);
    }
	
	/**
	 * This method is called with the presumption that the parameter is NOT mandatory in the request object
	 * but may have a length constraint if present.
	 */
	public static String optionalString(String key, Map params, Map errors, int minLength, int maxLength) {
    	
		String value = getParam(key, params);
		
		// Absence is allowed. Only a present value outside the inclusive bounds is an error.
		if (value != null && (value.length() < minLength || value.length() > maxLength))
			errors.put(key, key);
		
		return value;
    }
	
	/**
	 * Returns the parameter value, or the given default value if the parameter is absent.
	 */
	public static String optionalString(String key, String defaultValue, Map params, Map errors) {
    	
		String value = getParam(key, params);
		
		// This overload never records an error. The default replaces an absent or blank value
		// only.
		if (value == null)
			return defaultValue;
		
		return value;
    }
	
	/**
	 * This is method is called with the presumption that the parameter must be present in the request object
	 * The presence of the parameter is validated but not the value.
	 */
	public static boolean requiredBoolean(String key, Map params, Map errors) {
    	
		boolean result = false;
		
		String value = getParam(key, params);
		
		if (value == null)
			errors.put(key, key);
		else {
			// Boolean.valueOf is true only for "true", ignoring case. After the checkbox mapping,
			// "TRUE" and "on" give true, while "yes" or "1" give false and no error is recorded.
			if ("on".equals(value))
				value = "true";			// checkbox values arrive as "on"
			result = Boolean.valueOf(value).booleanValue(); //remember boolean.valueOf does NOT throw exceptions!!
		}
		return result;
    }
	
	/**
	 * This method is called with the presumption that the parameter is NOT mandatory in the request object
	 */
	public static boolean optionalBooleanWithDefault(String key, Map params, Map errors, boolean defaultValue) {
    	
		boolean result = defaultValue;
		
		String value = getParam(key, params);
		
		if (value != null) {
			// Same mapping as requiredBoolean: anything other than "on" or a case-insensitive
			// "true" reads as false without an error.
			if ("on".equals(value))
				value = "true";			// checkbox values arrive as "on"
			
			result = Boolean.valueOf(value).booleanValue(); //remember boolean.valueOf does NOT throw exceptions!!
		}
		return result;
    }
	
	/**
	 * This method is called with the presumption that the parameter is NOT mandatory in the request object
	 */
	public static Boolean optionalBoolean(String key, Map params, Map errors) {
    	
		Boolean result = null;
		
		String value = getParam(key, params);
		
		if (value != null && value.length() > 0) {
			if ("on".equals(value))
				value = "true";			// checkbox values arrive as "on"
			
			result = Boolean.valueOf(value); //remember boolean.valueOf does NOT throw exceptions!!
		}
		return result;
    }
	
	/**
	 * This method is called with the presumption that the parameter must be present in request object
	 * This method will validate only for the presence and validity of the date part and does not check
	 * against rules specifying timestamps.
	 */
	public static Timestamp requiredDate(String key, Map params, Map errors){
		
		return requiredDate(key, "MM/dd/yyyy", params, errors);
	
	}

	/**
	 * This method is called with the presumption that the parameter must be present in request object as well as in
	 * a specified date format.
	 * This method will validate only for the presence and validity of the date part and does not check
	 * against rules specifying timestamps.
	 */
	public static Timestamp requiredDate(String key, String pattern, Map params, Map errors) {
    	
		Date date = null;
		String value = getParam(key, params);
		
		if (value == null) {
			errors.put(key, key);
			return null; // nothing more to be done!
		}
		
		try {
			date = Time.parseDateFromString(pattern, value);
		} 
		catch (Exception e) {
			errors.put(key, key);
		}
		
		Timestamp stamp = null;
		// If parsing failed, the error is already recorded and date is still null, so null is
		// returned.
		if (date != null)
			stamp = new Timestamp(date.getTime());
		
		return stamp;
    }

	/** 
	 * This method is called with the presumption that the parameter is NOT mandatory in request object
	 * This method will validate only for the presence and validity of the date part and does not check
	 * against rules specifying timestamps.
	 */
	public static Timestamp optionalDate(String key, Map params, Map errors) {
	
		return optionalDate(key, "MM/dd/yyyy", params, errors);
	}

	/** 
	 * This method is called with the presumption that the parameter is NOT mandatory in request object
	 * This method will validate only for the presence and validity of the date part and does not check
	 * against rules specifying timestamps.
	 */
	public static Timestamp optionalDate(String key, String pattern, Map params, Map errors) {
	
		String value = getParam(key, params);
		
		if (value == null)
			return null; // nothing to parse and validate
		
		Date date = null;
		
		try {
			date = Time.parseDateFromString(pattern, value);
		} 
		catch (Exception e) {
				// An unparsable value is recorded as an error and also returned as null, so the
				// return value alone cannot tell it apart from an absent parameter.
				errors.put(key, key);
				return null;
		}
		
		Timestamp stamp = null;
		if (date != null)
			stamp = new Timestamp(date.getTime());
		
		return stamp;
	}

	/**
	 * Returns the trimmed string itself, not a parsed time. It returns null both when the
	 * parameter is absent and when it is invalid.
	 */
	public static String optionalTime(String key, Map params, Map errors) {

		String time = null;
		String temp = getParam(key, params);
		
		if (temp != null && temp.length() > 0) {
			try {
				
				// parse the date from the given string assuming if it
				// fails it will throw a ParseException.
				Time.parseDateFromString("HH:mm", temp);
				
				// restriction on the length
				if (temp.length() > 5) { // Length cannot be greater than 5
					// Throwing here reuses the catch below, so a value that is too long is
					// recorded exactly like one that fails to parse. For example, "12:30:45" is
					// rejected even if the parse accepts it.
					throw new Exception("Length cannot be greater than 5");
				}
				
				time = temp;
			}
			catch (Exception e) {
				errors.put(key, key);
			}
		}
		
		return time;
	}

	/** 
	 * This is method is called with the presumption that the parameter must be present in the request object
	 * The validity of the value is checked for.
	 */
	public static int requiredInt(String key, Map params, Map errors) {
    	
		String value = getParam(key, params);
		int result = 0;
		
		try {
			// Integer.parseInt throws NumberFormatException on null, so a missing parameter is
			// recorded through this catch. The method then returns 0, and callers must consult
			// errors rather than the return value.
			result = Integer.parseInt(value);
		} 
		catch (Exception e) {
			errors.put(key, key);
		}
		return result;
    }
	
    public static long requiredLong(String key, Map params, Map errors) {

        String value = getParam(key, params);
        long result = 0;

        try {
            // As with requiredInt, a missing value makes Long.parseLong throw, and the method
            // returns 0 with the error recorded.
            result = Long.parseLong(value);
        } catch (Exception e) {
            errors.put(key, key);
        }

        return result;
    }
    public static Long optionalLong(String key, Map params, Map errors) {

        Long result = null;

        String value = getParam(key, params);

		if (value != null) {
            try {
                result = Long.valueOf(value);
            } catch (Exception e) {
                errors.put(key, key);
            }
        }

		return result;
    }

	/** 
	 * This is method is called with the presumption that the parameter must be present in the request object
	 * The validity of the value is checked for.
	 */
	public static int requiredInt(String key, Map params, Map errors, int min, int max) {
    	
		String value = getParam(key, params);
		int result = 0;
		
		try {
			result = Integer.parseInt(value);
			// Bounds are inclusive, and an out-of-range value is still returned after the error is
			// put.
			if (result < min || result > max) {
				errors.put(key, key);
			}
		} 
		catch (Exception e) {
			errors.put(key, key);
		}
		return result;
    }
	
	/** 
	 * This method is called with the presumption that the parameter is NOT mandatory in the request object
	 * The validity of the value is checked for.
	 */
	public static Integer optionalInt(String key, Map params, Map errors) {
    	
		Integer result = null;
		
		String value = getParam(key, params);
		
		if (value != null) {
			try {
				result = Integer.valueOf(value);
			} 
			catch (Exception e) {
				errors.put(key, key);
			}
		}
		return result;
    }
	
	public static Integer optionalInt(String key, Map params, Map errors, int min, int max) {
    	
		Integer result = null;
		
		String value = getParam(key, params);
		
		if (value != null) {
			try {
				result = Integer.valueOf(value);
				// The parse above has already succeeded, so this call only adds the inclusive
				// range check. Its return value is discarded and result keeps the parsed number
				// even when a range error is recorded.
				requiredInt(key, params, errors, min, max);
			} 
			catch (Exception e) {
				errors.put(key, key);
			}
		}
		return result;
    }
	/** 
	 * This is method is called with the presumption that the parameter must be present in the request object
	 * The validity of the value is checked for.
	 */
	public static double requiredDouble(String key, Map params, Map errors) {
    	
		String value = getParam(key, params);
		double result = 0;
		
		try {
			result = Double.parseDouble(value);
		} 
		catch (Exception e) {
			errors.put(key, key);
		}
		return result;
    }
	
	/** 
	 * This method is called with the presumption that the parameter is NOT mandatory in the request object
	 * The validity of the value is checked for.
	 */
	public static Double optionalDouble(String key, Map params, Map errors) {
    	
		Double result = null;
		
		String value = getParam(key, params);
		
		if (value != null) {
			try {
				result = Double.valueOf(value);
			} 
			catch (Exception e) {
				errors.put(key, key);
			}
		}
		return result;
    }
	
	/** 
	 * This is method is called with the presumption that the parameter must be present in the request object
	 * The validity of the value is checked for.
	 */
	public static float requiredFloat(String key, Map params, Map errors, float min, float max) {
    	
		String value = getParam(key, params);
		float result = 0;
		
		try {
			result = Float.parseFloat(value);
			// Bounds are inclusive. An out-of-range value is returned along with the recorded
			// error.
			if (result < min || result > max) {
				errors.put(key, key);
			}
		} 
		catch (Exception e) {
			errors.put(key, key);
		}
		return result;
    }
	
	/** 
	 * This method is called with the presumption that the parameter is NOT mandatory in the request object
	 * The validity of the value is checked for.
	 */
	public static Float optionalFloat(String key, Map params, Map errors) {
    	
		Float result = null;
		
		String value = getParam(key, params);
		
		if (value != null) {
			try {
				result = Float.valueOf(value);
			} 
			catch (Exception e) {
				errors.put(key, key);
			}
		}
		return result;
    }
	
	/**
	 * Retrieves the value corresponding to the given key from the params map.
	 * If the value is an object array then a string version of the array is returned,
	 * otherwise toString is called on the object. The value is trimmed and empty values become null.
	 */
	public static String getParam(String key, Map params) {
		Object o = params.get(key);
		String value = null;
        // Array values are flattened to their comma-joined elements before trimming, so the
        // checks below see one string per key.
        if (o instanceof Object[]) {
            value = LangUtils.toString(LangUtils.toCollection((Object[]) o));
        } else {
        value = (o != null) ? o.toString() : null;
        }
			
		// Trimming and then turning an empty result into null means every caller sees a blank or
		// whitespace-only value exactly as if the key were absent.
		if (value != null) {
			value = value.trim();
			
			//convert empty strings to null
			if (value != null && value.length() == 0) {
				value = null;
			}
		}
		
		return value;
	}

    
    /**
	 * This is method is called with the presumption that the parameter must be present in the request object
	 * The presence of the parameter and the validity of the phone number are validated.
	 */
	public static String requiredPhoneNumber(String key, Map params, Map errors) {
    	
		// A missing number is already recorded by requiredString, so the phone rule only runs on a
		// present value.
		String phoneNumber = Validate.requiredString(key, params, errors);
		
		if (phoneNumber != null && !PhoneNumberRule.isValidNumber(phoneNumber)) {
				errors.put(key, key);
		}
		return phoneNumber;
    }
    
    
    public static String requiredEmailAddress(String key, Map params, Map errors) {
    	
		String email = Validate.requiredString(key, params, errors);
		
		if (email != null) {
			if (!EmailRule.isValidEmail(email)) {
				errors.put(key, key);
			}
		}
		else {
			// requiredString has already put this key. Putting it again leaves a single entry.
			errors.put(key, key);
		}
		return email;
    }

    public static String requiredCreditCardNumber(String key, Map params, Map errors) {
    	
    	String number = Validate.requiredString(key, params, errors);
		
		if (number != null && !CreditCardRule.isValidNumber(number)) {
			errors.put(key, key);
		}
		
		return number;
    }
    
    public static String requiredCreditCardExpireDate(String key, Map params, Map errors, String pattern) {
    	
		String exp = Validate.requiredString(key, params, errors);
		
		if (exp != null && !CreditCardRule.isValidExpiration(exp, pattern)) {
			errors.put(key, key);
		}
		
		return exp;
    }
    
    public static String requiredCreditCardType(String key, Map params, Map errors, String number, String[] validTypes) {

		String type = Validate.requiredString(key, params, errors);
		
		// number comes from the caller rather than from params. isValidType also applies the
		// length, prefix and mod 10 checks for each card type.
		if (type != null && !CreditCardRule.isValidType(number, type, validTypes)) {
			errors.put(key, key);
		}
    	
		return type;
    }




    /**
     * Manual check of the string bounds. Each case prints the expected error count beside
     * errors.size(), and both maps are cleared so counts do not carry over between cases.
     */
    public static void main(String[] args){
        HashMap errors = new HashMap();
        HashMap params = new HashMap();
        String key = "testString";
        String result = "";
        //testing each of the required/optionals
        params.put("testString", "123456");
        result = Validate.requiredString("testString", params, errors, 6,6);
        System.out.println("Testing required string w/ min and max : expected error count: 0; actual="+errors.size()+"; result="+result);
        errors.clear();
        params.clear();
        params.put("testString", "12345");
        result = Validate.requiredString("testString", params, errors, 6,6);
        System.out.println("Testing required string w/ min and max : expected error count: 1; actual="+errors.size()+"; result="+result);
        errors.clear();
        params.clear();
        params.put("testString", "123456");
        result = Validate.optionalString("testString", params, errors, 6,6);
        System.out.println("Testing optional string w/ min and max : expected error count: 0; actual="+errors.size()+"; result="+result);
        errors.clear();
        params.clear();
        result = Validate.optionalString("testString", params, errors, 6,6);
        System.out.println("Testing optional string w/ min and max : expected error count: 0; actual="+errors.size()+"; result="+result);
        errors.clear();
        params.clear();
        params.put("testString", "12345");
        result = Validate.optionalString("testString", params, errors, 6,6);
        System.out.println("Testing optional string w/ min and max : expected error count: 1; actual="+errors.size()+"; result="+result);
        
        
        
    }

	/**
	 * The text without its control characters (line ends, tabs...) and surrounding spaces; null gives "".
	 */
	public static String filter(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (!Character.isISOControl(c)) {
				sb.append(c);
			}
		}
		return sb.toString().trim();
	}
}
