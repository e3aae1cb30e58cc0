/*
 * Mutable holder for a detection flag, power, device code and version string.
 */
package com.zendara.beacon.beacon.ble.radiusnetworks.ibeacon;

public class ZendaraExtra  {
	public boolean bDetected = false;
	public int power = -1;
	public String devCode="";
	public String version = "1";	
}
