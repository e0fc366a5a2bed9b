/*
 * Sets four roaming features on or off; each setter returns true when the setting was applied.
 */
package app.roaming;

public interface RoamingManager
{
	public boolean setRoamingSync(boolean enabled);

	public boolean setRoamingVoiceCalls(boolean enabled);

	public boolean setRoamingData(boolean enabled);

	public boolean setRoamingPush(boolean enabled);
}
