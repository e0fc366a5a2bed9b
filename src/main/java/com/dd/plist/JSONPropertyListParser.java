/*
 * Converts JSON text into property-list objects. parse builds a JSONObject and walks its keys,
 * while parseValue maps strings, numbers and booleans to NSString and NSNumber and recurses
 * through parseDict and parseArray for nested objects and arrays. Errors are logged rather than
 * thrown.
 */
package com.dd.plist;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;

public class JSONPropertyListParser
{
	private static final String TAG = "JSONPropertyListParser";

	public static NSDictionary parse(byte[] bytes)
	{
		// Decodes the bytes with the platform default charset.
		return parse(new String(bytes));
	}

	private static NSArray parseArray(JSONArray jsonArray)
	{
		NSArray array = new NSArray(jsonArray.length());
		int i = 0;
		try
		{
			while (i < jsonArray.length())
			{
				// parseValue returns null for any other value type, such as JSON null.
				array.setValue(i, parseValue(jsonArray.get(i)));

				++i;
			}
		}
		catch (JSONException e1)
		{
			// On failure the array is still returned, with only the entries before index i filled.
			LogUtil.errorException(TAG, e1);
		}
		return array;
	}

	private static NSDictionary parseDict(JSONObject jo)
	{
		NSDictionary dict = new NSDictionary();

		try
		{
			Iterator<String> keys = jo.keys();
			while (keys.hasNext())
			{
				Object key = keys.next();
				dict.put(key.toString(), parseValue(jo.get(key.toString())));
			}
			return dict;
		}
		catch (Exception e)
		{
			LogUtil.errorException(TAG, e);
		}

		return null;
	}

	private static NSObject parseValue(Object value)
	{
		if (value instanceof String)
			return new NSString((String)value);
		// Numbers are passed as their text, so 2.5 reaches NSNumber as "2.5".
		if (value instanceof Number)
			return new NSNumber(value.toString());
		if (value instanceof Boolean)
			return new NSNumber(((Boolean)value).booleanValue());
		if (value instanceof JSONObject)
		{
			return parseDict((JSONObject)value);
		}
		else if (value instanceof JSONArray)
		{
			return parseArray((JSONArray)value);
		}
		return null;
	}

	public static NSDictionary parse(String json)
	{
		NSDictionary dict = new NSDictionary();
		try
		{
			JSONObject jo = new JSONObject(json);
			Iterator<String> keys = jo.keys();
			while (keys.hasNext())
			{
				Object key = keys.next();
				dict.put(key.toString(), parseValue(jo.get(key.toString())));
			}
			return dict;
		}
		catch (Exception e)
		{
			LogUtil.errorException(TAG, e);
		}

		// Malformed JSON, or top-level text that is not a JSON object, yields null rather than a
		// partial dictionary.
		return null;
	}
}
