package com.jallevan.chords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The phone (README): starts MainActivity as a launcher would, then clicks the views whose ids
 * -Dclicks names, comma-separated, in order, and prints after each which screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws InterruptedException {
		// the speaker plays a pass for as long as its sound lasts, or until stopped
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			try {
				Thread.sleep(RecorderHelper.bytes2millis(data.length));
			} catch (InterruptedException stopped) {
			}
		});
		Activity app = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		print("start", app);
		for (String name : System.getProperty("clicks", "").split(",")) {
			if (name.isEmpty())
				continue;
			app.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName())).performClick();
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			print(name, app);
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null)
				System.out.println("  started " + started);
		}
	}

	private static void print(String step, Activity app) {
		for (int screen : new int[] {R.id.menu_screen, R.id.main_screen, R.id.record_screen})
			if (app.findViewById(screen).getVisibility() == View.VISIBLE)
				System.out.println(step + " -> " + app.getResources().getResourceEntryName(screen));
	}
}
