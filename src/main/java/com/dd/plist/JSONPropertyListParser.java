package com.dd.plist;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;

public class JSONPropertyListParser
{
	private static final String TAG = "JSONPropertyListParser";

	public static HashmapWrapper parse(byte[] ucInputStream)
	{
		return parse(new String(ucInputStream));
	}

	private static ArrayWrapper parseArray(JSONArray jsonArray)
	{
		ArrayWrapper array = new ArrayWrapper(jsonArray.length());
		int i = 0;
		try
		{
			while (i < jsonArray.length())
			{
				array.setValue(i, parseValue(jsonArray.get(i)));

				++i;
			}
		}
		catch (JSONException e1)
		{
			LogUtil.errorException(TAG, e1);
		}
		return array;
	}

	private static HashmapWrapper parseDict(JSONObject jo)
	{
		HashmapWrapper r = new HashmapWrapper();

		try
		{
			Iterator<String> keys = jo.keys();
			while (keys.hasNext())
			{
				Object key = keys.next();
				r.put(key.toString(), parseValue(jo.get(key.toString())));
			}
			return r;
		}
		catch (Exception e)
		{
			LogUtil.errorException(TAG, e);
		}

		return null;
	}

	private static PlistObject parseValue(Object value)
	{
		if (value instanceof String)
			return new StringWrapper((String)value);
		if (value instanceof Number)
			return new NumberWrapper(value.toString());
		if (value instanceof Boolean)
			return new NumberWrapper(((Boolean)value).booleanValue());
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

	public static HashmapWrapper parse(String xml)
	{
		HashmapWrapper r = new HashmapWrapper();
		try
		{
			JSONObject jo = new JSONObject(xml);
			Iterator<String> keys = jo.keys();
			while (keys.hasNext())
			{
				Object key = keys.next();
				r.put(key.toString(), parseValue(jo.get(key.toString())));
			}
			return r;
		}
		catch (Exception e)
		{
			LogUtil.errorException(TAG, e);
		}

		return null;
	}
}
