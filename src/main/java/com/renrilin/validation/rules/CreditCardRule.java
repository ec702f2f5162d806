/*
 * Checks credit card data: a mod 10 checksum over the digits, a card type against an allowed list
 * plus that type's length and leading digits, and an expiration string against the current time.
 * The three-argument isValidType runs the two-argument list check first and then calls
 * isValidNumber as the last step of each known-type branch. Rejections return false; isValidType
 * and isValidExpiration also log the reason. All methods are static and share only the logger.
 */
package com.renrilin.validation.rules;

import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Determines if a variable is valid based on the logic of a Credit Card number.
 */
public class CreditCardRule {
	/**
	 * Rejection messages are logged at FINEST, so they appear only when this logger's level is set
	 * that low.
	 */
	private static final Logger log = Logger.getLogger(CreditCardRule.class.getName());
	
	/**
	 * Compared with case-sensitive equals both against the caller's validTypes entries and to
	 * choose a branch in isValidType.
	 */
	public static final String VISA_TYPE_CODE = "VI";
	public static final String MASTER_CARD_TYPE_CODE = "MC";
	public static final String AMERICAN_EXPRESS_TYPE_CODE = "AX";
	public static final String DISCOVER_TYPE_CODE = "DI";
	/**
	 * Patterns a caller can pass to isValidExpiration, for two- or four-digit years.
	 */
	public static final String EXPIRATION_SHORT_PATTERN = "MMyy";
	public static final String EXPIRATION_LONG_PATTERN = "MMyyyy";
	
