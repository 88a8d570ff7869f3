/*
 * Backs a list of hidden-chat messages. Each row is either a date separator, for a message whose
 * id is -1, or a message bubble. The bubble's layout is chosen by the message text ("Image",
 * "Video", "Audio", "File", "location") and a non-empty payload, and plain text is the fallback.
 * getView inflates and fills a fresh row on every call. A received unread message stays behind a
 * covering layout until it is tapped; the tap marks it read, saves a read timestamp and sends a
 * read report. When the chat has a self-destruct timer, read messages count down and are deleted
 * once it expires. Audio rows share one static MediaPlayer, one Visualizer and a Handler-driven
 * seek-bar updater, and filter() sets a static query that getView highlights.
 */
package com.solmetix.tello.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solmetix.tello.EmoticonUnicodeMap;
import com.solmetix.tello.HiddenChatScreen;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.R;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.Chat;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.networkoperations.GetAudioOperation;
import com.solmetix.tello.networkoperations.GetFileOperation;
import com.solmetix.tello.networkoperations.GetPictureOperation;
import com.solmetix.tello.networkoperations.GetVideoOperation;
import com.solmetix.tello.visualizer.VisualizerView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class HiddenMessageAdapter extends BaseAdapter {
	/**
	 * Configured in the constructor. Because configuration can throw, every guarded use checks
	 * logCofigured first.
	 */
	private static Logger log;
	private static boolean logCofigured=false;
	private Context context;
	private List<Message> listMessages;
	/**
	 * Holds only true values, since selectView deletes a key instead of storing false. That way
	 * size() is the number of selected rows.
	 */
	private SparseBooleanArray mSelectedItemsIds;
	/**
	 * Slot i holds asset "emoticons/(i+1).png", so emoticon key k is read from emoticons[k-1]. A
	 * slot is null when its asset can't be opened.
	 */
	private Bitmap emoticons[];
	private static final int NO_OF_EMOTICONS=66;
	private dbAdapter database;
	/**
	 * The single player for audio playback. Because the field is static, one player is shared by
	 * every row and every adapter instance. It is null whenever nothing is playing, because Stop,
	 * completion and the constructor all reset it.
	 */
	public static MediaPlayer mp;
	private Visualizer mVisualizer;
	/**
	 * Created once when the class loads. It runs updateSeekBarTime every 100 ms while a file
	 * plays.
	 */
	private static Handler durationHandler = new Handler();
	/**
	 * The most recent duration in milliseconds. Both the audio row binding in getView and
	 * playAudio overwrite it.
	 */
	private long totalTime;
	/**
	 * Offset in milliseconds from which playAudio starts the next file. Stop and seek-bar drags
	 * set it, while completion and switching to a different file reset it to 0. This is how Play
	 * on the same row resumes where Stop left off.
	 */
	private int pausePosition;
	public SharedPreferences savedValues;
	/**
	 * The lowercased search query, shared by all instances because it is static. An empty string
	 * turns highlighting off in getView.
	 */
	private static String searchString="";
	/**
	 * The row whose search match gets the reddish highlight; every other match is yellow. The
	 * value -1 matches no row.
	 */
	public int currentPosition=-1;
	/**
	 * View that last started playback. updateSeekBarTime reads the row's ViewHolder from this
	 * view's tag.
	 */
	private View currentView=null;
	/**
	 * View whose tap started the current playback. playAudio uses it to reset that row's controls
	 * when another row starts, and completion clears it.
	 */
	private View viewChecker=null;
	private int position=0;
	/**
	 * Path of the file last passed to playAudio. A different path resets pausePosition so the new
	 * file starts from the beginning.
	 */
	private String current=null;
	/**
	 * Play button of the row last played. It gets the play background back when a different file
	 * starts.
	 */
	Button prePlayButton; 
	/**
	 * Keeps the caller's list object itself, so the list is shared with the caller: refill and
	 * expired-message removal change it. The constructor also decodes all emoticon assets up front
	 * and drops any shared player reference.
	 */
	public HiddenMessageAdapter(Context context, List<Message> listOfMessages) {
		this.context = context;
		listMessages = listOfMessages;
		mSelectedItemsIds = new SparseBooleanArray();
		readEmoticons();
		database = dbObject.dbConnection(context);
		mp=null;
		// If configuration throws, logCofigured stays false and every guarded log call is skipped.
		try{
	    	log=Log4jConfiguration.configureLog4j(HiddenMessageAdapter.class);
	    	logCofigured=true;
	    } catch(Exception e){
			logCofigured=false;
	    }
		String preferences = context.getString(R.string.preferences);
		savedValues=context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
		// Above API level 9 the preferences are reopened with MODE_MULTI_PROCESS, so values
		// written by another process are re-read. Older devices keep the MODE_PRIVATE handle from
		// the line before.
		if(android.os.Build.VERSION.SDK_INT>9)
			savedValues=context.getSharedPreferences(preferences, Context.MODE_MULTI_PROCESS);
	}
	@Override
	public int getCount() {
		return listMessages.size();
	}
	@Override
	public Message getItem(int position) {
		return listMessages.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The row id is the position, not the message id. Ids therefore shift whenever a row is
		// removed.
		return position;
	}
	@Override
	public int getItemViewType(int position) {
	    // Returns 1 for separator rows, whose message id is -1, and 0 for all others. Any failure
	    // to read the entry also yields 0.
	    int type;
	    if(position<= listMessages.size()){
	    	try{
	    		Message entry=listMessages.get(position);
		    	if(entry.getId() == -1)
		    		type=1;
		    	else
		    		type=0;
		    }catch(Exception e){
		    	e.printStackTrace();
		    	type=0;
		    }
	    }else
	    	type=0;
	    return type;
	}
	@SuppressLint("SimpleDateFormat")
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final int size=listMessages.size();
    	try{
    		if(position<= size){
    			final Message entry = listMessages.get(position);
    			// The chat is fetched so the self-destruct timer setting can be read near the end
    			// of the type 0 case.
    			database = dbObject.dbConnection(context);
    			Chat chat=database.getHiddenChatFromId(entry.getChat_id());
				final int type = getItemViewType(position);
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final ViewHolder holder = new ViewHolder();
				// For a kind test to pass, both the kind word and its payload field must be
				// present. A "Video" message with an empty video path, for example, falls through
				// to the plain text layout.
				switch (type) {
					case 0:
						if(entry.getMessage()!=null && entry.getMessage().equals("Image")
								&& entry.getImage()!=null && !entry.getImage().equals("")){
							convertView = vi.inflate( R.layout.message_image_adapter, null);
							holder.data = (TextView) convertView.findViewById(R.id.message_name);
							holder.data.setVisibility(View.GONE);
							holder.image = (ImageView) convertView.findViewById(R.id.message_data);
							holder.time = (TextView) convertView.findViewById(R.id.message_time);
							holder.im = (ImageView) convertView.findViewById(R.id.message_delivery);
							holder.mainl = (LinearLayout) convertView.findViewById(R.id.message_mainlayout);
							holder.textl = (LinearLayout) convertView.findViewById(R.id.message_textlayout);
							holder.progressbar = (LinearLayout) convertView.findViewById(R.id.linlaHeaderProgress);
							holder.selfDestructTimer= (TextView) convertView.findViewById(R.id.message_timer);
							holder.hiddenLayout=(LinearLayout) convertView.findViewById(R.id.message_hidden);
							holder.timerLayout=(LinearLayout) convertView.findViewById(R.id.unread);
						}else if(entry.getMessage()!=null && entry.getMessage().equals("Video") 
								&& entry.getVideo()!=null && !entry.getVideo().equals("")){
							convertView = vi.inflate( R.layout.message_video_layout, null);
							holder.data = (TextView) convertView.findViewById(R.id.message_name);
							holder.data.setVisibility(View.GONE);
							holder.image = (ImageView) convertView.findViewById(R.id.message_data);
							holder.time = (TextView) convertView.findViewById(R.id.message_time);
							holder.videotime = (TextView) convertView.findViewById(R.id.message_video_time);
							holder.im = (ImageView) convertView.findViewById(R.id.message_delivery);
							holder.mainl = (LinearLayout) convertView.findViewById(R.id.message_mainlayout);
							holder.textl = (LinearLayout) convertView.findViewById(R.id.message_textlayout);
							holder.progressbar = (LinearLayout) convertView.findViewById(R.id.linlaHeaderProgressVideo);
							holder.selfDestructTimer= (TextView) convertView.findViewById(R.id.message_timer);
							holder.hiddenLayout=(LinearLayout) convertView.findViewById(R.id.message_hidden);
							holder.timerLayout=(LinearLayout) convertView.findViewById(R.id.unread);
						}else if(entry.getMessage()!=null && entry.getMessage().equals("Audio")
								&& entry.getAudio()!=null && !entry.getAudio().equals("")){
							convertView = vi.inflate( R.layout.message_audio_layout, null);
							holder.timer= (Button) convertView.findViewById(R.id.audio_timer);
							holder.play= (Button) convertView.findViewById(R.id.audio_play);
							// Making the button non-focusable lets the ListView still get row
							// clicks and long presses. Without it, a focusable child inside the
							// row would take them.
							holder.play.setFocusable(false);
							holder.play.setFocusableInTouchMode(false);
							holder.play.setClickable(true);
							holder.seekbar=(SeekBar) convertView.findViewById(R.id.seekBar1);
							// Tints the seek bar's progress drawable by multiplying it with pure
							// green.
							holder.seekbar.getProgressDrawable().setColorFilter( new PorterDuffColorFilter(Color.parseColor("#00ff00"), PorterDuff.Mode.MULTIPLY));
							holder.seektime=(TextView) convertView.findViewById(R.id.seekbar_audiotime);
							holder.time = (TextView) convertView.findViewById(R.id.message_audiotime);
							holder.im = (ImageView) convertView.findViewById(R.id.message_audiodelivery);
							holder.mainl = (LinearLayout) convertView.findViewById(R.id.message_audiomainlayout);
							holder.textl = (LinearLayout) convertView.findViewById(R.id.message_audiolayout);
							// Unlike the image, video, file and text layouts, the audio layout
							// binds no selfDestructTimer or timerLayout, so those holder fields
							// stay null here.
							holder.audioLayout=(LinearLayout) convertView.findViewById(R.id.micro_layout);
							holder.hiddenLayout=(LinearLayout) convertView.findViewById(R.id.message_hidden);
							holder.audioLayout.setFocusable(false);
							holder.audioLayout.setFocusableInTouchMode(false);
							holder.audioLayout.setClickable(true);
							holder.microphone=(ImageView) convertView.findViewById(R.id.audio_microphone);
							holder.mVisualizerView = (VisualizerView) convertView.findViewById(R.id.myvisualizerview);
						}else if(entry.getMessage()!=null && entry.getMessage().equals("File")
								&& entry.getFileUrl()!=null && !entry.getFileUrl().equals("")){
							convertView = vi.inflate( R.layout.message_file_layout, null);
							holder.data = (TextView) convertView.findViewById(R.id.message_filename);
							holder.timer= (Button) convertView.findViewById(R.id.file_size);
							holder.seektime=(TextView) convertView.findViewById(R.id.seekbar_audiotime);
							holder.time = (TextView) convertView.findViewById(R.id.message_filetime);
							holder.im = (ImageView) convertView.findViewById(R.id.message_filedelivery);
							holder.mainl = (LinearLayout) convertView.findViewById(R.id.message_filemainlayout);
							holder.textl = (LinearLayout) convertView.findViewById(R.id.message_filelayout);
							holder.audioLayout=(LinearLayout) convertView.findViewById(R.id.micro_layout);
							holder.selfDestructTimer= (TextView) convertView.findViewById(R.id.message_timer);
							holder.hiddenLayout=(LinearLayout) convertView.findViewById(R.id.message_hidden);
							holder.timerLayout=(LinearLayout) convertView.findViewById(R.id.unread);
						}else if(entry.getMessage()!=null && entry.getMessage().equals("location")
								&& entry.getFileUrl()!=null && !entry.getFileUrl().equals("")){
							convertView = vi.inflate( R.layout.message_location_layout, null);
							holder.data = (TextView) convertView.findViewById(R.id.message_filename);
							holder.timer= (Button) convertView.findViewById(R.id.file_size);
							holder.seektime=(TextView) convertView.findViewById(R.id.seekbar_audiotime);
							holder.time = (TextView) convertView.findViewById(R.id.message_filetime);
							holder.im = (ImageView) convertView.findViewById(R.id.message_filedelivery);
							holder.mainl = (LinearLayout) convertView.findViewById(R.id.message_filemainlayout);
							holder.hiddenLayout=(LinearLayout) convertView.findViewById(R.id.message_hidden);
							holder.textl = (LinearLayout) convertView.findViewById(R.id.message_filelayout);
							holder.audioLayout=(LinearLayout) convertView.findViewById(R.id.micro_layout);
							holder.seektime.setTypeface(Typeface.DEFAULT_BOLD);
						}else{
							try{
								convertView = vi.inflate( R.layout.message_adapter, null);
								holder.data = (TextView) convertView.findViewById(R.id.message_data);
								holder.time = (TextView) convertView.findViewById(R.id.message_time);
								holder.im = (ImageView) convertView.findViewById(R.id.message_delivery);
								holder.mainl = (LinearLayout) convertView.findViewById(R.id.message_mainlayout);
								holder.textl = (LinearLayout) convertView.findViewById(R.id.message_textlayout);
								holder.edit = (ImageView) convertView.findViewById(R.id.message_edit);
								holder.selfDestructTimer= (TextView) convertView.findViewById(R.id.message_timer);
								holder.hiddenLayout=(LinearLayout) convertView.findViewById(R.id.message_hidden);
								holder.timerLayout=(LinearLayout) convertView.findViewById(R.id.unread);
							}catch(Exception e){
								e.printStackTrace();
								if(logCofigured)
									LogEncryption.logChecker(e,logCofigured,log);
							}
						}
						break;
					case 1:
						// Separator rows are disabled and have no click listener, so they can't be
						// tapped or selected.
						convertView = vi.inflate(R.layout.seperator, null);
						holder.date1 =  (TextView)convertView.findViewById(R.id.date);
						convertView.setEnabled(false);
						convertView.setOnClickListener(null);
						break;
				}
				
				// Tagging the row with its holder lets click handlers, audioViewChanger and
				// updateSeekBarTime get back to these views later.
				convertView.setTag(holder);
				
				switch (type) {
					case 0:
						if (entry.getMessage()!=null && entry.getMessage().equals("Image")
								&& entry.getImage()!=null && !entry.getImage().equals("")) {
							// The timestamp is split on whitespace, and the part after the first
							// blank must be "HH:mm:ss". It is shown in 12-hour form, so 14:05:09
							// becomes "02:05 PM". If parsing fails, timedisplay stays null and the
							// time label shows nothing. A timestamp with no blank throws instead,
							// and the outer catch returns the row as built so far.
							String[] date=entry.getTimestamp().split("\\s");
							SimpleDateFormat sdf= new SimpleDateFormat("HH:mm:ss");
							SimpleDateFormat sdfs= new SimpleDateFormat("hh:mm aa");
							String timedisplay=null;
							try {
								
								String s = date[1];
								Date dth = sdf.parse(date[1]);
								timedisplay=""+sdfs.format(dth);
							} catch (ParseException e) {
								e.printStackTrace();
								if(logCofigured)
									LogEncryption.logChecker(e,logCofigured,log);
							}
							holder.time.setText(timedisplay);
							
							// Sent images are always read from the local path and placed in a
							// right-aligned green bubble. A delivery icon is shown for them.
							if(entry.getType().equals("sent")){
								try{
									holder.image.setVisibility(View.VISIBLE);
									holder.progressbar.setVisibility(View.GONE);
									holder.image.setImageBitmap(getLocalImage(entry.getImage()));
								}catch(Exception e){
									holder.image.setVisibility(View.GONE);
									holder.progressbar.setVisibility(View.VISIBLE);
									if(logCofigured)
										LogEncryption.logChecker(e,logCofigured,log);
									e.printStackTrace();
									Log.e("Message Adapter Error",e.toString());
								}
								holder.mainl.setGravity(Gravity.END);
								holder.textl.setBackgroundResource(R.drawable.bubble_green);
								holder.im.setVisibility(View.VISIBLE);
								setStatusIcon(entry, holder);
							}else if(entry.getType().equals("received")){
								try{
									
									// A received payload starting with "+" is taken as not yet on
									// the device. A GetPictureOperation gets the payload and the
									// message id, and a progress layout replaces the image. No
									// download is started while the uploading status is "true".
									if(entry.getImage().startsWith("+")){
										try{
											if(entry.getUploadingStatus()==null || !entry.getUploadingStatus().equals("true"))
												executeAsyncTask(new GetPictureOperation(context), entry.getImage(),""+entry.getId());
										}catch(Exception e){
											if(logCofigured)
												LogEncryption.logChecker(e,logCofigured,log);
										}
										
										holder.image.setVisibility(View.GONE);
										holder.progressbar.setVisibility(View.VISIBLE);
									}else{
										holder.image.setVisibility(View.VISIBLE);
										holder.progressbar.setVisibility(View.GONE);
										Bitmap bitmap=getLocalImage(entry.getImage());
										holder.image.setImageBitmap(bitmap);
									}
								}catch(Exception e){
									holder.image.setVisibility(View.GONE);
									holder.progressbar.setVisibility(View.VISIBLE);
									if(logCofigured)
										LogEncryption.logChecker(e,logCofigured,log);
									e.printStackTrace();
									Log.e("Message Adapter Error",e.toString());
								}
								holder.mainl.setGravity(Gravity.START);
								holder.textl.setBackgroundResource(R.drawable.bubble_yellow);
								holder.im.setVisibility(View.GONE);
							}
						}
						else if(entry.getMessage()!=null && entry.getMessage().equals("Video") 
								&& entry.getVideo()!=null && !entry.getVideo().equals(""))
						{
							String[] date=entry.getTimestamp().split("\\s");
							SimpleDateFormat sdf= new SimpleDateFormat("HH:mm:ss");
							SimpleDateFormat sdfs= new SimpleDateFormat("hh:mm aa");
							String timedisplay=null;
							try {
								
								String s = date[1];
								Date dth = sdf.parse(date[1]);
								timedisplay=""+sdfs.format(dth);
							} catch (ParseException e) {
								e.printStackTrace();
								if(logCofigured)
									LogEncryption.logChecker(e,logCofigured,log);
							}
							holder.time.setText(timedisplay);
							if(entry.getType().equals("sent")){
								try{
									holder.image.setVisibility(View.VISIBLE);
									// The thumbnail and duration come from the local video file.
									// The progress layout stays visible while the uploading status
									// is exactly "true".
									holder.image.setImageBitmap(getVideoFrame(entry.getVideo()));
									holder.videotime.setText(getVideoTime(entry.getVideo()));
									if("true".equals(entry.getUploadingStatus()))
										holder.progressbar.setVisibility(View.VISIBLE);
									else
										holder.progressbar.setVisibility(View.GONE);
								}catch(Exception e){
									// OutOfMemoryError is an Error, not an Exception, so the large
									// thumbnail decode needs its own catch; without it the error
									// would leave getView.
									holder.image.setVisibility(View.GONE);
									holder.progressbar.setVisibility(View.VISIBLE);
									if(logCofigured)
										LogEncryption.logChecker(e,logCofigured,log);
									e.printStackTrace();
									Log.e("Message Adapter Error",e.toString());
								}catch(OutOfMemoryError e){
									
									holder.image.setVisibility(View.GONE);
									holder.progressbar.setVisibility(View.VISIBLE);
									if(logCofigured)
										LogEncryption.logCheckerOFM(e,logCofigured,log);
									e.printStackTrace();
									Log.e("Message Adapter Error",e.toString());
								}
								holder.mainl.setGravity(Gravity.END);
								holder.textl.setBackgroundResource(R.drawable.bubble_green);
								holder.im.setVisibility(View.VISIBLE);
								setStatusIcon(entry, holder);
							}else if(entry.getType().equals("received")){
								
								try{
									if(entry.getVideo().startsWith("+")){
										try{
											if(entry.getUploadingStatus()==null || !entry.getUploadingStatus().equals("true"))
												executeAsyncTask(new GetVideoOperation(context), entry.getVideo(),""+entry.getId());
										}catch(Exception e){
											if(logCofigured)
												LogEncryption.logChecker(e,logCofigured,log);
										}
										holder.image.setVisibility(View.GONE);
										holder.progressbar.setVisibility(View.VISIBLE);
									}else{
										holder.image.setVisibility(View.VISIBLE);
										holder.progressbar.setVisibility(View.GONE);
										Bitmap bitmap=getVideoFrame(entry.getVideo());
										holder.image.setImageBitmap(bitmap);
										holder.videotime.setText(getVideoTime(entry.getVideo()));
									}
								}catch(Exception e){
									holder.image.setVisibility(View.GONE);
									holder.progressbar.setVisibility(View.VISIBLE);
									if(logCofigured)
										LogEncryption.logChecker(e,logCofigured,log);
									e.printStackTrace();
									Log.e("Message Adapter Error",e.toString());
								}catch(OutOfMemoryError e){
									holder.image.setVisibility(View.GONE);
									holder.progressbar.setVisibility(View.VISIBLE);
									if(logCofigured)
										LogEncryption.logCheckerOFM(e,logCofigured,log);
									e.printStackTrace();
									Log.e("Message Adapter Error",e.toString());
								}
								holder.mainl.setGravity(Gravity.START);
								holder.textl.setBackgroundResource(R.drawable.bubble_yellow);
								holder.im.setVisibility(View.GONE);
							}
						}
						else if(entry.getMessage()!=null && entry.getMessage().equals("Audio")
								&& entry.getAudio()!=null && !entry.getAudio().equals("")){
							
							String[] date=entry.getTimestamp().split("\\s");
							SimpleDateFormat sdf= new SimpleDateFormat("HH:mm:ss");
							SimpleDateFormat sdfs= new SimpleDateFormat("hh:mm aa");
							String timedisplay=null;
							try {
								
								String s = date[1];
								Date dth = sdf.parse(date[1]);
								timedisplay=""+sdfs.format(dth);
							} catch (ParseException e) {
								e.printStackTrace();
								if(logCofigured)
									LogEncryption.logChecker(e,logCofigured,log);
							}
							holder.time.setText(timedisplay);
							if(entry.getType().equals("sent")){
								try{
									
									// This player exists only to read the file's duration for the
									// two labels, and it is released right after. A missing file
									// shows "00:00" instead.
									MediaPlayer m = new MediaPlayer();
									try {
										m.setAudioStreamType(AudioManager.STREAM_MUSIC);
										File imgFile = new File(entry.getAudio());
										if(imgFile.exists())
										{
											m.setDataSource(imgFile.getAbsolutePath());
											m.prepare();
											totalTime = m.getDuration();
											holder.timer.setText(milliSecondsToTimer(m.getDuration()));
											holder.seektime.setText(milliSecondsToTimer(m.getDuration()));
										}else{	
											holder.timer.setText("00:00");
											holder.seektime.setText("00:00");
										}
										
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
										if(logCofigured)
											LogEncryption.logChecker(e,logCofigured,log);
									} catch (SecurityException e) {
										e.printStackTrace();
										if(logCofigured)
											LogEncryption.logChecker(e,logCofigured,log);
									} catch (IllegalStateException e) {
										e.printStackTrace();
										if(logCofigured)
											LogEncryption.logChecker(e,logCofigured,log);
									} catch (IOException e) {
										e.printStackTrace();
										if(logCofigured)
											LogEncryption.logChecker(e,logCofigured,log);
									}
									m.release();
									final ViewHolder temp = holder;
									final int pos=position;
									// In selection mode a tap on the play button or the audio area
									// toggles the row's checked state in the hidden chat list.
									// Those child views take the taps themselves, so without this
									// the row could not be toggled from them.
									if (MessageScreen.selectionMode) {
										holder.play.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												if(!mSelectedItemsIds.get(pos))
												{
													HiddenChatScreen.mCompleteListView.setItemChecked(pos, true);
												}else{
													HiddenChatScreen.mCompleteListView.setItemChecked(pos, false);
												}
											}
									     });
										holder.audioLayout.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												if(!mSelectedItemsIds.get(pos))
												{
													HiddenChatScreen.mCompleteListView.setItemChecked(pos, true);
												}else{
													HiddenChatScreen.mCompleteListView.setItemChecked(pos, false);
												}
											}
										});
									 } else{
										// Outside selection mode, both views start or stop
										// playback through audioViewChanger with this row's holder
										// and message.
										holder.play.setOnClickListener(new OnClickListener() {
											@Override
										    public void onClick(View v)
											{
												audioViewChanger(v, temp, entry);
										    }
										});
										holder.audioLayout.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												audioViewChanger(v, temp, entry);
											}
									    });
									 }
									
								}catch(Exception e){
									if(logCofigured)
										LogEncryption.logChecker(e,logCofigured,log);
									e.printStackTrace();
									Log.e("Message Adapter Error",e.toString());
								}
								holder.mainl.setGravity(Gravity.END);
								holder.textl.setBackgroundResource(R.drawable.bubble_green);
								holder.im.setVisibility(View.VISIBLE);
								setStatusIcon(entry, holder);
							}else if(entry.getType().equals("received")){
								try{
									
									// When this test passes, only the download is started and the
									// duration labels keep their layout defaults. Otherwise a
									// duration is read and tap handlers are installed, just as for
									// sent audio.
									if(entry.getFileUrl().startsWith("+")){
										try{
											if(entry.getUploadingStatus()==null || !entry.getUploadingStatus().equals("true"))
											executeAsyncTask(new GetAudioOperation(context), entry.getAudio(),""+entry.getId());
										}catch(Exception e){
											if(logCofigured)
												LogEncryption.logChecker(e,logCofigured,log);
										}
									}else{
										try{
									
										
										MediaPlayer m = new MediaPlayer();
										try {
											m.setAudioStreamType(AudioManager.STREAM_MUSIC);
											File imgFile = new File(entry.getAudio());
											if(imgFile.exists())
											{
												m.setDataSource(imgFile.getAbsolutePath());
												m.prepare();
												totalTime = m.getDuration();
												holder.timer.setText(milliSecondsToTimer(m.getDuration()));
												holder.seektime.setText(milliSecondsToTimer(m.getDuration()));
											}else{
												holder.timer.setText("00:00");
												holder.seektime.setText("00:00");
											}
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
											if(logCofigured)
												LogEncryption.logChecker(e,logCofigured,log);
										} catch (SecurityException e) {
											e.printStackTrace();
											if(logCofigured)
												LogEncryption.logChecker(e,logCofigured,log);
										} catch (IllegalStateException e) {
											e.printStackTrace();
											if(logCofigured)
												LogEncryption.logChecker(e,logCofigured,log);
										} catch (IOException e) {
											e.printStackTrace();
											if(logCofigured)
												LogEncryption.logChecker(e,logCofigured,log);
										}
										
										m.release();
										final ViewHolder temp = holder;
										final int pos=position;
										if (MessageScreen.selectionMode) {
											holder.play.setOnClickListener(new OnClickListener() {
												@Override
										        public void onClick(View v) {
													if(!mSelectedItemsIds.get(pos))
													{
														HiddenChatScreen.mCompleteListView.setItemChecked(pos, true);
													}else{
														HiddenChatScreen.mCompleteListView.setItemChecked(pos, false);
													}
												}
										    });
											holder.audioLayout.setOnClickListener(new OnClickListener() { 
												@Override
												public void onClick(View v) {
													if(!mSelectedItemsIds.get(pos))
													{
														HiddenChatScreen.mCompleteListView.setItemChecked(pos, true);
													}else{
														HiddenChatScreen.mCompleteListView.setItemChecked(pos, false);
													}
												}
										    });
										 }else{
											holder.play.setOnClickListener(new OnClickListener() { 
												@Override
										        public void onClick(View v) {
													audioViewChanger(v, temp, entry);
										        }
											});
											holder.audioLayout.setOnClickListener(new OnClickListener() { 
												@Override
												public void onClick(View v) {
													audioViewChanger(v, temp, entry);
												}
										    });
										 }
										}catch(Exception e){
											if(logCofigured)
												LogEncryption.logChecker(e,logCofigured,log);
											e.printStackTrace();
											Log.e("Message Adapter Error",e.toString());
										}
									}
								}catch(Exception e){
									if(logCofigured)
										LogEncryption.logChecker(e,logCofigured,log);
									e.printStackTrace();
									Log.e("Message Adapter Error",e.toString());
								}
								holder.mainl.setGravity(Gravity.START);
								holder.textl.setBackgroundResource(R.drawable.bubble_yellow);
								holder.im.setVisibility(View.GONE);
							}
						}else if(entry.getMessage()!=null && entry.getMessage().equals("File")
								&& entry.getFileUrl()!=null && !entry.getFileUrl().equals(""))
						{
							
							String[] date=entry.getTimestamp().split("\\s");
							SimpleDateFormat sdf= new SimpleDateFormat("HH:mm:ss");
							SimpleDateFormat sdfs= new SimpleDateFormat("hh:mm aa");
							String timedisplay=null;
							try {
								
								String s = date[1];
								Date dth = sdf.parse(date[1]);
								timedisplay=""+sdfs.format(dth);
							} catch (ParseException e) {
								e.printStackTrace();
								if(logCofigured)
									LogEncryption.logChecker(e,logCofigured,log);
							}
							// A path containing ".vcf" is drawn with the contact button
							// background; other files keep the layout's own.
							if(entry.getFileUrl().contains(".vcf"))
								holder.audioLayout.setBackgroundResource(R.drawable.contact_btn);
							holder.time.setText(timedisplay);
							if(entry.getType().equals("sent")){
								try{
									// The size label uses fileSize, or "0 KB" when the file is
									// missing. For a ".vcf" file the second label reads "Contact"
									// and the name label drops the extension, so "friend.vcf"
									// shows "friend".
									File file=new File(entry.getFileUrl());
									if(file.exists()){
										holder.timer.setText(fileSize(file.length()));
										if(file.getName().contains(".vcf"))
										{
											holder.seektime.setText("Contact");
											holder.seektime.setTypeface(Typeface.DEFAULT_BOLD);
										}else{
												holder.seektime.setText(fileSize(file.length()));
										}
									}else{
										holder.timer.setText("0 KB");
										if(file.getName().contains(".vcf"))
											{
												holder.seektime.setText("Contact");
												holder.seektime.setTypeface(Typeface.DEFAULT_BOLD);
											}
											else{
													holder.seektime.setText("0 KB");
												}
									}
									if(file.getName().contains(".vcf"))
									{
										String contactName= file.getName();
										contactName=contactName.replace(".vcf", "");
										holder.data.setText(contactName);
										holder.data.setTypeface(Typeface.DEFAULT_BOLD);
									}else
										holder.data.setText(file.getName());
									
								}catch(Exception e){
									if(logCofigured)
										LogEncryption.logChecker(e,logCofigured,log);
									e.printStackTrace();
									Log.e("Message Adapter Error",e.toString());
								}
								holder.mainl.setGravity(Gravity.END);
								holder.textl.setBackgroundResource(R.drawable.bubble_green);
								holder.im.setVisibility(View.VISIBLE);
								setStatusIcon(entry, holder);
							}else if(entry.getType().equals("received")){
								try{
									// This test reads the audio field, not the file URL. If it
									// starts with "+", a GetFileOperation is started for the file
									// URL and the labels are left as inflated.
									if(entry.getAudio().startsWith("+")){
										try{
											if(entry.getUploadingStatus()==null || !entry.getUploadingStatus().equals("true"))
											executeAsyncTask(new GetFileOperation(context), entry.getFileUrl(),""+entry.getId());
										}catch(Exception e){
											e.printStackTrace();
										}
									}else{
										try{
											File file=new File(entry.getFileUrl());
											if(file.exists()){
												holder.timer.setText(fileSize(file.length()));
												if(file.getName().contains(".vcf"))
												{
													holder.seektime.setText("Contact");
													holder.seektime.setTypeface(Typeface.DEFAULT_BOLD);
												}else{
														holder.seektime.setText(fileSize(file.length()));
												}
											}else{
												holder.timer.setText("0 KB");
												if(file.getName().contains(".vcf"))
												{
													holder.seektime.setText("Contact");
													holder.seektime.setTypeface(Typeface.DEFAULT_BOLD);
												}
												else{
														holder.seektime.setText("0 KB");
													}
											}
											if(file.getName().contains(".vcf"))
											{
												String contactName= file.getName();
												contactName=contactName.replace(".vcf", "");
												holder.data.setText(contactName);
												// Received contact names are shown bold italic at
												// 16sp, while sent contact names are bold only.
												holder.data.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
												holder.data.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
											}else
												holder.data.setText(file.getName());
											
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								}catch(Exception e){
									e.printStackTrace();
								}
								holder.mainl.setGravity(Gravity.START);
								holder.textl.setBackgroundResource(R.drawable.bubble_yellow);
								holder.im.setVisibility(View.GONE);
							}
						
						}else if(entry.getMessage()!=null && entry.getMessage().equals("location")
								&& entry.getFileUrl() != null && !entry.getFileUrl().equals(""))
						{
								String[] date=entry.getTimestamp().split("\\s");
								SimpleDateFormat sdf= new SimpleDateFormat("HH:mm:ss");
								SimpleDateFormat sdfs= new SimpleDateFormat("hh:mm aa");
								String timedisplay=null;
								try {
									
									String s = date[1];
									Date dth = sdf.parse(date[1]);
									timedisplay=""+sdfs.format(dth);
								} catch (ParseException e) {
									e.printStackTrace();
									if(logCofigured)
										LogEncryption.logChecker(e,logCofigured,log);
								}
								holder.time.setText(timedisplay);
								if(entry.getType().equals("sent")){
									try{
										// The payload is split on "@" and the label shows the part
										// before the first "@". For example "a@b" shows "a", and a
										// payload with no "@" shows whole.
										String Location= entry.getFileUrl();
										String[] data = Location.split("@");
										if(data!=null)
											holder.seektime.setText("Location");
										else
											holder.seektime.setText("Location");
										holder.data.setText(data[0]);
									}catch(Exception e){
										if(logCofigured)
											LogEncryption.logChecker(e,logCofigured,log);
										e.printStackTrace();
										Log.e("Message Adapter Error",e.toString());
									}
									holder.mainl.setGravity(Gravity.END);
									holder.textl.setBackgroundResource(R.drawable.bubble_green);
									holder.im.setVisibility(View.VISIBLE);
									setStatusIcon(entry, holder);
								}else if(entry.getType().equals("received")){
									try{
										String Location= entry.getFileUrl();
										String[] data = Location.split("@");
										if(data!=null)
											holder.seektime.setText("Location");
										else
											holder.seektime.setText("Location");
										holder.data.setText(data[0]);
										
									}catch(Exception e){
										if(logCofigured)
											LogEncryption.logChecker(e,logCofigured,log);
										e.printStackTrace();
										Log.e("Message Adapter Error",e.toString());
									}
									// Only received locations get the location button background.
									holder.audioLayout.setBackgroundResource(R.drawable.location_btn);
									holder.mainl.setGravity(Gravity.START);
									holder.textl.setBackgroundResource(R.drawable.bubble_yellow);
									holder.im.setVisibility(View.GONE);
								}
						}
						else{
							try{
								try{
									// Non-empty text goes through convertTextToSpanable so
									// emoticon escapes draw as images. A null or empty message is
									// set as is.
									if(entry.getMessage()!=null && !entry.getMessage().equals(""))
										holder.data.setText(convertTextToSpanable(context,entry.getMessage()));
									else
										holder.data.setText(entry.getMessage());
								}catch(Exception e){
									holder.data.setText("");
									if(logCofigured)
										LogEncryption.logChecker(e,logCofigured,log);
									e.printStackTrace();
									Log.e("Message Adapter Error",e.toString());
								}
								
								String[] date=entry.getTimestamp().split("\\s");
								SimpleDateFormat sdf= new SimpleDateFormat("HH:mm:ss");
								SimpleDateFormat sdfs= new SimpleDateFormat("hh:mm aa");
								String timedisplay=null;
								try {
									
									String s = date[1];
									Date dth = sdf.parse(date[1]);
									timedisplay=""+sdfs.format(dth);
								} catch (ParseException e) {
									e.printStackTrace();
									if(logCofigured)
										LogEncryption.logChecker(e,logCofigured,log);
								}
								holder.time.setText(timedisplay);
								if(entry.getType().equals("sent")){
									holder.mainl.setGravity(Gravity.END);
									holder.textl.setBackgroundResource(R.drawable.bubble_green);
									holder.im.setVisibility(View.VISIBLE);
									setStatusIcon(entry, holder);
								}else if(entry.getType().equals("received")){
									holder.mainl.setGravity(Gravity.START);
									holder.textl.setBackgroundResource(R.drawable.bubble_yellow);
									holder.im.setVisibility(View.GONE);
								}
									try{
										
										// The edit marker is shown only when the edited flag is
										// exactly "true". A null flag throws here and is caught
										// just below, leaving the marker as inflated.
										if(entry.getEdited().equals("true"))
											holder.edit.setVisibility(View.VISIBLE);
										else
											holder.edit.setVisibility(View.GONE);
									}catch(Exception e){
										e.printStackTrace();
										if(logCofigured)
											LogEncryption.logChecker(e,logCofigured,log);
									}
							}catch(Exception e){
								e.printStackTrace();
								if(logCofigured)
									LogEncryption.logChecker(e,logCofigured,log);
							}catch(OutOfMemoryError e){
								e.printStackTrace();
								if(logCofigured)
									LogEncryption.logCheckerOFM(e,logCofigured,log);
							}
						}
						// When a query is set, the message text is rebuilt through
						// convertTextToSpanned and lowercased, and only its first match is
						// highlighted. This step runs for every message kind and replaces whatever
						// holder.data showed before.
						try{
							if(!searchString.equals("")){
								System.out.println("In getView()");
								System.out.println("MessageText: "+entry.getMessage());
								String originalText=entry.getMessage();
								Spannable spanText=convertTextToSpanned(context,originalText);
								String messageText=spanText.toString().toLowerCase(Locale.getDefault());
								if(messageText.contains(searchString)){
									Log.e("test", messageText +" contains: "+searchString);
									
									int startPos = messageText.indexOf(searchString);
									int endPos = startPos + searchString.length();
									
									// The row picked with setCurrentPosition gets
									// rgb(250,128,114); every other matching row gets yellow.
									if(position==currentPosition)
										spanText.setSpan(new BackgroundColorSpan(Color.rgb(250, 128, 114)), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									else
										spanText.setSpan(new BackgroundColorSpan(Color.YELLOW), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									holder.data.setText(spanText, TextView.BufferType.SPANNABLE);
								}
							}
						}catch(Exception e){
							e.printStackTrace();
							if(logCofigured)
								LogEncryption.logChecker(e,logCofigured,log);
						}
						
						// A received unread message hides its bubble behind hiddenLayout until the
						// user taps it. Every other message shows its bubble directly.
						if(entry.getType().equals("received") && entry.getStatus().equals("unread")){
							holder.hiddenLayout.setVisibility(View.VISIBLE);
							holder.textl.setVisibility(View.GONE);
							holder.hiddenLayout.setOnClickListener(new OnClickListener() {
								@Override
							    public void onClick(View v)
								{
									// The tap reveals the bubble and marks the message read with
									// the current time. It saves that time, sends a JSON read
									// report with the saved "fromNumber" preference and the server
									// message id, and refreshes the list. On the next getView the
									// message counts as read, so its self-destruct countdown can
									// begin.
									holder.hiddenLayout.setVisibility(View.GONE);
									holder.textl.setVisibility(View.VISIBLE);
									entry.setReadTimestamp(getTime());
									entry.setStatus("read");
									database.saveReadTimeStampUnRead(entry.getId(), entry.getReadTimestamp());
									Gson gson=new Gson();
									Map<String, String> map=new HashMap<String, String>();
									map.put("h_fromnumber", savedValues.getString("fromNumber", ""));
									map.put("h_smi", entry.getServerMessageId());
									executeAsyncTask(new HiddenChatScreen.SendReportMessage(context), gson.toJson(map));
									try{
										HiddenChatScreen.mCompleteListView.smoothScrollToPosition(position);
										notifyDataSetChanged();
									}catch(Exception e){
										e.printStackTrace();
									}
							    }
							});
						}else{
							holder.hiddenLayout.setVisibility(View.GONE);
							holder.textl.setVisibility(View.VISIBLE);
						}
						
						// The timer is off for "off" and "notset". Otherwise the setting is parsed
						// as a number, and codes 1 to 5 become 2, 5, 10, 30 and 60 seconds. Any
						// other number is taken as seconds directly, and a non-numeric value
						// throws to the outer catch.
						if(!chat.getTimmer().equals("off") && !chat.getTimmer().equals("notset")){
						int timerValue=Integer.parseInt(chat.getTimmer());
						if(timerValue==1)
							timerValue=2;
						else if(timerValue==2)
							timerValue=5;
						else if(timerValue==3)
							timerValue=10;
						else if(timerValue==4)
							timerValue=30;
						else if(timerValue==5)
							timerValue=60;
						
						// Both alternatives require status "read", so the countdown applies to
						// sent and received messages alike.
						if((entry.getType().equals("sent") && entry.getStatus().equals("read"))
								|| (entry.getType().equals("received") && entry.getStatus().equals("read"))){
							
							// A read message with no read timestamp gets the current time, and
							// that time is saved. Its countdown therefore begins the first time it
							// is drawn after being read.
							if(entry.getReadTimestamp()==null || entry.getReadTimestamp().equals(""))
							{
								
								entry.setReadTimestamp(getTime());
								database.saveReadTimeStamp(entry.getId(), entry.getReadTimestamp());
							}
							// Elapsed milliseconds since the read timestamp. Both timestamps use
							// the "yyyy-MM-dd HH:mm:ss" local format of getTime.
							long time=System.currentTimeMillis()-convertTimestampToMilisec(entry.getReadTimestamp());
							
							// Audio and location rows never bind selfDestructTimer, so for them
							// the null check skips the label and only the deletion below applies.
							if(holder.selfDestructTimer!=null){
							// The label shows the seconds left, using whole elapsed seconds. With
							// a 10 s timer read 4.3 s ago, time is 4300, time/1000 is 4, and the
							// label reads "6s". Under one second it shows the full "10s". The
							// label changes only when getView runs again, because nothing here
							// schedules a refresh.
							if((time/1000) > 0){
								holder.selfDestructTimer.setText("" + (timerValue-(time/1000))+"s");
							}
							else
								holder.selfDestructTimer.setText(""+timerValue+"s");
							
							holder.selfDestructTimer.setVisibility(View.VISIBLE);
							holder.timerLayout.setVisibility(View.VISIBLE);
							}
							
							// Once the whole seconds reach the timer value, the row is unchecked,
							// the message is deleted from the database and the adapter's list, and
							// the list is refreshed. With a 5 s timer and 7.2 s elapsed, sec is 7
							// and the message is removed.
							int sec = (int) (time / 1000);
							if (sec >= timerValue) {
								try {
									HiddenChatScreen.mCompleteListView.setItemChecked(position, false);
									notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
								database.deleteMessage(entry.getId());
								listMessages.remove(position);
								notifyDataSetChanged();
							}
						}else{
							holder.selfDestructTimer.setVisibility(View.GONE);
							holder.timerLayout.setVisibility(View.GONE);
						}
						}
					break;
					case 1:
						// Separator rows take the date part before the first blank, read as
						// "yyyy-MM-dd", and show it as "dd MMM yyyy" in the default locale.
						String[] date=entry.getTimestamp().split("\\s");
						SimpleDateFormat read= new SimpleDateFormat("yyyy-MM-dd");
						SimpleDateFormat write= new SimpleDateFormat("dd MMM yyyy");
						try {
							holder.date1.setText(""+write.format(read.parse(date[0])));
						} catch (ParseException e) {
							e.printStackTrace();
							if(logCofigured)
								LogEncryption.logChecker(e,logCofigured,log);
						}
						break;
				}
	    	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		// On any exception this returns whatever view was built so far. If nothing was inflated,
		// it returns the convertView the caller passed in.
		return convertView;
	}
	
	/**
	 * Picks the delivery icon by drawable name at runtime. The statuses map as "pending" to
	 * pending, "server" to sent, "delivered" to delivered and "read" to read. Any other status
	 * leaves the layout's default icon, and a null status throws.
	 */
	private void setStatusIcon(Message entry,ViewHolder holder)
	{
		if(entry.getStatus().equals("pending")){
			int drawableID = context.getResources().getIdentifier("pending", "drawable", context.getPackageName());
			holder.im.setImageResource(drawableID);
		}else if(entry.getStatus().equals("server")){
			int drawableID = context.getResources().getIdentifier("sent", "drawable", context.getPackageName());
			holder.im.setImageResource(drawableID);
		}else if(entry.getStatus().equals("delivered")){
			int drawableID = context.getResources().getIdentifier("delivered", "drawable", context.getPackageName());
			holder.im.setImageResource(drawableID);
		}else if(entry.getStatus().equals("read")){
			int drawableID = context.getResources().getIdentifier("read", "drawable", context.getPackageName());
			holder.im.setImageResource(drawableID);
		}
		
	}
	
	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" local-time string, the format getTime writes, into epoch
	 * milliseconds. If parsing fails, date stays null and the return line throws
	 * NullPointerException to the caller.
	 */
	public long convertTimestampToMilisec(String timestamp){
		Date date = null;
		try {

			String myDate = new String(timestamp);
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss"); 
			date = format.parse(myDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date.getTime();
	}
	
	public void remove(Chat object) {
		listMessages.remove(object);
		notifyDataSetChanged();
	}
	/**
	 * Flips one position through selectView, which also refreshes the list.
	 */
	public void toggleSelection(int position) {
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	/**
	 * Unselecting deletes the key rather than storing false. That keeps getSelectedCount equal to
	 * the number of selected positions.
	 */
	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);

		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}
	
	private void showDialog(Contact entry) {
	}
	
	/**
	 * Reads assets 1.png through 66.png into slots 0 through 65 in order. The 1-based asset names
	 * are why emoticon keys are shifted down by one when indexed.
	 */
	private void readEmoticons()
	{
		emoticons = new Bitmap[NO_OF_EMOTICONS];
		for (short i=0; i < NO_OF_EMOTICONS; ++i) {
			emoticons[i] = getImage((i+1)+".png");
		}	
	}
	/**
	 * Opens "emoticons/" plus the name from the app assets and decodes it. If the asset can't be
	 * opened, in stays null, BitmapFactory.decodeStream returns null, and so does this method.
	 */
	private Bitmap getImage(String path)
	{
		AssetManager mngr = context.getResources().getAssets();
        InputStream in=null;
		try {
			in = new BufferedInputStream(mngr.open("emoticons/"+path));
		} catch (Exception e) {
			if(logCofigured)
				LogEncryption.logChecker(e,logCofigured,log);
			e.printStackTrace();
		}
        
        Bitmap temp = BitmapFactory.decodeStream(in,null,null);
		if(in!=null){
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}
	/**
	 * Keeps letters, digits, space and whitespace chars, and chars 0-255, as they are. Every other
	 * char becomes two backslashes, 'u' and its hex code, zero-padded to the four digits that the
	 * patterns in convertTextToSpanable match.
	 */
	public static String escapeJavaString(String st) {

	    StringBuilder builder = new StringBuilder();
	    try {
	   
	        for (int i = 0; i < st.length(); i++) {

	            char c = st.charAt(i);
	            // Letters, digits and whitespace of any script pass through unchanged.
	            if (Character.isLetterOrDigit(c) || Character.isSpaceChar(c)|| Character.isWhitespace(c)) {

	                builder.append(c);

	            } else {

	                String unicode = String.valueOf(c);

	                int code = (int) c;
	                if (code < 0 || code > 255) {
	                    // OR-ing with 0x10000 forces a five-digit hex string, and dropping its
	                    // first digit leaves exactly four zero-padded digits. For example 0x263A
	                    // gives "1263a", then "263a", and the builder gets two backslashes
	                    // followed by "u263a". A character outside the Basic Multilingual Plane is
	                    // two UTF-16 chars, so it becomes two such escapes back to back.
	                    unicode = "\\\\u" + Integer.toHexString(0x10000 | c).substring(1);
	                }

	                builder.append(unicode);
	            }

	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return builder.toString();
	}
	 
	/**
	 * Turns message text into a Spanned with emoticon images, working in two passes over the
	 * escaped text. The first pass puts an ImageSpan over each pair of adjacent escapes that the
	 * emoticon map knows. The second pass turns every remaining escape back into its single
	 * character, so text without emoticons reads as it was typed.
	 */
	private Spanned convertTextToSpanable(Context context,String spannable)
	 {
		 String s=spannable.trim();
		 s=escapeJavaString(s);
		 SpannableStringBuilder builder = new SpannableStringBuilder(s);
		 // In regex terms this is two literal backslashes, "u" and four alphanumerics, written
		 // twice. It matches the 14-char escape pair that escapeJavaString makes for one surrogate
		 // pair.
		 Pattern COMPILED_PATTERN = Pattern.compile("\\\\\\\\u[a-zA-Z0-9]{4}\\\\\\\\u[a-z0-9]{4}",Pattern.CASE_INSENSITIVE);
		 Matcher matcher=COMPILED_PATTERN.matcher(s);
		 EmoticonUnicodeMap emoticonMap=new EmoticonUnicodeMap();
		 while (matcher.find())
		 {
			 
			 String Emoji_Unicode=s.substring(matcher.start(),matcher.end());
			 String key="";
			 // This is a linear search by value in the reverse map, and the first entry whose
			 // value equals the matched escape text supplies the key. A pair with no entry leaves
			 // key empty and gets no span.
			 for(Map.Entry<String,String> entry:emoticonMap.reverseEmoticonMap.entrySet())
			 {
				 if(entry.getValue().equals(Emoji_Unicode))
				 {
					 key=entry.getKey();
					 break;
				 } 
			 }
			 if(key!=null && !key.equals(""))
			 {
	    		try{
	    			 // The key is a 1-based emoticon number, so key k uses emoticons[k-1] scaled
	    			 // to the emoticon dimensions. Only OutOfMemoryError is caught here. A
	    			 // non-numeric or out-of-range key therefore throws to the caller, and in
	    			 // getView that caller replaces the text with "".
	    			 Drawable d = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(emoticons[Integer.parseInt(key)-1], (int)context.getResources().getDimension(R.dimen.emoticon_height), (int)context.getResources().getDimension(R.dimen.emoticon_width), true));
					// Key 33 is rebuilt with its own pair of dimension resources.
					if(Integer.parseInt(key)==33)
		    			 d = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(emoticons[Integer.parseInt(key)-1], (int)context.getResources().getDimension(R.dimen.emoticon_height_emojilalala), (int)context.getResources().getDimension(R.dimen.emoticon_width_emojilalala), true));
					
		    		// ImageSpan draws the drawable within its bounds, so the bounds are set to the
		    		// scaled bitmap's intrinsic size.
		    		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			          builder.setSpan(new ImageSpan(d), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    		}catch(OutOfMemoryError e){
	    			e.printStackTrace();
	    			if(logCofigured)
						LogEncryption.logCheckerOFM(e,logCofigured,log);    			
	    		}
			 }
		 }
		 
		 // The second pass matches a single escape. It runs on a String copy, so the edits made to
		 // builder below don't disturb this matcher.
		 Pattern COMPILED_PATTERN2 = Pattern.compile("\\\\\\\\u[a-zA-Z0-9]{4}",Pattern.CASE_INSENSITIVE);
		 String builder2=builder.toString();
		 Matcher matcher2=COMPILED_PATTERN2.matcher(builder2);
		 while (matcher2.find())
		 {
			 try{
				 String Emoji_Unicode2=builder2.subSequence(matcher2.start(), matcher2.end()).toString();
				 // PATTERN3 is the escape text with two more backslashes in front. As a regex that
				 // means two literal backslashes, "u" and the same four characters, so it finds
				 // the same seven characters in builder.
				 String PATTERN3="\\\\"+Emoji_Unicode2;
				 // Stripping the backslash-backslash-u prefix leaves the four hex digits, for
				 // example "263a", which parse to the single char 0x263A. Non-hex letters such as
				 // "zzzz" throw NumberFormatException, which is caught below, and that escape
				 // stays in the text.
				 String key2=Emoji_Unicode2.replace("\\\\u", "");
				 key2=String.valueOf((char) Integer.parseInt(key2, 16));
				 Pattern COMPILED_PATTERN3 = Pattern.compile(PATTERN3,Pattern.CASE_INSENSITIVE);
				 Matcher matcher3=COMPILED_PATTERN3.matcher(builder);
				 if(matcher3.find())
				 {
					 // Only the first occurrence still in builder is replaced, so each later match
					 // of a repeated escape replaces the next copy. Each replacement shrinks
					 // builder by six characters.
					 builder.replace(matcher3.start(), matcher3.end(), key2);
				 }
			 }catch(Exception e){
				 e.printStackTrace();
			 }catch(OutOfMemoryError e){
				 e.printStackTrace();
				 if(logCofigured)
						LogEncryption.logCheckerOFM(e,logCofigured,log);
			 }
		 }
		 return builder;
	 }
	
	 /**
	  * Chooses which row's search match gets the stronger highlight. Callers then refresh the list
	  * themselves.
	  */
	 public void setCurrentPosition(int position){
		this.currentPosition=position;
	 }
	 
	 /**
	  * Does the same two passes as convertTextToSpanable but returns a Spannable, so getView can
	  * add a highlight span to the result.
	  */
	 private Spannable convertTextToSpanned(Context context,String spannable)
	 {
		 String s=spannable.trim();
		 s=escapeJavaString(s);
		 SpannableStringBuilder builder = new SpannableStringBuilder(s);
		 Pattern COMPILED_PATTERN = Pattern.compile("\\\\\\\\u[a-zA-Z0-9]{4}\\\\\\\\u[a-z0-9]{4}",Pattern.CASE_INSENSITIVE);
		 Matcher matcher=COMPILED_PATTERN.matcher(s);
		 EmoticonUnicodeMap emoticonMap=new EmoticonUnicodeMap();
		 while (matcher.find())
		 {
			 
			 String Emoji_Unicode=s.substring(matcher.start(),matcher.end());
			 String key="";
			 for(Map.Entry<String,String> entry:emoticonMap.reverseEmoticonMap.entrySet())
			 {
				 if(entry.getValue().equals(Emoji_Unicode))
				 {
					 key=entry.getKey();
					 break;
				 } 
			 }
			 if(key!=null && !key.equals(""))
			 {
	    		try{
	    			 Drawable d = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(emoticons[Integer.parseInt(key)-1], (int)context.getResources().getDimension(R.dimen.emoticon_height), (int)context.getResources().getDimension(R.dimen.emoticon_width), true));
					if(Integer.parseInt(key)==33)
		    			 d = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(emoticons[Integer.parseInt(key)-1], (int)context.getResources().getDimension(R.dimen.emoticon_height_emojilalala), (int)context.getResources().getDimension(R.dimen.emoticon_width_emojilalala), true));
					
		    		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			          builder.setSpan(new ImageSpan(d), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    		}catch(OutOfMemoryError e){
	    			e.printStackTrace();
	    			if(logCofigured)
						LogEncryption.logCheckerOFM(e,logCofigured,log);    			
	    		}
			 }
		 }
		 
		 Pattern COMPILED_PATTERN2 = Pattern.compile("\\\\\\\\u[a-zA-Z0-9]{4}",Pattern.CASE_INSENSITIVE);
		 String builder2=builder.toString();
		 Matcher matcher2=COMPILED_PATTERN2.matcher(builder2);
		 while (matcher2.find())
		 {
			 try{
				 String Emoji_Unicode2=builder2.subSequence(matcher2.start(), matcher2.end()).toString();
				 String PATTERN3="\\\\"+Emoji_Unicode2;
				 String key2=Emoji_Unicode2.replace("\\\\u", "");
				 key2=String.valueOf((char) Integer.parseInt(key2, 16));
				 Pattern COMPILED_PATTERN3 = Pattern.compile(PATTERN3,Pattern.CASE_INSENSITIVE);
				 Matcher matcher3=COMPILED_PATTERN3.matcher(builder);
				 if(matcher3.find())
				 {
					 builder.replace(matcher3.start(), matcher3.end(), key2);
				 }
			 }catch(Exception e){
				 e.printStackTrace();
			 }catch(OutOfMemoryError e){
				 e.printStackTrace();
				 if(logCofigured)
						LogEncryption.logCheckerOFM(e,logCofigured,log);
			 }
		 }
		 return builder;
	 }
	/**
	 * The views of one row. Only the fields that the chosen layout branch binds are set, and all
	 * others stay null.
	 */
	private class ViewHolder {
		public SeekBar seekbar;
		public TextView seektime;
		TextView data;
		TextView videotime;
		TextView time;
		LinearLayout mainl;
		LinearLayout textl;
		TextView date1;
		ImageView im;
		ImageView image;
		Button timer;
		Button play;
		ImageView microphone;
		ImageView edit;
		TextView selfDestructTimer;
		LinearLayout progressbar;
		LinearLayout audioLayout;
		LinearLayout hiddenLayout;
		LinearLayout timerLayout;
		VisualizerView mVisualizerView;
	}
	
	/**
	 * Makes a MINI_KIND thumbnail from the file path. ThumbnailUtils returns null when no frame
	 * can be read, and the row image is then empty.
	 */
	private Bitmap getVideoFrame(String uri) {
		return ThumbnailUtils.createVideoThumbnail(uri, MediaStore.Video.Thumbnails.MINI_KIND);

	}
	/**
	 * The local mp hides the shared static player, so reading a duration here never touches
	 * playback.
	 */
	public String getVideoTime(String selectedVideoPath)
	{
		// MediaPlayer.create returns null when the file can't be opened, and the next line then
		// throws to getView's catch blocks.
		MediaPlayer mp = MediaPlayer.create(context,
				Uri.parse(selectedVideoPath));
		mp.getDuration();
		String result=milliSecondsToTimer(mp.getDuration());
		mp.release();
		return result;
	}
	
	/**
	 * Returns a downsampled bitmap of the image if it is already stored, and records that path for
	 * message id i. Otherwise it starts a download of url and returns null.
	 */
	public Bitmap getImageToShow(String url, final int i) {
		Bitmap imageToSave=null;
			new AmazonS3ClientWrapper(context);
	    	// The directory under external storage is created on first use.
	    	final String IMAGE_DIR_PATH=Environment.getExternalStorageDirectory()
	                +File.separator+"Tello"+File.separator+"Images"+File.separator;
	    	final File imageDirPath=new File(IMAGE_DIR_PATH);
	        if(!imageDirPath.exists()){
	        	imageDirPath.mkdirs();
	        }
	    	String imgName=null;
			try{
				// The file name is the part after the first "/" of url, so "a/b.jpg" gives
				// "b.jpg". A url with no "/" throws on index 1 and the whole url is used as the
				// name.
				imgName=url.split("/")[1];
			}catch(Exception e){
				imgName=url;
				e.printStackTrace();
				if(logCofigured)
					LogEncryption.logChecker(e,logCofigured,log);
			}
			final File file=new File(imageDirPath, imgName);
			// The file is decoded twice. The first pass reads only its size, and that size sets a
			// power-of-two sample factor so the second pass decodes near 200x200 instead of full
			// size.
			if(file.exists()){
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				options.inSampleSize = calculateInSampleSize(options, 200, 200);
				options.inJustDecodeBounds = false;
				imageToSave =BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				database=dbObject.dbConnection(context);
				database.updateImageUrl(i, file.getAbsolutePath());
			}else{
					// Uses plain execute, unlike executeAsyncTask, so on API 11 and later this
					// task goes to AsyncTask's serial executor.
					new GetPictureOperation(context).execute(url,""+i);
				}
		return imageToSave;
	}
	
	/**
	 * Decodes the file with the same bounds-then-sample steps, aiming near 200x200. It returns
	 * null when the file is missing or decoding fails, including on OutOfMemoryError.
	 */
	public Bitmap getLocalImage(String path) {
		Bitmap myBitmap=null;
		File imgFile = new File(path);
	    if(imgFile.exists()){

	    	try{
	    	BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
			options.inSampleSize = calculateInSampleSize(options, 200, 200);
			options.inJustDecodeBounds = false;
			myBitmap =BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
	    	}catch(OutOfMemoryError e){
	    		e.printStackTrace();
				if(logCofigured)
					LogEncryption.logCheckerOFM(e,logCofigured,log);
	    	}catch(Exception e){
	    		e.printStackTrace();
				if(logCofigured)
					LogEncryption.logChecker(e,logCofigured,log);
	    	}

	    }
		return myBitmap;
	}
	/**
	 * Finds the largest power of two that still keeps both halved dimensions above the request.
	 * For 1600x1200 against 200x200, the halves are 800x600. Factor 2 gives 400x300 and factor 4
	 * gives 200x150, which stops the loop because 200 is not above 200. The result is 4, so the
	 * decode comes out 400x300. An image within the request in both dimensions gets 1.
	 */
	public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Without bounds from a decode pass with inJustDecodeBounds, outHeight and outWidth are 0
		// or less and this returns 1.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;


			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	/**
	 * Decodes a drawable resource in the same two passes as the file decoders, with caller-chosen
	 * target dimensions.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
            int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
	
	public String milliSecondsToTimer(long milliseconds) {
		String finalTimerString = "";
		String minuteString = "";
		String secondsString = "";
 
        // Splits off whole hours, then minutes and seconds of the remainder. 3,725,000 ms gives 1
        // h, 2 min and 5 s, which is "1:02:05". 65,000 ms gives "01:05", since the hours part
        // appears only when it is nonzero and is never padded.
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        if (hours > 0) {
            finalTimerString = hours + ":";
        }
 
        if (minutes < 10) {
            minuteString = "0" + minutes;
        } else {
            minuteString = "" + minutes;
        }

        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }
 
        finalTimerString = finalTimerString + minuteString + ":" + secondsString;
 
        // return timer string
        return finalTimerString;
    }
	
	/**
	 * Treats the play button's text as the row's play state: "Play" starts playback and "Stop"
	 * stops it. Any other text does nothing.
	 */
	@SuppressLint("NewApi")
	public void audioViewChanger(View v, ViewHolder temp,Message entry){
		// The clicked view gets the row's holder as its tag. playAudio keeps this view as
		// viewChecker and reads the tag back to reset the row when another row starts.
		v.setTag(temp);
		// For a missing audio file nothing happens, and the button keeps reading "Play".
		if(temp.play.getText().equals("Play")){
		File tempFile=new File(entry.getAudio());
		if(tempFile.exists()){
			temp.microphone.setVisibility(View.GONE);
			temp.mVisualizerView.setVisibility(View.VISIBLE);
			playAudio(tempFile.getAbsolutePath(),temp,v);
			Drawable img=context.getResources().getDrawable( R.drawable.stop);
			temp.timer.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
			temp.timer.setTextColor(Color.BLACK);
			try{
				temp.audioLayout.setBackgroundResource(R.drawable.abc_list_selector_holo_dark);
			}catch(Exception e){
				e.printStackTrace();
				if(logCofigured)
					LogEncryption.logChecker(e,logCofigured,log);
	    	}catch(NoSuchMethodError e){
	    		e.printStackTrace();
				if(logCofigured)
					log.error(e,e);
	    	}
			temp.play.setBackground(context.getResources().getDrawable( R.drawable.stopbutton));
			temp.play.setText("Stop");
		}
		}else if(temp.play.getText().equals("Stop")){
				// With no live player, the position and duration labels are left as they are.
				if(mp!=null){
					temp.timer.setText(milliSecondsToTimer(mp.getDuration()));
					temp.seektime.setText(milliSecondsToTimer(mp.getDuration()));
					// The position is saved before release. playAudio keeps pausePosition when the
					// same path is played again, so the next Play resumes here.
					pausePosition=mp.getCurrentPosition();
					mp.pause();
					mp.release();
					// The paused player is released. A later Play always creates a
					// new MediaPlayer.
					mp=null;
				}
				temp.microphone.setVisibility(View.VISIBLE);
				temp.mVisualizerView.setVisibility(View.GONE);
				Drawable img=context.getResources().getDrawable( R.drawable.play_display);
				temp.timer.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
				try{
					temp.audioLayout.setBackgroundResource(R.drawable.size_distr);
				}catch(Exception e){
					e.printStackTrace();
					if(logCofigured)
						LogEncryption.logChecker(e,logCofigured,log);
		    	}catch(NoSuchMethodError e){
		    		e.printStackTrace();
					if(logCofigured)
						log.error(e,e);
		    	}
				temp.timer.setTextColor(Color.WHITE);
				temp.play.setBackground(context.getResources().getDrawable( R.drawable.playbutton));
				temp.play.setText("Play");
		}
	}
	/**
	 * Plays the file at path on a new shared player and wires this row's visualizer, seek bar and
	 * completion reset. If another row was playing, that row's controls are reset first. It
	 * returns the shared player, which is null again after failures that release it.
	 */
	@SuppressLint("NewApi")
	public MediaPlayer playAudio(String path,final ViewHolder temp,View view){
		if(path!=null){
			try{
				// Only a change of file restarts at 0 and resets the previous button. Playing the
				// same path again keeps pausePosition.
				if(!path.equals(current)){
				pausePosition=0;
				if(prePlayButton!=null)
					prePlayButton.setBackground(context.getResources().getDrawable( R.drawable.playbutton));
				}
				current=path;
				prePlayButton=temp.play;
				currentView=view;
				View viewChecker=this.viewChecker;
				// The other row is reset only when a player is still live and the starting view is
				// a different one. Its holder comes from the tag that audioViewChanger set on that
				// view.
				if(this.viewChecker!=null && mp!=null && this.viewChecker!=view)
				{
					ViewHolder h=(ViewHolder)this.viewChecker.getTag();
					Drawable img=context.getResources().getDrawable( R.drawable.play_display);
					h.timer.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
					h.timer.setText(milliSecondsToTimer(mp.getDuration()));
					h.play.setText("Play");
					try{
						h.audioLayout.setBackgroundResource(R.drawable.size_distr);
					}catch(Exception e){
						e.printStackTrace();
						if(logCofigured)
							LogEncryption.logChecker(e,logCofigured,log);
			    	}catch(NoSuchMethodError e){
			    		e.printStackTrace();
						if(logCofigured)
							log.error(e,e);
			    	}
					h.timer.setTextColor(Color.WHITE);
					h.microphone.setVisibility(View.VISIBLE);
					h.mVisualizerView.setVisibility(View.GONE);
					this.viewChecker=view;
				}else{
					this.viewChecker=view;
				}
				// The old player is paused and released before a new one is made for this file.
				if(mp!=null){
					mp.pause();
					mp.release();
					mp=null;
				}
				// The player must exist before the Visualizer is set up, because the Visualizer
				// attaches to this player's audio session id.
				mp=new MediaPlayer();
				setupVisualizerFxAndUI(temp);
				mVisualizer.setEnabled(true);
				// Completion resets this row to its idle look, disables the visualizer, releases
				// the player and clears shared state. The next Play then starts from 0 with a
				// fresh player.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mediaplayer) {
						mVisualizer.setEnabled(false);
						Drawable img=context.getResources().getDrawable( R.drawable.play_display);
						temp.timer.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
						temp.timer.setText(milliSecondsToTimer(mediaplayer.getDuration()));
						temp.seektime.setText(milliSecondsToTimer(mediaplayer.getDuration()));
						temp.play.setBackground(context.getResources().getDrawable( R.drawable.playbutton));
						temp.play.setText("Play");
						try{
							temp.audioLayout.setBackgroundResource(R.drawable.size_distr);
						}catch(Exception e){
							e.printStackTrace();
							if(logCofigured)
								LogEncryption.logChecker(e,logCofigured,log);
				    	}catch(NoSuchMethodError e){
				    		e.printStackTrace();
							if(logCofigured)
								log.error(e,e);
				    	}
						temp.timer.setTextColor(Color.WHITE);
						temp.microphone.setVisibility(View.VISIBLE);
						temp.mVisualizerView.setVisibility(View.GONE);
						HiddenMessageAdapter.this.viewChecker=null;
						pausePosition=0;
						mediaplayer.release();
						mp=null;
					}
				});
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				try {
		        // prepare() is synchronous, so the duration is valid straight after it for the
		        // seek bar's range.
		        mp.setDataSource(path);
		        mp.prepare();
		        Log.v("MediaPlayer", "Duration:  ===>" + mp.getDuration());
		        totalTime = mp.getDuration();
		        temp.seekbar.setMax(mp.getDuration());
		        // Only releasing a drag seeks. The position also goes into pausePosition, so a
		        // Stop and Play after it continue from the dragged point.
		        temp.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						int x = seekBar.getProgress();
						pausePosition = x;
						if(mp!=null)
							mp.seekTo(x);
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						
					}
				});
		        // Resumes from the saved offset, which is 0 for a new file, before starting
		        // playback.
		        mp.seekTo(pausePosition);
		        mp.start();
		        // Starts the 100 ms loop that moves this row's seek bar and time labels.
		        durationHandler.postDelayed(updateSeekBarTime, 100);
			    } catch (IOException e) {
			        Log.e("Error", e.getMessage(), e);
			        if(logCofigured)
						LogEncryption.logChecker(e,logCofigured,log);
			    }
			    catch(IllegalStateException e){
			    	 Log.e("Error", e.getMessage(), e);
			    	 if(logCofigured)
							LogEncryption.logChecker(e,logCofigured,log);
			    }
			
			}catch(Exception e){
			        // Any other failure stops and releases the player and the visualizer.
			        Log.e("Error", "error: " + e.getMessage(), e);
			        if(mp !=null)
			        {
			        	mp.stop();
			        	mp.release();
			        	mVisualizer.release();
			        }
			        if(logCofigured)
						LogEncryption.logChecker(e,logCofigured,log);
			    }
		}
	    return mp;
	}
	
	/**
	 * Runs on durationHandler. It copies the player's position into the row of currentView, then
	 * schedules itself again. The loop ends when the position reaches the duration, or when mp is
	 * null because Stop or completion released it.
	 */
	private Runnable updateSeekBarTime = new Runnable() {
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		public void run() {
			if (mp != null) {
				
				//get current position
				int timeElapsed = mp.getCurrentPosition();
					//set seekbar progress
				ViewHolder h=(ViewHolder)currentView.getTag();
				// The timer button and the seek-time label both show the elapsed time, in the same
				// format.
				h.timer.setText(milliSecondsToTimer(timeElapsed));
				h.seekbar.setProgress(timeElapsed);
				h.seektime.setText(milliSecondsToTimer(timeElapsed));
				 
				//repeat yourself that again in 100 miliseconds
				if(mp.getCurrentPosition() < mp.getDuration())
					durationHandler.postDelayed(this, 100);
			}
		}
	};
	/**
	 * Replaces any previous Visualizer with one on the current player's session. mp must already
	 * be set when this is called.
	 */
	private void setupVisualizerFxAndUI(final ViewHolder temp) {

	    // Create the Visualizer object and attach it to our media player.
	    if(mVisualizer!=null)
	    	mVisualizer.release();
	    mVisualizer = new Visualizer(mp.getAudioSessionId());
	    // Uses the largest capture size the platform allows.
	    mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
	    // Only waveform data is requested, at half the maximum capture rate, and each capture is
	    // handed to this row's VisualizerView.
	    mVisualizer.setDataCaptureListener(
	            new Visualizer.OnDataCaptureListener() {
	        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
	                int samplingRate) {
	            temp.mVisualizerView.updateVisualizer(bytes);
	        }

	        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {}
	    }, Visualizer.getMaxCaptureRate() / 2, true, false);
	}
	/**
	 * Stores the query lowercased in the default locale and redraws the list, so getView
	 * highlights the first match in each row.
	 */
	public void filter(String charText) {
		System.out.println("In filter charText: "+charText);
		searchString = charText.toLowerCase(Locale.getDefault());
		System.out.println("searchString: "+searchString);
        notifyDataSetChanged();
	}
	
	/**
	 * Scans backwards from position-1 down to index 1 for the nearest message whose raw text
	 * contains searchString. It returns that index, or -1 when none is found. The raw text is
	 * lowercased with the default locale, so callers should pass a lowercased query. A row with no
	 * message text throws, is logged and is skipped.
	 */
	public int upFinder(String searchString, int position){
		int newPosition=-1;
		if (searchString != null && searchString != "") {
			// The loop stops before index 0, so that row is never tested.
			for(int i=position-1; i>0; i--){
				try{
					if(listMessages.get(i).getMessage().toLowerCase().contains(searchString)){
						newPosition=i;
						break;
					}
				}catch(Exception e){
					e.printStackTrace();
					if(logCofigured)
						LogEncryption.logChecker(e,logCofigured,log);
				}
			}
		}
		return newPosition;
	}
	
	/**
	 * Scans forward from position+1 to the end of the list with the same matching rules as
	 * upFinder. It returns the first hit or -1.
	 */
	public int downFinder(String searchString, int position){
		int newPosition=-1;
		if (searchString != null && searchString != "") {
			for(int i=position+1; i<listMessages.size() && i>0; i++){
				try{
					if(listMessages.get(i).getMessage().toLowerCase().contains(searchString)){
						newPosition=i;
						break;
					}
				}catch(Exception e){
					e.printStackTrace();
					if(logCofigured)
						LogEncryption.logChecker(e,logCofigured,log);
				}
			}
		}
		return newPosition;
	}
	
	/**
	 * Replaces the contents of the shared list object in place and redraws. Passing the adapter's
	 * own list leaves it empty, because clear runs before addAll.
	 */
	public void refill(List<Message> listOfMessages){
		listMessages.clear(); 
		listMessages.addAll(listOfMessages);
		notifyDataSetChanged();
	}
	/**
	 * Formats a byte count in 1024-based units with two decimals. 1536 gives "1.50 Kb", 5,242,880
	 * gives "5.00 Mb", and 500 gives "0.49 Kb". Sizes of 1024^4 bytes or more give an empty
	 * string.
	 */
	public String fileSize(long size) {
	    DecimalFormat df = new DecimalFormat("0.00");
	    float sizeKb = 1024.0f;
	    float sizeMo = sizeKb * sizeKb;
	    float sizeGo = sizeMo * sizeKb;
	    float sizeTerra = sizeGo * sizeKb;
	    if (size < sizeMo)
	        return df.format(size / sizeKb) + " Kb";
	    else if (size < sizeGo)
	        return df.format(size / sizeMo) + " Mb";
	    else if (size < sizeTerra)
	        return df.format(size / sizeGo) + " Gb";
	    else
	    	return "";
	}
	
	/**
	 * From API 11 on, plain execute runs AsyncTasks one at a time. Using the thread pool lets
	 * downloads and read reports run in parallel. Older versions use execute.
	 */
	@TargetApi(11)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
			T... params) {
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			asyncTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}
	
	/**
	 * Formats the current local time as "yyyy-MM-dd HH:mm:ss", which is the format
	 * convertTimestampToMilisec parses.
	 */
	public String getTime(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(cal.getTime());
	}
	
	/**
	 * Truncates the log file to empty once it is over 10,000,000 bytes, then logs the
	 * exception.
	 */
	public static void logChecker(Exception e){
		// The log file sits in a logs folder of the app's directory on external storage.
		boolean isFileDeletable=false;
		try{
			String FILE_PATH=Environment.getExternalStorageDirectory()
					+File.separator+"Tello"+File.separator+"logs"
					+ File.separator + "TelloLog.txt";
			File file = new File(FILE_PATH);
			if(file.exists()){
				long size = file.length();
				if(size > 10000000){
					isFileDeletable=true;
				}
				if(isFileDeletable){
					// Opening a PrintWriter on an existing file truncates it, so printing an empty
					// string leaves a zero-length file.
					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close();
				}
			}
			// The exception is logged whether or not the file was truncated.
			log.error(e,e);
		}catch(Exception ex){
			ex.printStackTrace();
			if(logCofigured)
				log.error(ex,ex);	
		}
	}
}
