package com.jallevan.chords;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports a start of the app: an HTTP GET of R.string.stat_url with the package name, on its own
 * thread. The answer and any failure are ignored.
 */
public class SendStat {
	private final Context context;

	public SendStat(Context context)
	{
		this.context = context;
	}

	public void requestData()
	{
		final String url = context.getString(R.string.stat_url) + "?package=" + context.getPackageName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.getResponseCode();
					connection.disconnect();
				} catch (IOException e) {
				}
			}
		}).start();
	}
}
