/*
 * Shows a profile settings screen: a header with the stored user name and picture above a parallax
 * list of setting entries, where Status and Security open their own screens. A new picture is
 * chosen from the gallery, decoded at reduced size, and passed to an external crop app that writes
 * a temporary file. The cropped file is decoded again, thumbnailed, saved in the local database,
 * and uploaded in the background to S3, with the URLs then written to DynamoDB and sent to a
 * Lambda function. The preferences, database adapter, phone number, logger and DynamoDB client sit
 * in static fields set up in onCreate, and later callbacks read them. onActivityResult is the
 * single point where picker, crop and name-edit results come back, told apart by request code.
 */
package com.solmetix.tello;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.AmazonLambdaInterface;
import com.solmetix.tello.helper.AmazonLambdaObject;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.CropOption;
import com.solmetix.tello.helper.CropOptionAdapter;
import com.solmetix.tello.helper.ProfileImageInfo;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.helper.SettingMenuItem;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.SettingScreenAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The OnTurnListener callback is left empty. The OnItemClickListener callback drives navigation
 * from the settings list.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PulldownViewActivity extends Activity implements PullScrollView.OnTurnListener, OnItemClickListener {

	/**
	 * Filled from the settingsmenu string array in initView and paired by index with images, so
	 * that array may hold at most as many entries as images (two), or initView throws.
	 */
	public static String[] settingMenu;
	public static Integer[] images = { R.drawable.secure, R.drawable.profile };
	private TableLayout mMainLayout;
	private PullScrollView mScrollView;
	/**
	 * Static, so it is shared by every instance of this screen; it is opened again on each
	 * onCreate.
	 */
	private static dbAdapter databaseAdapter;
	List<SettingMenuItem> menuItems;
	public static ParallaxScollListView mCompleteListView;
	public static SharedPreferences savedValues;
	/**
	 * The "fromNumber" preference, or "" when it is absent. It is the key for every profile
	 * lookup, database update and upload on this screen.
	 */
	private static String number;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int EDIT_NAME = 4;
	private static final int CROP_FROM_CAMERA = 3;
	private ImageView mHeadImg;
	private Uri selectedImageUri;
	/**
	 * Current full-size profile bitmap. setImage sets it from stored bytes, and it is replaced by
	 * a picked or cropped image. While it is null the header image click does nothing.
	 */
	private Bitmap img;
	private TextView name;
	private ImageButton edit_name;
	private Bitmap thumbnail;
	public static DynamoDBConfiguration db;
	/**
	 * Both URLs are written by UploadPictureOperation on its background thread; syncContact reads
	 * thumbnail_url from here rather than from a parameter.
	 */
	private String thumbnail_url = "";
	private String profile_url = "";

	/**
	 * A RESULT_OK reply with this code makes the screen finish.
	 */
	private static final int REQUEST_EXIT = 2;

	public static AmazonS3ClientWrapper s3;

	/**
	 * Directory under external storage where the header click writes the JPEG it hands to an image
	 * viewer.
	 */
	String IMAGE_DIR_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + "Tello" + File.separator;
	String filePath = IMAGE_DIR_PATH + "tempProfilePic.jpg";

	/**
	 * Set by init. Every logging call first checks logCofigured, which stays false when Log4j
	 * configuration threw.
	 */
	public static Logger log;
	public static boolean logCofigured = false;

	// Saves the current profile image to a temp file and opens it in a viewer
	private OnClickListener imageClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// With no bitmap loaded, nothing is written and no viewer opens.
				if (img != null) {
					FileOutputStream out = null;
					try {
						// The file is created on the first click and overwritten on later ones, as
						// a full-quality (100) JPEG.
						File yourFile = new File(filePath);
						if (!yourFile.exists()) {
							yourFile.createNewFile();
						}
						out = new FileOutputStream(filePath);
						img.compress(Bitmap.CompressFormat.JPEG, 100, out);
					} catch (Exception e) {
						e.printStackTrace();
						if (logCofigured) {
							LogEncryption.logChecker(e, logCofigured, log);
						}
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
								if (logCofigured) {
									LogEncryption.logChecker(e, logCofigured, log);
								}
							}
						}
					}
					// Write errors are caught by the inner catch, so the viewer is still launched
					// on whatever the file holds.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: init sets savedValues, which is read a few lines below. initView creates
		// the name, edit_name and header image views that the listener setup, setName and setImage
		// all use.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parallax);
		/** Environment setup */
		init();
		/** Database create/open connection */
		databaseAdapter = dbObject.dbConnection(getApplicationContext());
		initActionBar();
		/* Save the phone number in the local global variable for later use */
		number = savedValues.getString("fromNumber", "");
		try {

			// A failure here is only logged, so db keeps its earlier static value; the upload path
			// later catches any exception from using it.
			db = new DynamoDBConfiguration(getApplicationContext());

		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}

		}
		initView();

		addListenerOnProfileButton();
		addListenerOnEditNameButton();
		setName();
		setImage();

	}

	/**
	 * Opens the app's private preferences, then on SDK versions above 9 opens them again with
	 * MODE_MULTI_PROCESS, replacing the first reference.
	 */
	private void init() {
		String preference = getString(R.string.preferences);
		savedValues = getSharedPreferences(preference, Context.MODE_PRIVATE);
		if (android.os.Build.VERSION.SDK_INT > 9) {
			savedValues = getSharedPreferences(preference,
					Context.MODE_MULTI_PROCESS);
		}

		try {
			// The logger is configured for ProfileSettings.class, not for this activity.
			log = Log4jConfiguration
					.configureLog4j(ProfileSettings.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}

	}

	/**
	 * Sets the background from ActionBarColor and enables the home-as-up arrow, which
	 * onOptionsItemSelected handles by finishing.
	 */
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		// Convert the image to BItmap
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.actionbar);
		// Convert the Bitmap to BitmapDrawable
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		// Setting the drawable to repeat itself
		bd.setTileModeX(TileMode.REPEAT);
		// Setting the action bar background color
		actionBar.setBackgroundDrawable(ActionBarColor
				.colorDrawable(getApplicationContext()));
		actionBar.setIcon(R.drawable.notify_logo);
		actionBar.show();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Reads the profile for the stored number. A null name leaves the text as it is, and any
	 * exception during lookup is logged and leaves the text unchanged.
	 */
	private void setName() {
		try {
			if (logCofigured) {
				log.info("Setting Name");
			}
			UserProfile user = databaseAdapter.getUserProfile(number);
			String profile_name = user.getName();

			if (logCofigured) {
				log.info("Profile Name: " + profile_name);
			}

			if (profile_name != null) {
				name.setText(profile_name);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}

		}
	}

	/**
	 * Decodes the stored image bytes at full size with no sampling. OutOfMemoryError is an Error,
	 * not an Exception, so it needs its own catch to be logged.
	 */
	private void setImage() {
		try {

			UserProfile user = databaseAdapter.getUserProfile(number);
			if (user.getProfileImage() != null) {
				byte[] imageAsBytes = user.getProfileImage();
				if (imageAsBytes != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes,
							0, imageAsBytes.length);
					mHeadImg.setImageBitmap(bitmap);
					// Keeping the decoded bitmap lets the header click save and show it.
					img = bitmap;
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();

			if (logCofigured) {
				log.error(e, e);
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}

		}

	}

	/**
	 * The header is added with isSelectable false, so list positions count it as row 0;
	 * onItemClick relies on this offset.
	 */
	protected void initView() {
		Context context = getApplicationContext();
		// listview header
		View headerView = LayoutInflater.from(context).inflate(
				R.layout.listview_header, null, false);
		mHeadImg = (ImageView) headerView
				.findViewById(R.id.layout_header_image);
		name = (TextView) headerView.findViewById(R.id.user_name);
		edit_name = (ImageButton) headerView.findViewById(R.id.edit_user_name);

		settingMenu = getResources().getStringArray(R.array.settingsmenu);

		menuItems = new ArrayList<SettingMenuItem>();

		for (int i = 0; i < settingMenu.length; i++) {

			// Example: entry 0 gets images[0] (the secure icon) and entry 1 gets images[1] (the
			// profile icon).
			SettingMenuItem item = new SettingMenuItem(images[i],
					settingMenu[i]);
			menuItems.add(item);

		}

		mCompleteListView = (ParallaxScollListView) findViewById(R.id.layout_listview);
		mCompleteListView.addHeaderView(headerView, null, false);
		// The header image is given to the list so it can scale the image as the list is pulled.
		mCompleteListView.setParallaxImageView(mHeadImg);

		SettingScreenAdapter adapter = new SettingScreenAdapter(this,
				R.layout.setting_menu_item, menuItems);
		mCompleteListView.setAdapter(adapter);
		mCompleteListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Position 0 is the header, so the menu index is position - 1; for example, tapping the
		// first entry gives position 1 and menuItems.get(0). Matching is on the exact title text,
		// so titles other than "Status" and "Security" do nothing.
		if (menuItems.get(position - 1).getTitle().equals("Status")) {

			Intent i = new Intent(this, StatusSettings.class);
			startActivity(i);

		} else if (menuItems.get(position - 1).getTitle().equals("Security")) {

			Intent i = new Intent(this, Security.class);
			startActivity(i);

		}

	}

	// get Image from gallery
	public void addListenerOnProfileButton() {

		// Attaches the gallery picker to the edit_name button, not to the header image; the result
		// returns under SELECT_PICTURE. ALLOW_MULTIPLE is requested, but onActivityResult reads
		// only data.getData(), so one image is used.
		edit_name.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setType("image/*");
				intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
				startActivityForResult(
						Intent.createChooser(intent, "Select Picture"),
						SELECT_PICTURE);
			}
		});

	}

	public void addListenerOnEditNameButton() {

		// Tapping the name text opens EnterYourName; on RESULT_OK, onActivityResult reloads the
		// name from the database.
		name.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent change_name = new Intent(PulldownViewActivity.this,
						EnterYourName.class);
				startActivityForResult(change_name, EDIT_NAME);
			}
		});

	}

	/**
	 * Builds one white Security row with a lock icon and adds it to mMainLayout, which must be set
	 * before the call. Both children share one LayoutParams with 10-pixel left, top and bottom
	 * margins.
	 */
	public void showTable() {
		LayoutParams mLayoutParams = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mLayoutParams.gravity = Gravity.LEFT;
		mLayoutParams.leftMargin = 10;
		mLayoutParams.bottomMargin = 10;
		mLayoutParams.topMargin = 10;

		TableRow securityTableRow = new TableRow(this);
		ImageView securityLockImage = new ImageView(this);
		securityLockImage.setImageResource(R.drawable.secure);
		securityLockImage.setPadding(15, 15, 15, 15);
		TextView security = new TextView(this);
		security.setText("Security");
		security.setTextSize(20);
		security.setGravity(Gravity.CENTER_VERTICAL);
		security.setPadding(15, 15, 15, 15);

		securityTableRow.addView(securityLockImage, mLayoutParams);
		securityTableRow.addView(security, mLayoutParams);
		securityTableRow.setBackgroundColor(Color.WHITE);

		securityTableRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(PulldownViewActivity.this, Security.class);
				startActivity(i);
			}
		});

		mMainLayout.addView(securityTableRow);

	}

	@Override
	public void onTurn() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == SELECT_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {

				try {
					// A null data intent throws here and is caught by the generic catch below.
					selectedImageUri = data.getData();
					img = getBitmapFromUri(selectedImageUri);

					if (img != null) {
						doCrop();
					} else if (img == null) {
						Toast.makeText(getApplicationContext(),
								"Choose an image", Toast.LENGTH_SHORT).show();
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					if (logCofigured) {
						log.error(e, e);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("Error in main activity for calling method publish",
							e.toString());
					if (logCofigured) {
						LogEncryption.logChecker(e, logCofigured, log);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("Error in main activity for calling method publish",
							e.toString());
					if (logCofigured) {
						LogEncryption.logChecker(e, logCofigured, log);
					}
				}
			}

		} else if (requestCode == CROP_FROM_CAMERA) {

			if (resultCode == Activity.RESULT_OK) {
				// The same path doCrop passed to the crop app as EXTRA_OUTPUT.
				String filePath = Environment.getExternalStorageDirectory()
						+ "/temporary_holder.jpg";

				// A full-size decode made first; if the sampled decode below throws, img keeps
				// this bitmap.
				img = BitmapFactory.decodeFile(filePath);

				try {

					// First decode with inJustDecodeBounds=true to check
					// dimensions
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// A bounds-only decode fills outWidth and outHeight without allocating pixels,
					// which the sample-size calculation needs.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, options);
					// Calculate inSampleSize
					options.inSampleSize = calculateInSampleSize(options, 200,
							200);
					// Decode bitmap with inSampleSize set
					options.inJustDecodeBounds = false;
					img = BitmapFactory.decodeFile(filePath, options);

				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					if (logCofigured) {
						log.error(e, e);
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (logCofigured) {
						LogEncryption.logChecker(e, logCofigured, log);
					}

				}
				// Order matters here. The thumbnail must exist before it is stored and uploaded,
				// and setImage re-reads the stored bytes for the header. UploadPictureOperation
				// takes the img and thumbnail fields when it is created. The
				// temp file is deleted only after a successful decode.
				if (img != null) {

					thumbnail = createThumbnail(img);
					databaseAdapter.updateUserProfileImage(number, img,
							thumbnail);
					setImage();
					new UploadPictureOperation().execute(number);
					File file = new File(filePath);
					file.delete();
				}

			}
		} else if (requestCode == REQUEST_EXIT) {
			// Lets a screen started with REQUEST_EXIT close this one as well by returning
			// RESULT_OK.
			if (resultCode == RESULT_OK) {
				finish();
			}
		} else if (requestCode == EDIT_NAME) {

			if (resultCode == RESULT_OK) {
				setName();

			}

		}

	}

	/**
	 * Used in the S3 key "PI" + millis + ".jpg", so each full-size upload gets a new name, while
	 * the thumbnail always uses the same name.
	 */
	public long getTime() {
		long time;
		time = System.currentTimeMillis();
		return time;

	}

	/*** Sends the profile image URLs to the Lambda backend */
	private void syncContact(final byte[] img_array, final String profile_url,
			final String phone_number) {

		// Built on whatever thread calls it, which is UploadPictureOperation's background thread.
		// The Lambda call runs in its own AsyncTask.
		try {

			AmazonLambdaObject aLO = new AmazonLambdaObject(
					getApplicationContext());
			final AmazonLambdaInterface invoker = aLO.getInvokerObject();

			final ProfileImageInfo datainfo = new ProfileImageInfo(phone_number,
					profile_url, thumbnail_url);
			
			new AsyncTask<ProfileImageInfo, Void, String>() {
				@Override
				protected String doInBackground(ProfileImageInfo... params) {
					// invoke the Lambda function
					String result = null;
					try {
						// result stays null if the invocation throws; onPostExecute logs only a
						// non-null result.
						result = invoker.updateProfileImage(params[0]);
					} catch (LambdaFunctionException lfe) {
						Log.e("LambdaFunctionException","Failed to invoke " , lfe);
					} catch (Exception e) {
						e.printStackTrace();

					}

					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					if (result != null) {
						Log.e("Result", result);
					}
				}

			}.execute(datainfo);
		} catch (Exception e) {
			Log.e("updateProfileImage 761", e.toString());
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}

		}
	}

	@Override
	protected void onStart() {
		// Records this screen as current before the framework's onStart runs.
		ScreenState.setCurrentstate(ScreenState.PROFILE_SETTING_SCREEN);
		super.onStart();
	}

	/**
	 * Reads the file path from the MediaStore DATA column, using the activity-managed cursor from
	 * managedQuery. If the query returns no cursor it falls back to uri.getPath(), and a null uri
	 * gives null.
	 */
	public String getPath(Uri uri) {
		String res = null;
		if (uri != null) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				res = cursor.getString(column_index);
			} else
				res = uri.getPath();
		}
		return res;
	}

	/**
	 * Decodes the picked image at a reduced size, in two passes over the same descriptor. The
	 * OutOfMemoryError and IOException cases (including a failed open) are caught here and give
	 * null instead of throwing. The descriptor is closed in finally on every path.
	 */
	private Bitmap getBitmapFromUri(Uri uri) throws IOException {
		Bitmap image = null;
		ParcelFileDescriptor parcelFileDescriptor = null;
		try {
			parcelFileDescriptor = getContentResolver()
					.openFileDescriptor(uri, "r");
			FileDescriptor fileDescriptor = parcelFileDescriptor
					.getFileDescriptor();

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, 200, 200);
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;

			image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null,
					options);

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			if (logCofigured) {
				log.error(e, e);
			}

		} catch (IOException e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}

		} finally {
			if (parcelFileDescriptor != null) {
				try {
					parcelFileDescriptor.close();
				} catch (IOException e) {
					e.printStackTrace();
					if (logCofigured) {
						LogEncryption.logChecker(e, logCofigured, log);
					}
				}
			}
		}
		return image;
	}

	/**
	 * Timestamp with underscore-separated fields down to milliseconds, formatted in the default
	 * time zone.
	 */
	public String getTimeForImage() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
		return sdf.format(c.getTime());

	}

	/**
	 * ThumbnailUtils.extractThumbnail scales and center-crops to exactly 200x200. The result is
	 * null if that throws, and the caller then stores and uploads a null thumbnail.
	 */
	private Bitmap createThumbnail(Bitmap img) {
		Bitmap b = null;
		try {
			b = ThumbnailUtils.extractThumbnail(img, 200, 200);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}

		}
		return b;
	}
	
	/**
	 * Finds activities that handle the crop action. With none, a toast is shown and the picked
	 * bitmap is neither stored nor uploaded. With one, it is launched directly; with several, the
	 * user chooses in a dialog. Every launch uses CROP_FROM_CAMERA so onActivityResult reads the
	 * output file.
	 */
	private void doCrop() {
		try {
			final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setType("image/*");

			List<ResolveInfo> list = getPackageManager().queryIntentActivities(
					intent, 0);

			int size = list.size();

			if (size == 0) {

				Toast.makeText(this, "Can not find image crop app",
						Toast.LENGTH_SHORT).show();

			} else {
				intent.setDataAndType(selectedImageUri, "image/*");

				intent.putExtra("crop", "true");
				// Asks for a square 256x256 crop. EXTRA_OUTPUT below makes the crop app write to
				// the temporary file that onActivityResult decodes.
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 256);
				intent.putExtra("outputY", 256);
				intent.putExtra("return-data", true);
				File f = new File(Environment.getExternalStorageDirectory(),
						"/temporary_holder.jpg");
				try {
					// A failure to pre-create the file is only logged, and the crop is still
					// launched.
					f.createNewFile();
				} catch (IOException ex) {
					Log.e("io", ex.getMessage());
					if (logCofigured) {
						log.error(ex, ex);
					}

				}
				Uri uri = Uri.fromFile(f);

				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

				if (size == 1) {
					// Copies the template so that setting a component does not change the shared
					// intent.
					Intent i = new Intent(intent);
					ResolveInfo res = list.get(0);

					i.setComponent(new ComponentName(
							res.activityInfo.packageName, res.activityInfo.name));

					startActivityForResult(i, CROP_FROM_CAMERA);
				} else {
					for (ResolveInfo res : list) {
						final CropOption co = new CropOption();

						co.title = getPackageManager().getApplicationLabel(
								res.activityInfo.applicationInfo);
						co.icon = getPackageManager().getApplicationIcon(
								res.activityInfo.applicationInfo);
						// Each option gets its own copy of the template, with its component set to
						// that app's activity.
						co.appIntent = new Intent(intent);

						co.appIntent
								.setComponent(new ComponentName(res.activityInfo.packageName,
										res.activityInfo.name));

						cropOptions.add(co);
					}

					CropOptionAdapter adapter = new CropOptionAdapter(
							getApplicationContext(), cropOptions);

					AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
					builder.setTitle("Choose Crop App");
					builder.setAdapter(adapter,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									// item is the dialog row index, which matches the order in
									// cropOptions.
									startActivityForResult(cropOptions.get(item).appIntent , CROP_FROM_CAMERA);
								}
							});

					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {

									// Cancelling drops the picked URI, and no crop result arrives,
									// so nothing is stored.
									if (selectedImageUri != null) {
										selectedImageUri = null;
									}
								}
							});

					AlertDialog alert = builder.create();

					alert.show();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}

		}

	}

	/**
	 * Returns 1 when the image already fits the requested size, and otherwise doubles the factor
	 * while both halved sides stay above the targets. Example: 400x400 against 200x200 gives
	 * ratios of 200 each, and 200 > 200 is false, so it stays 1 and decodes at full size. Example:
	 * 4000x3000 gives ratios 2000 and 1500, and the factor goes 2, 4, 8, then stops because 1500/8
	 * = 187 is not above 200.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Half of the raw height and width
			final int heightRatio = height / 2;
			final int widthRatio = width / 2;

			// Largest power of 2 that keeps both halved dimensions larger
			// than the requested height and width
			while ((heightRatio / inSampleSize) > reqHeight
					&& (widthRatio / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Uploads the full image and the thumbnail under the phone number passed in, writes both URLs
	 * to DynamoDB, then calls syncContact. An exception at any step skips the steps after it.
	 * Capturing the bitmaps as fields means a newer pick made during the upload does not change
	 * what this task sends.
	 */
	private class UploadPictureOperation extends AsyncTask<String, Void, String> {

		private final Bitmap uploadImg = img;
		private final Bitmap uploadThumbnail = thumbnail;

		@Override
		protected String doInBackground(String... params) {

			try {

				// Replaces the shared static client on each upload.
				s3 = new AmazonS3ClientWrapper(getApplicationContext());
				profile_url = s3.putBitmapObjectOnS3(params[0], "PI"
						+ getTime() + ".jpg", uploadImg);
				thumbnail_url = s3.putBitmapObjectOnS3(
						params[0], "ThumbnailImage.jpg", uploadThumbnail);

				// Runs only after both puts return, so both URLs here come from this upload.
				db.updateUserThumbnailAndImageURL(params[0], profile_url, thumbnail_url);
				// getting thumbnail as bytes
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				uploadThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] thumbnailByte = baos.toByteArray();
				syncContact(thumbnailByte, profile_url, number);

			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Error uploading image", e.toString());
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}

			}
			// If an upload threw, this is the profile_url value from before this run.
			return profile_url;
		}

		@Override
		protected void onPostExecute(String result) {

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating items, so the action bar shows no menu entries, only the
		// home arrow.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// action_settings is consumed with no action; home, enabled in initActionBar, closes the
		// screen.
		if (id == R.id.action_settings) {
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Logs the exception; a log file above 10,000,000 bytes (about 9.5 MiB) is emptied first.
	 */
	public static void logChecker(Exception ex) {
		try {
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
			log.error(ex, ex);
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				log.error(e, e);
			}

		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus gain, not only the first, so the list's view bounds are set back to
		// 1.0 each time the screen regains focus.
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			mCompleteListView.setViewsBounds(1.0);
		}
	}
}
