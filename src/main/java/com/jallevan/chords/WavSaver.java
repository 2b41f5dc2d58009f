package com.jallevan.chords;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Saves a take as a WAV file in the app's external files folder, which other apps can read
 * through a file:// Uri. The format is what RecorderHelper records: PCM, 16 bit, stereo, 44100 Hz.
 */
public class WavSaver {
	public static File outputSource;

	public static boolean saveWav(byte[] data, Context context)
	{
		File folder = context.getExternalFilesDir(null);
		if (folder == null)
			return false;
		File file = new File(folder, "take.wav");
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.length)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
				.putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4)
				.putShort((short) 4).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.length);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(header.array());
			out.write(data);
		} catch (IOException e) {
			return false;
		}
		outputSource = file;
		return true;
	}
}
