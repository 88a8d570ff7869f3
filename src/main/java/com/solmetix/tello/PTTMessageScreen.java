/*
 * Shows one contact's push-to-talk audio messages as a list, grouped under date header rows, and
 * plays them in order through one shared MediaPlayer. onCreate finds the contact from the "Number"
 * intent extra and fills the header. It then calls showList to load the rows, wires the row click
 * and the play, next and previous buttons, and passes each unread message id to updatePPTMsg.
 * Playback state lives in static fields: the player, the playing row's seek bar and timer, and
 * playerPosition. The click handlers, playAudio, its completion listener and the updateSeekBarTime
 * runnable all read and write these fields. Callers must point seekBar and timer at the target row
 * before calling playAudio, because it writes to them.
 */
package com.solmetix.tello;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.MessageAdapter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PTTMessageScreen extends ActionBarActivity {
	private static dbAdapter database;
	/**
	 * After showList this also holds the date header rows, which have id -1, so its indexes match
	 * the ListView rows and playerPosition can index both.
	 */
	static public List<Message> pptMessageList = new ArrayList<Message>();
	static public List<Message> pptAudioMessageList = new ArrayList<Message>();
	private String toNumber;
	public int chatId = 0;
	public TextView name, status;
	public ImageView contactProfile;
	public static ActionBar actionBar;
	private static ListView pptCompleteList;
	/**
	 * seekBar and timer always refer to the widgets of the row being played; every handler hides
	 * the old bar and reassigns both before it starts another row.
	 */
	public static SeekBar seekBar;
	public static TextView timer;
	public static Contact fromContact;
	public static Logger log;
	/**
	 * The only player instance; playAudio releases and replaces it, and onBackPressed releases it
	 * and sets it to null, which the null checks elsewhere rely on.
	 */
	public static MediaPlayer pptPlayer;
	private ImageButton playButton, nextButton, previousButton;
	/**
	 * Runs updateSeekBarTime 100 ms after each post while audio plays.
	 */
	private static Handler durationHandler = new Handler();
	public static PTTMessageAdapter adapter;
	/**
	 * True only when configureLog4j returned without throwing; every use of log is guarded by it.
	 */
	public static boolean logCofigured = false;
	public static int audioPosition = -1;
	/**
	 * Index into pptMessageList of the row the player targets; the buttons and the completion
	 * listener move it.
	 */
	public static int playerPosition = 0;
	long currentDuration;
	/**
	 * length keeps the playback offset in ms at the last pause, and pausePosition keeps that row's
	 * index; a pausePosition above 0 makes play resume that row at length, since row 0 is always a
	 * date header and never audio.
	 */
	protected int length;
	protected int pausePosition;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ppt_list_view);
		
		// The database handle is static and is fetched again in onResume and showList.
		database = dbObject.dbConnection(getApplicationContext());
		
		pptCompleteList = (ListView) findViewById(R.id.audio_list);
		playButton = (ImageButton) findViewById(R.id.play);
		nextButton = (ImageButton) findViewById(R.id.next);
		previousButton = (ImageButton) findViewById(R.id.previous);
		name = (TextView) findViewById(R.id.contact_name);
		status = (TextView) findViewById(R.id.contact_status);
		contactProfile = (ImageView) findViewById(R.id.contact_icon);
		
		try {
			log = Log4jConfiguration.configureLog4j(PTTMessageScreen.class);
			logCofigured = true;
		} catch (Exception e1) {
			logCofigured = false;
		}
		
		fromContact = new Contact();
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(ActionBarColor
				.colorDrawable(getApplicationContext()));
		
		Intent messageIntent = getIntent();
		try {
			// The intent must carry extras; without them this throws into the outer catch and none
			// of the listeners below get set.
			toNumber = messageIntent.getExtras().getString("Number", "");
			fromContact = database.getContactFromNumber(toNumber);
			// The chat id keys every message query below, so it must be resolved before showList
			// runs.
			chatId = database.getChatId(fromContact.getId());
			actionBar.setTitle(fromContact.getName());
			name.setText(fromContact.getName());
			status.setText("");
			byte[] thumbnailByte = fromContact.getThumbnail();
			try {
				// Falls back to the person icon when there are no bytes or BitmapFactory cannot
				// decode them; OutOfMemoryError is an Error, not an Exception, so it needs its own
				// catch.
				if (thumbnailByte != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(
							thumbnailByte, 0, thumbnailByte.length);
					if (bitmap != null) {
						Drawable image = new BitmapDrawable(getResources(),
								bitmap);
						actionBar.setIcon(image);
						contactProfile.setImageDrawable(image);
					} else {
						actionBar.setIcon(R.drawable.person);
						contactProfile.setImageResource(R.drawable.person);
					}
				} else {
					actionBar.setIcon(R.drawable.person);
					contactProfile.setImageResource(R.drawable.person);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				if (logCofigured) {
					LogEncryption.logChecker(e1, logCofigured, log);
				}
			} catch (OutOfMemoryError er) {
				er.printStackTrace();
				if (logCofigured) {
					log.error(er, er);
				}
			}
			// Must run before the listeners are set, because they read pptMessageList.
			showList();
			pptCompleteList.setOnItemClickListener(itemClickListener);
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (pptMessageList.size() > 0) {
							// Play acts as a toggle: while audio is playing it pauses and saves
							// the offset and row; otherwise it starts or resumes.
							if (pptPlayer != null && pptPlayer.isPlaying()) {
								playButton.setImageResource(R.drawable.pt_play);
								pptPlayer.pause();

								currentDuration = pptPlayer
										.getCurrentPosition();
								length = pptPlayer.getCurrentPosition();
								pausePosition = playerPosition;
							} else {
								// With no selected row (ListView.INVALID_POSITION, -1) the index
								// falls back to the last row; for example, 5 rows give
								// playerPosition 4, the newest message.
								playerPosition = pptCompleteList
										.getSelectedItemPosition();
								if (playerPosition < 0
										|| playerPosition >= pptMessageList
												.size()) {
									playerPosition = pptMessageList.size() - 1;
								}
								playButton
										.setImageResource(R.drawable.pt_pause);
								if (pausePosition > 0) {
									playerPosition = pausePosition;
								}
								// If the row is off screen, this view is a detached one built by
								// the adapter, so seek bar updates on it are not visible.
								View changeView = getViewByPosition(
										playerPosition, pptCompleteList);

								seekBar = (SeekBar) changeView
										.findViewById(R.id.audio_seekbar);
								timer = (TextView) changeView
										.findViewById(R.id.audioTime);
								seekBar.setVisibility(View.VISIBLE);
								// Resuming keeps the current player: it seeks to the saved offset
								// and restarts the 100 ms update loop without calling playAudio.
								if (pausePosition <= 0) {
									playAudio();
								} else {
									seekBar.setProgress(length);
									pptPlayer.seekTo(length);
									pptPlayer.start();
									durationHandler.postDelayed(updateSeekBarTime,
											100);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (logCofigured) {
							LogEncryption.logChecker(e, logCofigured, log);
						}
					}
				}
			});
			nextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (pptMessageList.size() > 0) {
							// Steps forward from the current row; when the index is out of range,
							// it restarts from the list's selected row.
							if (playerPosition >= 0
									&& playerPosition < pptMessageList.size()) {
								playerPosition = playerPosition + 1;
							} else {
								playerPosition = pptCompleteList
										.getSelectedItemPosition();
							}
							// The index must be above 0, which skips the first header row, and
							// inside the list; for example, with 4 rows and playerPosition 3, the
							// step gives 4 and nothing happens.
							if (playerPosition > 0
									&& playerPosition < pptMessageList.size()) {
								if (seekBar != null) {
									try {
										seekBar.setVisibility(View.GONE);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								View changeView = getViewByPosition(
										playerPosition, pptCompleteList);
								seekBar = (SeekBar) changeView
										.findViewById(R.id.audio_seekbar);
								timer = (TextView) changeView
										.findViewById(R.id.audioTime);
								seekBar.setVisibility(View.VISIBLE);
								playButton.setImageResource(R.drawable.pt_pause);
								playAudio();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (logCofigured) {
							LogEncryption.logChecker(e, logCofigured, log);
						}
					}
				}
			});
			previousButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (pptMessageList.size() > 0) {
							// Mirror of next: steps back one row, with the same range check and
							// the same row switch.
							if (playerPosition >= 0
									&& playerPosition < pptMessageList.size()) {
								playerPosition = playerPosition - 1;
							} else {
								playerPosition = pptCompleteList
										.getSelectedItemPosition();
							}
							if (playerPosition > 0
									&& playerPosition < pptMessageList.size()) {
								if (seekBar != null) {
									try {
										seekBar.setVisibility(View.GONE);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								View changeView = getViewByPosition(
										playerPosition, pptCompleteList);
								seekBar = (SeekBar) changeView
										.findViewById(R.id.audio_seekbar);
								timer = (TextView) changeView
										.findViewById(R.id.audioTime);
								seekBar.setVisibility(View.VISIBLE);
								playButton.setImageResource(R.drawable.pt_pause);
								playAudio();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (logCofigured) {
							LogEncryption.logChecker(e, logCofigured, log);
						}
					}
				}
			});

			List<Message> temp = new ArrayList<Message>();
			// Passes every unread message of this chat to updatePPTMsg; onResume repeats this each
			// time the screen returns.
			temp = database.getAllPPTUnreadMessages(chatId);
			if (temp.size() > 0) {
				for (int loop = 0; loop < temp.size(); loop++)
					database.updatePPTMsg(temp.get(loop).getId());
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e1, logCofigured, log);
			}
		}
	}

	@Override
	protected void onPause() {
		try {
			// Only pauses; the player instance survives until back is pressed or playAudio
			// replaces it.
			if (pptPlayer != null && pptPlayer.isPlaying()) {
				pptPlayer.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		try {
			// Releasing and clearing the player stops the completion listener and the seek bar
			// loop from touching it after the screen closes.
			if (pptPlayer != null) {
				pptPlayer.stop();
				pptPlayer.release();
				pptPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onBackPressed();
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				audioPosition = position;
				// Read before the old seek bar is hidden, because if the tapped row is the playing
				// one, hiding it first would make isShown false.
				boolean rowShown = view.findViewById(R.id.audio_seekbar)
						.isShown();
				if (seekBar != null) {
					try {
						seekBar.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				seekBar = (SeekBar) view.findViewById(R.id.audio_seekbar);
				timer = (TextView) view.findViewById(R.id.audioTime);

				// Tapping the row that is playing pauses it and resets the player; tapping any
				// other row hides the old bar, shows this one and plays from this row.
				if (rowShown) {
					playButton.setImageResource(R.drawable.pt_play);
					if (pptPlayer != null && pptPlayer.isPlaying()) {
						pptPlayer.pause();
						pptPlayer.reset();
					}
				} else {
					playButton.setImageResource(R.drawable.pt_pause);
					seekBar.setVisibility(View.VISIBLE);
					playerPosition = position;
					playAudio();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}
			}
		}
	};

	public void playAudio() {
		try {
			// The previous instance is released before a new one is made, so native player
			// resources are not held twice.
			if (pptPlayer != null) {
				pptPlayer.release();
			}
			pptPlayer = new MediaPlayer();
			pptPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							try {
								timer.setText(milliSecondsToTimer(pptPlayer
										.getDuration()));
							} catch (Exception e) {
								e.printStackTrace();
							}
							playerPosition = playerPosition + 1;
							try {
								if (playerPosition < pptMessageList.size()) {
									if (pptMessageList.get(playerPosition)
											.getAudio() == null
											|| pptMessageList.get(
													playerPosition).getAudio()
													.equals("")) {
										playerPosition = playerPosition + 1;
									}
									if (playerPosition < pptMessageList.size()) {
										seekBar.setVisibility(View.GONE);
										View changeView = getViewByPosition(
												playerPosition, pptCompleteList);
										seekBar = (SeekBar) changeView
												.findViewById(R.id.audio_seekbar);
										timer = (TextView) changeView
												.findViewById(R.id.audioTime);
										seekBar.setVisibility(View.VISIBLE);
										pptCompleteList
												.setSelection(playerPosition);
										// The same player is reset and reused, so this completion
										// listener stays attached and playback chains through the
										// list.
										pptPlayer.reset();
										pptPlayer
												.setAudioStreamType(AudioManager.STREAM_MUSIC);
										pptPlayer
												.setDataSource(pptMessageList
														.get(playerPosition)
														.getAudio());
										pptPlayer.prepare();

										seekBar.setMax(pptPlayer.getDuration());
										seekBar.setProgress(pptPlayer
												.getCurrentPosition());
										timer.setText(milliSecondsToTimer(pptPlayer
												.getDuration()));
										pptPlayer.start();
										Log.v("MediaPlayer", "Duration:  ===>"
												+ pptPlayer.getDuration());
										pptPlayer.start();
										durationHandler.postDelayed(
												updateSeekBarTime, 100);
									} else {
										// Past the last row, the chain stops and the button shows
										// play again.
										playButton
												.setImageResource(R.drawable.pt_play);
										pptPlayer.pause();
									}
								} else {
									playButton
											.setImageResource(R.drawable.pt_play);
									pptPlayer.pause();
								}
							} catch (Exception e) {
								Log.e("Error", e.getMessage(), e);
								if (logCofigured) {
									LogEncryption.logChecker(e, logCofigured,
											log);
								}
							}
						}
					});
			pptPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			try {
				// An index past the end does nothing; a negative one throws, and the catches below
				// only log it.
				if (playerPosition < pptMessageList.size()) {
					pptPlayer.setDataSource(pptMessageList.get(playerPosition)
							.getAudio());
					pptPlayer.prepare();
					Log.v("MediaPlayer",
							"Duration:  ===>" + pptPlayer.getDuration());
					// The seek bar max is the duration in ms, so the current position in ms can be
					// set as its progress directly.
					seekBar.setMax(pptPlayer.getDuration());
					seekBar.setProgress(pptPlayer.getCurrentPosition());
					timer.setText(milliSecondsToTimer(pptPlayer.getDuration()));
					pptPlayer.start();
					durationHandler.postDelayed(updateSeekBarTime, 100);
				}
			} catch (IOException e) {
				Log.e("Error", e.getMessage(), e);
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}
			} catch (IllegalStateException e) {
				Log.e("Error", e.getMessage(), e);
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}
			} catch (Exception e) {
				Log.e("Error", e.getMessage(), e);
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Error", "error: " + e.getMessage(), e);
			if (pptPlayer != null) {
				pptPlayer.stop();
			}
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
	}

	private Runnable updateSeekBarTime = new Runnable() {
		@Override
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		public void run() {
			if (pptPlayer != null) {
				try {
					// Refreshes the timer and seek bar; it posts itself again only while the
					// player is playing and short of its end, and otherwise resets the timer text.
					int timeElapsed = pptPlayer.getCurrentPosition();

					timer.setText(milliSecondsToTimer(timeElapsed));
					seekBar.setProgress(timeElapsed);
					if (pptPlayer.getCurrentPosition() < pptPlayer.getDuration()
							&& pptPlayer.isPlaying() == true) {
						durationHandler.postDelayed(this, 100);
					} else {
						timer.setText("00:00");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	public View getViewByPosition(int pos, ListView listView) {
		// Only visible rows have child views; for example, if the first visible row is 10 and
		// there are 6 children, the last is 15, and pos 12 maps to child 2.
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			// Rows outside that range get a fresh view from the adapter, which is not attached to
			// the list.
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	@Override
	protected void onResume() {
		try {
			// The connection is fetched again here in case the screen is resumed after the
			// activity was stopped.
			database = dbObject.dbConnection(getApplicationContext());
			List<Message> temp = new ArrayList<Message>();
			temp = database.getAllPPTUnreadMessages(chatId);
			if (temp.size() > 0) {
				for (int loop = 0; loop < temp.size(); loop++)
					database.updatePPTMsg(temp.get(loop).getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		super.onResume();
	}

	public String milliSecondsToTimer(long milliseconds) {
		String finalTimerString = "";
		String secondsString = "";
		// Hours are unpadded and left out when zero, while minutes and seconds are always two
		// digits; for example, 3725000 ms gives 1, 2 and 5, so "1:02:05", and 65000 ms gives
		// "01:05".
		int hours = (int) (milliseconds / (1000 * 60 * 60));
		int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
		if (hours > 0) {
			finalTimerString = hours + ":";
		}

		if (minutes < 10) {
			finalTimerString = finalTimerString + "0" + minutes;
		} else {
			finalTimerString = finalTimerString + minutes;
		}

		if (seconds < 10) {
			secondsString = "0" + seconds;
		} else {
			secondsString = "" + seconds;
		}

		finalTimerString = finalTimerString + ":" + secondsString;
		return finalTimerString;
	}

	private void showList() {
		try {
			database = dbObject.dbConnection(getApplicationContext());
			// The list is rebuilt from the database on each call, which replaces any earlier
			// header rows.
			pptMessageList = database.getAllPPTMessages(chatId);
			List<Message> m = new ArrayList<Message>();
			if (pptMessageList.size() > 0) {
				// The date is the part of the timestamp before the first whitespace; a header row
				// with id -1 goes before the first message and before each message whose date
				// differs from the one before it. For example, days A, A, B give [header A, A1,
				// A2, header B, B1].
				String[] checkDate = pptMessageList.get(0).getTimestamp()
						.split("\\s");
				for (int loop = 0; loop < pptMessageList.size(); loop++) {
					if (!pptMessageList.get(loop).getTimestamp().split("\\s")[0]
							.equals(checkDate[0])
							|| loop == 0) {
						Message temp = new Message();
						temp.setId(-1);
						temp.setTimestamp(pptMessageList.get(loop)
								.getTimestamp());
						m.add(temp);
						checkDate = pptMessageList.get(loop).getTimestamp()
								.split("\\s");
					}
					m.add(pptMessageList.get(loop));
				}
				pptMessageList = m;
			}
			// The first call creates the adapter; later calls refill the existing one with the new
			// rows.
			if (pptCompleteList.getAdapter() == null) {
				adapter = new PTTMessageAdapter(PTTMessageScreen.this,
						pptMessageList);
				pptCompleteList.setAdapter(adapter);
			} else {
				((MessageAdapter) pptCompleteList.getAdapter()).refill(pptMessageList);
			}
			adapter = (PTTMessageAdapter) pptCompleteList.getAdapter();
			// Selects the last row so the list opens at the newest message; an empty list gives
			// -1.
			int count = adapter.getCount();
			count = count - 1;
			pptCompleteList.setSelection(count);
			audioPosition = count;
		} catch (Exception e) {
			// Errors here are dropped silently unless logging was configured.
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so no menu entries appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		// Up finishes the activity directly, without the player release that onBackPressed does.
		if (id == android.R.id.home) {
			finish();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * If the log file exceeds 10000000 bytes it is emptied before this exception is logged.
	 */
	public static void logChecker(Exception e1) {
		try {
			// The file sits under Tello/logs on external storage; opening a PrintWriter on it
			// truncates it, so printing an empty string leaves it empty.
			String FILE_PATH = Environment.getExternalStorageDirectory()
					+ File.separator + "Tello" + File.separator + "logs"
					+ File.separator + "TelloLog.txt";
			File file = new File(FILE_PATH);
			if (file.exists()) {
				if (file.length() > 10000000) {
					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close();
				}
			}
			// If log was never configured, this call throws and lands in the catch, which then
			// only prints the stack trace.
			log.error(e1, e1);
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				log.error(e, e);
			}
		}
	}
}
