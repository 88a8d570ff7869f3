/*
 * Supplies the rows of a push-to-talk message list, turning each Message into either a date
 * separator row (id -1) or, for audio messages, a row with sender name, time of day and clip
 * length. getView reads shared state from PTTMessageScreen (the playing row's position and the
 * remote contact). It opens each local audio file with a short-lived MediaPlayer to read its
 * duration, and starts a background download for received clips whose file URL is still pending. A
 * sparse boolean map keyed by row position tracks multi-select state, and each selection change
 * calls notifyDataSetChanged so the list redraws. Caught errors are printed and, when log4j setup
 * succeeded in the constructor, passed to LogEncryption.logChecker.
 */
package com.solmetix.tello;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.Chat;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.networkoperations.GetAudioOperation;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class PTTMessageAdapter extends BaseAdapter
{
	/**
	 * Static, so it is shared by every adapter instance; each constructor call resets it to null.
	 */
	public static MediaPlayer mp;
	private Context context;
	private List<Message> listMessages;
	public int currentPosition = -1;
	/**
	 * Keyed by row position and holds only true entries, because deselecting deletes the key, so
	 * its size is the number of selected rows.
	 */
	private SparseBooleanArray mSelectedItemsIds;
	private static final int NO_OF_EMOTICONS = 66;
	private dbAdapter database;
	private Bitmap[] emoticons;
	/**
	 * Overwritten by every audio row that prepares its file, so it holds the duration of whichever
	 * clip was rendered last.
	 */
	private long totalTime;
	private static Logger log;
	private static Handler durationHandler = new Handler();
	/**
	 * Static flag set by the most recent constructor; every logging branch in this class checks it
	 * before using log.
	 */
	private static boolean logCofigured = false;
	private static String searchString = "";
	private View currentView = null;
	private Visualizer mVisualizer;
	private View viewChecker = null;
	private int position = 0;
	private String current = null;

	public PTTMessageAdapter(Context context, List<Message> listOfMessages)
	{
		this.context = context;
		this.listMessages = listOfMessages;
		this.mSelectedItemsIds = new SparseBooleanArray();
		this.database = dbObject.dbConnection(context);
		mp = null;
		try
		{
			// If log4j setup throws, the flag stays false and the adapter still works, only
			// without log4j output.
			log = Log4jConfiguration.configureLog4j(PTTMessageAdapter.class);
			logCofigured = true;
		}
		catch (Exception e)
		{
			logCofigured = false;
		}
	}

	@Override
	public int getCount()
	{
		return listMessages.size();
	}

	@Override
	public Message getItem(int position)
	{
		return listMessages.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids shift whenever messages are added or removed
		// above a row.
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		int retVal = 0;
		Message entry = listMessages.get(position);
		// A message id of -1 marks a date separator (type 1); every other id is a normal message
		// row (type 0).
		retVal = entry.getId() == -1 ? 1 : 0;
		return retVal;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup)
	{

		final Message entry = listMessages.get(position);
		ViewHolder holder = null;

		int type = getItemViewType(position);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (type)
		{
		case 0:
			// Only messages whose text is exactly "Audio" and that carry a non-empty audio path
			// get the full row layout; a new layout is inflated for them on every call instead of
			// reusing convertView.
			if (entry.getMessage() != null && entry.getMessage().equals("Audio") && entry.getAudio() != null && !entry.getAudio().equals(""))
			{
				convertView = inflater.inflate(R.layout.ppt_list_item, null);
				holder = new ViewHolder();
				holder.audioTime = (TextView) convertView.findViewById(R.id.audioTime);
				holder.messageTime = (TextView) convertView.findViewById(R.id.messageTime);
				holder.profileImage = (ImageView) convertView.findViewById(R.id.profileImage);
				holder.audioSeekBar = (SeekBar) convertView.findViewById(R.id.audio_seekbar);
				holder.contactName = (TextView) convertView.findViewById(R.id.name);
			}
			else if (convertView == null)
			{
				// Type 0 rows that are not audio keep a recycled view or get an empty placeholder
				// View, and their holder stays null.
				convertView = new View(context);
			}
			break;

		case 1:
			// Separator rows are disabled and have their click listener cleared so they cannot be
			// tapped or selected like messages.
			convertView = inflater.inflate(R.layout.seperator, null);
			holder = new ViewHolder();
			holder.date1 = (TextView) convertView.findViewById(R.id.date);
			convertView.setEnabled(false);
			convertView.setOnClickListener(null);
			break;
		}
		convertView.setTag(holder);

		if (type == 0)
		{

			if (entry.getMessage() != null && entry.getMessage().equals("Audio") && entry.getAudio() != null && !entry.getAudio().equals(""))
			{
				// Only the row whose index matches PTTMessageScreen.playerPosition shows its seek
				// bar; every other audio row hides it.
				if (position == PTTMessageScreen.playerPosition)
				{
					holder.audioSeekBar.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.audioSeekBar.setVisibility(View.GONE);
				}
				// The timestamp is split on whitespace: the first part is the date and the second
				// the time of day.
				String[] date = entry.getTimestamp().split("\\s");
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm aa");
				String timedisplay = null;
				try
				{
					String s = date[1];
					// Converts a 24-hour time to a 12-hour one, e.g. "14:05:09" becomes "02:05
					// PM"; on ParseException timedisplay stays null and the time view is left
					// blank.
					Date dth = sdf.parse(date[1]);
					timedisplay = "" + sdfs.format(dth);

				}
				catch (ParseException e)
				{
					e.printStackTrace();
					if (logCofigured)
						LogEncryption.logChecker(e, logCofigured, log);
				}
				holder.messageTime.setText(timedisplay);

				// Messages typed "sent" are labelled "You"; those typed "received" use the chat
				// partner's name and thumbnail; any other type leaves the name, image and duration
				// as the layout supplies them.
				if (entry.getType().equals("sent"))
				{
					try
					{
						holder.contactName.setText("You");
						SpannableString blueSpannable = new SpannableString("You");
						blueSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#8393ca")), 0, "You".length(), 0);
						blueSpannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, "You".length(), 0);
						holder.contactName.setText(blueSpannable);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (logCofigured)
							LogEncryption.logChecker(e, logCofigured, log);
					}
					try
					{
						// A throwaway player is prepared only to read the clip length, and the
						// finally block releases it whether or not preparing succeeds.
						final MediaPlayer m = new MediaPlayer();

						try
						{
							m.setAudioStreamType(AudioManager.STREAM_MUSIC);
							File imgFile = new File(entry.getAudio());
							if (imgFile.exists())
							{
								m.setDataSource(imgFile.getAbsolutePath());
								m.prepare();
								totalTime = m.getDuration();
								// The duration in milliseconds goes through milliSecondsToTimer,
								// so a 65,000 ms clip shows "01:05".
								holder.audioTime.setText(milliSecondsToTimer(m.getDuration()));
							}
							else
							{
								// A missing local file shows a zero length instead of failing.
								holder.audioTime.setText("00:00");
							}
						}
						catch (IllegalArgumentException e)
						{
							e.printStackTrace();
							if (logCofigured)
								LogEncryption.logChecker(e, logCofigured, log);
						}
						catch (SecurityException e)
						{
							e.printStackTrace();
							if (logCofigured)
								LogEncryption.logChecker(e, logCofigured, log);
						}
						catch (IllegalStateException e)
						{
							e.printStackTrace();
							if (logCofigured)
								LogEncryption.logChecker(e, logCofigured, log);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							if (logCofigured)
								LogEncryption.logChecker(e, logCofigured, log);
						}
						finally
						{
							m.release();
						}
					}
					catch (Exception e)
					{
						if (logCofigured)
							LogEncryption.logChecker(e, logCofigured, log);
						e.printStackTrace();
						Log.e("Message Adapter Error", e.toString());
					}

				}
				else if (entry.getType().equals("received"))
				{
					try
					{
						holder.contactName.setText(PTTMessageScreen.fromContact.getName());

						SpannableString blueSpannable = new SpannableString(PTTMessageScreen.fromContact.getName());

						blueSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#8393ca")), 0, PTTMessageScreen.fromContact.getName().length(),
								0);

						blueSpannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, PTTMessageScreen.fromContact.getName().length(), 0);
						// set the text to TextView
						holder.contactName.setText(blueSpannable);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (logCofigured)
							LogEncryption.logChecker(e, logCofigured, log);
					}

					// The thumbnail comes from PTTMessageScreen.fromContact, so every received row
					// shows the same picture.
					byte[] thumbnailByte = PTTMessageScreen.fromContact.getThumbnail();
					try
					{
						if (thumbnailByte != null)
						{
							// decodeByteArray returns null for bytes it cannot decode, so both a
							// missing and an unreadable thumbnail fall back to the default person
							// image.
							Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnailByte, 0, thumbnailByte.length);
							if (bitmap != null)
							{
								Drawable image = new BitmapDrawable(context.getResources(), bitmap);
								holder.profileImage.setImageDrawable(image);
							}
							else
								holder.profileImage.setImageResource(R.drawable.person);
						}
						else
						{
							holder.profileImage.setImageResource(R.drawable.person);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (logCofigured)
							LogEncryption.logChecker(e, logCofigured, log);
					}
					catch (OutOfMemoryError er)
					{
						er.printStackTrace();
						if (logCofigured)
							log.error(er, er);
					}
					try
					{
						// A file URL starting with "+" means the audio still has to be downloaded
						if (entry.getFileUrl().startsWith("+"))
						{
							try
							{
								// The download starts only when the upload status is null or not
								// "true", with the audio path and the message id as a string as
								// task parameters; getView runs on every redraw, so the same
								// download can be requested more than once.
								if (entry.getUploadingStatus() == null || !entry.getUploadingStatus().equals("true"))
									executeAsyncTask(new GetAudioOperation(context), entry.getAudio(), entry.getId() + "");

							}
							catch (Exception e)
							{
								if (logCofigured)
								    LogEncryption.logChecker(e,logCofigured,log);
							}
						}
						else
						{							
							try
							{
								// Same duration probe as for sent messages, used only when the
								// clip is already local.
								final MediaPlayer m = new MediaPlayer();
								try
								{
									m.setAudioStreamType(AudioManager.STREAM_MUSIC);
									File imgFile = new File(entry.getAudio());
									if (imgFile.exists())
									{
										m.setDataSource(imgFile.getAbsolutePath());
										m.prepare();
										totalTime = m.getDuration();
										holder.audioTime.setText(milliSecondsToTimer(m.getDuration()));
									}
									else
									{
										holder.audioTime.setText("00:00");
									}
								}
								catch (IllegalArgumentException e)
								{
									e.printStackTrace();
									if (logCofigured)
									    LogEncryption.logChecker(e,logCofigured,log);
								}
								catch (SecurityException e)
								{
									e.printStackTrace();
									if (logCofigured)
									    LogEncryption.logChecker(e,logCofigured,log);
								}
								catch (IllegalStateException e)
								{
									e.printStackTrace();
									if (logCofigured)
									    LogEncryption.logChecker(e,logCofigured,log);
								}
								catch (IOException e)
								{
									e.printStackTrace();
									if (logCofigured)
									    LogEncryption.logChecker(e,logCofigured,log);
								}
								finally
								{
									m.release();
								}

							}
							catch (Exception e)
							{
								if (logCofigured)
								    LogEncryption.logChecker(e,logCofigured,log);
								e.printStackTrace();
								Log.e("Message Adapter Error", e.toString());
							}
						}
					}
					catch (Exception e)
					{
						if (logCofigured)
						    LogEncryption.logChecker(e,logCofigured,log);
						e.printStackTrace();
						Log.e("Message Adapter Error", e.toString());
					}
				}
			}
		}
		else if (type == 1)
		{
			// Separator rows show only the date part of the timestamp, read as year-month-day and
			// rewritten as day, abbreviated month, year.
			String[] date = entry.getTimestamp().split("\\s");

			SimpleDateFormat read = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat write = new SimpleDateFormat("dd MMM yyyy");
			try
			{
				holder.date1.setText("" + write.format(read.parse(date[0])));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				if (logCofigured)
	                    LogEncryption.logChecker(e,logCofigured,log);
			}
		}
		return convertView;
	}

	public void remove(Chat object)
	{
		listMessages.remove(object);
		notifyDataSetChanged();
	}

	public void toggleSelection(int position)
	{
		// Flips the stored state for the row; a position missing from the map reads as false and
		// therefore becomes selected.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void removeSelection()
	{
		// A fresh map is created rather than cleared, so any map obtained earlier from
		// getSelectedIds keeps its old entries.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value)
	{
		// Deselected positions are deleted instead of stored as false, which keeps
		// getSelectedCount equal to the number of selected rows.
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
		notifyDataSetChanged();
	}

	public int getSelectedCount()
	{
		return mSelectedItemsIds.size();
	}

	public SparseBooleanArray getSelectedIds()
	{
		// Returns the live map, so later selection changes show through it until removeSelection
		// replaces it.
		return mSelectedItemsIds;
	}

	private class ViewHolder
	{
		TextView contactName, audioTime, messageTime, date1;
		ImageView profileImage;
		SeekBar audioSeekBar;
	}

	private void showDialog(final Contact contact)
	{
		
		
	}

	@TargetApi(11)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params)
	{
		// From API 11 on, plain execute runs tasks one at a time, so the thread pool executor is
		// used to let several downloads run in parallel.
		if (Build.VERSION.SDK_INT >= 11)
		{
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
		else
		{
			asyncTask.execute(params);
		}
	}

	public static void logChecker(Exception e1)
	{
		try
		{
			// Log file path under the external storage root, in a Tello/logs folder.
			String FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + "Tello" + File.separator + "logs" + File.separator
					+ "TelloLog.txt";
			File file = new File(FILE_PATH);
			if (file.exists())
			{
				long size = file.length();

				// Above 10,000,000 bytes the log file is emptied before the exception passed in is
				// logged.
				if (size > 10000000)
				{
					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close();
				}
			}
			// The exception is logged after any truncation, so it is the first entry in a freshly
			// emptied file.
			log.error(e1, e1);
		}
		catch (Exception e)
		{
			// Failures while checking or truncating the file are printed and logged themselves
			// rather than thrown.
			e.printStackTrace();
			if (logCofigured)
				log.error(e, e);
		}
	}

	public String milliSecondsToTimer(long milliSeconds)
	{
		String finalTimerString = "";
		String secondsString = "";
		String minuteString = "";

		// Convert total duration into time
		int hours = (int) (milliSeconds / (1000 * 60 * 60));
		// Example: 3,725,000 ms gives 1 hour, then 125,000 ms left, which is 2 minutes and 5
		// seconds.
		int minutes = (int) (milliSeconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliSeconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
		// Add hours if there
		if (hours > 0)
		{
			// Hours appear only when non-zero and are not zero-padded, so the example above
			// becomes "1:02:05" while 65,000 ms becomes "01:05".
			finalTimerString = hours + ":";
		}

		// Prepending 0 to minutes and seconds if they are one digit
		if (minutes < 10)
			minuteString = "0" + minutes;
		else
			minuteString = "" + minutes;
		if (seconds < 10)
			secondsString = "0" + seconds;
		else
			secondsString = "" + seconds;

		// Minutes and seconds are always two digits, joined by a colon after the optional hour
		// prefix.
		finalTimerString = finalTimerString + minuteString + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}
}
