/*
 * Tests GCClientAPI against a local HttpServer that answers /start with a fixed status and body.
 * fetch binds the server to a free port and points the API's start URL at it. It then runs the API
 * thread to completion and keeps any uncaught exception in crash, and the tests read mSessionInfo.
 * The cases cover a byte-order mark, several sessions, extra session fields, a nonzero return
 * code, a non-200 status, an empty body and a start string that is not a URL.
 */
package jp.ralrerio.pairing;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCClientAPITest {

	private HttpServer server;
	private Throwable crash;

	private GCClientAPI fetch(int status, String body) throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/start", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		GCClientAPI api = new GCClientAPI();
		api.setStartData("http://127.0.0.1:" + server.getAddress().getPort() + "/start?token=t");
		// An exception thrown on the API thread would not fail the test by itself, so it is kept
		// in crash for checking.
		api.setUncaughtExceptionHandler((t, e) -> crash = e);
		api.start();
		// join ensures the reply has been handled before mSessionInfo is read.
		api.join();
		return api;
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void replyWithBomAndTwoSessionsGivesBoth() throws Exception {
		GCClientAPI api = fetch(200, "\uFEFF<response>\n <returncode>0</returncode>\n"
				+ " <session>\n  <ip>10.0.0.1</ip>\n  <port>5001</port>\n  <securityToken>a</securityToken>\n </session>\n"
				+ " <session>\n  <ip>10.0.0.2</ip>\n  <port>5002</port>\n  <securityToken>b</securityToken>\n </session>\n"
				+ "</response>");
		assertTrue(api.mSessionInfo.isResult());
		assertEquals(2, api.mSessionInfo.getSessions().size());
		Session second = api.mSessionInfo.getSessions().get(1);
		assertEquals("10.0.0.2", second.getHost());
		assertEquals(5002, second.getPort());
		assertEquals("b", second.getSecurityToken());
	}

	@Test
	public void indentedReplyKeepsEverySessionAfterNickNameAndClientProfile() throws Exception {
		// nickName and clientProfile follow the token, and both sessions should still be read.
		String session = " <session>\n  <ip>10.0.0.%d</ip>\n  <port>500%d</port>\n  <securityToken>t</securityToken>\n"
				+ "  <nickName>n</nickName>\n  <clientProfile>%d</clientProfile>\n </session>\n";
		GCClientAPI api = fetch(200, "<response>\n <returncode>0</returncode>\n" + String.format(session, 1, 1, 1)
				+ String.format(session, 2, 2, 2) + "</response>");
		assertEquals(2, api.mSessionInfo.getSessions().size());
		assertEquals(5002, api.mSessionInfo.getSessions().get(1).getPort());
	}

	@Test
	public void returnCodeOtherThanZeroFails() throws Exception {
		GCClientAPI api = fetch(200, "<response> <returncode>3</returncode> <returnstring>busy</returnstring> </response>");
		assertFalse(api.mSessionInfo.isResult());
		assertEquals("busy", api.mSessionInfo.getMessage());
	}

	@Test
	public void statusOtherThan200GivesNoSessionInfo() throws Exception {
		assertNull(fetch(500, "<response/>").mSessionInfo);
	}

	@Test
	public void emptyReplyOrMalformedUrlGivesNoSessionInfo() throws Exception {
		assertNull(fetch(200, "").mSessionInfo);
		assertNull(crash);
		// A string that is not a URL is expected to be rejected with false.
		assertFalse(new GCClientAPI().setStartData("no url"));
	}
}
