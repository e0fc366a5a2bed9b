package com.dd.plist;

import java.io.IOException;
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
	 * Takes a HashmapWrapper and gets the object for the given key assuming that the stored
	 * value is an ArrayWrapper. If the key is not found or the value is not of instance ArrayWrapper,
	 * null is returned. If the ArrayWrapper was found the objects array of the
	 * ArrayWrapper is returned using the ArrayWrapper.getArray() method.
	 *
	 * @param wrapper the HashmapWrapper which contains a key-value-pair (<String>, <ArrayWrapper / PList Array Object>)
	 * @param key	  the key for the ArrayWrapper in the HashmapWrapper
	 * @return the array of the ArrayWrapper found by traversing the wrapper
	 * using the key (or null)
	 */
	public static PlistObject[] getArray(HashmapWrapper wrapper, String key) {
		// A missing key and a value of another type both give null, so callers cannot tell them
		// apart.
		PlistObject result = wrapper.objectForKey(key);
		if (result instanceof ArrayWrapper) {
			return ((ArrayWrapper)result).getArray();
		} else {
			return null;
		}		
	}

	/**
	 * Takes a HashmapWrapper and gets the Boolean found with the key from the HashmapWrapper.
	 * If this fails, the given default value is used.
	 *
	 * @param wrapper		the HashmapWrapper which contains a key-value-pair (<String>, Boolean))
	 * @param key			the key for the Boolean in the HashmapWrapper
	 * @param defaultValue  the default value for this Boolean
	 * @return The value of getBoolean(HashmapWrapper wrapper, String key, Boolean defaultValue) (or the default value)
	 */
	public static boolean getBoolean(HashmapWrapper wrapper, String key, boolean defaultValue) {
		// Passing null selects the Boolean overload, so null can mean "missing or not a number"
		// without clashing with a real true or false.
		Boolean result = getBoolean(wrapper, key, null);
		return result != null ? result : defaultValue;
	}

	/**
	 * Gets the HashmapWrapper for the given key from the given wrapper, if existent. Else, null is returned.
	 *
	 * @param wrapper the HashmapWrapper which contains a key-value-pair (<String>, <HashmapWrapper / PList Dictionary Object>)
	 * @param key	  the key for the HashmapWrapper in the HashmapWrapper
	 * @return the HashmapWrapper found by traversing the wrapper using the key (or null)
	 */
	public static HashmapWrapper getDictionary(HashmapWrapper wrapper, String key) {
		PlistObject result = wrapper.objectForKey(key);
		if (result instanceof HashmapWrapper) {
			return (HashmapWrapper)result;
		} else {
			return null;
		}
	}

	/**
	 * Takes a HashmapWrapper and gets the int found with the key from the HashmapWrapper.
	 * If this fails, the given default value 0 is used (see method getInt(HashmapWrapper wrapper, String key, int defaultValue)).
	 *
	 * @param wrapper		the HashmapWrapper which contains a key-value-pair (<String>, int))
	 * @param key			the key for the int in the HashmapWrapper
	 * @return The value of getInt(HashmapWrapper wrapper, String key, int defaultValue) (or the default value 0)
	 */
	public static int getInt(HashmapWrapper wrapper, String key) {
		return getInt(wrapper, key, 0);
	}

	/**
	 * Takes a HashmapWrapper and gets the String found with the key from the HashmapWrapper.
	 * If this fails, the given default value null is used (see method getString(HashmapWrapper wrapper, String key, String defaultValue)).
	 *
	 * @param wrapper		the HashmapWrapper which contains a key-value-pair (<String>, String))
	 * @param key			the key for the String in the HashmapWrapper
	 * @return The value of getString(HashmapWrapper wrapper, String key, String defaultValue) (or the default value null)
	 */
	public static String getString(HashmapWrapper wrapper, String key) {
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
	public static String joinNSArray(PlistObject nsArray, String delimiter) {
		// A null or non-array argument fails the instanceof test and gives null.
		if (nsArray instanceof ArrayWrapper) {
			PlistObject[] values = ((ArrayWrapper) nsArray).getArray();
			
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
		SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// the 'Z' suffix marks the time as UTC
		bartDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	    
	    return bartDateFormat.format(date);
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
	private static void toJSON(PlistObject object, StringBuilder buffer, int level) {
		// Each branch casts so that overload resolution picks the typed toJSON. Without the cast,
		// the call would resolve back to this PlistObject version. Other types append nothing and
		// only log a warning.
		if (object instanceof HashmapWrapper) {
			toJSON((HashmapWrapper) object, buffer, level);
		} else if (object instanceof ArrayWrapper) {
			toJSON((ArrayWrapper) object, buffer, level);
		} else if (object instanceof SetWrapper) {
			toJSON((SetWrapper) object, buffer, level);
		} else if (object instanceof DataWrapper) {
			toJSON((DataWrapper) object, buffer, level);
		} else if (object instanceof NumberWrapper) {
			toJSON((NumberWrapper) object, buffer, level);
		} else if (object instanceof StringWrapper) {
			toJSON((StringWrapper) object, buffer, level);
		} else if (object instanceof DateWrapper){
			toJSON((DateWrapper) object, buffer, level);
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
	public static String toJSONPropertyList(PlistObject object) {
		StringBuilder strBuilder = new StringBuilder();
		// Starting at level 0 means the outermost dictionary or array carries no leading tabs.
		toJSON(object, strBuilder, 0);
		return strBuilder.toString();
	}
	
	/**
	 * Takes a HashmapWrapper and gets the int for the given key from the wrapper. If this fails
	 * either because the key was not found or the Object is not of instance NumberWrapper, the
	 * given default value is returned.
	 *
	 * @param wrapper		the HashmapWrapper which contains a key-value-pair (<String>, int)
	 * @param key			the key for the int in the HashmapWrapper
	 * @param defaultValue	the default value for this int
	 * @return the intValue of the NumberWrapper, found by using the key, or else the
	 * default value
	 */
	public static int getInt(HashmapWrapper wrapper, String key, int defaultValue) {
		PlistObject obj = wrapper.objectForKey(key);
		// Only NumberWrapper values count. A string such as "5" stored under the key gives the
		// default.
		if (obj instanceof NumberWrapper) {
			return ((NumberWrapper) obj).intValue();
		} else return defaultValue;
	}

	/**
	 * Takes a HashmapWrapper and gets the String for the given key from the wrapper. If the key
	 * was not found, the given default value is returned.
	 *
	 * @param wrapper		the HashmapWrapper which contains a key-value-pair (<String>, String)
	 * @param key			the key for the String in the HashmapWrapper
	 * @param defaultValue	the default value for this String
	 * @return the string representation of the object found by using the key, or else the
	 * default value
	 */
	public static String getString(HashmapWrapper wrapper, String key, String defaultValue) {
		// The key is checked first. Any stored type is returned through toString(), not only
		// StringWrapper values, so a stored number comes back as its text.
		if (wrapper.containsKey(key)) return wrapper.objectForKey(key).toString();
		else return defaultValue;
	}

	/**
	 * Takes a HashmapWrapper and gets the Boolean for the given key from the wrapper. If this fails
	 * either because the key was not found or the Object is not of instance NumberWrapper, the
	 * given default value is returned. The Boolean is stored in a NumberWrapper -> boolValue() is used.
	 *
	 * @param wrapper		the HashmapWrapper which contains a key-value-pair (<String>, Boolean)
	 * @param key			the key for the Boolean in the HashmapWrapper
	 * @param defaultValue	the default value for this Boolean
	 * @return the boolValue (or the default value)
	 */
	public static Boolean getBoolean(HashmapWrapper wrapper, String key, Boolean defaultValue) {
		PlistObject obj = wrapper.objectForKey(key);
		if (obj instanceof NumberWrapper) {
			return ((NumberWrapper) obj).boolValue();
		} else return defaultValue;
	}

	/**
	 * Create a JSON representation of a HashmapWrapper
	 *
	 * @param wrapper	HashmapWrapper to convert to a JSON representation
	 * @param buffer	StringBuilder reference
	 * @param level		Indentation level
	 */
	private static void toJSON(HashmapWrapper wrapper, StringBuilder buffer, int level) {
		indent(buffer, level);

		buffer.append("{");
		buffer.append(PlistObject.NEWLINE);

		// True only before the first entry. The comma goes before every later entry, so the output
		// never has a trailing comma.
		Boolean separator = true;

		for (String key : wrapper.keySet()) {
			if (!separator) {
				buffer.append(",");
				buffer.append(PlistObject.NEWLINE);
			}

			separator = false;

			PlistObject value = wrapper.objectForKey(key);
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
		buffer.append(PlistObject.NEWLINE);
		indent(buffer, level);
		buffer.append("}");
	}

	/**
	 * Create a JSON representation of a NSArray (subclass: ArrayWrapper)
	 * 
	 * @param array NSArray to convert to a JSON representation
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(ArrayWrapper array, StringBuilder buffer, int level) {
		indent(buffer, level);
		
		buffer.append("[");
		buffer.append(PlistObject.NEWLINE);
		
		PlistObject[] arrayObjects = array.getArray();
		Boolean separator = true;
		// Elements are separated the same way as dictionary entries: a comma before every element
		// but the first.
		for (PlistObject arrObject : arrayObjects) {
			if (!separator) {
				buffer.append(",");
				buffer.append(PlistObject.NEWLINE);
			}
			
			separator = false;
			toJSON(arrObject, buffer, level + 1);
		}
		
		buffer.append(PlistObject.NEWLINE);
		indent(buffer, level);
		buffer.append("]");
	}
	
	/**
	 * Create a JSON representation of a NSSet (subclass: SetWrapper)
	 * 
	 * @param set SetWrapper to convert to a JSON representation
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(SetWrapper set, StringBuilder buffer, int level) {
		indent(buffer, level);
		buffer.append("[");
		buffer.append(PlistObject.NEWLINE);
		
		Boolean separator = true;
		for (PlistObject setObject : set.getSet()) {
			if (!separator) {
				buffer.append(",");
				buffer.append(PlistObject.NEWLINE);
			}
			
			separator = false;
			toJSON(setObject, buffer, level + 1);
		}
		
		indent(buffer, level);
		buffer.append("]");
	}
	
	/**
	 * Create a JSON representation of the Base64 encoded data bytes (subclass: DataWrapper)
	 * 
	 * @param data DataWrapper containing the data bytes
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(DataWrapper data, StringBuilder buffer, int level) {
		buffer.append("\"");
		
		// The quote is already written. If encoding throws, the value becomes an empty JSON string
		// "" instead of being dropped, and the error is logged.
		String encodedData = "";
		try {
			encodedData = Base64.encodeBytes(data.bytes(), 0);
		} catch (IOException e) {
			LogUtil.errorException(TAG, e);
		}
		
		buffer.append(encodedData);
		buffer.append("\"");
	}
	
	/**
	 * Create a JSON representation of a number value
	 * 
	 * @param number NumberWrapper to convert to a JSON representation
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(NumberWrapper number, StringBuilder buffer, int level) {
		switch (number.type()) {
			case 2: // boolean
				if (number.boolValue()) {
					buffer.append("true");
				} else {
					buffer.append("false");
				}
				
				break;
			case 0: // integer
				// The integer case is written through longValue(), so 42 becomes "42".
				buffer.append(number.longValue());
				break;
			case 1: // real
				// The real case uses Double.toString formatting, so 0.5 becomes "0.5" and 1e10
				// becomes "1.0E10".
				buffer.append(number.doubleValue());
				break;
		}
	}
	
	/**
	 * Create a JSON representation of a PList string value
	 * 
	 * @param string StringWrapper to convert to a JSON representation
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(StringWrapper string, StringBuilder buffer, int level) {
		buffer.append("\"");
		// Content is escaped the same way as dictionary keys, so embedded quotes become \".
		buffer.append(StringEscapeUtils.escapeJson(string.getContent()));
		buffer.append("\"");
	}

	/**
	 * Create a JSON representation of a PList Date Object
	 *
	 * @param dateObject DateWrapper to convert to a JSON representation
	 * @param buffer StringBuilder reference
	 * @param level Indentation level
	 */
	private static void toJSON(DateWrapper dateObject, StringBuilder buffer, int level) {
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
		buffer.append(new String(object.getBytes()));
		buffer.append("\"");
	}
}
