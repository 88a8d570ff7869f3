package com.solmetix.tello;

import android.annotation.TargetApi;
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
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Activity that allows the user to set their profile name and image. The name is limited to 20 characters
 * and the image is cropped to a square. The local database and DynamoDB are updated, the images are uploaded
 * to S3 and the new image is synced by invoking a lambda function.
 * */
public class ProfileInfo extends ActionBarActivity{

	private static final int CROP_FROM_CAMERA = 3;
	private static final int SELECT_PICTURE = 1;
	private static final int REQUEST_EXIT = 2;
	private EditText name;
	private Uri mImageCaptureUri;
	private TextView counterView;
	private String thumbnail_url = "";
	private String profile_url = "";
	private Bitmap image;
	private Bitmap thumbnail;
	
	private static dbAdapter  database;
	private static String number;
	public static DynamoDBConfiguration db;
	public static AmazonS3ClientWrapper s3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_info);

		// The flag is static and shared, so it is reset before each configuration attempt. Every
		// log call in this class checks it first.
		logCofigured=false;
		try{
			log = Log4jConfiguration.configureLog4j(ProfileInfo.class);
			logCofigured=true;
		}catch(Exception e){
			logCofigured=false;
		}

		ActionBar actionBar = getSupportActionBar();


		BitmapDrawable background     = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),  R.drawable.actionbar));
		background.setTileModeX(Shader.TileMode.REPEAT);
		actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));	
		actionBar.setIcon(R.drawable.notify_logo);

		savedValues = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD){
			// Above Gingerbread, this replaces the private handle with a multi-process one on the
			// same preferences file.
			savedValues=getSharedPreferences(getString(R.string.preferences), Context.MODE_MULTI_PROCESS);
		}

		this.database=dbObject.dbConnection(getApplicationContext());
		// An absent "fromNumber" gives "". The number is the key for the local profile, the
		// DynamoDB updates and the S3 uploads.
		number=savedValues.getString("fromNumber", "");
		try {
			db = new DynamoDBConfiguration(getApplicationContext());
		} catch (Exception e1) {

			e1.printStackTrace();
			if(logCofigured){
				LogEncryption.logChecker(e1, logCofigured, log);
			}

		}
		this.name = (EditText) this.findViewById(R.id.profileinfo_name);
		this.counterView = (TextView) this.findViewById(R.id.profileinfo_counter);
		// The 20-character limit here and the 20 in the counter below must change together. The
		// counter shows remaining characters, for example 15 after typing "Alice".
		name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
		name.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s)
			{
				counterView.setText("" +(20 - s.toString().length()));

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{

			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count)
			{

			}
		});

		addListenerOnProfileButton();

		setThumbnail();
	}

