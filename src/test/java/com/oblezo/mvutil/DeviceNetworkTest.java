/*
 * Checks utilities against state injected through Robolectric shadows. Package version and
 * operator name feed HTML text and version parsing, the active network info and wifi SSID feed
 * connection type, and granted permissions feed permission groups. Each test sets shadow state
 * first and then calls the utility, so the order of steps inside a test matters.
 */
package com.oblezo.mvutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.permission.PermissionWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceNetworkTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The operator help page gets the app version and the operator's name; the version parts go to the servers. */
	@Test
	public void versionAndOperatorInHtml() throws Exception {
		// Sets the version name in the package manager's mutable info, which GeneralUtils and
		// DeviceUtils read back.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "4.12.7-beta";
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("TestNet");
		// ${V} becomes the version name, ${P} the operator name, and ((b)) and ((/b)) become bold
		// tags, as the next assertion spells out.
		String html = GeneralUtils.convertStringArrayToHtml(app, new String[] { "Version ${V} on ((b))${P}((/b))" });
		assertTrue(html, html.contains("Version 4.12.7-beta on <b>TestNet</b>"));
		// Version parts by index: 0 gives 4, 1 gives 12, 2 gives 7 with the -beta suffix dropped,
		// and index 3, which is absent, gives 0.
		assertEquals(4, DeviceUtils.getVersion(app, 0));
		assertEquals(12, DeviceUtils.getVersion(app, 1));
		assertEquals(7, DeviceUtils.getVersion(app, 2));
		assertEquals(0, DeviceUtils.getVersion(app, 3));
		// Compares against the SDK level the test runs on, 35 as the system property below shows,
		// so 35 passes and 4 does not.
		assertTrue(DeviceUtils.isCurrentVersionLowerOrEqualTo(35));
		assertFalse(DeviceUtils.isCurrentVersionLowerOrEqualTo(4));
	}

	@Test
	public void connectionType() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Active network is wifi and connected; the SSID set below is what returnNetworkName
		// reports.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setSSID("HomeNet");
		assertEquals(NetworkUtils.ConnectionState.WIFI_NETWORK, NetworkUtils.getNetworkType(app));
		assertEquals(ConnectivityManager.TYPE_WIFI, NetworkUtils.getNetworkTypeAsInt(cm));
		assertEquals("HomeNet", NetworkUtils.returnNetworkName(app));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// Switching the same shadow to a mobile network changes the reported state with no other
		// setup.
		assertEquals(NetworkUtils.ConnectionState.MOBILE_NETWORK, NetworkUtils.getNetworkType(app));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// A disconnected network, even of mobile type, counts as no network.
		assertFalse(NetworkUtils.isConnectedToNetwork(app));
		assertEquals(NetworkUtils.ConnectionState.NO_NETWORK, NetworkUtils.getNetworkType(app));
		// With no active network info at all, the type code falls back to -1, and a null argument
		// to isNetworkConnected gives false instead of throwing.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(-1, NetworkUtils.getNetworkTypeAsInt(cm));
		assertFalse(NetworkUtils.isNetworkConnected(null));

		// Reads a system property by name; the value matches the SDK level the test runs on.
		assertEquals("35", NetworkUtils.getSystemProp("ro.build.version.sdk"));
	}

	@Test
	public void permissionGroups() {
		PermissionWrapper permissions = PermissionWrapper.getInstance();
		// getInstance returns a shared wrapper, so init with the application comes before every
		// check.
		permissions.init(app);
		// CONTACTS needs both read and write contacts permissions: read alone still fails, and the
		// check passes only once write is granted too.
		assertFalse(permissions.checkPermission(PermissionManagerType.CONTACTS));
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		assertFalse(permissions.checkPermission(PermissionManagerType.CONTACTS));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION);
		assertTrue(permissions.checkPermission(PermissionManagerType.CONTACTS));
		// Coarse location alone satisfies LOCATION but not ACCESS_FINE_LOCATION.
		assertTrue(permissions.checkPermission(PermissionManagerType.LOCATION));
		assertFalse(permissions.checkPermission(PermissionManagerType.ACCESS_FINE_LOCATION));
	}
}
