/*
 * Builds the rows of a one-to-one chat list. Each getView call picks a view type from the message,
 * inflates that layout, places and colours the bubble by direction, and fills it per type:
 * received media still held as "+" keys start a background download, and audio rows get play
 * controls. Only one audio message plays at a time, because the MediaPlayer is a static field
 * shared by every adapter instance; stopAudio releases it together with the visualizer before a
 * new one starts. refill clears and refills the list passed to the constructor, so the caller's
 * list changes too.
 */
package com.solmetix.tello.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.R;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.networkoperations.GetAudioOperation;
import com.solmetix.tello.networkoperations.GetFileOperation;
import com.solmetix.tello.networkoperations.GetPictureOperation;
import com.solmetix.tello.networkoperations.GetVideoOperation;
import com.solmetix.tello.visualizer.VisualizerView;

import org.apache.log4j.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Rows of a one-to-one chat ({@link MessageScreen}): a date separator for id -1, otherwise a row
 * chosen by the message text "Image", "Video", "Audio", "File" or "location" (text rows for the
 * rest), green on the right with a status tick for sent messages, yellow on the left for received
 * ones. A received media path starting with "+" is an S3 key not downloaded yet: its
 * Get*Operation is started unless a download is already running (uploadingStatus "true").
 */
public class MessageAdapter extends BaseAdapter {
	private static Logger log;
	private static boolean logCofigured = false;
	private final Context context;
	private final List<Message> listMessages;
	/** The player of the audio row that is playing, if any. */
	static MediaPlayer mp;
	private Visualizer mVisualizer;

