/*
 * Keystore backed by the Android KeyChain: it fetches private keys by alias to decrypt transport
 * keys and to sign data, passing results as hex strings. The user PIN is only cached in memory,
 * and PIN verification, unlock and SO PIN change always report success. Blocking steps wait in
 * waitForCallback on this object's monitor until notifyCallback is called, as the KeyChain alias
 * chooser callback does. hasContainerName, decodeTransportKey and sign each call hasPermission
 * first, which clears chosenAlias and privateKey.
 */
package com.mideria.mcm;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Base64;

import com.mideria.util.DebugLog;
import com.mideria.util.HexCodec;
import com.mideria.util.StringUtils2;
import com.mideria.se.ILogger;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

public class HostKeyChainKeystore implements Keystore
{	
	private ILogger logger;
	
	/**
	 * Static, so the key fetched last is shared by every instance; hasPermission resets it to null
	 * before each key operation.
	 */
	private static PrivateKey privateKey;
	
	/**
	 * Hex signature from the latest sign call, or null when signing threw before the signature was
	 * encoded.
	 */
	private String lastSignature;

	public final native boolean init();
	public void postInitialise() { }
	public void setUserPin(String pin) 
	{ 
		cachedPin = pin; 
	}
	
	public String getCachedUserPin() 
	{ 
		return cachedPin; 
	}
	
	public void resetUserPin() 
	{ 
		cachedPin = ""; 
	}
	
	public boolean verifyUserPin(String pin) { return true; }
	public boolean unlockPIN(String puk, String newPin) { return true; }
	
	public boolean changeSOPIN(String oldPin, String newPin) { return true; }
	/**
	 * The answer comes from hasPermission, not from looking the alias up in the KeyChain.
	 */
	public boolean hasContainerName(String containerName) 
	{
		return hasPermission(containerName);
	}

	public String readSerialNumber() { return ""; }
	public boolean pkcsRecoveredCertificates() { return true; }
	public boolean pkcsSoftwarePkcs10() { return true; }
	public boolean pkcsGenerateKeyPair() { return false; }
	/**
	 * Set to -1 at the start of each install call and returned by both install overloads.
	 */
	private int installResult;
	
	private String cachedPin;

	private String chosenAlias;
	
