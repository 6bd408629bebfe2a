/*
 * Single shared player that pulls PCM frames from native code and streams them to an AudioTrack.
 * audioOpen creates the track and buffer once and starts an AudioFetcherThread, which loops
 * calling gc_feed_audio to fill the buffer and writes what it returns to the track. audioPause and
 * audioResume switch that loop between feeding and a long sleep by changing mPause and
 * mFetcherSleepMs. audioClose stops the thread before it releases the track. The loop reads the
 * same fields the public methods change, so the track and buffer must stay valid while the fetcher
 * runs.
 */
package jp.co.tb.kan4.gcdongle;

import android.media.AudioManager;
import android.media.AudioTrack;

import jp.co.tb.kan4.nativeInterface.GCLibrary;

public class GCAudioThread extends GCLibrary
{

	private static GCAudioThread audioThread = null;

	public static GCAudioThread getInstance()
	{
		if(audioThread == null) {
			// The constructor runs the native audio setup, so that setup happens once, on the
			// first getInstance.
			audioThread = new GCAudioThread();
		}
		return audioThread;
	}

	/** Audioフレームを受け取るバッファ */
	private byte[] mAudioBuffer = null;
	/** Audio送りしているスレッド */
	private AudioFetcherThread mFetcher = null;
	/** Audio送りスレッドのループ毎の待ち時間(ms) */
	private int mFetcherSleepMs = 1;
	/** 再生バッファ */
	private AudioTrack mAudioTrack = null;
	/** 再生バッファサイズ */
	private int mAudioBufferSize = 0;
	/** 1フレームあたりのバイト数(サンプルのバイト数 × チャンネル数) */
	private int mSampleSize;

	/** サウンド再生一時停止有無 */
	private Boolean mPause = false;

	private GCAudioThread()
	{
		gc_init_native_audio();
	}

	public void audioInit()
	{
		// Only resets the fields to the unopened state; it does not stop a fetcher or release a
		// track itself.
		mAudioBufferSize = 0;
		mSampleSize = 0;
		mAudioTrack = null;
		mAudioBuffer = null;
		mFetcher = null;
		mPause = false;
	}

