package com.dd.plist;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;

/**
 * Helpers for reading typed values from plist dictionaries and for converting plist objects
 * to a JSON string representation.
 */
public final class PListUtils {

	private static final String TAG = "PListUtils";

	/**
	 * Takes a NSDictionary and gets the object for the given key assuming that the stored
	 * value is an NSArray. If the key is not found or the value is not of instance NSArray,
	 * null is returned. If the NSArray was found the objects array of the
	 * NSArray is returned using the NSArray.getArray() method.
	 *
	 * @param wrapper the NSDictionary which contains a key-value-pair (<String>, <NSArray / PList Array Object>)
	 * @param key	  the key for the NSArray in the NSDictionary
	 * @return the array of the NSArray found by traversing the wrapper
	 * using the key (or null)
	 */
	public static NSObject[] getArray(NSDictionary wrapper, String key) {
		// A missing key and a value of another type both give null, so callers cannot tell them
		// apart.
		NSObject result = wrapper.objectForKey(key);
		if (result instanceof NSArray) {
			return ((NSArray)result).getArray();
		} else {
			return null;
		}		
	}

	/**
	 * Takes a NSDictionary and gets the Boolean found with the key from the NSDictionary.
	 * If this fails, the given default value is used.
	 *
	 * @param wrapper		the NSDictionary which contains a key-value-pair (<String>, Boolean))
	 * @param key			the key for the Boolean in the NSDictionary
	 * @param defaultValue  the default value for this Boolean
	 * @return The value of getBoolean(NSDictionary wrapper, String key, Boolean defaultValue) (or the default value)
	 */
	public static boolean getBoolean(NSDictionary wrapper, String key, boolean defaultValue) {
		// Passing null selects the Boolean overload, so null can mean "missing or not a number"
		// without clashing with a real true or false.
		Boolean result = getBoolean(wrapper, key, null);
		return result != null ? result : defaultValue;
	}

	/**
	 * Gets the NSDictionary for the given key from the given wrapper, if existent. Else, null is returned.
	 *
	 * @param wrapper the NSDictionary which contains a key-value-pair (<String>, <NSDictionary / PList Dictionary Object>)
	 * @param key	  the key for the NSDictionary in the NSDictionary
	 * @return the NSDictionary found by traversing the wrapper using the key (or null)
	 */
	public static NSDictionary getDictionary(NSDictionary wrapper, String key) {
		NSObject result = wrapper.objectForKey(key);
		if (result instanceof NSDictionary) {
			return (NSDictionary)result;
		} else {
			return null;
		}
	}

	/**
	 * Takes a NSDictionary and gets the int found with the key from the NSDictionary.
	 * If this fails, the given default value 0 is used (see method getInt(NSDictionary wrapper, String key, int defaultValue)).
	 *
	 * @param wrapper		the NSDictionary which contains a key-value-pair (<String>, int))
	 * @param key			the key for the int in the NSDictionary
	 * @return The value of getInt(NSDictionary wrapper, String key, int defaultValue) (or the default value 0)
	 */
	public static int getInt(NSDictionary wrapper, String key) {
		return getInt(wrapper, key, 0);
	}

	/**
	 * Takes a NSDictionary and gets the String found with the key from the NSDictionary.
	 * If this fails, the given default value null is used (see method getString(NSDictionary wrapper, String key, String defaultValue)).
	 *
	 * @param wrapper		the NSDictionary which contains a key-value-pair (<String>, String))
	 * @param key			the key for the String in the NSDictionary
	 * @return The value of getString(NSDictionary wrapper, String key, String defaultValue) (or the default value null)
	 */
	public static String getString(NSDictionary wrapper, String key) {
		// The cast ties the call to the three-argument overload with a String default.
		return getString(wrapper, key, (String) null);
	}

