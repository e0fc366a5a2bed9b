/*
 * Shared string constants: two HTTP header names and a log message used when a Wi-Fi action is
 * refused.
 */
package com.telravio.directcontrol.core;

/**
 * Various DirectControl-related static variables
 */

public interface CoreConstants {
	
	String HTTP_MM_PROTOCOL = "X-MM-Protocol";
	String HTTP_MM_MULTI_COMMAND = "X-MM-Multi-Command";
	String LOG_STRING_WIFI_NOT_ALLOWED = "Not allowed because of Device is not in AFW mode";
}
