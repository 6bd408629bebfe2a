/*
 * Checks that DeviceInfo reads its device list from the default source and that a list downloaded
 * from SCHEME and SERVER takes over. reload rewrites those static fields, clears the cached list
 * and calls init again, so each call re-reads from the given source. The test serves a JSON list
 * from a local HttpServer and restores the saved scheme and host afterwards.
 */
package jp.ralrerio.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	private static void reload(String scheme, String server) {
		ReflectionHelpers.setStaticField(DeviceInfo.class, "SCHEME", scheme);
		ReflectionHelpers.setStaticField(DeviceInfo.class, "SERVER", server);
		// Clearing the cached list makes init load again instead of keeping the earlier result.
		ReflectionHelpers.setStaticField(DeviceInfo.class, "mDeviceConfList", null);
		DeviceInfo.init();
	}

	@Test
	public void bundledListThenDownloadedEntryOverrides() throws Exception {
		String scheme = ReflectionHelpers.getStaticField(DeviceInfo.class, "SCHEME");
		String host = ReflectionHelpers.getStaticField(DeviceInfo.class, "SERVER");
		// With the original scheme and host, the values below are expected from the bundled entry.
		reload(scheme, host);
		assertTrue(DeviceInfo.hasDeviceInList());
		assertEquals("0x101", DeviceInfo.getSystemType());
		assertEquals(512, DeviceInfo.getAudiobufferSize());
		assertEquals(0, DeviceInfo.getDecoderConfiguration());
		assertEquals("gcclient", DeviceInfo.getLibName());

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The device entry matches Robolectric's brand and model for versions 21 to 99, and
			// lib_list maps that range to gcclient2.
			byte[] bytes = ("{\"lib_list\":[{\"min_ver\":1,\"max_ver\":20,\"lib_name\":\"old\"},"
					+ "{\"min_ver\":21,\"max_ver\":99,\"lib_name\":\"gcclient2\"}],"
					+ "\"device_list\":[{\"BRAND\":\"robolectric\",\"model\":\"robolectric\",\"min_ver\":21,\"max_ver\":99,"
					+ "\"SYS_TYPE\":\"0x200\",\"configuration\":2,\"audio_buffer_size\":0}]}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try {
			reload("http", "127.0.0.1:" + server.getAddress().getPort());
			assertEquals("0x200", DeviceInfo.getSystemType());
			// An audio_buffer_size of 0 is expected to read back as -1.
			assertEquals(-1, DeviceInfo.getAudiobufferSize());
			assertEquals(2, DeviceInfo.getDecoderConfiguration());
			assertEquals("gcclient2", DeviceInfo.getLibName());
		} finally {
			server.stop(0);
			// Restoring in finally keeps the served entry from leaking into later tests, even when
			// an assertion fails.
			reload(scheme, host);
		}
	}
}