	/**
	 * Appends one tab character per indentation level.
	 *
	 * @param buffer StringBuilder reference
	 * @param level  Indentation level
	 */
	private static void indent(StringBuilder buffer, int level) {
		// A level of 0 or below appends nothing.
		for (int i = 0; i < level; i++) {
			buffer.append("\t");
		}
	}

	/**
	 * Takes a PList Array Object and returns its elements joined by the supplied delimiter (single String object).
	 *
	 * @param nsArray   the NSArray to join (PList Array Object)
	 * @param delimiter the delimiter to join the NSArray's elements with
	 * @return the NSArray's elements (PList Array Object) joined by the delimiter (or null)
	 */
	public static String joinNSArray(NSObject nsArray, String delimiter) {
		// A null or non-array argument fails the instanceof test and gives null.
		if (nsArray instanceof NSArray) {
			NSObject[] values = ((NSArray) nsArray).getArray();
			
			if (values != null) {
				// Each element is joined through its toString(), and null elements become empty
				// strings. Joining [a, b] with ", " gives "a, b".
				return StringUtils.join(Arrays.asList(values), delimiter);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Transform a Date object to a UTC string using the following format: YYYY-MM-DD'T'HH:MM:SS'Z'
	 *
	 * @param date Date object
	 * @return String representation of given Date object
	 */
	private static String makeDateString(Date date) {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe. Sharing
		// one instance would need synchronization. Example: epoch 0 formats as
		// "1970-01-01T00:00:00Z".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// the 'Z' suffix marks the time as UTC
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	    
	    return dateFormat.format(date);
	}

	/**
	 * Takes a string and splits it up using the supplied delimiter. The delimiter itself is removed from the splitted String.
	 * The splitted String is then converted to a list (List<String>).
	 *
	 * @param string    the String to split up
	 * @param delimiter the delimiter to split the String with
	 * @return the given String splitted up as described above (or null)
	 */
	public static List<String> splitString(String string, String delimiter) {
		// The delimiter is treated as a set of separator characters, and adjacent separators count
		// as one. Splitting "a,,b" on "," gives [a, b]. A null input gives null, and an empty
		// string gives an empty list.
		String[] values = org.apache.commons.lang3.StringUtils.split(string, delimiter);
		
		if (values != null) {
			// Arrays.asList returns a fixed-size list. add and remove on the result throw
			// UnsupportedOperationException.
			return Arrays.asList(values);
		} else {
			return null;
		}
	}	
	
	/**
	 * Create a JSON representation
	 * 
	 * @param object Object to convert to a JSON object/array representation
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(NSObject object, StringBuilder buffer, int level) {
		// Each branch casts so that overload resolution picks the typed toJSON. Without the cast,
		// the call would resolve back to this NSObject version. Other types append nothing and
		// only log a warning.
		if (object instanceof NSDictionary) {
			toJSON((NSDictionary) object, buffer, level);
		} else if (object instanceof NSArray) {
			toJSON((NSArray) object, buffer, level);
		} else if (object instanceof NSSet) {
			toJSON((NSSet) object, buffer, level);
		} else if (object instanceof NSData) {
			toJSON((NSData) object, buffer, level);
		} else if (object instanceof NSNumber) {
			toJSON((NSNumber) object, buffer, level);
		} else if (object instanceof NSString) {
			toJSON((NSString) object, buffer, level);
		} else if (object instanceof NSDate){
			toJSON((NSDate) object, buffer, level);
		} else if (object instanceof UID) {
			toJSON((UID) object, buffer, level);
		} else {
			// unsupported type
			LogUtil.warn(TAG, "Unsupported plist object: " + object.getClass().getName());
		}
	}

	/**
	 * Create a JSON Property List
	 * @param object Object to convert to a JSON object/array representation
	 * @return the JSON representation of the given object
	 */
	public static String toJSONPropertyList(NSObject object) {
		StringBuilder strBuilder = new StringBuilder();
		// Starting at level 0 means the outermost dictionary or array carries no leading tabs.
		toJSON(object, strBuilder, 0);
		return strBuilder.toString();
	}
	
	/**
	 * Takes a NSDictionary and gets the int for the given key from the wrapper. If this fails
	 * either because the key was not found or the Object is not of instance NSNumber, the
	 * given default value is returned.
	 *
	 * @param wrapper		the NSDictionary which contains a key-value-pair (<String>, int)
	 * @param key			the key for the int in the NSDictionary
	 * @param defaultValue	the default value for this int
	 * @return the intValue of the NSNumber, found by using the key, or else the
	 * default value
	 */
	public static int getInt(NSDictionary wrapper, String key, int defaultValue) {
		NSObject obj = wrapper.objectForKey(key);
		// Only NSNumber values count. A string such as "5" stored under the key gives the
		// default.
		if (obj instanceof NSNumber) {
			return ((NSNumber) obj).intValue();
		} else return defaultValue;
	}

	/**
	 * Takes a NSDictionary and gets the String for the given key from the wrapper. If the key
	 * was not found, the given default value is returned.
	 *
	 * @param wrapper		the NSDictionary which contains a key-value-pair (<String>, String)
	 * @param key			the key for the String in the NSDictionary
	 * @param defaultValue	the default value for this String
	 * @return the string representation of the object found by using the key, or else the
	 * default value
	 */
	public static String getString(NSDictionary wrapper, String key, String defaultValue) {
		// The key is checked first. Any stored type is returned through toString(), not only
		// NSString values, so a stored number comes back as its text.
		if (wrapper.containsKey(key)) return wrapper.objectForKey(key).toString();
		else return defaultValue;
	}

	/**
	 * Takes a NSDictionary and gets the Boolean for the given key from the wrapper. If this fails
	 * either because the key was not found or the Object is not of instance NSNumber, the
	 * given default value is returned. The Boolean is stored in a NSNumber -> boolValue() is used.
	 *
	 * @param wrapper		the NSDictionary which contains a key-value-pair (<String>, Boolean)
	 * @param key			the key for the Boolean in the NSDictionary
	 * @param defaultValue	the default value for this Boolean
	 * @return the boolValue (or the default value)
	 */
	public static Boolean getBoolean(NSDictionary wrapper, String key, Boolean defaultValue) {
		NSObject obj = wrapper.objectForKey(key);
		if (obj instanceof NSNumber) {
			return ((NSNumber) obj).boolValue();
		} else return defaultValue;
	}

	/**
	 * Create a JSON representation of a NSDictionary
	 *
	 * @param wrapper	NSDictionary to convert to a JSON representation
	 * @param buffer	StringBuilder reference
	 * @param level		Indentation level
	 */
	private static void toJSON(NSDictionary wrapper, StringBuilder buffer, int level) {
		indent(buffer, level);

		buffer.append("{");
		buffer.append(NSObject.NEWLINE);

		// True only before the first entry. The comma goes before every later entry, so the output
		// never has a trailing comma.
		Boolean separator = true;

		for (String key : wrapper.keySet()) {
			if (!separator) {
				buffer.append(",");
				buffer.append(NSObject.NEWLINE);
			}

			separator = false;

			NSObject value = wrapper.objectForKey(key);
			indent(buffer, level + 1);
			buffer.append("\"");
			// Keys are escaped with escapeJson so quotes, backslashes and control characters keep
			// the output valid JSON. Dictionary entries are emitted in wrapper.keySet() iteration
			// order.
			buffer.append(StringEscapeUtils.escapeJson(key));
			buffer.append("\" : ");

			toJSON(value, buffer, level + 1);
		}

		// An empty dictionary still renders as "{", NEWLINE, NEWLINE, "}" at this level's
		// indentation.
		buffer.append(NSObject.NEWLINE);
		indent(buffer, level);
		buffer.append("}");
	}

	/**
	 * Create a JSON representation of a NSArray (subclass: NSArray)
	 * 
	 * @param array NSArray to convert to a JSON representation
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(NSArray array, StringBuilder buffer, int level) {
		indent(buffer, level);
		
		buffer.append("[");
		buffer.append(NSObject.NEWLINE);
		
		NSObject[] arrayObjects = array.getArray();
		Boolean separator = true;
		// Elements are separated the same way as dictionary entries: a comma before every element
		// but the first.
		for (NSObject arrObject : arrayObjects) {
			if (!separator) {
				buffer.append(",");
				buffer.append(NSObject.NEWLINE);
			}
			
			separator = false;
			toJSON(arrObject, buffer, level + 1);
		}
		
		buffer.append(NSObject.NEWLINE);
		indent(buffer, level);
		buffer.append("]");
	}
	
	/**
	 * Create a JSON representation of a NSSet (subclass: NSSet)
	 * 
	 * @param set NSSet to convert to a JSON representation
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(NSSet set, StringBuilder buffer, int level) {
		indent(buffer, level);
		buffer.append("[");
		buffer.append(NSObject.NEWLINE);
		
		Boolean separator = true;
		for (NSObject setObject : set.allObjects()) {
			if (!separator) {
				buffer.append(",");
				buffer.append(NSObject.NEWLINE);
			}
			
			separator = false;
			toJSON(setObject, buffer, level + 1);
		}
		
		buffer.append(NSObject.NEWLINE);
		indent(buffer, level);
		buffer.append("]");
	}
	
	/**
	 * Create a JSON representation of the Base64 encoded data bytes (subclass: NSData)
	 * 
	 * @param data NSData containing the data bytes
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(NSData data, StringBuilder buffer, int level) {
		buffer.append("\"");
		
		// The quote is already written. If encoding throws, the value becomes an empty JSON string
		// "" instead of being dropped, and the error is logged.
		String encodedData = "";
		try {
			encodedData = Base64.encodeBytes(data.bytes(), Base64.NO_OPTIONS);
		} catch (IOException e) {
			LogUtil.errorException(TAG, e);
		}
		
		buffer.append(encodedData);
		buffer.append("\"");
	}
	
	/**
	 * Create a JSON representation of a number value
	 * 
	 * @param number NSNumber to convert to a JSON representation
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(NSNumber number, StringBuilder buffer, int level) {
		switch (number.type()) {
			case NSNumber.BOOLEAN:
				if (number.boolValue()) {
					buffer.append("true");
				} else {
					buffer.append("false");
				}
				
				break;
			case NSNumber.INTEGER:
				// The integer case is written through longValue(), so 42 becomes "42".
				buffer.append(number.longValue());
				break;
			case NSNumber.REAL:
				// The real case uses Double.toString formatting, so 0.5 becomes "0.5" and 1e10
				// becomes "1.0E10".
				buffer.append(number.doubleValue());
				break;
		}
	}
	
	/**
	 * Create a JSON representation of a PList string value
	 * 
	 * @param string NSString to convert to a JSON representation
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(NSString string, StringBuilder buffer, int level) {
		buffer.append("\"");
		// Content is escaped the same way as dictionary keys, so embedded quotes become \".
		buffer.append(StringEscapeUtils.escapeJson(string.getContent()));
		buffer.append("\"");
	}

	/**
	 * Create a JSON representation of a PList Date Object
	 *
	 * @param dateObject NSDate to convert to a JSON representation
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(NSDate dateObject, StringBuilder buffer, int level) {
		buffer.append("\"");
		buffer.append(makeDateString(dateObject.getDate()));
		buffer.append("\"");
	}
	
	/**
	 * Create a JSON representation of a PList UID Object
	 * 
	 * @param object UID to convert to a JSON representation
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(UID object, StringBuilder buffer, int level){
		indent(buffer, level);
	
		buffer.append("\"");
		buffer.append(StringEscapeUtils.escapeJson(new String(object.getBytes(), StandardCharsets.ISO_8859_1)));
		buffer.append("\"");
	}
}
