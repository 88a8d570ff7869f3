package com.solmetix.tello.recorder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmetix.tello.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides the user with an audio recorder when attempting to send a voice note.
 *
 */
public class CustomRecorder extends Activity
{
	/**
	 * The <code>Button</code> to begin recording
	 */
    Button startRecording;
    
    /**
     * The <code>Button</code> to cancel an ongoing recording
     */
    Button cancel;
    
    /**
     * The progress bar for the recorder audio
     */
    ProgressBar pb;
    
    /**
     * The <code>SeekBar</code> for the audio player
     */
    SeekBar playerBar;
    
    /**
     * The <code>Button</code> to stop the recording
     */
    Button stop;
    
    /**
     * The <code>Button</code> to send the recorded audio
     */
    Button send;
    
    
    Button button,cancel2;
    
    /**
     * The <code>TextView</code> to signify the current time of the recorder
     */
    TextView recorderCurrentTime;
    
    /**
     * The <code>TextView</code> to signify the remaining recording time
     */
    TextView recorderTotalTime;
    
    /**
     * The play <code>ImageButton</code>
     */
    ImageButton play;
    
    /**
     * The <code>TextView</code> to hold the time that has elapsed
     */
    TextView timeElapsed;
    
    /**
     * The <code>LinearLayout</code> for when recording should begin
     */
    LinearLayout startRecord;
    
    /**
     * The <code>LinearLayout</code> shown while recording
     */
    LinearLayout recording;
    
    /**
     * The <code>LinearLayout</code> for once the recording has stopped
     */
    LinearLayout endRecord;
    
    /**
     * The <code>LinearLayout</code> holding the recorder's progress
     */
    LinearLayout recorderLayout;
    
    /**
     * The <code> LinearLayout</code> to hold the audio player
     */
    LinearLayout player;
    
    // Used in Timer
    /**
     * Keep track of the recording time
     */
    Timer timer = new Timer();
    
    /**
     * The result code for the intent
     */
    int AUDIO_DATA=3;
    
    // Path for custom audio
    /**
     * Keeps track of the recorded audio file path
     */
    String audioPath=null;
    
    /**
     * The <code>Uri</code> of the recorded audio file
     */
    Uri audioUri=null;
    
    // Max time for custom audio
    /**
     * The maximum recording time in milliseconds
     */
    int MAX_DURATION=120000;
    
    /**
     * Keeps track of if the recording has been stopped
     */
    boolean stopped = true;
    
    /**
     * Used by the audio player in managing threads
     */
    private static Handler durationHandler = new Handler();