/**
 * This method sets the image button for the UI to show the thumnail that is stored
 * in the database for the user.
 * */	
	private void setThumbnail(){

		UserProfile user;
		try {
			user = this.database.getUserProfile(number);

			ImageButton btn = (ImageButton) findViewById(R.id.icon);

			// A profile with no stored thumbnail shows the placeholder person image.
			// OutOfMemoryError is caught separately because it is not an Exception.
			if (user.getThumbnail()!=null){	
				byte[] thumbnailByte =    user.getThumbnail();
				Bitmap ThumbnailBitmap;
				if(thumbnailByte!=null){

					ThumbnailBitmap = BitmapFactory.decodeByteArray(thumbnailByte, 0,thumbnailByte.length);			
					btn.setImageBitmap(ThumbnailBitmap);
				} 
			}else{
				btn.setImageResource(R.drawable.person);
			}

		} catch (OutOfMemoryError e){
			e.printStackTrace();
			if(logCofigured){
				log.error(e, e);
			}

		}catch (Exception e) {
			e.printStackTrace();
			if(logCofigured){
				LogEncryption.logChecker(e, logCofigured, log);
			}

		}
		
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{


		// Item id 4 must match case 4 in onOptionsItemSelected.
		MenuItem menuItem = menu.add(Menu.NONE, 4, Menu.FIRST, "Next");
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem.setIcon(R.drawable.abc_ic_cab_done_holo_dark);

		getMenuInflater().inflate(R.menu.profile_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		String name = "";
		switch (item.getItemId())
		{

		case 4:

			name = this.name.getText().toString();
			// An empty name keeps the user on this screen. Otherwise the local name is saved at
			// once, DynamoDB is updated in the background, and "profileSet" is committed before
			// BaseActivity starts. finish() removes this screen from the back stack.
			if(name.length()>0){

				this.database.updateUserProfileName(number, name);
				executeAsyncTask(new UpdateUserNameOperation(getApplicationContext()), number, name);
				SharedPreferences.Editor editor;    

				editor = savedValues.edit();
				editor.putBoolean("profileSet",true);
				editor.commit();

				Intent i = new Intent(this, BaseActivity.class);
				startActivity(i);
				finish();

			}else{

				Toast.makeText(getApplicationContext(), "Please provide a profile name", Toast.LENGTH_LONG).show();
			}

			break;



		default:
			break;
		}



		return super.onOptionsItemSelected(item);
	}

	/**
	 * This method provides the path to the given uri
	 * */
	public String getPath(Uri uri) {

		String path = null;
		if(uri!=null){				
			String[] projection = { MediaStore.Images.Media.DATA };
			// When no cursor is returned, the raw URI path is used. When there is a cursor, the
			// path comes from its first row.
			Cursor cursor = managedQuery(uri, projection, null, null, null);				
			if(cursor!=null){					
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			}else {           
				path = uri.getPath();
			}
		}		

		return path;
	}
/**
 * This method sets provides the bitmap image that is decoded from the file in
 * a scaled size that is reasonable for loading into an image view.
 * */
	private Bitmap getBitmapFromUri(Uri uri) throws IOException {
		Bitmap image = null;
		ParcelFileDescriptor parcelFileDescriptor = null;

		try{
			parcelFileDescriptor =
					getContentResolver().openFileDescriptor(uri, "r");
			FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();


			final BitmapFactory.Options options = new BitmapFactory.Options();

			// First decode with inJustDecodeBounds=true to check dimensions
			options.inJustDecodeBounds = true;
			// This bounds-only pass fills outWidth and outHeight without allocating pixels. It
			// must run before calculateInSampleSize, which reads those fields.
			BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

			options.inSampleSize = calculateInSampleSize(options, 200, 200);
			options.inJustDecodeBounds = false;

			image  = BitmapFactory.decodeFileDescriptor(fileDescriptor,null,options);

		} catch (OutOfMemoryError e){
			e.printStackTrace();
			if(logCofigured){
				log.error(e, e);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(logCofigured){
				LogEncryption.logChecker(e, logCofigured, log);
			}

		} catch(Exception e){
			e.printStackTrace();
			if(logCofigured){
				LogEncryption.logChecker(e, logCofigured, log);
			}

		} finally {
			if(parcelFileDescriptor != null){
				try{
					parcelFileDescriptor.close();
				} catch (IOException e) {
					e.printStackTrace();
					if(logCofigured){
						LogEncryption.logChecker(e, logCofigured, log);
					}
				}
			}
		}

		return image;
	}

	public String getTimeForImage(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy_MM_dd_HH_mm_ss_SSS" );

		return sdf.format(cal.getTime());
	}
	public  long getTime(){
		return System.currentTimeMillis();
	}
/**
 * This method takes the input bitmap and creates a thumbnail that is 
 * 200x200 pixels to be saved on S3 and in the database for the user.
 * */
	private Bitmap createThumbnail(Bitmap image){
		// extractThumbnail centre-crops and scales to exactly 200x200, whatever the input's aspect
		// ratio.
		Bitmap bitmap = ThumbnailUtils.extractThumbnail(image, 200, 200);		

		ByteArrayOutputStream baos  = new ByteArrayOutputStream();  
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos); 

		return bitmap;
	}
/**
 * This method sets the intent to open up the crop image activity so the user can
 * crop the image that they have chosen. The cropped image is then saved to a filepath
 * to be decoded into a bitmap.
 * */
	private  void doCrop() {
		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

		Intent intent = new Intent( "com.android.camera.action.CROP" );
		intent.setType( "image/*" );

		List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );

		int size = list.size();

		// With no app able to handle the crop action, only a toast is shown and no crop result
		// ever arrives.
		if( size == 0 ){
			Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();
		}else {
			intent.setDataAndType(mImageCaptureUri,"image/*");

			intent.putExtra( "crop", "true" );
			// A 1:1 aspect ratio and 256x256 output keep the result square before it is cut to the
			// 200x200 thumbnail.
			intent.putExtra( "aspectX", 1);
			intent.putExtra( "aspectY", 1);
			intent.putExtra( "outputX", 256);
			intent.putExtra( "outputY", 256);
			// With return-data set, the crop app returns a small bitmap in the "data" extra.
			// EXTRA_OUTPUT also asks it to write the result to temporary_holder.jpg, which
			// onActivityResult reads back from the same path.
			intent.putExtra( "return-data", true );

			File file = new File(Environment.getExternalStorageDirectory(), "/temporary_holder.jpg");
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.e("io", e.getMessage());
				if(logCofigured){
					log.error(e, e);
				}

			}
			Uri uri = Uri.fromFile(file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			// A single crop app is launched directly. With several, the user picks one from a
			// dialog, and cancelling that dialog clears mImageCaptureUri.
			if( size == 1 ){
				Intent i 		= new Intent(intent);
				ResolveInfo res	= list.get(0);

				i.setComponent( new ComponentName( res.activityInfo.packageName, res.activityInfo.name));
				startActivityForResult( i, CROP_FROM_CAMERA);
			} else {
				for( ResolveInfo res : list ){
					final CropOption co = new CropOption();
					co.title 	= getPackageManager().getApplicationLabel( res.activityInfo.applicationInfo );
					co.icon		= getPackageManager().getApplicationIcon( res.activityInfo.applicationInfo );
					co.appIntent= new Intent(intent);

					co.appIntent.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name ));
					cropOptions.add(co);
				}

				CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);
				AlertDialog.Builder builder   = new AlertDialog.Builder(ProfileInfo.this, 4);
				builder.setTitle( "Choose Crop App" );
				builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int item ) {
						startActivityForResult( cropOptions.get(item).appIntent, CROP_FROM_CAMERA);
					}
				});

				builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
					public void onCancel( DialogInterface dialog ) {

						if (mImageCaptureUri != null ){
							mImageCaptureUri = null;
						}
					}
				} );

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Calculates the largest power of two sample size that keeps both dimensions
	 * of the decoded image above the requested size.
	 * */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Picks the largest power of two that still leaves both halved dimensions above the
		// requested size. For example, with a 1600x1200 source and a 200x200 request, the halves
		// are 800 and 600. The loop tries 1, then 2 (300 and 400 are still above 200), then stops
		// at 4 because 600/4 = 150. The image then decodes at about 400x300. An image no larger
		// than the request in both dimensions gets 1.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * This method sets the result for the activity based on whether or not
	 * the user chose an image in their gallery and if they inputed an image
	 * that needed to be cropped.
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data )
	{

		// A cancelled or failed result from either the picker or the crop app is ignored.
		if( resultCode != RESULT_OK ) return;

		switch( requestCode )
		{
		case SELECT_PICTURE:

			try{
				mImageCaptureUri = data.getData();

				// The picked image is decoded only to check that it is readable. A null result
				// shows a toast and no crop is started.
				image = getBitmapFromUri(mImageCaptureUri);

				if(image!=null){

					//send the chosen image to the crop activity
					doCrop();

				}else if (image==null) {
					Toast.makeText(getApplicationContext(), "Choose an image", Toast.LENGTH_SHORT).show();
				}

			}catch(OutOfMemoryError e){
				e.printStackTrace();
				if(logCofigured){
					log.error(e, e);
				}

			}catch (IOException e) {
				e.printStackTrace();
				Log.d("Error in main activity for calling method publish", e.toString());
				if(logCofigured){
					LogEncryption.logChecker(e, logCofigured, log);
				}

			}catch(Exception e){
				e.printStackTrace();
				Log.d("Error in main activity for calling method publish", e.toString());
				if(logCofigured){

					LogEncryption.logChecker(e, logCofigured, log);
				}

			}

			break;

		// The crop result is read twice: once as the bitmap returned in the "data" extra, and once
		// from the file given as EXTRA_OUTPUT. Each source that yields an image updates the
		// database and starts its own upload.
		case CROP_FROM_CAMERA:

			Bundle extras = data != null ? data.getExtras() : null;
			if ( extras != null && extras.getParcelable("data") != null ){

				image = extras.getParcelable("data");

				//create thumbnail image
				thumbnail = createThumbnail(image);


				//update the thumbnail on the screen and in the database
				//set the new thumbnail in the profile page
				database.updateUserProfileImage(number, image, thumbnail);
				setThumbnail();

				//upload the images in the background
				new UploadPictureOperation().execute(number);


			}

			//load the cropped image from file
			String filePath = Environment.getExternalStorageDirectory() + "/temporary_holder.jpg";
			this.image = BitmapFactory.decodeFile(filePath);

			try{
				final BitmapFactory.Options options = new BitmapFactory.Options();

				// First decode with inJustDecodeBounds=true to check dimensions
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);

				options.inSampleSize = calculateInSampleSize(options, 200, 200);
				options.inJustDecodeBounds = false;

				image   = BitmapFactory.decodeFile(filePath, options);		
			}catch(OutOfMemoryError e){
				e.printStackTrace();
				if(logCofigured){
					log.error(e, e);
				}

			}catch(Exception e){
				e.printStackTrace();

				if(logCofigured){

					LogEncryption.logChecker(e, logCofigured, log);
				}

			}

			if(this.image!=null){
				//create thumbnail image
				thumbnail = createThumbnail(image);


				//update the thumbnail on the screen and in the database
				database.updateUserProfileImage(number, image, thumbnail);
				setThumbnail();
				//upload the images in the background
				new UploadPictureOperation().execute(number);

				File file = new File(filePath);
				// The temporary crop file is deleted only when it decoded to a bitmap.
				file.delete();
			}

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}