	/**
	 * Example: for "79927398713" the doubled digits 1,8,3,2,9 become 2,16,6,4,18, whose digit sums
	 * total 28; the undoubled digits 3,7,9,7,9,7 total 42; 70 % 10 == 0, so it is valid.
	 */
	public static boolean isValidNumber(String number) {
		int originalSum = 0, checkSum = 0;
		try {
			//step 1 - create array of digits, double digits in each second portion of an iteration and drop the last digit
			ArrayList checkNumbers = new ArrayList();
			int cardLength = number.length();
			// Starting at the second-to-last character keeps the last (check) digit out of the
			// doubled set, counting from the right whatever the length.
			for (int i = cardLength-2; i >= 0; i -= 2) {
				checkNumbers.add(new Integer((Integer.parseInt("" + number.charAt(i)) * 2)));
			}
			//step 2 - add digits to start at last digit, going backwards
			checkSum = 0;
			for (int iCount=0; iCount <= checkNumbers.size()-1; iCount++) {
				int count = 0;
				Integer currentNumber = (Integer) checkNumbers.get(iCount);
				// A doubled digit is at most 18, so adding its decimal digits turns, for example,
				// 16 into 7.
				if (currentNumber.intValue() > 9) {
					int _numLength = currentNumber.toString().length();
					for (int x=0; x < _numLength; x++) {
						count += Integer.parseInt("" + currentNumber.toString().charAt(x));
					}
				} else {
					count = currentNumber.intValue();
				}
				checkSum += count;
			}
			originalSum = 0;
			for (int y=cardLength-1; y >= 0; y -= 2) {
				originalSum += Integer.parseInt("" + number.charAt(y));
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return ((originalSum + checkSum) % 10 == 0);
	}
	
	public static boolean isValidType(String number, String type, String[] validTypes) {
		
		if ((number == null) || (number.length() == 0)) {
			log.finest("Invalid credit card number, missing number.");
			return false;
		}
		if ((type == null) || (type.length() == 0)) {
			log.finest("Invalid credit card type, missing type.");
			return false;
		}
		
		//first check against valid types
		if (!isValidType(type, validTypes)) {
			return false;
		}
		
		// A type in the list but not one of these four codes skips every length, prefix and
		// checksum test and returns true.
		if (type.equals(MASTER_CARD_TYPE_CODE)) {		//MASTER CARD
			if (number.length() != 16) {
				log.finest("Invalid credit card length.");
				return false;
			}
			if (!number.startsWith("5")) {
				log.finest("Invalid credit card. Starts with wrong digits.");
				return false;
			}
			if (!isValidNumber(number)) {
				log.finest("Invalid credit card. Failed mod 10 check.");
				return false;
			}
		} else if (type.equals(VISA_TYPE_CODE)) {	//VISA
			if ((number.length() != 16) && (number.length() != 13)) {
				log.finest("Invalid credit card length.");
				return false;
			}
			if (!number.startsWith("4")) {
				log.finest("Invalid credit card. Starts with wrong digits.");
				return false;
			}
			if (!isValidNumber(number)) {
				log.finest("Invalid credit card. Failed mod 10 check.");
				return false;
			}
		} else if (type.equals(AMERICAN_EXPRESS_TYPE_CODE)) {	//AMERICAN EXPRESS
			if (number.length() != 15) {
				log.finest("Invalid credit card length.");
				return false;
			}
			if (!number.startsWith("3")) {
				log.finest("Invalid credit card. Starts with wrong digits.");
				return false;
			}
			if (!isValidNumber(number)) {
				log.finest("Invalid credit card. Failed mod 10 check.");
				return false;
			}
		} else if (type.equals(DISCOVER_TYPE_CODE)) {	//DISCOVER
			if (number.length() != 16) {
				log.finest("Invalid credit card length.");
				return false;
			}
			if (!number.startsWith("6011")) {
				log.finest("Invalid credit card. Starts with wrong digits.");
				return false;
			}
			if (!isValidNumber(number)) {
				log.finest("Invalid credit card. Failed mod 10 check.");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns true only on an exact match with one entry; validType stays false when the list is
	 * null or empty.
	 */
	public static boolean isValidType(String type, String[] validTypes) {
		boolean validType = false;
		//first check against valid types
		if ((validTypes != null) && (validTypes.length > 0)) {
			for (String t : validTypes) {
				if (t.equals(type)) {
					validType = true;
					break;
				}
			}
			if (!validType) {
				log.finest("Invalid credit card type. Type '" + type + "' is not in list of valid types " + Arrays.toString(validTypes) + ".");
				return false;
			}
		}
		return validType;
	}
	
	public static boolean isValidExpiration(String exp, String pattern) {
		try {
			Date d = Time.parseDateFromString(pattern,exp);
			Calendar expDate=Calendar.getInstance();
			expDate.setTime(d);
			//set day to last of month so entry is valid for the entire month
			int lastDayOfMonth=expDate.getActualMaximum(Calendar.DAY_OF_MONTH);
			expDate.set(Calendar.DAY_OF_MONTH,lastDayOfMonth);
			d = Time.getEndOfDayDatePart(expDate.getTime(),false);
			expDate.setTime(d);
			// The strict before test means the card is expired from the adjusted instant itself
			// onward.
			Date now=Time.getNow();
			return now.before(expDate.getTime());
		} catch (ParseException e) {
			log.finest("Invalid expiration format, must be " + pattern + " (" + exp + "). " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Arguments are number, type, expiration and pattern; results go only to the FINEST log.
	 */
	public static void main(String[] args) {
		if ((args.length < 1) || (args.length == 3)) {
			log.finest("Missing parameters (number, type, exp, format)");
		}
		if (args.length > 0) {
			log.finest(((isValidNumber(args[0])) ? "VALID  " : "INVALID") + "  Number (" + args[0] + ").");
		}
		if (args.length > 1) {
			if (args[1].length() != 1) {
				log.finest("Type must be a single character (V,M,D,A,C,E).");
				return;
			} else {
				String[] types = { "VI", "MC", "AX", "DI" };
				log.finest(((isValidType(args[0], args[1], types)) ? "VALID  " : "INVALID") + "  number (" + args[0] + ") and type (" + args[1] + ").");
			}
		}
		if (args.length > 3) {
			log.finest(((isValidExpiration(args[2], args[3])) ? "VALID  " : "INVALID") + "  expiration (" + args[2] + ") with format (" + args[3] + ").");
		}
	}
}
