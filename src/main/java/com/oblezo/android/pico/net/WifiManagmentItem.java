/*
 * Holds one Wi-Fi network's blocking record (id, SSID, creation time and the user's decision) and
 * is serializable so it can travel in an intent extra. toString and the string constructor form a
 * round trip, and the expiry checks compare the time since creation with the block duration or a
 * given popup duration.
 */
package com.oblezo.android.pico.net;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.Serializable;

public class WifiManagmentItem implements Serializable { 

		private static final String TAG = "WifiManagmentManager";
		private static final String SEP = "&";
		private int networkId;
		private long startTime;
		private String ssid;
		private State state;
		
		public WifiManagmentItem(int networkId, String ssid) {
			this.networkId = networkId;
			this.ssid = ssid;
			startTime = System.currentTimeMillis();
			// New records start as DEFAULT_DECLINED until the user chooses.
			state = State.DEFAULT_DECLINED;
		}
		
		public WifiManagmentItem(String netItemInfo) {
			// Limit 3 keeps SSID and state together, and lastIndexOf splits them so an SSID may
			// contain the separator: "5&1000&my&net&ALLOWED" gives id 5, time 1000, SSID "my&net",
			// state ALLOWED.
			String[] fields = netItemInfo.split(SEP, 3);
			networkId = Integer.parseInt(fields[0]);
			startTime = Long.parseLong(fields[1]);
			int last = fields[2].lastIndexOf(SEP);
			ssid = fields[2].substring(0, last);
			state = State.valueOf(fields[2].substring(last + 1));
		}
		
		public boolean isDepricated() {
			long duration = getDuration();
			return System.currentTimeMillis()-startTime>=duration;
		}
		
		public boolean isPopupDepricated(long popupDuration) {
			return System.currentTimeMillis()-startTime>=popupDuration;
		}
		
		public int getNetworkId() {
			return networkId;
		}
		
		@Override
		public String toString() {
			return networkId + SEP + startTime + SEP + ssid + SEP + state;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof WifiManagmentItem) {
				WifiManagmentItem item = (WifiManagmentItem)obj;
				// Equality is by network id alone, ignoring SSID, time and state.
				return item.getNetworkId() == getNetworkId();
			}
			else 
				return super.equals(obj);
		}
		
		public long getDuration() {
			int duration = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.WIFI_MANAGMENT_BLOCK_DURATION);
			// A non-positive configured value falls back to the minutes in the
			// wifi_managment_block_duration string resource.
			if(duration<=0)
				duration = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.wifi_managment_block_duration));
			Log.d(TAG, "block duration: " + duration + " minutes");
			return getDuration(duration);
		}
		
		public State getState() {
			return state;
		}
		
		public void setState(State state) {
			this.state = state;
		}
		
		public String getSsid() {
			return ssid;
		}
		
		private long getDuration(int minutes) {
			// The long multipliers keep the product in long arithmetic; 30 minutes gives 1800000
			// ms.
			return minutes*60L*1000L;
		}
		
		public static enum State {
			ALLOWED,
			DECLINED,
			DEFAULT_DECLINED
		}
	}
