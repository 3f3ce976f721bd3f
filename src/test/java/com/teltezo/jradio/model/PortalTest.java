package com.teltezo.jradio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.teltezo.UDroidLib;
import com.teltezo.jradio.TestHost;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.entry.UserMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import portal.PortalStandIn;

/** The app's model classes against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
	private PortalStandIn portal;

	@Before
	public void setUp() throws Exception {
		portal = TestHost.portal();
		Application app = RuntimeEnvironment.getApplication();
		UDroidLib.initialize(app, "jradio", false);
		JRPortalServer.ping(app);
	}

	@Test
	public void pingFindsThePortalFromSvrip() {
		assertEquals("127.0.0.1:" + portal.port(), JRPortalServer.HOST_PORTAL);
	}

	private RspUserProfile login(String account) {
		JRPortalRsp rsp = JRPortalUser.cmd_login(0, account, "secret1", "", "", 1);
		assertEquals(rsp.errmsg, 0, rsp.error);
		return rsp.getData();
	}

	@Test
	public void userRoundTripAndChat() {
		// The nanosecond suffix keeps these names apart from any accounts registered earlier, so
		// only the deliberate repeat below is a duplicate.
		long n = System.nanoTime();
		assertEquals(0, JRPortalUser.cmd_regist("amy" + n, "secret1", "Amy").error);
		assertEquals(0, JRPortalUser.cmd_regist("bob" + n, "secret1", "Bob").error);
		assertEquals(3, JRPortalUser.cmd_regist("bob" + n, "secret1", "Bob").error);
		assertEquals(4, JRPortalUser.cmd_login(0, "bob" + n, "wrong", "", "", 1).error);

		RspUserProfile bob = login("bob" + n);
		RspUserProfile amy = login("amy" + n);
		RspUserProfile info = JRPortalUser.cmd_get_userinfo(bob.uid).getData();
		assertEquals("Bob", info.nickname);

		JRPortalUser.cmd_chat(bob.uid, "你好");
		JRPortalUser.cmd_heartbeat();
		// Logging in again switches the session to Bob, so the next heartbeat collects his queued
		// messages.
		login("bob" + n);
		List<UserMsg> msgs = JRPortalUser.cmd_heartbeat();
		assertEquals(1, msgs.size());
		assertEquals(20, msgs.get(0).type);
		assertEquals(amy.uid, msgs.get(0).uid);
		assertEquals("你好", msgs.get(0).text);
		assertTrue(JRPortalUser.cmd_heartbeat().isEmpty());
	}
}
