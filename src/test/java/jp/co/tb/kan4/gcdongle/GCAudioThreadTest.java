/*
 * Exercises the GCAudioThread singleton through init, open, pause, resume and close. The first
 * test checks what open returns for refused formats and for small and large buffer requests, and
 * what pause and resume return with and without an open stream. The second follows the fetcher
 * thread's priority through pause and resume and expects close to stop that thread.
 */
package jp.co.tb.kan4.gcdongle;

import static org.junit.Assert.*;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GCAudioThreadTest {

	@Test
	public void openTakesTheLargerBufferAndPauseNeedsAnOpenStream() {
		GCAudioThread audio = GCAudioThread.getInstance();
		audio.audioInit();
		// With no stream open yet, pause and resume are expected to report 0.
		assertEquals(0, audio.audioPause());
		assertEquals(0, audio.audioResume());
		// 24-bit samples and three channels are expected to be refused with 0.
		assertEquals(0, audio.audioOpen(44100, 2, 24, 1024));
		assertEquals(0, audio.audioOpen(44100, 3, 16, 1024));

		int min = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		// A request of 1 is below the platform minimum, so open is expected to return the minimum,
		// the larger of the two.
		assertEquals(min, audio.audioOpen(44100, 2, 16, 1));
		assertEquals(1, audio.audioPause());
		assertEquals(1, audio.audioResume());
		audio.audioClose();
		// A request above the minimum, here min + 4096, is expected back as given.
		assertEquals(min + 4096, audio.audioOpen(44100, 2, 16, min + 4096));
		audio.audioClose();
	}

	@Test
	public void resumeWakesThePausedFetcherAndCloseWaitsForIt() throws Exception {
		GCAudioThread audio = GCAudioThread.getInstance();
		audio.audioInit();
		audio.audioOpen(44100, 2, 16, 4096);
		Thread fetcher = ReflectionHelpers.getField(audio, "mFetcher");
		int tid = (int) fetcher.getId();
		// Each sleep gives the fetcher thread time to react before its priority is read.
		Thread.sleep(50);
		audio.audioPause();
		Thread.sleep(50);
		assertEquals(Process.THREAD_PRIORITY_BACKGROUND, Process.getThreadPriority(tid));
		audio.audioResume();
		Thread.sleep(50);
		// the fetcher primes again at audio priority
		assertEquals(Process.THREAD_PRIORITY_AUDIO, Process.getThreadPriority(tid));
		audio.audioClose();
		// Close is expected to return only after the fetcher thread has ended.
		assertFalse(fetcher.isAlive());
	}
}
