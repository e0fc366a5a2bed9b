/*
 * Keystore that only caches the user PIN in memory and reports success for PIN verification,
 * unlock and SO PIN change. It returns an empty serial number and supports software PKCS#10, but
 * not recovered certificates or key-pair generation.
 */
package com.mideria.mcm;

public class HostPkcsKeystore  implements Keystore
{
	public final native boolean init();
	public void postInitialise() { }
	public void setUserPin(String pin) { userPin = pin; }
	public String getCachedUserPin() { return userPin; }
	public void resetUserPin() { userPin = ""; }
	public boolean verifyUserPin(String pin) { return true; }
	public boolean unlockPIN(String puk, String newPin) { return true; }
	public boolean changeSOPIN(String oldPin, String newPin) { return true; }
	public String readSerialNumber() { return ""; }
	public boolean pkcsRecoveredCertificates() {return false;}
	public boolean pkcsSoftwarePkcs10() {return true;}
	public boolean pkcsGenerateKeyPair() {return false;}
	private String userPin;
}
