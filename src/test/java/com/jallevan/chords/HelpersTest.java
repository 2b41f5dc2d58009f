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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

/** The helpers' public calls, as another activity of the app would make them. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void playsDataOnceThenCallsBack() throws Exception {
		List<byte[]> played = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		AtomicInteger calls = new AtomicInteger();
		byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
		new PlayerHelper(activity, data).play(calls::incrementAndGet);
		for (int i = 0; i < 500 && calls.get() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls.get());
		assertEquals(1, played.size());
		assertArrayEquals(data, played.get(0));
	}

	@Test
	public void insertAtAveragesClipIntoTrackFromPositionForLength() {
		byte[] track = new byte[RecorderHelper.seconds2bytes(4)];
		Arrays.fill(track, (byte) 100);
		byte[] clip = new byte[1000];
		Arrays.fill(clip, (byte) -50);
		PlayerHelper player = new PlayerHelper(activity, track);
		player.insertAt(1, 2, clip);
		byte[] mixed = player.getData();
		// 1 ms is 176 bytes in, 2 ms are 352 bytes long
		assertEquals(100, mixed[175]);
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
		assertEquals(1764078, player.getLength());
	}

	@Test
	public void convertsMillisecondsToEvenBytesAndBack() {
		assertEquals(1764078, RecorderHelper.seconds2bytes(10000));
		assertEquals(176, RecorderHelper.seconds2bytes(1));
		assertEquals(9999, RecorderHelper.bytes2seconds(1764078));
	}

	@Test
	public void interstitialShowsFiveSecondsAfterStartAndOnRequest() {
		AdmobLoader loader = new AdmobLoader(activity, 0, true);
		shadowOf(Looper.getMainLooper()).idleFor(4999, TimeUnit.MILLISECONDS);
		assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

		loader.showInterstitial();
		assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());
	}
}
