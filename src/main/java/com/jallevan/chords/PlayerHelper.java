/*
 * Plays one PCM byte array through its own AudioTrack, set up for 44100 Hz, stereo, 16-bit
 * streaming. The data comes either from a raw resource via loadFile, cut to millis2bytes(10000)
 * bytes, or from an array copied by setData or the constructor. play starts a thread that writes
 * the whole array, then, back on the UI thread, runs the callback and starts again if looping;
 * stop ends that thread and waits for it. The context must be an Activity.
 */
package com.jallevan.chords;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PlayerHelper {
	private Context context;
	private final String TAG="RecorderHelper";
	private AudioTrack audioTrack=null;
	private Thread playerThread=null;
	public PlayerHelperCallback callback;
	private boolean isPlaying=false;
	private boolean isLooping=false;
	private boolean isStopped=false;

	/**
	 * Null until data is set; while null, play does nothing and getLength returns 0.
	 */
	byte[] musicData;
	
	public interface PlayerHelperCallback {
		void OnPlayerHelperComplete();
    }

	public PlayerHelper(Context c)
	{
		init(c, null);
	}

	public PlayerHelper(Context c, byte[] data)
	{
		init(c, data);
	}

	public void init(Context c, byte[] data)
	{
		context=c;
		if (data!=null)
		{
			musicData = new byte[data.length];
			System.arraycopy(data, 0, musicData, 0, data.length);
		}
		// The track buffer is 44100 bytes. In stream mode, write blocks while the buffer is full,
		// so the playback thread stays busy until the last bytes are queued.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
	}

	public void loadFile(int res)
	{
		InputStream inputStream = context.getResources().openRawResource(res);
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		byte[] buffer=new byte[1000];
		byte[] cappedData=new byte[RecorderHelper.millis2bytes(10000)];
		int musicCnt=0;
		try {
			int read;
			// Reading continues to the end of the stream even after the cap is reached; the extra
			// bytes are counted as zero and dropped. For example, a 3000-byte resource gives a
			// 3000-byte musicData.
			while ((read = dataInputStream.read(buffer)) != -1)
			{
				// only the bytes actually read, capped at the buffer size
				int count = Math.min(cappedData.length - musicCnt, read);
				System.arraycopy(buffer, 0, cappedData, musicCnt, count);
				musicCnt += count;
			}
			dataInputStream.close();

			musicData = new byte[musicCnt];
			System.arraycopy(cappedData, 0, musicData, 0, musicCnt);
			Log.d(TAG,RecorderHelper.bytes2millis(musicData.length)+"");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Flushing drops audio already queued from the old data while playing.
		if (isPlaying)
		{
			audioTrack.flush();
		}
	}

	public void setLooping(boolean v)
	{
		isLooping=v;
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}
	public int getLength()
	{
		return musicData!=null?musicData.length:0;
	}

	/**
	 * Returns the internal array itself, not a copy, so a caller's writes change what plays.
	 */
	public byte[] getData()
	{
		return musicData;
	}

	public void setData(byte[] data)
	{
		musicData=new byte[data.length];
		System.arraycopy(data, 0, musicData, 0, data.length);
	}

	public void stop()
	{
		try {
			isStopped=true;
			if (playerThread!=null)
				playerThread.interrupt();
		} catch (Exception e) {

		}
		if (audioTrack!=null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				audioTrack.pause();
				audioTrack.flush();
			} else {
				audioTrack.stop();
			}
		}
		// The pass ends before stop returns, so isPlaying is clear and play works again at once.
		try {
			if (playerThread!=null)
				playerThread.join();
		} catch (InterruptedException e) {

		}
	}

	public void release()
	{
		stop();
		audioTrack.release();
	}

	public void play()
	{
		play(null);
	}

	public void play(PlayerHelperCallback cb)
	{
		// isPlaying is set before the thread starts, so a second call right afterwards does
		// nothing until the pass ends.
		if (musicData!=null&&!isPlaying)
		{
			isStopped=false;
			callback=cb;
			isPlaying=true;
			playerThread=new Thread(new Runnable() {
			  
				@Override
				public void run() {
					audioTrack.play();
					audioTrack.write(musicData, 0, musicData.length);
					isPlaying=false;
					// No callback or restart after stop(): isStopped is checked here and again on the
					// UI thread, where stop() runs.
					if (!isStopped&&(callback!=null||isLooping))
					{
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (isStopped)
									return;
								if (callback!=null)
									callback.OnPlayerHelperComplete();
								if (isLooping)
									play();
							}
						});

					}
				}
			});
			playerThread.start();
		}
	}

	/**
	 * position and len are in ms and are turned into byte offsets; for example, position 1000
	 * gives byte 176406. Each overlapping byte becomes the integer mean of both, so 100 and -50
	 * give 25. The loop stops at the end of musicData, of len or of p, and musicData must already
	 * be set.
	 */
	public void insertAt(int position,int len,byte[] p)
	{
		if (p!=null) {

			int pos=RecorderHelper.millis2bytes(position);
			int lenb=RecorderHelper.millis2bytes(len);
			for (int i=pos,j=0;i<musicData.length&&j<lenb&&j<p.length;i++,j++)
			{
				musicData[i]=(byte)((musicData[i]+p[j])/2);
			}
		}
	}

	public void mute()
	{
		audioTrack.setStereoVolume(0, 0);
	}

	public void unmute()
	{
		audioTrack.setStereoVolume(1, 1);
	}

}
