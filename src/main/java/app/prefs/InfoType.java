package app.prefs;

/**
 * Three constants with no fields or behaviour, ordinals 0 to 2.
 */
public enum InfoType {
	All,
	ModelName,
	BatteryLevel
}
