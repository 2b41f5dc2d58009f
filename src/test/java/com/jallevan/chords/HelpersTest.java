/*
 * Exercises the app's helper classes directly, without driving the user interface, under
 * Robolectric: PlayerHelper playback, mixing and raw loading, RecorderHelper restarts and its
 * milliseconds-to-bytes conversion, and the AdmobLoader interstitial timer. Every test shares one
 * activity built at construction. Audio goes through Robolectric's AudioTrack and AudioRecord
 * shadows. Threaded results are awaited with MainActivityTest.waitFor, which idles the main looper
 * between polls.
 */
package com.jallevan.chords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

/** The helpers' public calls, as another activity of the app would make them. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	/**
	 * Built once per test instance and used as the Context for every helper constructed here.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void playsDataOnceThenCallsBack() throws Exception {
		List<byte[]> played = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		AtomicInteger calls = new AtomicInteger();
		byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
		new PlayerHelper(activity, data).play(calls::incrementAndGet);
		MainActivityTest.waitFor(() -> calls.get() != 0);
		// The pause and the second idle give a repeated pass or a second callback time to appear,
		// so the two counts below prove the data played exactly once.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls.get());
		assertEquals(1, played.size());
		assertArrayEquals(data, played.get(0));
	}

	@Test
	public void insertAtAveragesClipIntoTrackFromPositionForLength() {
		byte[] track = new byte[RecorderHelper.millis2bytes(4)];
		Arrays.fill(track, (byte) 100);
		byte[] clip = new byte[1000];
		Arrays.fill(clip, (byte) -50);
		PlayerHelper player = new PlayerHelper(activity, track);
		player.insertAt(1, 2, clip);
		byte[] mixed = player.getData();
		// 1 ms is 176 bytes in, 2 ms are 352 bytes long
		assertEquals(100, mixed[175]);
		// Each mixed byte is the average of track and clip, (100 + -50) / 2 = 25, from byte 176
		// through byte 527; the 1000-byte clip is longer than 352 bytes, so only its first 352 are
		// used.
		assertEquals(25, mixed[176]);
		assertEquals(25, mixed[527]);
		assertEquals(100, mixed[528]);
	}

	@Test
	public void loadFileReadsRawWholeUpToTenSeconds() throws Exception {
		PlayerHelper player = new PlayerHelper(activity);
		player.loadFile(R.raw.bt2);
		assertArrayEquals(activity.getResources().openRawResource(R.raw.bt2).readAllBytes(), player.getData());

		Resources res = activity.getResources();
		Resources longSound = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				// Two million bytes is more than ten seconds of sound, so loadFile must cut it.
				return new ByteArrayInputStream(new byte[2_000_000]);
			}
		};
		player = new PlayerHelper(new ContextWrapper(activity) {
			@Override
			public Resources getResources() {
				return longSound;
			}
		});
		player.loadFile(R.raw.bt2);
		// Equal to millis2bytes(10000), as convertsMillisecondsToEvenBytesAndBack asserts, so the
		// read stops at ten seconds.
		assertEquals(1764078, player.getLength());
	}

	/** A microphone that hears one byte value; each read takes 100 ms. */
	static ShadowAudioRecord.AudioRecordSource mic(byte value, CountDownLatch reading) {
		return new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Counting down on the first read lets a test wait until recording has really
				// begun before acting.
				reading.countDown();
				// Blocks each read for 100 ms, so a recording runs at about real-time speed
				// instead of finishing at once.
				LockSupport.parkNanos(100_000_000);
				Arrays.fill(data, offset, offset + size, value);
				return size;
			}
		};
	}

	@Test
	public void recorderStartedAgainKeepsOnlyTheNewTake() throws Exception {
		AtomicReference<byte[]> take = new AtomicReference<>();
		RecorderHelper.RecorderHelperCallback callback = new RecorderHelper.RecorderHelperCallback() {
			@Override
			public void OnRecorderHelperRecorded(RecorderHelper recorder, byte[] data) {
				take.set(data);
			}

			@Override
			public void OnRecording(byte[] data, float percent) {
			}
		};
		RecorderHelper recorder = new RecorderHelper(activity);
		CountDownLatch reading = new CountDownLatch(1);
		ShadowAudioRecord.setSource(mic((byte) 1, reading));
		recorder.start(10000, callback);
		// The first take is mid-read here, so the restart below happens while it is still
		// recording.
		reading.await();
		ShadowAudioRecord.setSource(mic((byte) 2, new CountDownLatch(1)));
		recorder.start(10000, callback);
		MainActivityTest.waitFor(() -> take.get() != null);
		byte[] twos = new byte[RecorderHelper.millis2bytes(10000)];
		Arrays.fill(twos, (byte) 2);
		// Ten seconds of twos and no ones: the restarted recorder delivers only the second take.
		assertArrayEquals(twos, take.get());
	}

	@Test
	public void convertsMillisecondsToEvenBytesAndBack() {
		assertEquals(1764078, RecorderHelper.millis2bytes(10000));
		assertEquals(176, RecorderHelper.millis2bytes(1));
		assertEquals(9999, RecorderHelper.bytes2millis(1764078));
	}

	@Test
	public void interstitialShowsFiveSecondsAfterStartAndOnRequest() {
		AdmobLoader loader = new AdmobLoader(activity, 0, true);
		shadowOf(Looper.getMainLooper()).idleFor(4999, TimeUnit.MILLISECONDS);
		assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

		// On request the interstitial shows again at once, giving a second log line.
		loader.showInterstitial();
		assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());
	}
}