	public MessageAdapter(Context context, List<Message> listOfMessages) {
		this.context = context;
		this.listMessages = listOfMessages;
		try {
			log = Log4jConfiguration.configureLog4j(MessageAdapter.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}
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
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the length of LAYOUTS and cover every value getItemViewType returns (0 to 6).
		return 7;
	}

	/** 0 text, 1 date separator, 2 image, 3 video, 4 audio, 5 file, 6 location. */
	@Override
	public int getItemViewType(int position) {
		Message m = listMessages.get(position);
		// A row with id -1 is a date separator, and its message text is the date label.
		if (m.getId() == -1)
			return 1;
		String text = m.getMessage();
		// A media keyword with an empty or null path falls back to type 0. For example, "Image"
		// with no image path shows the word "Image" as a plain text row.
		if ("Image".equals(text) && notEmpty(m.getImage()))
			return 2;
		if ("Video".equals(text) && notEmpty(m.getVideo()))
			return 3;
		if ("Audio".equals(text) && notEmpty(m.getAudio()))
			return 4;
		if ("File".equals(text) && notEmpty(m.getFileUrl()))
			return 5;
		if ("location".equals(text) && notEmpty(m.getFileUrl()))
			return 6;
		return 0;
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.equals("");
	}

	@Override
	public boolean isEnabled(int position) {
		// Date separators are not clickable; every other row is.
		return getItemViewType(position) != 1;
	}

	/**
	 * Indexed by view type, so this order must follow the numbering in getItemViewType.
	 */
	private static final int[] LAYOUTS = {R.layout.message_adapter, R.layout.seperator, R.layout.message_image_adapter,
			R.layout.message_video_layout, R.layout.message_audio_layout, R.layout.message_file_layout,
			R.layout.message_location_layout};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Message entry = listMessages.get(position);
		int type = getItemViewType(position);
		// Inflates a new row on every call, so nothing carries over from a recycled convertView.
		View v = LayoutInflater.from(context).inflate(LAYOUTS[type], null);
		try {
			if (type == 1) {
				((TextView) v.findViewById(R.id.date)).setText(entry.getMessage());
				// Returns before the sent or received styling, which separator layouts do not
				// have.
				return v;
			}
			// These views exist in only some layouts; hide skips an id that findViewById does not
			// find.
			hide(v, R.id.message_hidden);
			hide(v, R.id.message_timer);
			hide(v, R.id.unread);
			hide(v, R.id.message_name);
			boolean sent = "sent".equals(entry.getType());
			int main, bubble, tick, time;
			// Text, image and video layouts share one set of ids and audio has its own. File and
			// location layouts share the file ids.
			if (type == 0 || type == 2 || type == 3) {
				main = R.id.message_mainlayout; bubble = R.id.message_textlayout;
				tick = R.id.message_delivery; time = R.id.message_time;
			} else if (type == 4) {
				main = R.id.message_audiomainlayout; bubble = R.id.message_audiolayout;
				tick = R.id.message_audiodelivery; time = R.id.message_audiotime;
			} else {
				main = R.id.message_filemainlayout; bubble = R.id.message_filelayout;
				tick = R.id.message_filedelivery; time = R.id.message_filetime;
			}
			((LinearLayout) v.findViewById(main)).setGravity(sent ? Gravity.END : Gravity.START);
			v.findViewById(bubble).setBackgroundResource(sent ? R.drawable.bubble_green : R.drawable.bubble_yellow);
			((TextView) v.findViewById(time)).setText(timeOf(entry.getTimestamp()));
			ImageView im = (ImageView) v.findViewById(tick);
			im.setVisibility(sent ? View.VISIBLE : View.GONE);
			if (sent)
				setStatusIcon(entry, im);
			switch (type) {
				case 0:
					((TextView) v.findViewById(R.id.message_data)).setText(entry.getMessage());
					v.findViewById(R.id.message_edit).setVisibility("true".equals(entry.getEdited()) ? View.VISIBLE : View.GONE);
					break;
				case 2:
				case 3:
					String path = type == 2 ? entry.getImage() : entry.getVideo();
					ImageView image = (ImageView) v.findViewById(R.id.message_data);
					View progress = v.findViewById(type == 2 ? R.id.linlaHeaderProgress : R.id.linlaHeaderProgressVideo);
					// The progress bar hides only when no download is needed and none is running.
					// A received "+key" gives download true, so ready is false and the bar shows.
					// A row with uploadingStatus "true" also shows it.
					boolean ready = !download(entry, path, type == 2 ? new GetPictureOperation(context) : new GetVideoOperation(context))
							&& !"true".equals(entry.getUploadingStatus());
					progress.setVisibility(ready ? View.GONE : View.VISIBLE);
					// A "+" key is not a local file, so nothing is decoded until the download
					// replaces the path.
					if (!path.startsWith("+")) {
						Bitmap b = type == 2 ? BitmapFactory.decodeFile(path)
								: ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
						if (b != null)
							image.setImageBitmap(b);
					}
					break;
				case 4:
					// The row is bound even while the audio is still a key; the play handler
					// ignores taps until it is local.
					download(entry, entry.getAudio(), new GetAudioOperation(context));
					bindAudio(v, entry);
					break;
				case 5:
					download(entry, entry.getFileUrl(), new GetFileOperation(context));
					// While the path is still a "+" key, no such file exists, so the size label
					// stays empty.
					File f = new File(entry.getFileUrl());
					((TextView) v.findViewById(R.id.message_filename)).setText(f.getName());
					((TextView) v.findViewById(R.id.seekbar_audiotime)).setText(f.getName().endsWith(".vcf") ? "Contact" : "File");
					((Button) v.findViewById(R.id.file_size)).setText(f.exists() ? (f.length() / 1024 + " Kb") : "");
					if (f.getName().endsWith(".vcf"))
						v.findViewById(R.id.micro_layout).setBackgroundResource(R.drawable.contact_btn);
					break;
				case 6:
					((TextView) v.findViewById(R.id.message_filename)).setText(entry.getFileUrl().split("@")[0]);
					((TextView) v.findViewById(R.id.seekbar_audiotime)).setText("Location");
					if (!sent)
						v.findViewById(R.id.micro_layout).setBackgroundResource(R.drawable.location_btn);
					break;
			}
		} catch (Exception e) {
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}
		return v;
	}

	private static void hide(View v, int id) {
		View child = v.findViewById(id);
		if (child != null)
			child.setVisibility(View.GONE);
	}

