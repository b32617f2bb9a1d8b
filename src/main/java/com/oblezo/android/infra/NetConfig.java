/*
 * Describes one network attachment as a connection type, a local address and up to two DNS
 * servers, and builds lists of them from the device. get asks getNetConfig for the Wi-Fi
 * configuration first and falls back to mobile data only when that list is empty. getNetConfig
 * reads DNS servers from system properties and substitutes a fixed public resolver pair when
 * neither is usable. It then adds one entry per available local IPv6 or IPv4 address, in the order
 * chosen by its second flag. equals and hashCode compare all four fields, and null fields are
 * allowed.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class NetConfig 
{
	static final String TAG = "MVNetConfig";

	public enum Type
	{
		NONE("None"), WIFI("WiFi"), MOBILE("3G"), WIMAX("WiMax"), BLUETOOTH("Bluetooth");
		
		private String name;

		private Type(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}	

	private final Type type;
	InetAddress localIP = null;
	InetAddress dns1 = null;
	InetAddress dns2 = null;
	
	/**
	 * Package-private no-arg constructor gives type NONE with all addresses null, which toString
	 * renders as "No network".
	 */
	NetConfig()
	{
		this.type = Type.NONE;
	}
	
	public NetConfig(Type type, InetAddress localIP, InetAddress dns1, InetAddress dns2)
	{
		this.type = type;
		this.localIP = localIP;
		this.dns1 = dns1;
		this.dns2 = dns2;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof NetConfig == false)
			return false;
		
		NetConfig other = (NetConfig)o;

		if (this.type != other.type)
			return false;
		// Null fields count as equal only when both sides are null. These three checks reject null
		// against non-null, and the equals calls below reject non-null against null or against a
		// different address.
		if (this.localIP == null && other.localIP != null)
			return false;
		if (this.dns1 == null && other.dns1 != null)
			return false;
		if (this.dns2 == null && other.dns2 != null)
			return false;

		if (this.localIP != null && !this.localIP.equals(other.localIP))
			return false;
		if (this.dns1 != null && !this.dns1.equals(other.dns1))
			return false;
		if (this.dns2 != null && !this.dns2.equals(other.dns2))
			return false;		

		return true;
	}
	
	@Override
	public int hashCode()
	{
		// A 31-multiplier hash over the same four fields that equals compares, so equal
		// configurations get equal hashes; each null field contributes 0.
		int h = (type == null) ? 0 : type.hashCode();
		h = 31 * h + ((localIP == null) ? 0 : localIP.hashCode());
		h = 31 * h + ((dns1 == null) ? 0 : dns1.hashCode());
		h = 31 * h + ((dns2 == null) ? 0 : dns2.hashCode());
		return h;
	}

	public NetConfig.Type getType()
	{
		return type;
	}
	
	public InetAddress getLocalIP()
	{
		return this.localIP;
	}

	public InetAddress getDNS1()
	{
		return this.dns1;
	}
	
	public InetAddress getDNS2()
	{
		return this.dns2;
	}
	
	@Override
	public String toString()
	{
		if (this.type == Type.NONE)
			return "No network";
		
		// Uses the enum constant name such as WIFI, not the display string from getName; null
		// addresses print as "null".
		return this.type.name() + " ip=" + this.localIP + " dns1=" + dns1 + " dns2=" + dns2;
	}
	
	/**
	 * Tries Wi-Fi (true) first, and preferWifi is forwarded unchanged as getNetConfig's second
	 * argument, which orders IPv6 before or after IPv4. Only an empty result, meaning no DNS or no
	 * local address for Wi-Fi, triggers the mobile-data attempt.
	 */
	public static ArrayList<NetConfig> get(boolean preferWifi)
	{
		ArrayList<NetConfig> ret = new ArrayList<NetConfig>();
		ret = NetConfig.getNetConfig(true, preferWifi);
		if (ret.isEmpty())
			ret = NetConfig.getNetConfig(false, preferWifi);
		return ret;
	}
	
	@SuppressWarnings("deprecation")
	public static ArrayList<NetConfig> getNetConfig(boolean wifiSelected, boolean isIPv6Preferred)
	{
		ArrayList<NetConfig> ret = new ArrayList<NetConfig>();
		InetAddress dns1 = null;
		InetAddress dns2 = null;
		
		// A failure reading or parsing either property is logged and keeps whatever was resolved
		// so far; a null or empty string leaves that server null.
		try
		{
			String dns1string = NetworkUtils.getSystemProp("net.dns1");
			String dns2string = NetworkUtils.getSystemProp("net.dns2");
			Log.d(TAG, "getprop net.dns1=" + dns1string + " net.dns2=" + dns2string);
			if (dns1string != null && dns1string.length() > 0)
				dns1 = InetAddress.getByName(dns1string);
			if (dns2string != null && dns2string.length() > 0)
				dns2 = InetAddress.getByName(dns2string);
		}
		catch (Exception e)
		{
			Log.e(TAG, "cannot get system 3G dns", e);
		}
		
		// The fallback runs only when both servers are missing, so one usable server is kept with
		// the other left null. If the literal addresses cannot be built, an empty list is
		// returned.
		if (dns1 == null && dns2 == null)
		try
		{
			/*
			 * Open DNS (IPv4)
			 * 208.67.222.222
			 * 208.67.220.220
			 */
			Log.w(TAG, "cannot get DNS from system property, so use opendns instead");
			dns1 = InetAddress.getByName("208.67.222.222");
			dns2 = InetAddress.getByName("208.67.220.220");			
		}
		catch (UnknownHostException e)
		{
			Log.e(TAG, "cannot resolve", e);
			return ret;
		}
		
		Type type = Type.NONE;
		if (wifiSelected)
		{
			Log.d(TAG, "Netconfig for WIFI");
			type = Type.WIFI;
		}
		else
		{
			Log.d(TAG, "Netconfig for mobile data");
			type = Type.MOBILE;
		}
		
		// now get my local IP
		Log.d(TAG, "IPv6 preferred = " + isIPv6Preferred);
		// get IPv6
		InetAddress localIPv6 = NetworkUtils.getLocalIPAddress(wifiSelected, true);
		// get IPv4 
		InetAddress localIPv4 = NetworkUtils.getLocalIPAddress(wifiSelected, false);
		// With no local address of either family the result is empty, which is what makes get fall
		// back to mobile data.
		if (localIPv6 == null && localIPv4 == null)
		{
			Log.e(TAG, "cannot get local IP");
			return ret;
		}
		
		// Each list holds zero to two entries that share the type and DNS servers, with the
		// preferred family first. For example, with both addresses present and IPv6 preferred,
		// index 0 holds the IPv6 address.
		if (isIPv6Preferred)
		{
			if (localIPv6 != null)
			{
				Log.d(TAG, "localIP = IPv6");
				NetConfig netConfig6 = new NetConfig(type, localIPv6, dns1, dns2);
				ret.add(netConfig6);					
			}
			
			if (localIPv4 != null)
			{
				Log.d(TAG, "localIP = IPv4");
				NetConfig netConfig4 = new NetConfig(type, localIPv4, dns1, dns2);
				ret.add(netConfig4);					
			}
		}
		else
		{
			if (localIPv4 != null)
			{
				Log.d(TAG, "localIP = IPv4");
				NetConfig netConfig4 = new NetConfig(type, localIPv4, dns1, dns2);
				ret.add(netConfig4);					
			}			

			if (localIPv6 != null)
			{
				Log.d(TAG, "localIP = IPv6");
				NetConfig netConfig6 = new NetConfig(type, localIPv6, dns1, dns2);
				ret.add(netConfig6);					
			}
		}
		
		return ret;		
	}

	/**
	 * Reads the MAC of the current Wi-Fi connection through the WifiManager system service, using
	 * the context held by AndroidAdapter.
	 */
	public static String getWifitMacAddress() 
	{
		WifiManager wifiMan = (WifiManager) AndroidAdapter.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}
}