/**
 * This method allows the user to click on the image button and select a picture.
 * */
	public void addListenerOnProfileButton() {

		 ImageButton imageButton = (ImageButton) findViewById(R.id.icon);

		imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The picked image comes back to onActivityResult under SELECT_PICTURE.
				Intent intent = new Intent(Intent.ACTION_PICK, null); 
				intent.setType("image/*");
				intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);				
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
			}

		});

	}
	private void syncContact(final byte[] thumbnail, final String source_token,final String fromnumber){

		try{

			final AmazonLambdaObject lambdaObject =new AmazonLambdaObject(getApplicationContext());
			final AmazonLambdaInterface invoker = lambdaObject.getInvokerObject();
			final ProfileImageInfo datainfo = new ProfileImageInfo(fromnumber,source_token, this.thumbnail_url);
			// The Lambda function invocation results in a network call
			// Make sure it is not called on the main thread
			final AsyncTask<ProfileImageInfo, Void, String> lambdaTask = new AsyncTask<ProfileImageInfo, Void, String>() {
				@Override
				protected String doInBackground(ProfileImageInfo... params) {

					String result = null;

					try {
						// In case the invocation fails, it will throw a
						// LambdaFunctionException.
						result = invoker.updateProfileImage(params[0]);
					} catch (LambdaFunctionException lfe) {
						Log.e("LambdaFunctionException", "Failed to invoke ", lfe);
					}
					catch (Exception e) {
						e.printStackTrace();

					}

					return result;
				}

				@Override
				protected void onPostExecute(String result) {

					if (result == null) {

						return;
					}

					Log.e("Result",result);

				}
			};


			lambdaTask.execute(datainfo);


		}catch(Exception e){
			Log.e("updateProfileImage 761", e.toString());
			if(logCofigured){

				LogEncryption.logChecker(e, logCofigured, log);

			}

		}

	}
	/**
	 * From Honeycomb on, execute() runs tasks one at a time on a shared serial executor.
	 * THREAD_POOL_EXECUTOR lets this task run in parallel with others.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}
	
	@Override
	protected void onStart(){
		ScreenState.setCurrentstate(ScreenState.PROFILE_INFO_SCREEN);
		super.onStart();
	}

	public static SharedPreferences  savedValues;

	
	//checking the log file
	public static boolean logCofigured;	
	public static Logger log;

	/**
	 * Once the log file is over 10,000,000 bytes, it is emptied before this exception is written.
	 */
	public static void logChecker(Exception e){

		try{
			//clear the log file once it is larger than 10 MB
			String FILE_PATH =Environment.getExternalStorageDirectory() + File.separator + "Tello"+ File.separator + "logs"+ File.separator +"TelloLog.txt";
			final File logFile = new File(FILE_PATH);
			if(logFile.exists()){

				long fileSize = logFile.length();

				if(fileSize>10000000){

					PrintWriter writer = new PrintWriter(logFile);
					writer.print("");
					writer.close();
				}
			}
			log.error(e, e);
		}catch(Exception ex){
			ex.printStackTrace();

			if(logCofigured){

				log.error(ex, ex);
			}
		}
	}
	
	/**
	 * The task takes the image and thumbnail fields when it is created, not when it runs.
	 * params[0] is the user's number and is used as the S3 key prefix.
	 */
	private class UploadPictureOperation extends AsyncTask<String, Void, String> {

		private final Bitmap image = ProfileInfo.this.image;
		private final Bitmap thumbnail = ProfileInfo.this.thumbnail;

		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(String... params) {
		


			//put the bitmap onto S3
			try{
				//initialize the s3 client
				s3 = new AmazonS3ClientWrapper(getApplicationContext());
				// The full image gets a new key per upload from the current millis, for example
				// "PI1400000000000.jpg". The thumbnail key is fixed, so each upload overwrites the
				// previous thumbnail.
				profile_url   = s3.putBitmapObjectOnS3(params[0], ("PI"+getTime()+".jpg"), image);
				//put the thumnail image s3 and update the database with the new image
				thumbnail_url = s3.putBitmapObjectOnS3(params[0], ("ThumbnailImage.jpg"), thumbnail);
				// DynamoDB is given both URLs before the lambda sync, which is passed profile_url
				// as its source token.
				db.updateUserThumbnailAndImageURL(params[0], profile_url, thumbnail_url);

				// compress the thumbnail into bytes
				ByteArrayOutputStream baos  = new ByteArrayOutputStream();  
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
				byte[] thumbnailByte = baos.toByteArray();

				//sync the new profile image through the lambda function
				syncContact(thumbnailByte, profile_url, number);

			}catch(Exception e){
				e.printStackTrace();
				Log.d("Error uploading image", e.toString());

				if(logCofigured){

					LogEncryption.logChecker(e, logCofigured, log);
				}

			}
		

			// Returns whatever profile_url holds, so a failed first upload leaves the previous
			// value or "".
			return profile_url;
		}
		@Override
		protected void onProgressUpdate(Void... values) {}


		@Override
		protected void onPostExecute(String result) {

		}
	}
	
	/**
	 * This class updates the profile's name in DynamoDB in the background.
	 * */
	private class UpdateUserNameOperation extends AsyncTask<String, Void, String> {

		Context context;

		UpdateUserNameOperation(Context con){
			this.context = con;
		}

		@Override
		protected String doInBackground(String... params) {
			String name = "";
			try{				
				// params[0] is the user's number and params[1] is the new name. Fewer than two
				// params are caught and return "".
				name = params[1];
				// Replaces the shared static db client with a fresh one for this update.
				db = new DynamoDBConfiguration(context);
				db.updateUserName(params[0], params[1]);

			}catch (Exception e) {

				e.printStackTrace();
				if(logCofigured){

					LogEncryption.logChecker(e, logCofigured, log);
				}

			}

			return name;
		}
	}
}
