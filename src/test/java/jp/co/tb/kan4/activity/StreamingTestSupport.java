package jp.co.tb.kan4.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the streaming screen the way Android does and reads what the native stand-in printed.
 */
public final class StreamingTestSupport {

	private static final Path LOG = Paths.get(System.getenv("GCCLIENT_LOG"));

	private StreamingTestSupport() {
	}

	public static Intent sessionIntent(String token) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamingModeActivity.class);
		intent.putExtra("hostname", "127.0.0.1");
		intent.putExtra("port", 5000);
		intent.putExtra("securitytoken", token);
		intent.putExtra("starttime", System.currentTimeMillis());
		intent.putExtra("userinfo", "ABCDEFGHIJKL");
		intent.putExtra("systemtype", "0x101");
		return intent;
	}

	/** Starts a session and waits until the native client is connected. */
	public static ActivityController<StreamingModeActivity> connect() {
		long m = mark();
		ActivityController<StreamingModeActivity> controller =
				Robolectric.buildActivity(StreamingModeActivity.class, sessionIntent("tok-1")).setup();
		// the client names its touch input 500 ms after it connected
		waitFor(() -> since(m).stream().anyMatch(l -> l.startsWith("gcclient: setTouchInputName")));
		idle();
		return controller;
	}

	/** Ends the session the way the native side does, so no delay thread is left running. */
	public static void end(ActivityController<StreamingModeActivity> controller) {
		controller.get().onStopLocalSocketReceiverThread();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 5 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the delay queue send what is due (300 ms covers both delays). */
	public static void settle() {
		idle();
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	public static long mark() {
		try {
			return Files.exists(LOG) ? Files.size(LOG) : 0;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The stand-in's lines written after the mark. */
	public static List<String> since(long mark) {
		try {
			if (!Files.exists(LOG)) {
				return new ArrayList<>();
			}
			byte[] all = Files.readAllBytes(LOG);
			String text = new String(Arrays.copyOfRange(all, (int) mark, all.length), StandardCharsets.UTF_8);
			return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split("\n")));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