	/**
	 * Blocks on this object's monitor with a single wait and no condition check, so notifyCallback
	 * must come after this thread is already waiting, because wait/notify keeps no pending signal.
	 * An interrupt is printed and the method returns.
	 */
	public void waitForCallback()
	{
		// Wait for callback
		synchronized (this)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ie)
			{
				ie.printStackTrace();
			}
		}
	}
	
	public final synchronized void notifyCallback()
	{
		// Notify that the callback has completed
		notify();
	}
	
	/**
	 * This overload takes Base64 certificate data and passes no PIN, while the five-argument
	 * overload takes hex. The wait happens only from ICE_CREAM_SANDWICH on and when an install
	 * intent can be created; otherwise the method returns without waiting.
	 */
	public int installArchivedCertificate(String strCertData, String username)
	{
		installResult = -1;
		byte[] cert = Base64.decode(strCertData, Base64.DEFAULT);
				
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
        	if (canInstallCertificates())
        	{
            	putInstallExtras(cert, username, null);
                
            	waitForCallback();
        	}
		}
		
		if(logger.hostLogging())
		{
			logger.writeLog("::INSTALL ARCHIVE CERT::\n" + username);
			logger.writeLog("::END::" + installResult);
		}
		
		return installResult;
	}

	/**
	 * Returns true once the try block has cleared privateKey. The alias chooser below runs only if
	 * that block throws; it grants permission only when the picked alias matches
	 * case-insensitively, e.g. "MyKey" against "mykey".
	 */
	private boolean hasPermission(String alias)
	{
		chosenAlias = "";
        boolean result = false;
        try
		{
        	privateKey = null;
        	result = true;
		}
		catch(Exception ex)
		{
    		try
    		{
				// Asks for an RSA key with alias as the preselected entry. The callback stores the
				// pick, possibly null, in chosenAlias and calls notifyCallback to release the
				// waitForCallback that follows.
				KeyChain.choosePrivateKeyAlias(null,
				        new KeyChainAliasCallback()
				        {
				            @Override
				            public void alias(final String chosenAlias)
				            {
				            	HostKeyChainKeystore.this.chosenAlias = chosenAlias;
				            	notifyCallback();			            	
				            }
				        }, new String[] {"RSA"}, null, null, -1, alias);   	
				waitForCallback();
    		}
    		catch(Exception ex2)
    		{
        		DebugLog.debug("Permission exception: " + ex2.getMessage());
        		// A failure to launch the chooser denies permission outright.
        		return false;
    		}
        	
        	// A null or empty pick keeps result unchanged.
        	if (!StringUtils2.isEmpty(chosenAlias))
        	{
        		// Need to check that the alias is the one we want as the user can choose anything from the 
        		// list shown on the screen
        		result = chosenAlias.equalsIgnoreCase(alias);
        	}
        	
    		DebugLog.debug("Permission " + (result ? "granted" : "denied"));
		}
        
        return result;
	}
	
	/**
	 * Only probes whether KeyChain.createInstallIntent throws ActivityNotFoundException; the
	 * returned intent is not kept.
	 */
	private boolean canInstallCertificates()
	{
    	boolean result = true;
		try
		{
    		KeyChain.createInstallIntent();		    		
		}
		catch(ActivityNotFoundException ex)
		{
        	DebugLog.error("Error at key chain installed", ex.toString(), ex.getMessage());
        	result = false;
		}

        return result;
	}
	
	private void putInstallExtras(byte[] certData, String username, String pin)
	{
		Bundle bundle = new Bundle();
        bundle.putByteArray(InstallExtras.KEY_CERTIFICATE, certData);      
        bundle.putString(InstallExtras.KEY_USERNAME, username);
        bundle.putString(InstallExtras.KEY_PIN, pin);
        bundle.putBoolean(InstallExtras.KEY_ARCHIVED, true);
	}
	
	/**
	 * Hex-encoded variant that passes the PIN into the install extras and logs appContext instead
	 * of the username.
	 */
	public int installArchivedCertificate(String strCertData, String appName, String appContext, String username, String pin)
	{        
		installResult = -1;
		byte[] cert = HexCodec.decode(strCertData);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
        	if (canInstallCertificates())
        	{   
            	putInstallExtras(cert, username, pin);
            	waitForCallback();
        	}
		}
		
		if(logger.hostLogging())
		{
			logger.writeLog("::INSTALL ARCHIVE CERT::\n" + appContext);
			logger.writeLog("::END::" + installResult);
		}
				
		return installResult;
	}
	
	/**
	 * Hex-decodes the wrapped key, then decrypts it with the alias's private key using RSA PKCS#1
	 * v1.5 padding from the AndroidOpenSSL provider, and returns the plaintext hex-encoded. Denied
	 * permission, a missing key or any exception gives null.
	 */
	public String decodeTransportKey(String containerID, String hexEncodedKey)
	{
		byte[] key = HexCodec.decode(hexEncodedKey);
				
		if (hasPermission(containerID))
		{
	        try
			{
	            privateKey = KeyChain.getPrivateKey(null, containerID);
	            if (privateKey != null)
	            {
        			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
	        		cipher.init(Cipher.DECRYPT_MODE, privateKey);
	        		byte[] decrypted = cipher.doFinal(key);
		        	return HexCodec.encode(decrypted).toString();
	            }
			}
			catch (Exception ex)
			{
 			}
		}
		return null;
	}
	
	public String sign(String dataToSign, String pkcsContainer, String hashOID)
	{
		// Returns the encoded signature, or null without permission for the container
		DebugLog.debug("Java sign dataIn: " + dataToSign);
		DebugLog.debug("Java sign container: " + pkcsContainer);
		
		if (!hasPermission(pkcsContainer))
		{
			return null;
		}

		lastSignature = null;
		try
		{
            privateKey = KeyChain.getPrivateKey(null, pkcsContainer);
            X509Certificate[] chain = KeyChain.getCertificateChain(null, pkcsContainer);
            
			byte[] digest = HexCodec.decode(dataToSign);
            
            // hashOID is used as the Signature algorithm name, and the hex-decoded input is passed
            // to it as the data to sign.
            Signature rsa = Signature.getInstance(hashOID);
            rsa.initSign(privateKey);
            rsa.update(digest);
			byte[] signature = rsa.sign();
	        lastSignature = HexCodec.encode(signature).toString();
	        DebugLog.debug("Signature: " + lastSignature); 
			
			// Verification against the first chain certificate only feeds the debug log; its
			// result does not change the return value, and an exception here still leaves
			// lastSignature set.
			rsa.initVerify(chain[0].getPublicKey());
			rsa.update(digest);
			boolean result = rsa.verify(signature);
			DebugLog.debug("Signature valid: " + result); 
		}
		catch (Exception ex)
		{
			DebugLog.debug("Signature exception: " + ex.getMessage());
		}
		return lastSignature;
	}
}