	/**
	 * 既に開いていた場合開かない。
	 * @param sampleRate
	 * @param channelCount
	 * @param bitPerSample
	 * @param minAudioBufferSize
	 * @return 0の場合、不正なパラメータ。それ以外はバッファサイズ。
	 */
	public int audioOpen(final int sampleRate, final int channelCount, final int bitPerSample, final int minAudioBufferSize)
	{
		// When a track already exists, nothing is reopened and the current buffer size is
		// returned, even if the arguments differ.
		if(mAudioTrack == null) {
			int channelArgument = 0;
			int audioFormat = 0;
			// 8ビット、16ビット以外はUnknown
			if(bitPerSample == 16) {
				mSampleSize = 2;
				audioFormat = android.media.AudioFormat.ENCODING_PCM_16BIT;
			} else if(bitPerSample == 8) {
				mSampleSize = 1;
				audioFormat = android.media.AudioFormat.ENCODING_PCM_8BIT;
			} else {
				return 0;
			}
			// チャンネル数指定 1または2、それ以外はUnknown
			if(channelCount == 1) {
				channelArgument = android.media.AudioFormat.CHANNEL_OUT_MONO;
			} else if(channelCount == 2) {
				channelArgument = android.media.AudioFormat.CHANNEL_OUT_STEREO;
				// mSampleSize is bytes per frame: 16-bit stereo gives 2 × 2 = 4, and 8-bit mono
				// gives 1.
				mSampleSize *= 2;
			} else {
				return 0;
			}

			mAudioBufferSize = minAudioBufferSize;
			// The buffer is the larger of the caller's size and the platform minimum. For example,
			// a caller size of 4096 with a platform minimum of 7680 gives 7680, which is also the
			// value returned.
			if(android.media.AudioTrack.getMinBufferSize(sampleRate, channelArgument, audioFormat) > minAudioBufferSize) {
				// サウンド最低バッファ容量よりも渡されるバッファ容量が少ない場合は再設定
				mAudioBufferSize = android.media.AudioTrack.getMinBufferSize(sampleRate, channelArgument, audioFormat);
			}
			mAudioBuffer = new byte[mAudioBufferSize];
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelArgument, audioFormat,
							mAudioBufferSize, AudioTrack.MODE_STREAM);

			/** サウンド一時停止有無 */
			mPause = false;

			if(mFetcher == null) {
				mFetcher = new AudioFetcherThread();
				mFetcherSleepMs = 1;
				// The fetcher starts before play is called; the loop starts playback after its
				// first write of data.
				mFetcher.start();
			}
		}
		return mAudioBufferSize;
	}

	public void audioClose()
	{
		if(mFetcher != null) {
			// running is cleared before the interrupt, so the loop stops whether it is sleeping or
			// inside a native call. The track and buffer are released only after it has ended.
			mFetcher.running = false;
			Thread thr = mFetcher;
			mFetcher = null;
			thr.interrupt();
			try {
				thr.join();
			} catch(InterruptedException e) {
			}
		}

		if(mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.flush();
			mAudioTrack.release();
			mAudioTrack = null;
		}
		mAudioBuffer = null;
	}

	public int audioPause()
	{
		if(mAudioTrack != null) {
			mPause = true;
			// The long sleep idles the fetcher while paused; audioResume interrupts it to end that
			// sleep early.
			mFetcherSleepMs = 100000;
			return 1;
		} else {
			return 0;
		}
	}

	public int audioResume()
	{
		if(mAudioTrack != null) {
			mPause = false;
			mFetcherSleepMs = 1;
			// wake the fetcher from its paused sleep
			if(mFetcher != null) {
				mFetcher.interrupt();
			}
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * バイト列を読み込み
	 * @param buf
	 * @param bufsz
	 */
	private static native int gc_feed_audio(byte[] buf, int bufsz);

	/**
	 * ネイティブ側の音声処理を初期化する
	 */
	private static native void gc_init_native_audio();

	private class AudioFetcherThread extends Thread
	{
		public Boolean running = true;

		public void run()
		{
			/** スレッド開始最初の処理かどうか */
			Boolean justStart = true;
			// running becomes false through audioClose or through the sleep handler below.
			while(running) {
				// 一時停止していない場合
				if(!mPause) {

					// 開始直後(もしくは一時停止からの復帰後)
					if(justStart) {
						justStart = false;
						// スレッドの優先度をオーディオ用に上げる。
						android.os.Process.setThreadPriority(android.os.Process.myTid(),
										android.os.Process.THREAD_PRIORITY_AUDIO);
						// 1回目はバッファサイズ0で呼び出す。
						gc_feed_audio(mAudioBuffer, 0);
						// continue skips the sleep, so the first real feed comes straight after
						// this priming call with size 0.
						continue;
					}
					// 2回目以降
					else {
						/*
						 * ネイティブ側から音声フレームを取得
						 */
						int sz = gc_feed_audio(mAudioBuffer, mAudioBufferSize);

						// スレッド中断されてた場合は何もしない。
						if(running) {
							if(sz > 0) {
								// フレーム取得無事完了
								mAudioTrack.write(mAudioBuffer, 0, sz);
								// Playback starts once data has been written, and starts again
								// after a pause, during which the loop stopped the track.
								if(running && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
									mAudioTrack.play();
								}
							}
						}
					}
				} else {
					/*
					 * 一時停止
					 * 復帰時に開始処理が行われるようにフラグを戻す
					 */
					if(!justStart) {
						// Runs once per pause: stop and flush drop the queued audio, and the
						// thread priority is lowered for the idle period.
						justStart = true;
						mAudioTrack.stop();
						mAudioTrack.flush();
						android.os.Process.setThreadPriority(android.os.Process.myTid(),
										android.os.Process.THREAD_PRIORITY_BACKGROUND);
					}
				}

				try {
					/*
					 * 次の音声取得まで待つ
					 */
					Thread.sleep(mFetcherSleepMs);
				} catch(Exception e) {
					// The interrupt from audioResume only wakes the loop. Any other exception,
					// including the interrupt from audioClose, ends the thread.
					if(running && e instanceof InterruptedException) {
						continue;
					}
					running = false;
					break;
				}
			}
		}
	}

}
