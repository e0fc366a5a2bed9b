/*
 * Keystore implementation whose only member is a native init method.
 */
package com.mideria.mcm;

public class HostJavaKeystore implements Keystore
{
	public final native boolean init();	
}