    /**
     * The <code>MediaPlayer</code> to play the recorded audio
     */
    MediaPlayer mp;
    
    
    /**
     * The <code>MediaRecorder</code> to record an audio file
     */
    MediaRecorder recorder;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_recorder);
		setTitle("Tello Recorder");
		// Touching outside the window does not finish the activity, so the only ways out are the
		// buttons and Back.
		setFinishOnTouchOutside(false);
		initializingCustomRecorder();
		// The progress bar is measured in milliseconds so that it matches MAX_DURATION.
		pb.setMax(MAX_DURATION);
        pb.setProgress(0);
        startProgress();
        
        startRecording.setOnClickListener(new View.OnClickListener()
        {
        	/**
        	 * Implements the onClick method of the record button.
        	 */
			public void onClick(View v)
			{
				// Clearing stopped lets the timer ticks start counting.
				stopped = false;
				startRecording();
				startRecord.setVisibility(View.GONE);
				recording.setVisibility(View.VISIBLE);
			}
		});
        
        cancel.setOnClickListener(new View.OnClickListener()
        {
        	/**
        	 * Implements the onClick method of the cancel button.
        	 */
			public void onClick(View v)
			{
				// Returns the current audioPath, which is null if no recording has been started.
				Intent i = new Intent();
				i.putExtra("custom_audio_path", audioPath);
				// Every exit through a button uses result code 3. Only the "custom_audio_path"
				// extra differs.
				setResult(AUDIO_DATA, i);
				finish();
			}
		});
        
        stop.setOnClickListener(new View.OnClickListener()
        {
        	/**
        	 * Implements the onClick method of the stop button.
        	 */
			public void onClick(View v)
			{
				// Setting stopped first keeps a pending tick from advancing the reset progress.
				stopped = true;
				pb.setProgress(0);
				recorderCurrentTime.setText("00:00");
				recorderTotalTime.setText(milliSecondsToTimer(MAX_DURATION));
				stopRecording();
				recording.setVisibility(View.GONE);
				endRecord.setVisibility(View.VISIBLE);
				recorderLayout.setVisibility(View.GONE);
				player.setVisibility(View.VISIBLE);
				Drawable img = getResources().getDrawable( R.drawable.play );
				play.setImageDrawable(img);
				initializePlayer();
			}
		});
        
        send.setOnClickListener(new View.OnClickListener()
        {
        	/**
        	 * Implements the onClick method of the send button.
        	 */
			public void onClick(View v)
			{
				// Pauses playback before handing back the recorded path.
				if(mp!=null)
				{
					if(mp.isPlaying())
						mp.pause();
				}
				Intent i = new Intent();
				i.putExtra("custom_audio_path", audioPath);
				setResult(AUDIO_DATA, i);
				finish();
			}
		});
        
        cancel2.setOnClickListener(new View.OnClickListener()
        {
        	/**
        	 * Implements the onClick method of the cancel 2 button.
        	 */
			public void onClick(View v)
			{
				if(mp!=null)
				{
					if(mp.isPlaying())
						mp.pause();
				}
				Intent i = new Intent();
				// Unlike cancel, this always reports an empty path, whatever has been recorded.
				i.putExtra("custom_audio_path", "");
				setResult(AUDIO_DATA, i);
				finish();
			}
		});
        
        play.setOnClickListener(new View.OnClickListener()
        {
        	/**
        	 * Implements the onClick method of the play button.
        	 */
			public void onClick(View v)
			{
				// The content description holds the play state: "play" means the next tap starts
				// playback, and "stop" means a tap pauses it.
				if(play.getContentDescription().equals("play"))
				{
					try
					{
						Drawable img = getResources().getDrawable( R.drawable.pause );
			        	play.setContentDescription("stop");
			        	play.setImageDrawable(img);
			        	if(mp!=null)
			        	{
			        		mp.start();
						    // Starts refreshing the seek bar and elapsed time every 100 ms.
						    durationHandler.postDelayed(updateSeekBarTime, 100);
			        	}
			        	else
			        	{
			        		// No player exists yet, so one is created and prepared here before
			        		// starting. Exceptions from start are caught below, and the player is
			        		// reset and released.
			        		initializePlayer();
			        		mp.start();
							durationHandler.postDelayed(updateSeekBarTime, 100);
			        	}
					}
					catch (Exception e)
					{
						Log.e("Error", "error: " + e.getMessage(), e);
						if (mp != null)
						{
							mp.reset();
							mp.release();
							mp = null;
						}
						play.setContentDescription("play");
						play.setImageDrawable(getResources().getDrawable( R.drawable.play ));
					}
				}
				
				else
				{
					// stop the player
					if(mp!=null)
					{
						if(mp.isPlaying())
						{
							mp.pause();
							durationHandler.removeCallbacks(updateSeekBarTime);
							Drawable img = getResources().getDrawable( R.drawable.play );
				        	play.setContentDescription("play");
				        	play.setImageDrawable(img);
						}
					}	
				}
			}
		});	
	}

	@Override
	public void onBackPressed()
	{
		if(mp != null)
		{
			mp.release();
			mp = null;
		}
		// Ends an active recording before leaving. No result is set here, so the caller receives
		// RESULT_CANCELED.
		stopRecording();
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		timer.cancel();
		durationHandler.removeCallbacks(updateSeekBarTime);
		if(mp != null)
		{
			mp.release();
			mp = null;
		}
		if(recorder != null)
		{
			recorder.release();
			recorder = null;
		}
	}
	
    /**
     * Used to keep track of the recorded audio's current position
     */
	private Runnable updateSeekBarTime = new Runnable()
	{
        @TargetApi(9)
		public void run()
        {
		    if(mp!=null)
		    {
		        int time = mp.getCurrentPosition();
		        timeElapsed.setText(milliSecondsToTimer(time));
		        playerBar.setProgress(time);
			    // Rescheduling ends once the position reaches the duration. The completion
			    // listener then restores the play icon.
			    if (mp.getCurrentPosition() < mp.getDuration())
			    {
				    durationHandler.postDelayed(this, 100);
			    }
		    }
        }
    };
    
    /**
     * Sets up the audio recording player
     */
	private void initializePlayer()
	{
		mp = new MediaPlayer();
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp1)
	    	{
				Drawable img = getResources().getDrawable( R.drawable.play );
	        	play.setImageDrawable(img);
	        	play.setContentDescription("play");
	        	// Leaves the bar at the final position.
	        	playerBar.setProgress(mp.getCurrentPosition());
	        	timeElapsed.setText(milliSecondsToTimer(mp.getDuration()));
	    	}
		});
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try
		{
			mp.setDataSource(audioPath);
			mp.prepare();
			Log.v("MediaPlayer", "Duration:  ===>" + mp.getDuration());
			playerBar.setMax(mp.getDuration());
			// The seek bar only displays the position and is not used to seek.
			playerBar.setClickable(false);
			playerBar.setProgress(mp.getCurrentPosition());
			timeElapsed.setText(milliSecondsToTimer(mp.getDuration()));
		}
		catch(IOException e){Log.e("Error", e.getMessage(), e); mp.release(); mp = null;}
		catch(IllegalStateException e){Log.e("Error", e.getMessage(), e); mp.release(); mp = null;}
	}
	
	/**
	 * Initialize all the buttons and xml views that are in the custom recorder
	 */
	private void initializingCustomRecorder()
	{
		startRecording = (Button)findViewById(R.id.record); 
		cancel = (Button)findViewById(R.id.recorder_cancel);
		pb = (ProgressBar)findViewById(R.id.recorder_progressBar);
		playerBar = (SeekBar)findViewById(R.id.recorder_seekbar);
        stop = (Button)findViewById(R.id.stop);
        send = (Button)findViewById(R.id.send);
        cancel2=(Button)findViewById(R.id.recorder_cancel1);
        recorderCurrentTime = (TextView)findViewById(R.id.recorder_currenttime);
        recorderTotalTime = (TextView)findViewById(R.id.recorder_totaltime);
		play = (ImageButton)findViewById(R.id.recorder_play);
		timeElapsed = (TextView)findViewById(R.id.recorder_timeelapsed);
		startRecord = (LinearLayout)findViewById(R.id.recorder_l2);
		recording = (LinearLayout)findViewById(R.id.recorder_l3);
		endRecord = (LinearLayout)findViewById(R.id.recorder_l4);
		recorderLayout = (LinearLayout)findViewById(R.id.recorder_l1);
		player = (LinearLayout)findViewById(R.id.recorder_player);
	}
	
	/**
	 * Implements the functionality for User's to record audio files
	 */
	private void startRecording()
	{
		// A fresh recorder is used for each recording. MediaRecorder requires this setup order:
		// source, then output format, then encoder and output file, then prepare, then start.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// getFilename also stores the new path in audioPath, which playback and the results then
		// use.
		recorder.setOutputFile(getFilename());
		recorder.setOnErrorListener(errorListener);
		recorder.setOnInfoListener(infoListener);
		// The recorder stops itself at 120000 ms, the same limit the progress timer enforces.
		recorder.setMaxDuration(MAX_DURATION);
		try
		{
			recorder.prepare();
			recorder.start();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Implements the ability to stop recording an audio file
	 */
	private void stopRecording()
	{
		if(recorder != null)
		{
			// stop must come before reset and release. The null check makes repeated calls do
			// nothing.
			try
			{
				recorder.stop();
			}
			catch (RuntimeException e)
			{
				Log.e("Error", "error: " + e.getMessage(), e);
			}
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Builds the file path for a new recording, creating its directory if needed
	 * @return the <code>String</code> path of the recording file
	 */
	private String getFilename()
	{		
		// Recordings go to Tello/Tello Audio/Sent under external storage. The folders are created
		// when missing.
		String filepath = Environment.getExternalStorageDirectory()+File.separator+
						  "Tello"+File.separator+"Tello Audio"+
						  File.separator+"Sent"+File.separator;
		File file = new File(filepath);		
        if (!file.exists())
        	file.mkdirs();
        // The name is "AUD" plus a yyyy_MM_dd_HH_mm_ss_SSS timestamp plus ".3gp". The millisecond
        // part keeps consecutive recordings apart.
        audioPath = (file.getAbsolutePath() + "/" + "AUD"+getTimeForAudio() + ".3gp");
		return audioPath;
	}
	
	/**
	 * Get the current timestamp of the user's recording for file naming purposes
	 * @return the <code>String</code> for the current time of the recording
	 */
	public String getTimeForAudio()
	{
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
		return sdf.format(cal.getTime());
	}
	
	/**
	 * Implements the <code>OnErrorListener</code> for the <code>MediaRecorder</code> object 
	 */
	private MediaRecorder.OnErrorListener errorListener=new MediaRecorder.OnErrorListener()
	{
		@Override
	   		public void onError(MediaRecorder mr, int what, int extra) 
	   		{
	   		}
		};
		
		/**
		 * Implements the <code>OnInfoListener</code> for the <code>MediaRecorder</code> object
		 */
		private MediaRecorder.OnInfoListener infoListener=new MediaRecorder.OnInfoListener()
		{
	   		public void onInfo(MediaRecorder mr, int what, int extra) 
	   		{
	   		}
		};


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.custom_recorder, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.action_settings)
			return true;
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Schedules a timer that updates the recording progress every second
	 * and stops the recording once the maximum duration is reached
	 */
	void startProgress()
	{
		// Fires every 1000 ms after a 1 ms delay for the whole life of the activity. Ticks only do
		// work while stopped is false, so one timer serves every recording.
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				if(stopped != true)
				{
					// Views may only be changed on the UI thread, and TimerTask runs on the
					// timer's own thread.
					CustomRecorder.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							try
							{
								// Progress advances by a fixed 1000 per tick instead of reading
								// the recorder, so it counts elapsed ticks. After 45 ticks it
								// shows 00:45 with 01:15 remaining.
								pb.setProgress(pb.getProgress()+1000);
								recorderCurrentTime.setText(milliSecondsToTimer(pb.getProgress()));
								recorderTotalTime.setText(milliSecondsToTimer(
											   MAX_DURATION-pb.getProgress()));
								// Reaching MAX_DURATION (120 ticks) runs the same steps as the
								// stop button. The recorder has its own limit at the same value,
								// set in startRecording.
								if(pb.getProgress()>=MAX_DURATION)
								{
									stopped = true;
									pb.setProgress(0);
									recorderCurrentTime.setText("00:00");
									recorderTotalTime.setText(milliSecondsToTimer(MAX_DURATION));
									stopRecording();
									recording.setVisibility(View.GONE);
									endRecord.setVisibility(View.VISIBLE);
									recorderLayout.setVisibility(View.GONE);
									player.setVisibility(View.VISIBLE);
									Drawable img = getResources().getDrawable( R.drawable.play );
									play.setImageDrawable(img);
									initializePlayer();
								}
							}
							catch (Exception e){} 
						}
					});
				}
			}
		}, 1, 1000);
	}
	
	/**
	 * Function to convert milliseconds time to timer format ([Hours:]Minutes:Seconds).
	 * @param long milliseconds: The time in milliseconds to convert
	 * @return String timerString: The <code>String</code> of the timer string
	 */
	public String milliSecondsToTimer(long milliseconds)
	{
		String finalTimerString = "";
		String minuteString = "";
		String secondsString = "";
 
		// Convert total duration into time
		int hours = (int)(milliseconds/(1000*60*60));
		// Hours appear only when nonzero; minutes and seconds are always two digits. 3725000 gives
		// 1, 2 and 5, so the result is "1:02:05", while 120000 gives "02:00".
		int minutes = (int)((milliseconds % (1000*60*60))/(1000*60));
		int seconds = (int)(((milliseconds % (1000*60*60)) % (1000*60) / 1000));
		
		// Add hours if there are any
		if(hours > 0)
			finalTimerString = hours + ":";
 
		// Prepending 0 to minutes if it is one digit
		if(minutes < 10)
			minuteString = "0" + minutes;		
		else
			minuteString = ""+minutes;
 
		// Prepending 0 to seconds if it is one digit
		if(seconds < 10)
			secondsString = "0" + seconds;
		else
			secondsString = "" + seconds;
		
		finalTimerString = finalTimerString + minuteString + ":" + secondsString;
		// return timer string
		return finalTimerString;
	}
}
