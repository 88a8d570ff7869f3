/*
 * Shows a contact's profile picture on its own screen. onCreate looks up the contact for the
 * number passed in the intent and shows the stored thumbnail or a placeholder. When a network is
 * connected, it starts GetProfilePictureOperation, which downloads the full image from S3 into a
 * file named after the contact's digits and records the new version in the database on a
 * background thread. onPostExecute then shows that file and hides the progress bar on the UI
 * thread. The task reads the activity's contact field, and logCofigured decides whether the log4j
 * logger is used.
 */
package com.solmetix.tello;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amazonaws.AmazonClientException;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class ContactProfileImage extends ActionBarActivity
{
	/**
	 * Static, so it is shared by all instances and reassigned on each onCreate.
	 */
	private static dbAdapter database;
	private String contactNumber;
	private Contact contact;
	ImageView profileImage;
	LinearLayout progressBar;

	// log4j configuration
	public static Logger log;
	/**
	 * Stays false when log4j configuration throws, in which case log is not set by this onCreate;
	 * the logging calls below check it first.
	 */
	public static boolean logCofigured = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_profile_image);
		try {
			log = Log4jConfiguration.configureLog4j(ContactProfileImage.class);
			logCofigured = true;
		} catch (Exception exception) {
			logCofigured = false;
		}
		profileImage = (ImageView) findViewById(R.id.profile_image);
		progressBar = (LinearLayout) findViewById(R.id.progressbar);
		contact = new Contact();
		database = dbObject.dbConnection(getApplicationContext());
		Intent intent = getIntent();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.actionbar));
		bd.setTileModeX(Shader.TileMode.REPEAT);
		actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
		actionBar.setIcon(R.drawable.notify_logo);
		// Without extras, contactNumber stays null when passed to the lookup below.
		if (intent.getExtras() != null) {
			contactNumber = intent.getExtras().getString("contactnumber", "");
		}
		try {
			// On SQLiteException contact keeps the empty Contact built above, so the branch below
			// still runs with that object's fields.
			contact = database.getContactFromNumberWithVersion(contactNumber);
		} catch (SQLiteException exception) {
			exception.printStackTrace();
			if(logCofigured)
			{
				LogEncryption.logChecker(exception, logCofigured, log);
			}
		}
		// A null lookup result skips everything below, so neither an image nor a download happens
		// and the progress bar stays visible.
		if (contact != null) {
			byte[] profileImageThumbnail = contact.getThumbnail();
			try {
				if (profileImageThumbnail != null) {
					// decodeByteArray returns null for bytes it cannot decode, which falls back to
					// the placeholder.
					Bitmap bitmap = BitmapFactory.decodeByteArray(
							profileImageThumbnail, 0,
							profileImageThumbnail.length);
					if (bitmap != null) {
						profileImage.setImageBitmap(bitmap);
					} else {
						profileImage.setBackgroundResource(R.drawable.person);
					}
				} else {
					profileImage.setBackgroundResource(R.drawable.person);
				}

			} catch (Exception e) {
				e.printStackTrace();
				if(logCofigured)
				{
					LogEncryption.logChecker(e, logCofigured, log);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				if(logCofigured)
				{
					log.error(e, e);
				}
			}
			ConnectivityManager connMan = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connMan.getActiveNetworkInfo();
			// Offline, no download is attempted and only the thumbnail or placeholder remains.
			if (netInfo != null && netInfo.isConnected()) {
				// Parameter order is S3 key, version as a string, then number; doInBackground
				// reads them by index and parses the version back with Float.parseFloat.
				executeAsyncTask(new GetProfilePictureOperation(
						getApplicationContext()), new String[] {
						contact.getProfileImage(),
						contact.getVersionNo() + "", contact.getNumber() });
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Menu Class Not used currently
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    
	    
	    // The up arrow in the action bar closes this screen.
	    if(id == android.R.id.home)
	    {
	    	finish();
	    	return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Download profile picture, save it to a local file and record
	 * the new version in the database
	 * 
	 */
	public class GetProfilePictureOperation extends AsyncTask<String, Void, String> {
		/**
		 * Kept so the database connection can be fetched again just before the version update.
		 */
		public Context context = null;
		public dbAdapter database = null;

		public GetProfilePictureOperation(Context getContext) {
			this.context = getContext;
			database = dbObject.dbConnection(context);
		}

		@Override
		protected String doInBackground(String... params) {
			String key = params[0];
			String IMAGE_DIR_PATH = Environment.getExternalStorageDirectory()
					+ File.separator + "Tello" + File.separator
					+ "Profile Pictures" + File.separator;
			File imageDirPath = new File(IMAGE_DIR_PATH);
			if (!imageDirPath.exists()) {
				imageDirPath.mkdirs();
			}

			// Only digits are kept, so a number like "+1 (555) 010-2233" becomes
			// "15550102233.jpg"; onPostExecute builds the same name to find the file.
			String fileName = contact.getNumber().replaceAll("[^\\d]",
					"")
					+ ".jpg";
			File profilePicture = new File(imageDirPath, fileName);
			// The old file is removed before downloading, so a failed download leaves no file
			// rather than a stale one.
			if (profilePicture.exists()) {
				profilePicture.delete();
			}
			try {
				InputStream inputStream;
				AmazonS3ClientWrapper amazonWrapper = new AmazonS3ClientWrapper(
						getApplicationContext());
				inputStream = amazonWrapper.getImageS3(key);

				if (inputStream != null) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(
								profilePicture);
						// Copies in 2048-byte chunks until read returns -1 at end of stream.
						byte[] data = new byte[2048];
						int len = 0;
						while ((len = inputStream.read(data)) != -1) {
							fos.write(data, 0, len);
						}
						fos.flush();
						fos.close();
						// Cleared only after a successful close, so the finally block closes and
						// deletes the file only when writing stopped part way.
						fos = null;
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException closeException) {
								closeException.printStackTrace();
							}
							profilePicture.delete();
						}
						// Runs on both the success and failure paths of the copy.
						inputStream.close();
					}
					if (this.context != null) {
						this.database = dbObject
								.dbConnection(this.context);
					}
					// Reached only after the file is fully written; a version string that fails to
					// parse throws NumberFormatException, which the general Exception catch
					// handles.
					database.updatePreviousVersion(
							Float.parseFloat(params[1]), params[2]);
				} else {
					// A null stream writes nothing and leaves the stored version unchanged.
					Log.e("Error Downloading",
							"Error Downloading Line: 221 GetPictureOperation");
				}
			} catch (AmazonClientException ace) {
				ace.printStackTrace();
				if(logCofigured)
				{
					LogEncryption.logChecker(ace, logCofigured, log);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				if(logCofigured)
				{
					log.error(e, e);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				if(logCofigured)
				{
					LogEncryption.logChecker(e, logCofigured, log);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				if(logCofigured)
				{
					LogEncryption.logChecker(e1, logCofigured, log);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(logCofigured)
				{
					LogEncryption.logChecker(e, logCofigured, log);
				}
			}
			// The result is always null; onPostExecute checks for the file on disk instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Views are looked up again here on the UI thread before being updated.
				profileImage = (ImageView) findViewById(R.id.profile_image);
				progressBar = (LinearLayout) findViewById(R.id.progressbar);
				String IMAGE_DIR_PATH = Environment
						.getExternalStorageDirectory() + File.separator
						+ "Tello" + File.separator + "Profile Pictures"
						+ File.separator;
				File imageDirPath = new File(IMAGE_DIR_PATH);
				if (!imageDirPath.exists()) {
					imageDirPath.mkdirs();
				}

				String fileName = contact.getNumber().replaceAll("[^\\d]", "")
						+ ".jpg";
				File profilePicture = new File(imageDirPath, fileName);
				// If the file is missing, the thumbnail or placeholder set in onCreate stays on
				// screen.
				if (profilePicture.exists()) {
					profileImage.setImageURI(Uri.fromFile(profilePicture));
				}
				progressBar.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
				if(logCofigured)
				{
					LogEncryption.logChecker(e, logCofigured, log);
				}
			}
		}
	}

	/**
	 * From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor is
	 * used to let this task run in parallel with others.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
			T... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}

	@Override
	protected void onStart() {
		// Records this screen as the current one before the activity becomes visible.
		ScreenState.setCurrentstate(ScreenState.CONTACT_PROFILE_IMAGE_SCREEN);
		super.onStart();
	}
	
	/**
	 * Clear the log file if it is too big to avoid filling the sdcard,
	 * then log the exception
	 * @param exception the exception to log
	 */
	
	public static void logChecker(Exception exception)
	{
		try{
			String FILE_PATH = Environment
					.getExternalStorageDirectory() + File.separator
					+ "Tello" + File.separator + "logs"+ File.separator +"TelloLog.txt";
			File logFile = null;
			logFile = new File(FILE_PATH);
			if(logFile.exists())
			{
				// Above 10,000,000 bytes (about 10 MB) the file is emptied before this exception is
				// logged.
				if(logFile.length() > 10000000){
					 // Opening a PrintWriter on an existing File truncates it, and printing ""
					 // leaves it empty.
					 PrintWriter writer = new PrintWriter(logFile);
					 writer.print("");
					 writer.close();
				}
		     }
			// If log was never set, this throws NullPointerException, and the catch below then
			// only prints the stack trace because logCofigured is false.
			log.error(exception, exception);
		 }
		 catch(Exception e)
		 {
			e.printStackTrace();				
			if(logCofigured)
			{
				log.error(e, e);
			}
		 }
	}
}
