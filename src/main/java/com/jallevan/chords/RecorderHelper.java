/*
 * Records a fixed-length PCM take from the microphone. start ends any earlier session and checks
 * that AudioRecord.getMinBufferSize accepts 44100 Hz stereo 16-bit input. It then opens an
 * AudioRecord with ten times that buffer, sizes musicData from the requested milliseconds and
 * launches a reader thread. readAudioData fills musicData chunk by chunk and reports progress from
 * that thread; once full, it calls stop and posts the finished array to the UI thread. The context
 * must be an Activity, for dialogs and runOnUiThread.
 */
package com.jallevan.chords;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

public class RecorderHelper {

	private final String TAG="RecorderHelper";
	/**
	 * volatile because stop may clear it on another thread while the reader loop polls it.
	 */
	private volatile boolean isRecording = false;
	private int bufferSize=0;
	/**
	 * Multiplier on the minimum buffer size, used both for the AudioRecord buffer and for each
	 * read chunk.
	 */
	private int bufferX=10;
	private AudioRecord recorder=null;

	public RecorderHelperCallback callback;
	private Context context;
	private Thread recordingThread=null;
	int musicCnt=0;
	byte[] musicData;


	private int RECORDER_SAMPLERATE = 44100;
	private int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
	private int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	
	public interface RecorderHelperCallback {
		void OnRecorderHelperRecorded(RecorderHelper recorder,byte[] data);
		void OnRecording(byte[] data, float percent);
    }
	  
	public RecorderHelper(Context c)
	{
		context=c;
	}

	// milliseconds to an even number of bytes
	public static int millis2bytes(double millis)
	{
		// For example, 3 ms gives 529, rounded down to the even 528; bytes2millis(528) then gives
		// 2, since both conversions truncate.
		int ret=(int) (176.4079*millis);
		if(ret%2!=0)
			ret-=1;
		return ret;
	}
	public static int bytes2millis(int bytes)
	{
	    return (int) (bytes/176.4079);
	}
	
	public boolean start(int recordLength,RecorderHelperCallback callback)
	{
		// Any earlier session is stopped first, so a repeated start replaces the recorder instead
		// of leaving the old one open.
		stop();
		this.callback=callback;
		
		int[] sampleRate=  new int[] { 44100 };
		int[] channelConfig=  new int[] { AudioFormat.CHANNEL_IN_STEREO };
		int[] audioEncoding=  new int[] { AudioFormat.ENCODING_PCM_16BIT };


		boolean isChoosed=false;
		// Tries each encoding, channel and rate combination and keeps the first whose minimum
		// buffer size is positive; with one value in each list, there is a single try.
		for (int ae:audioEncoding)
		{
			if (isChoosed)
				break;
			for (int cc:channelConfig)
			{
				if (isChoosed)
					break;
				for (int sr:sampleRate)
				{
					int t=AudioRecord.getMinBufferSize(sr, cc, ae);
					
					if (t != AudioRecord.ERROR && t != AudioRecord.ERROR_BAD_VALUE && t>0) {
						RECORDER_SAMPLERATE = sr;
						RECORDER_CHANNELS = cc;
						RECORDER_AUDIO_ENCODING =ae;
						Log.d(TAG,"RECORDER_SAMPLERATE="+RECORDER_SAMPLERATE+", RECORDER_CHANNELS="+RECORDER_CHANNELS+", RECORDER_AUDIO_ENCODING="+RECORDER_AUDIO_ENCODING+",");
						isChoosed=true;
						break;
					}
				}
			} 
		}
			
		if (!isChoosed)
		{
			Log.d(TAG,"Unable to choose sound params");
			showError("You device is not supported.");
			return false;
		}
	
		bufferSize=AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,RECORDER_CHANNELS,RECORDER_AUDIO_ENCODING);
      	recorder=new AudioRecord(AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize*bufferX);
		
      	try
      	{
			// The count is reset and the array replaced before recording starts, so each take
			// begins empty.
			musicCnt = 0;
			musicData = new byte[millis2bytes(recordLength)];
			recorder.startRecording();
      	}
      	catch (IllegalStateException e)
      	{
      		// On failure the recorder is released and the user is told; start returns false with
      		// no thread started.
      		e.printStackTrace();
			recorder.release();
			recorder=null;
			showError("You device is not supported.");
      		return false;
      	}
		isRecording = true;
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				readAudioData();
			}
		});
		
		recordingThread.start();
		return true;
	}
	
	private void showError(String errorText)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(errorText).setCancelable(true)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
		
	}
	
	public void stop()
	{
		try {
			if (recorder!=null)
			{
				isRecording = false;
				recorder.stop();
				// The reader ends before the recorder is released, so it never reads a released
				// recorder or writes into the next take. The reader itself, when full, waits for none.
				if (recordingThread!=null&&recordingThread!=Thread.currentThread())
					recordingThread.join();
				recorder.release();
				recorder=null;
				recordingThread = null;
			}
		} catch (Exception e) {

		}
	}

    public void readAudioData() {

		byte sData[]=new byte[bufferSize*bufferX];
		while (isRecording) {
			int read=recorder.read(sData, 0, bufferSize*bufferX);
			if (read>0)
			{
				// Only the bytes read are copied, capped at the space left, so the last chunk is cut
				// short and the array never overflows.
				System.arraycopy(sData, 0, musicData, musicCnt, Math.min(musicData.length-musicCnt, read));
				musicCnt += Math.min(musicData.length-musicCnt, read);
				if (callback!=null)
				{
					// percent is musicCnt over the take size, for example 0.5 once half is filled;
					// this call runs on the reader thread, not the UI thread.
					callback.OnRecording(sData,(float)musicCnt/musicData.length);
				}
			}

			if (musicCnt>=musicData.length)
			{
				// Calling stop on this thread clears isRecording, so the loop ends after this
				// pass, and the finished array goes out only after the recorder is released.
				stop();

				if (callback!=null)
				{
					((Activity)context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							callback.OnRecorderHelperRecorded(RecorderHelper.this, musicData);
							
						}
					});
				}
			}
		}
	}
	
}
