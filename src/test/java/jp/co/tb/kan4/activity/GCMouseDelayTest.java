/*
 * Robolectric tests of GCMouseDelay timing. The handler records each message as its what followed
 * by its sendValue array. after sleeps in real time, then runs the main looper so delayed sends
 * are delivered. The first test checks that plain entries arrive after 50 ms but within 250 ms,
 * and that flagged entries are held longer. The second checks that cancelInput with switch 1 drops
 * that axis's queued entries.
 */
package jp.co.tb.kan4.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMouseDelayTest {

	private final List<String> sent = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			sent.add(msg.what + Arrays.toString(msg.getData().getIntArray("sendValue")));
		}
	};

	private List<String> after(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
		return sent;
	}

	@Test
	public void entriesGoOutAfterTheirDelay() throws Exception {
		GCMouseDelay queue = new GCMouseDelay(handler);
		queue.start();
		try {
			GCMouseDelay.sendInput(258, 1);
			GCMouseDelay.sendMouse(256, 10, 257, 20);
			assertEquals(List.of(), after(50));
			assertEquals(List.of("15[258, 1]", "16[256, 10, 257, 20]"), after(200));

			// a press that cancelInput flags, and its release, wait 300 ms
			sent.clear();
			GCMouseDelay.sendInput(258, 1);
			// Switch 0 returns false here, yet it delays the queued press and the release after
			// it.
			assertFalse(queue.cancelInput(258, 0));
			GCMouseDelay.sendInput(258, 0);
			assertEquals(List.of(), after(150));
			// Both arrive, in order, within 550 ms of being queued, and not within the first 150
			// ms.
			assertEquals(List.of("15[258, 1]", "15[258, 0]"), after(400));
		} finally {
			// The queue is stopped even when an assertion fails, so it does not outlive the test.
			queue.Stop();
		}
	}

	@Test
	public void cancelWithSwitchOneRemovesTheAxisEntries() throws Exception {
		GCMouseDelay queue = new GCMouseDelay(handler);
		queue.start();
		try {
			GCMouseDelay.sendInput(258, 1);
			GCMouseDelay.sendInput(258, 0);
			GCMouseDelay.sendInput(9, 1);
			// Both axis-258 entries are removed and true is returned; only the axis-9 entry is
			// sent.
			assertTrue(queue.cancelInput(258, 1));
			assertEquals(List.of("15[9, 1]"), after(300));
		} finally {
			queue.Stop();
		}
	}
}