	/** Starts the download of a received "+"-prefixed key; true while the media is not local yet. */
	@SuppressWarnings("unchecked")
	private boolean download(Message entry, String path, AsyncTask<String, Void, String> operation) {
		// Only received rows whose path is a "+" key need fetching; local paths and sent rows
		// return false.
		if (!"received".equals(entry.getType()) || path == null || !path.startsWith("+"))
			return false;
		// uploadingStatus "true" marks a download already in progress. No second task starts, but
		// true is still returned so the progress stays visible.
		if (!"true".equals(entry.getUploadingStatus()))
			executeAsyncTask(operation, path, "" + entry.getId());
		return true;
	}

	/** Play/Stop on an audio row; the waveform shows in the row's VisualizerView while playing. */
	private void bindAudio(View v, final Message entry) {
		final Button play = (Button) v.findViewById(R.id.audio_play);
		final View microphone = v.findViewById(R.id.audio_microphone);
		final VisualizerView visualizer = (VisualizerView) v.findViewById(R.id.myvisualizerview);
		play.setFocusable(false);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button label holds the row's playing state: "Stop" means this row is
				// playing.
				if (play.getText().equals("Stop")) {
					stopAudio();
					play.setText("Play");
					microphone.setVisibility(View.VISIBLE);
					visualizer.setVisibility(View.GONE);
					return;
				}
				// Not downloaded yet, so there is no file to play.
				if (entry.getAudio().startsWith("+"))
					return;
				// Releases whatever row is playing, since mp is shared and only one player exists
				// at a time.
				stopAudio();
				try {
					mp = new MediaPlayer();
					mp.setDataSource(entry.getAudio());
					// Synchronous prepare on the UI thread; a failure is caught below and releases
					// the player.
					mp.prepare();
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							// Playback end restores the row to its idle look and frees the player
							// and visualizer.
							stopAudio();
							play.setText("Play");
							microphone.setVisibility(View.VISIBLE);
							visualizer.setVisibility(View.GONE);
						}
					});
					// Attached before start so the waveform capture follows the player's audio
					// session from the beginning.
					attachVisualizer(visualizer);
					mp.start();
					play.setText("Stop");
					microphone.setVisibility(View.GONE);
					visualizer.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					stopAudio();
					if (logCofigured)
						LogEncryption.logChecker(e, logCofigured, log);
				}
			}
		});
	}

	private void attachVisualizer(final VisualizerView view) {
		try {
			mVisualizer = new Visualizer(mp.getAudioSessionId());
			mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			// Uses the largest capture size and half the maximum capture rate, and captures only
			// the waveform (no FFT), which the row's view draws.
			mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
				public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
					view.updateVisualizer(bytes);
				}

				public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
				}
			}, Visualizer.getMaxCaptureRate() / 2, true, false);
			mVisualizer.setEnabled(true);
		} catch (Exception e) {
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}
	}

	/**
	 * Nulls both fields after release, so repeated calls do nothing and bindAudio can create a
	 * fresh player.
	 */
	void stopAudio() {
		if (mVisualizer != null) {
			mVisualizer.release();
			mVisualizer = null;
		}
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	/** pending, server (shown as "sent"), delivered and read ticks, by drawable name. */
	private void setStatusIcon(Message entry, ImageView im) {
		String status = entry.getStatus();
		// "server" uses the "sent" drawable; every other status names its drawable directly.
		String name = "server".equals(status) ? "sent" : status;
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier returns 0 for an unknown status, which leaves the layout's default icon.
		if (id != 0)
			im.setImageResource(id);
	}

	/** "yyyy-MM-dd HH:mm:ss" shown as "hh:mm aa"; "" when it does not parse. */
	static String timeOf(String timestamp) {
		try {
			// A time of 14:05:00 shows as 02:05 with the locale's PM marker; a null or malformed
			// timestamp gives "".
			return new SimpleDateFormat("hh:mm aa").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp));
		} catch (Exception e) {
			return "";
		}
	}

	/** Replaces the rows with listOfMessages (a different list object than this adapter's). */
	public void refill(List<Message> listOfMessages) {
		// Passing this adapter's own list here would clear it before addAll and leave no rows.
		listMessages.clear();
		listMessages.addAll(listOfMessages);
		notifyDataSetChanged();
	}

	@TargetApi(11)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
		// Runs on the shared thread pool so several media downloads proceed together instead of
		// queuing one after another.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
