/*
 * Classifies Wi-Fi security from scan results and saved configurations, and finds the saved
 * configuration of the current connection. isSecured and getCurrentWifiConfiguration get the
 * context from AndroidAdapter and query the system WifiManager. The getSecurity overloads and
 * getPskType only read the object they are given and return a SECURITY_* code or a PskType.
 */
package com.oblezo.android.pico.net;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.util.List;

public class NetUtils {
	
	/**
	 * Codes returned by both getSecurity overloads; SECURITY_NONE is the fallback when no known
	 * marker is found.
	 */
	public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;
    
    public enum PskType {
        UNKNOWN,
        WPA,
        WPA2,
        WPA_WPA2
    }
    
    static final String TAG = "NetUtils";
    
    /**
     * Returns true on the first scan result whose SSID equals the connected SSID and whose
     * capabilities mention WEP or a WPA variant; returns false when there is no WifiManager,
     * connection info, SSID, scan list or matching entry.
     */
    public static boolean isSecured(){
    	Context context = AndroidAdapter.getContext();
    	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	if(wifiManager == null)
    		return false;
    	String ssid,flags;
		List<ScanResult> scanResult = wifiManager.getScanResults();
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		if(connectionInfo == null)
			return false;
		ssid = connectionInfo.getSSID();
		
		if(ssid == null)
			return false;
		
		// The connected SSID can come back wrapped in double quotes while ScanResult.SSID is bare,
		// so quotes are stripped before comparing.
		ssid = ssid.replace("\"", "");

		if(scanResult != null){
			for(ScanResult res : scanResult){
				if(ssid.equals(res.SSID)){
					flags = res.capabilities;
					if (flags.contains("WPA3"))
			            return true;
			        if (flags.contains("WPA2"))
			            return true;
			        if (flags.contains("WPA"))
			            return true;
			        if (flags.contains("WEP"))
			            return true;
				}
			}
		}
		return false;
    }
    
    /**
     * PSK is tested before EAP, so a configuration allowing both reports SECURITY_PSK; WEP is
     * inferred only from a non-null first WEP key.
     */
    public static int getSecurity(WifiConfiguration config) {
    	if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
            return SECURITY_PSK;
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(KeyMgmt.IEEE8021X))
            return SECURITY_EAP;
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }
    
    /**
     * Checks capability text in the order WEP, PSK, EAP; for example "[WPA2-PSK-CCMP][ESS]"
     * contains PSK and gives SECURITY_PSK.
     */
    public static int getSecurity(ScanResult result) {
        if (result.capabilities.contains("WEP"))
            return SECURITY_WEP;
        else if (result.capabilities.contains("PSK"))
            return SECURITY_PSK;
        else if (result.capabilities.contains("EAP"))
            return SECURITY_EAP;
        return SECURITY_NONE;
    }
    
    private static PskType getPskType(ScanResult result) {
        // "WPA2-PSK" does not contain "WPA-PSK", so a mixed string such as
        // "[WPA-PSK-TKIP][WPA2-PSK-CCMP]" sets both flags and yields WPA_WPA2.
        boolean wpa = result.capabilities.contains("WPA-PSK");
        boolean wpa2 = result.capabilities.contains("WPA2-PSK");
        if (wpa2 && wpa) {
            return PskType.WPA_WPA2;
        } else if (wpa2) {
            return PskType.WPA2;
        } else if (wpa) {
            return PskType.WPA;
        } else {
        	Log.w(TAG, "Received abnormal flag string: " +result.capabilities);
            return PskType.UNKNOWN;
        }
    }
    
    /**
     * Returns the saved configuration whose networkId equals the connected network's id, skipping
     * null entries; returns null when the list is null, empty or has no match.
     */
    public static WifiConfiguration getCurrentWifiConfiguration()
    {
    	Context context = AndroidAdapter.getContext();
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo ci = wifiManager.getConnectionInfo();
        
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if(configurations == null)
        	return null;
        
        if(configurations != null && configurations.size() > 0)
        	for(WifiConfiguration config : configurations)
        	{
        		if(config == null)
        			continue;
        		if (config.networkId == ci.getNetworkId())
        			return config;
        	}
        
        return null;
    }

}
