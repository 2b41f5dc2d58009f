/*
 * Drives MainActivity the way a user would: it is started from a launcher intent, its buttons are
 * clicked and the main looper is idled, then the tests check which screen shows, which drawables
 * the buttons carry, the AudioTrack states and the bytes played, the intents started and the alert
 * dialogs. Robolectric's AudioTrack shadow stands in for the speaker: a listener registered by
 * start() logs every pass per track in played and can hold a pass open until the player stops it.
 * The AudioRecord source stands in for the microphone and is set per test. start() must run before
 * any other helper, because they all read app.
 */
package com.jallevan.chords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.util.ReflectionHelpers;

/** What the app does as a user runs it from the launcher; the phone's speaker and microphone are played here. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Bytes in one full take; the same number HelpersTest asserts for millis2bytes(10000). It is
	 * even, so take() fills it with whole 16-bit samples.
	 */
	private static final int TAKE = 1764078;
	private ActivityController<MainActivity> controller;
	private MainActivity app;
	/**
	 * Every pass handed to the speaker, keyed by track in arrival order; written from audio
	 * threads, hence the concurrent collections.
	 */
	private final Map<AudioTrack, List<byte[]>> played = new ConcurrentHashMap<>();

	private void start(int instant) {
		// The listener has to be in place before the activity is built, so no pass escapes it.
		speaker(instant);
		controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		app = controller.get();
	}

	/** The app is left after each test, so no player of it plays on into the next. */
	@After
	public void leave() {
		// A test that already destroyed the activity is skipped, so it is not torn down twice.
		if (!app.isDestroyed())
			controller.pause().stop().destroy();
	}

	/**
	 * The speaker keeps each pass a track plays; after `instant` passes, one lasts until stop() interrupts it, and
	 * returns a moment later, as a device's write does.
	 */
	private void speaker(int instant) {
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			List<byte[]> passes = played.computeIfAbsent(track, t -> new CopyOnWriteArrayList<>());
			passes.add(data);
			// With instant 0 the first pass already blocks; with 1 the first returns at once, so a
			// second pass shows the loop repeating.
			if (passes.size() > instant) {
				try {
					Thread.sleep(10_000);
				} catch (InterruptedException stopped) {
					// After the interrupt the pass still takes 100 ms to return, the way a
					// device's write does.
					LockSupport.parkNanos(100_000_000);
				}
			}
		});
	}

	/** A take's bytes: one 16-bit sample, the same on both channels, for 10 s. */
	private byte[] take(short sample) {
		ByteBuffer take = ByteBuffer.allocate(TAKE).order(ByteOrder.LITTLE_ENDIAN);
		// putShort writes two bytes at a time; an odd capacity would make the last one throw
		// BufferOverflowException.
		while (take.hasRemaining())
			take.putShort(sample);
		return take.array();
	}

	private void click(int id) {
		app.findViewById(id).performClick();
		// Runs what the click posted to the main thread before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for 5 s at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 polls of 10 ms give the 5 s limit; the assert then fails the test if the condition
		// never came true.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private boolean shows(int id) {
		return app.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The one screen that shows, else -1. */
	private int screen() {
		int[] shown = IntStream.of(R.id.menu_screen, R.id.main_screen, R.id.record_screen).filter(this::shows).toArray();
		// None showing, or more than one, both give -1, so a broken screen switch can't pass as
		// any screen.
		return shown.length == 1 ? shown[0] : -1;
	}

	private int image(int id) {
		return shadowOf(((ImageView) app.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private byte[] raw(int id) throws IOException {
		return app.getResources().openRawResource(id).readAllBytes();
	}

	/** The track whose first pass played this sound. */
	private AudioTrack track(byte[] sound) throws InterruptedException {
		// A track is known by its first pass, since the tracks themselves are created inside the
		// app.
		waitFor(() -> played.values().stream().anyMatch(p -> Arrays.equals(p.get(0), sound)));
		return played.keySet().stream().filter(t -> Arrays.equals(played.get(t).get(0), sound)).findFirst().get();
	}

	/** The microphone hears the sample for as long as it is read. */
	private void recordTake(short sample) throws InterruptedException {
		byte[] sound = take(sample);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Every read copies from the start of the take; that works because the take holds
				// one sample throughout.
				System.arraycopy(sound, 0, data, offset, size);
				return size;
			}
		});
		click(R.id.btn_record2);
		// The record button is hidden while recording and comes back when the take ends.
		waitFor(() -> shows(R.id.btn_record2));
	}

	private void openRecordScreen() {
		click(R.id.start_btn);
		click(R.id.btn_record);
	}

	@Test
	public void startShowsMenuLoadsAdsAndReports() throws Exception {
		BlockingQueue<String> reports = new ArrayBlockingQueue<>(1);
		// The report goes to a local server on the port stat_url names, so the request SendStat
		// makes can be checked.
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.stat_url)).getPort();
		HttpServer stats = HttpServer.create(new InetSocketAddress(port), 0);
		stats.createContext("/", exchange -> {
			reports.offer(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		stats.start();
		try {
			start(0);
			// The poll waits up to 10 s because SendStat sends from its own thread.
			assertEquals("/stat?package=com.jallevan.chords", reports.poll(10, TimeUnit.SECONDS));
		} finally {
			stats.stop(0);
		}
		assertEquals(R.id.menu_screen, screen());
		assertEquals("Ad", ((TextView) app.findViewById(R.id.adViewLayout)).getText().toString());
		// Ten seconds pass with no interstitial logged: starting from the launcher shows none.
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
	}

	@Test
	public void startButtonOpensMainScreen() {
		start(0);
		click(R.id.start_btn);
		assertEquals(R.id.main_screen, screen());
	}

	@Test
	public void otherOpensStoreSearchElseWebSearch() {
		start(0);
		click(R.id.other);
		assertEquals("market://search?q=pub:Sample+Studio", shadowOf(app).getNextStartedActivity().getDataString());

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		// With activity checking on, an intent nothing resolves fails to start; so the market
		// link, which has no handler here, fails, and the web search, now handled by the
		// registered browser, opens.
		shadowOf(app.getApplication()).checkActivities(true);
		click(R.id.other);
		assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void chosenChordAndBeatLoopsPlayTogether() throws Exception {
		start(0);
		click(R.id.start_btn);
		((Spinner) app.findViewById(R.id.chord_choose)).setSelection(2);
		((Spinner) app.findViewById(R.id.bit_choose)).setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.btn_play);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track(raw(R.raw.gtr3)).getPlayState());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track(raw(R.raw.bt5)).getPlayState());
	}

	@Test
	public void playButtonLoopsBackingTrackUntilPressedAgain() throws Exception {
		start(1);
		click(R.id.start_btn);
		click(R.id.btn_play);
		assertEquals(R.drawable.stop, image(R.id.btn_play));
		AudioTrack chords = track(raw(R.raw.gtr1));
		AudioTrack beat = track(raw(R.raw.bt1));
		// Two passes on each track show both are looping; the second pass blocks until the stop.
		waitFor(() -> played.get(chords).size() == 2 && played.get(beat).size() == 2);

		click(R.id.btn_play);
		assertEquals(R.drawable.play, image(R.id.btn_play));
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, chords.getPlayState());
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, beat.getPlayState());
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		// A third pass would mean the loop went on after the stop; the 100 ms sleep covers the
		// interrupted pass returning.
		assertEquals(2, played.get(chords).size());
	}

	@Test
	public void muteButtonsSilenceTheirLoopAndShowIt() throws Exception {
		start(0);
		click(R.id.start_btn);
		click(R.id.btn_play);
		AudioTrack chords = track(raw(R.raw.gtr1));
		AudioTrack beat = track(raw(R.raw.bt1));

		click(R.id.chordEnable);
		assertEquals(R.drawable.btm, image(R.id.chordEnable));
		// Muting sets the track's volume to 0 and leaves the other track at 1; the values are read
		// from the AudioTrack's fields by reflection.
		assertEquals(0f, (float) ReflectionHelpers.getField(chords, "mLeftVolume"), 0);
		assertEquals(1f, (float) ReflectionHelpers.getField(beat, "mLeftVolume"), 0);
		click(R.id.bitEnable);
		assertEquals(R.drawable.btm, image(R.id.bitEnable));
		assertEquals(0f, (float) ReflectionHelpers.getField(beat, "mRightVolume"), 0);

		click(R.id.chordEnable);
		assertEquals(R.drawable.check, image(R.id.chordEnable));
		assertEquals(1f, (float) ReflectionHelpers.getField(chords, "mRightVolume"), 0);
		// Unmuting restores the volume and the chords never stopped playing.
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, chords.getPlayState());
	}

	@Test
	public void recordScreenOffersPlayAndShareOnlyOnceATakeExists() throws Exception {
		start(0);
		openRecordScreen();
		assertEquals(R.id.record_screen, screen());
		assertFalse(shows(R.id.btn_play2) || shows(R.id.btn_share));

		recordTake((short) 1000);
		click(R.id.backBtn2);
		click(R.id.btn_record);
		assertTrue(shows(R.id.btn_play2) && shows(R.id.btn_share));
	}

	@Test
	public void recordsTenSecondTakeOverBackingTrack() throws Exception {
		start(0);
		openRecordScreen();
		recordTake((short) 16384);
		AudioTrack chords = track(raw(R.raw.gtr1));

		// The recorded bytes are kept by the activity's playerVoice.
		assertArrayEquals(take((short) 16384), ((PlayerHelper) ReflectionHelpers.getField(app, "playerVoice")).getData());
		assertEquals(100, ((ProgressBar) app.findViewById(R.id.pb)).getProgress());
		assertTrue(shows(R.id.btn_play2) && shows(R.id.btn_share));
		// When recording ends the backing track is paused and its button shows play again.
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, chords.getPlayState());
		assertEquals(R.drawable.play, image(R.id.btn_play));

		Visualizer vis = app.findViewById(R.id.vis);
		Canvas canvas = new Canvas();
		vis.draw(canvas);
		List<ShadowPath.Point> wave = shadowOf(shadowOf(canvas).getDrawnPath(0)).getPoints();
		assertEquals(vis.getWidth(), wave.size());
		// Both channels carry 16384, so the mean is 16384 and y = middle - 16384 * middle / 32768
		// = middle / 2, a quarter of the view's height.
		assertEquals(vis.getHeight() / 4f, wave.get(wave.size() - 1).getY(), 0.01);
	}

	@Implements(AudioRecord.class)
	public static class NoRecorder {
		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int encoding) {
			// A minimum buffer size of ERROR makes the device look unable to record.
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = NoRecorder.class)
	public void deviceThatCannotRecordIsTold() {
		start(0);
		openRecordScreen();
		click(R.id.btn_record2);
		assertEquals("You device is not supported.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void takePlaysInLoopUntilPressedAgain() throws Exception {
		start(1);
		openRecordScreen();
		recordTake((short) -300);
		click(R.id.btn_play2);
		assertEquals(R.drawable.stop, image(R.id.btn_play2));
		AudioTrack voice = track(take((short) -300));
		// start(1) lets the first pass return at once, so a second pass proves the take loops.
		waitFor(() -> played.get(voice).size() == 2);

		click(R.id.btn_play2);
		assertEquals(R.drawable.play, image(R.id.btn_play2));
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, voice.getPlayState());
		click(R.id.btn_play2);
		assertEquals(R.drawable.stop, image(R.id.btn_play2));
		// Playing again after the pause brings a third pass.
		waitFor(() -> played.get(voice).size() == 3);
	}

	private byte[] share() throws IOException {
		click(R.id.btn_share);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/*", send.getType());
		// The shared stream Uri points at a file whose bytes are read straight from disk.
		return Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
	}

	@Test
	public void sharesEachNewTakeAsWav() throws Exception {
		start(0);
		openRecordScreen();
		recordTake((short) 5);
		byte[] wav = share();
		assertEquals(44 + TAKE, wav.length);
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8));
		// PCM, 2 channels, 44100 Hz, 176400 bytes/s, 4 bytes a frame, 16 bit, then the data's size
		assertArrayEquals(new byte[] {1, 0, 2, 0, 0x44, (byte) 0xac, 0, 0, 0x10, (byte) 0xb1, 2, 0, 4, 0, 16, 0},
				Arrays.copyOfRange(wav, 20, 36));
		assertEquals("data", new String(wav, 36, 4));
		assertArrayEquals(take((short) 5), Arrays.copyOfRange(wav, 44, wav.length));

		recordTake((short) 7);
		// The second take overwrites the first in the shared file.
		assertArrayEquals(take((short) 7), Arrays.copyOfRange(share(), 44, 44 + TAKE));
	}

	@Test
	public void takeThatCannotBeSavedShowsError() throws Exception {
		start(0);
		openRecordScreen();
		recordTake((short) 5);
		// A directory at the file's path makes writing take.wav fail, so saveWav returns false.
		assertTrue(new File(app.getExternalFilesDir(null), "take.wav").mkdirs());
		click(R.id.btn_share);
		// No share chooser starts when saving fails; the error dialog shows instead.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.error_save),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void backButtonsStopBackingTrackAndMenuKeyIsSwallowed() throws Exception {
		start(0);
		click(R.id.start_btn);
		click(R.id.btn_play);
		AudioTrack chords = track(raw(R.raw.gtr1));
		click(R.id.btn_record);
		click(R.id.backBtn2);
		assertEquals(R.id.main_screen, screen());
		// Leaving the record screen pauses the backing track.
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, chords.getPlayState());
		click(R.id.btn_play);
		waitFor(() -> played.get(chords).size() == 2);
		click(R.id.backBtn1);
		assertEquals(R.id.menu_screen, screen());
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, chords.getPlayState());
		// The menu key is consumed: onKeyDown returns true.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
	}

	@Test
	public void leavingTheAppStopsRecordingAndBackingTrack() throws Exception {
		start(0);
		openRecordScreen();
		// a microphone in real time: each read takes a while
		ShadowAudioRecord.setSource(HelpersTest.mic((byte) 0, new CountDownLatch(1)));
		click(R.id.btn_record2);
		AudioTrack chords = track(raw(R.raw.gtr1));
		controller.pause();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, chords.getPlayState());
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// 1.5 s after the pause the record button has not come back and the progress bar is short
		// of 100.
		assertFalse(shows(R.id.btn_record2));
		assertNotEquals(100, ((ProgressBar) app.findViewById(R.id.pb)).getProgress());
		controller.stop().destroy();
		// Destroying the activity releases the backing track, leaving it uninitialized.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, chords.getState());
	}
}
