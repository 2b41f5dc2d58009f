/*
 * Plays looping backing parts and records a 10-second take over them. Two spinners load raw audio
 * into playerCord and playerBit, btn_play starts or stops both together, and btn_record2 starts
 * them while RecorderHelper captures the mic. The finished take goes into playerVoice, which can
 * loop and be saved through WavSaver and shared. onClick switches among menu_screen, main_screen
 * and record_screen purely by visibility. onPause stops recording and the backing, and onDestroy
 * releases all three players, so none may be used afterwards.
 */
package com.jallevan.chords;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.ArrayList;

public class MainActivity extends Activity implements View.OnClickListener {
	private PlayerHelper playerBit;
	private PlayerHelper playerCord;
	private PlayerHelper playerVoice;
	private RecorderHelper recorder;
	
	private final int AD_CNT=2;
	private final int SAD_CNT=3;
	
	private SharedPreferences sPref;
	private AdmobLoader admobLoader;
	private SendStat sendStat;
	private Visualizer vis;
	private ProgressBar pb;
	private String TAG = "";
	private Bitmap result = null;
	private boolean bitEnable=true;
	private boolean chordEnable=true;
	private boolean voiceEnable=true;

	/**
	 * Raw resource ids in spinner order, so a spinner position indexes them directly; each list
	 * must be as long as its label array.
	 */
	private ArrayList<Integer>chords = new ArrayList<>();
	private ArrayList<Integer>bits = new ArrayList<>();




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initApp();
	}
	
	/**
	 * Must run after setContentView, since every findViewById here and the banner lookup in
	 * AdmobLoader need the inflated layout. Each PlayerHelper owns its own AudioTrack, so the
	 * backing parts and the take can play at once and be muted apart.
	 */
	private void initApp()
	{

		TAG = getString(R.string.tag);
		admobLoader = new AdmobLoader(this,R.id.adViewLayout, false);

		sendStat = new SendStat(this);
		sendStat.requestData();
		
		recorder = new RecorderHelper(this);
		playerBit = new PlayerHelper(this);
		playerCord = new PlayerHelper(this);
		playerVoice = new PlayerHelper(this);

		String[] data = {"CORD_01", "CORD_02", "CORD_03", "CORD_04"};
		chords.add(R.raw.gtr1);
		chords.add(R.raw.gtr2);
		chords.add(R.raw.gtr3);
		chords.add(R.raw.gtr4);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner chord_choose = findViewById(R.id.chord_choose);

		chord_choose.setAdapter(adapter);
// устанавливаем обработчик нажатия
		chord_choose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
										int position, long id) {
				// Each selection replaces the whole buffer. loadFile keeps at most 10000 ms, the
				// same length as a take, and flushes queued audio if the player is running, so the
				// next loop pass plays the new data.
				playerCord.loadFile(chords.get(position));
				playerCord.setLooping(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		String[] dataBit = {"BIT_01", "BIT_02", "BIT_03", "BIT_04", "BIT_05"};
		bits.add(R.raw.bt1);
		bits.add(R.raw.bt2);
		bits.add(R.raw.bt3);
		bits.add(R.raw.bt4);
		bits.add(R.raw.bt5);
		ArrayAdapter<String> adapterBit = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dataBit);
		adapterBit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner bit_choose = findViewById(R.id.bit_choose);


		bit_choose.setAdapter(adapterBit);
// устанавливаем обработчик нажатия
		bit_choose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
										int position, long id) {
				playerBit.loadFile(bits.get(position));
				playerBit.setLooping(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		findViewById(R.id.menu_screen).setVisibility(View.VISIBLE);

 		
 		vis = findViewById(R.id.vis);
		pb= findViewById(R.id.pb);
	}
	
	  /**
	   * getVar and setVar both reopen the private preferences file named var_ plus the package
	   * name on every call; getVar yields an empty string when the key is absent or any step
	   * throws.
	   */
	  private String getVar(String name) {
		  String value="";
		  try{
			  sPref = getSharedPreferences("var_"+getPackageName(), MODE_PRIVATE);
			  value=sPref.getString(name, "");
		  }catch(Exception e){}
		    return value; 
	  }
	    
		private void setVar(String name,String value) {
			try{
				sPref = getSharedPreferences("var_"+getPackageName(), MODE_PRIVATE);
				SharedPreferences.Editor ed = sPref.edit();
				ed.putString(name,value);
				ed.commit();

			}catch(Exception e){}
		}


	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.other:

			try {
				// The market scheme opens the Play Store app; when no app handles it,
				// startActivity throws ActivityNotFoundException and the web search page opens
				// instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Studio")));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio")));
			}
			break;
		case R.id.start_btn:
			findViewById(R.id.menu_screen).setVisibility(View.INVISIBLE);
			findViewById(R.id.main_screen).setVisibility(View.VISIBLE);
			findViewById(R.id.record_screen).setVisibility(View.INVISIBLE);

			break;
		// Returns to main_screen and stops the backing players first, so they do not keep looping
		// out of sight.
		case R.id.backBtn2:
			stopPlayer();
			findViewById(R.id.menu_screen).setVisibility(View.INVISIBLE);
			findViewById(R.id.main_screen).setVisibility(View.VISIBLE);
			findViewById(R.id.record_screen).setVisibility(View.INVISIBLE);

			break;
		case R.id.backBtn1:
			stopPlayer();
			findViewById(R.id.menu_screen).setVisibility(View.VISIBLE);
			findViewById(R.id.main_screen).setVisibility(View.INVISIBLE);
			findViewById(R.id.record_screen).setVisibility(View.INVISIBLE);
			break;
		case R.id.chordEnable:
			chordEnable=!chordEnable;
			// Muting sets the track volume to zero instead of stopping it, so the part stays in
			// time with the others and comes back in place when unmuted.
			if (chordEnable) {
				playerCord.unmute();
				((ImageView) v).setImageResource(R.drawable.check);
			} else {
				playerCord.mute();
				((ImageView) v).setImageResource(R.drawable.btm);
			}
			break;
		case R.id.bitEnable:
			bitEnable=!bitEnable;
			if (bitEnable) {
				playerBit.unmute();
				((ImageView) v).setImageResource(R.drawable.check);
			} else {
				playerBit.mute();
				((ImageView) v).setImageResource(R.drawable.btm);
			}

			break;
		case R.id.btn_play:
			// Only playerCord's state decides the toggle; startPlayer and stopPlayer always act on
			// both backing players together.
			if(!playerCord.isPlaying())
			{
				startPlayer();
			}
			else
			{
				stopPlayer();
			}
			break;

		case R.id.btn_play2:
			if(!playerVoice.isPlaying())
			{
				startVoicePlayer();
			}
			else
			{
				stopVoicePlayer();
			}
			break;
		case R.id.btn_record:
			findViewById(R.id.menu_screen).setVisibility(View.INVISIBLE);
			findViewById(R.id.main_screen).setVisibility(View.INVISIBLE);
			findViewById(R.id.record_screen).setVisibility(View.VISIBLE);

			// Play and share buttons appear only once playerVoice holds a take, that is, when
			// getLength is above zero.
			if (playerVoice.getLength()>0) {
				findViewById(R.id.btn_play2).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.btn_play2).setVisibility(View.INVISIBLE);
				findViewById(R.id.btn_share).setVisibility(View.INVISIBLE);
			}

			break;

		case R.id.btn_share:
			Intent share = new Intent(Intent.ACTION_SEND);
	
			share.setType("audio/*");
			share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_title));
			// If WavSaver.outputSource is already set, that file holds this take and is shared as
			// is. Otherwise saveWav runs first, and a false result shows the error.
			if (WavSaver.outputSource!=null||WavSaver.saveWav(playerVoice.getData(), this)){
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(WavSaver.outputSource));
			    startActivity(Intent.createChooser(share, "Share with..."));
			}
			else {
				showError(getString(R.string.error_save));
			}
			break;
		case R.id.btn_record2:
       
			// The previous take is stopped and the backing starts, so the user records over the
			// loop.
			if (playerVoice!= null) {
				playerVoice.stop();
		    }

			startPlayer();

			findViewById(R.id.btn_record2).setVisibility(View.INVISIBLE);
			findViewById(R.id.tip).setVisibility(View.INVISIBLE);
			// 10000 ms of recording, i.e. millis2bytes(10000) = 1764078 bytes.
			recorder.start(10000, new RecorderHelper.RecorderHelperCallback() {
				
				@Override
				public void OnRecorderHelperRecorded(RecorderHelper recorder, byte[] data) {
					findViewById(R.id.btn_record2).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_play2).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
					playerVoice.setData(data);
					// a new take: the next share saves it anew
					WavSaver.outputSource = null;
					playerVoice.setLooping(true);
					voiceEnable = true;
					playerVoice.unmute();
					stopPlayer();
				}

				@Override
				public void OnRecording(final byte[] data, final float percent) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							vis.setPoint(data, data.length);
							pb.setProgress((int) (percent*100));
						}
					});
				}
			});
			break;
		default:
			break;
		}

	}
	
	/**
	 * Shows a cancelable dialog whose OK button only dismisses it.
	 */
	private void showError(String errorText)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(errorText).setCancelable(true)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
		
	}


	/**
	 * Stops both backing players and resets the shared play icon. Either player may still be null
	 * if initApp has not run.
	 */
	private void stopPlayer() {
		if (playerCord!= null) {
			playerCord.stop();
	    }	    

		if (playerBit!= null) {
			playerBit.stop();
	    }	    
		((ImageView)findViewById(R.id.btn_play)).setImageResource(R.drawable.play);
	}
	
	private void startPlayer() {

		if (playerCord!= null) {
			playerCord.play();
	    }

		if (playerBit!= null) {
			playerBit.play();
	    }
		((ImageView)findViewById(R.id.btn_play)).setImageResource(R.drawable.stop);
	}

	
	private void stopVoicePlayer() {
		if (playerVoice!= null) {
			playerVoice.stop();
	    }	    
		((ImageView)findViewById(R.id.btn_play2)).setImageResource(R.drawable.play);
	}
	
	private void startVoicePlayer() {
		if (playerVoice!= null) {
			playerVoice.play();
	    }
		((ImageView)findViewById(R.id.btn_play2)).setImageResource(R.drawable.stop);
	}
	

	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	      // Consumes the menu key so no default menu handling runs; every other key goes to
	      // Activity.
	      if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	  return true;
	      } else {
	          return super.onKeyDown(keyCode, event);
	      }
	  }
	 
	 @Override
	public void onPause() {
		super.onPause();
		// recorder.stop releases the microphone. OnRecorderHelperRecorded is posted only by the
		// reader once the buffer is full.
		if (recorder!=null)
			recorder.stop();
		stopPlayer();
	 }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The audio tracks go with the screen that made them.
		playerCord.release();
		playerBit.release();
		playerVoice.release();
	}
}
