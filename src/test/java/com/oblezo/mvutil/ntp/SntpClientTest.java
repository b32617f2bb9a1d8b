package com.oblezo.mvutil.ntp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblezo.mvutil.GeneralUtils;

import ntpserver.SntpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {

	/** The time bomb asks an SNTP peer on 127.0.0.1 whether today is before a given date. */
	@Test
	public void timeFromPeer() throws Exception {
		try (SntpServer server = new SntpServer()) {
			String ntp = "127.0.0.1:" + server.getPort();
			assertTrue(GeneralUtils.checkTimeBomb(ntp, 2100, 1, 1));
			assertFalse(GeneralUtils.checkTimeBomb(ntp, 2020, 12, 31));
		}
	}
}
