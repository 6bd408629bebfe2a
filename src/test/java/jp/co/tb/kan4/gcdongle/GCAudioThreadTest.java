package jp.co.tb.kan4.gcdongle;

import static org.junit.Assert.*;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCAudioThreadTest {

	@Test
	public void openTakesTheLargerBufferAndPauseNeedsAnOpenStream() {
		GCAudioThread audio = GCAudioThread.getInstance();
		audio.audioInit();
		assertEquals(0, audio.audioPause());
		assertEquals(0, audio.audioResume());
		assertEquals(0, audio.audioOpen(44100, 2, 24, 1024));
		assertEquals(0, audio.audioOpen(44100, 3, 16, 1024));

		int min = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		assertEquals(min, audio.audioOpen(44100, 2, 16, 1));
		assertEquals(1, audio.audioPause());
		assertEquals(1, audio.audioResume());
		audio.audioClose();
		assertEquals(min + 4096, audio.audioOpen(44100, 2, 16, min + 4096));
		audio.audioClose();
	}
}
