/*
 * Wraps one shared Amazon S3 client that works on a single bucket. It uploads files and bitmaps,
 * downloads backups, images and videos, and checks whether a key exists. The first constructor
 * call builds the static client from Cognito credentials and sets up the static log4j logger, and
 * later instances reuse both. Object keys are built as folder + "/" + name. The upload methods
 * catch Amazon and out-of-memory errors and return an empty or null string on failure, while
 * downloadBackupS3, getImageS3 and exists let some Amazon errors reach the caller.
 */
package com.solmetix.tello.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.EmoticonsGridAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class AmazonS3ClientWrapper {

	/** AmazonS3 AKI **/
	private static AmazonS3 s3Client = null;
	/**
	 * Used only for the Toasts shown by getFunnyVideos.
	 */
	private Context mcontext;
	/**
	 * Every request in this class targets this one bucket.
	 */
	private static String bucketName = "example-chatapplication";
	private static final String  FOLDER_SUFFIX = "/";
	/**
	 * Evaluated per instance at construction. putBitmapObjectOnS3 writes its temporary JPEG under
	 * this Tello folder on external storage.
	 */
	String IMAGE_DIR_PATH = Environment.getExternalStorageDirectory() + File.separator + "Tello" + File.separator;
	/** Log4j configuration */
	public static Logger log = null;
	/**
	 * Guards every log4j call. It stays false if configureLog4j threw, and in that case log is
	 * left null.
	 */
	public static boolean logCofigured = false;	

	// app context
	public AmazonS3ClientWrapper(Context context) {

		mcontext = context;

		// The client is built only once and is shared by all instances. Later constructors only
		// store their context.
		if (s3Client == null) {

			// first the client and then get the AKI
			// generate an access and secret key combination needed to access
			// this s3 bucket
			CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
					context,
					Paremeters.cognitoCredentialAcountId, // AWS ACCOUNT
					Paremeters.cognitoPoolId, // IDENTITY POOL ID
					Paremeters.cognitoRoleArn, // UNAUTHENTICATED ROLE
					Paremeters.cognitoRoleArn, // NOT USED
					Regions.US_EAST_1); // REGION AMAZON

			/** S3 client **/
			s3Client = new AmazonS3Client(cognitoProvider);
			/** Initialize logger by name of this class. **/
			try {
				log = Log4jConfiguration.configureLog4j(AmazonS3ClientWrapper.class);
				logCofigured = true;
			} catch (Exception e) {
				logCofigured = false;
			}				
		}
	}

	/**
	 * Downloads ID/Backup/zip_backup_db.zip into Tello/Backup on external storage, overwriting any
	 * earlier copy. Errors from getObject, and failures to write the file, reach the caller.
	 */
	public void downloadBackupS3(String ID){
		// For example, ID "42" gives the key "42/Backup/zip_backup_db.zip".
		final String folderName = ID + "/" + "Backup";
		final String fileName = "zip_backup_db.zip";

		S3Object s3object = s3Client.getObject(new GetObjectRequest(bucketName, folderName + FOLDER_SUFFIX + fileName));

		InputStream input = s3object.getObjectContent(); 
		// Tello/Backup must exist. Otherwise FileOutputStream throws FileNotFoundException, which
		// reaches the caller as an AmazonClientException.
		File file = new File(Environment.getExternalStorageDirectory() +
				File.separator + "Tello/Backup/" + "zip_backup_db.zip");

		FileOutputStream out = null;
		try {
			// A null content stream is only logged, and the method returns without writing a file.
			if(input != null){ 
				out = new FileOutputStream(file); 
				byte buf[]=new byte[2048]; 
				int len; 
				while((len = input.read(buf))!=-1){ 
					out.write(buf, 0, len); 		 
				} 
				// The streams are closed here on success and closed again in finally, which covers
				// the case where a read or write throws partway.
				input.close(); 
				out.flush(); 
				out.close();
			} else {
				Log.e("Error Downloading", "Error Downloading Line: getDb operation");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new AmazonClientException("Backup not saved", e);
		} catch (IOException e) {
			e.printStackTrace();
			// FileNotFoundException is caught first because it extends IOException. Only this
			// later branch deletes the file, since here it was opened and may be partly written.
			file.delete();
			throw new AmazonClientException("Backup not saved", e);
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (input != null) input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
	}

	/**
	 * On success, returns the key with ".jpg" appended. For example, folder "a" and picture "b"
	 * upload to "a/b" and return "a/b.jpg". On a caught failure, it returns the empty string.
	 */
	public String putObjectOnS3(String foldername, String pictureName, String filePath) {
		String url = "";


		try {

			Log.e("Upload Image request Start time", "" + getTime());

			PutObjectRequest por = new PutObjectRequest(bucketName, foldername + AmazonS3ClientWrapper.FOLDER_SUFFIX + pictureName, new java.io.File(filePath));

			s3Client.putObject(por);

			Log.e("Upload Image request end time", "" + getTime());

			url = foldername + AmazonS3ClientWrapper.FOLDER_SUFFIX + pictureName + ".jpg";
		}
		catch (OutOfMemoryError ofm)
		{
			ofm.printStackTrace();
			if(logCofigured) LogEncryption.logCheckerOFM(ofm, logCofigured, log);
		}
		catch (AmazonServiceException ase) {
			System.out.println("Error Message:    " + ase.getMessage());
			System.out.println("HTTP Status Code: " + ase.getStatusCode());
			System.out.println("AWS Error Code:   " + ase.getErrorCode());
			System.out.println("Error Type:       " + ase.getErrorType());
			System.out.println("Request ID:       " + ase.getRequestId());
			if(logCofigured) log.error(ase);
		} catch (AmazonClientException ace) {
			System.out.println("Error Message: " + ace.getMessage());
			if(logCofigured) log.error(ace);
		}

		return url;
	}

	/**
	 * Writes the bitmap to a fixed temporary file, uploads it to folder/pictureName, and returns
	 * that key. It returns null if writing or uploading fails.
	 */
	public String putBitmapObjectOnS3(String foldername, String pictureName, Bitmap image) {
		String url = null;
		// The same file name is reused on every call, so each call overwrites the previous
		// temporary picture.
		String filePath = IMAGE_DIR_PATH + "tempProfilePic.jpg";

		try {  	

			// A failure while writing the file is logged, and the method returns null without
			// uploading.
			FileOutputStream out = null;
			try {
				File yourFile = new File(filePath);
				if(!yourFile.exists()){
					// If the Tello folder does not exist, this throws an IOException, which the
					// catch below turns into a null result.
					yourFile.createNewFile();
				}
				out = new FileOutputStream(filePath);
				// JPEG quality 100 is the maximum, so the least compression is applied.
				image.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} catch (Exception e) {
				e.printStackTrace();
				if(logCofigured) LogEncryption.logChecker(e, logCofigured, log);
				return url;
			}finally{
				try{
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					if(logCofigured) LogEncryption.logChecker(e, logCofigured, log);
				}
			}

			Log.e("Upload Image request Start time", "" + getTime());

			PutObjectRequest por = new PutObjectRequest(bucketName, foldername + AmazonS3ClientWrapper.FOLDER_SUFFIX + pictureName, new java.io.File(filePath));

			s3Client.putObject(por);

			Log.e("Upload Image request end time", "" + getTime());

			/* delete file from external storage */
			new File(filePath).delete();

			// Unlike the path-based overload, no ".jpg" is appended here.
			url = foldername + AmazonS3ClientWrapper.FOLDER_SUFFIX + pictureName;
		}

		catch (OutOfMemoryError ofm)
		{
			ofm.printStackTrace();
			if(logCofigured) LogEncryption.logCheckerOFM(ofm, logCofigured, log);
		}

		catch (AmazonServiceException ase) {
			System.out.println("Error Message:    " + ase.getMessage());
			System.out.println("HTTP Status Code: " + ase.getStatusCode());
			System.out.println("AWS Error Code:   " + ase.getErrorCode());
			System.out.println("Error Type:       " + ase.getErrorType());
			System.out.println("Request ID:       " + ase.getRequestId());
			if(logCofigured) log.error(ase);
		} catch (AmazonClientException ace) {
			System.out.println("Error Message: " + ace.getMessage());
			if(logCofigured) log.error(ace);
		}

		return url;
	}

	/**
	 * Reads from the "Tello_funny_images/" prefix. It returns null when any AmazonClientException
	 * occurs, including service errors, which extend it.
	 */
	public InputStream getVideo(String urlString){
		InputStream imageStream=null;


		try {

			S3Object s3object=s3Client.getObject(new GetObjectRequest(bucketName, "Tello_funny_images/"+urlString));
			imageStream = s3object.getObjectContent();

		} catch (AmazonClientException e) {

			e.printStackTrace();
		}

		return imageStream;
	}


	/**
	 * The key is passed as given. Both catch blocks rethrow, so every Amazon error reaches the
	 * caller. The caller reads and closes the returned stream.
	 */
	public InputStream getImageS3(String url) throws  AmazonClientException, AmazonClientException {
		// key should be foldername/pictureName

		InputStream imageStream = null;
		try{

			Log.e("Get Image request Start time", "" + getTime());  

			S3Object s3object = s3Client.getObject(new GetObjectRequest(bucketName, url));
			imageStream = s3object.getObjectContent();

			Log.e("Get Image request end time", "" + getTime());    

			return imageStream;

		}
		catch (AmazonServiceException ase){
			throw ase;
		}
		catch (AmazonClientException ace) {
			throw ace;
		}
	}

	/**
	 * Downloads a video into Tello/Funny_Videos on a background thread, then updates the row's
	 * views on the UI thread. The views and pos must still refer to the same grid item when the
	 * task finishes.
	 */
	public void getFunnyVideos(final String url, final ProgressBar progressBar, final ImageView playIcon, final ImageView downloadIcon, final int pos){

		AsyncTask<Void, Void, Boolean> async = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				InputStream input = null;
				FileOutputStream out = null;
				File file = new File(Environment.getExternalStorageDirectory() +
						File.separator + "Tello/Funny_Videos/" + url);

				try {
					S3Object s3object = s3Client.getObject(new GetObjectRequest(bucketName, "Tello_funny_videos/"+url));

					input = s3object.getObjectContent(); 
					if(input != null){ 
						out = new FileOutputStream(file); 
						byte buf[]=new byte[2048]; 
						int len; 
						while((len = input.read(buf))!=-1){ 
							out.write(buf, 0, len); 		 
						} 
						input.close(); 
						out.flush(); 
						out.close();
						// The finally block still runs after this return and closes the
						// already-closed streams again.
						return true;
					} else {
						Log.e("Error Downloading", "Error Downloading Line: getDb operation");
						return false;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (AmazonClientException e) {
					e.printStackTrace();
				} finally {
					try {
						if (out != null) out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (input != null) input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The partial file is deleted only if it was actually opened for writing.
				if (out != null) file.delete();
				return null;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// Clears the in-progress flag for this grid position whatever the outcome.
				EmoticonsGridAdapter.downloading.put(pos, false);
				progressBar.setVisibility(View.GONE);
				// The null check is needed because doInBackground returns null on errors, and
				// unboxing null would throw.
				if(success != null && success){
					playIcon.setVisibility(View.VISIBLE);
					Toast.makeText(mcontext, "Download Completed", Toast.LENGTH_SHORT).show();
				} else{
					downloadIcon.setVisibility(View.VISIBLE);
					Toast.makeText(mcontext, "Download Error!!", Toast.LENGTH_SHORT).show();
				}

			}

		};
		async.execute();
	}

	/**
	 * Wall-clock milliseconds, used only to timestamp the log lines around requests.
	 */
	public long getTime() {

		return System.currentTimeMillis();
	}

	/**
	 * On success, returns the key with ".zip" appended. For example, folder "f" and file "n" give
	 * "f/n.zip". On a caught failure, it returns the empty string.
	 */
	public String uploadFileOnS3(String foldername,  String fileName, String filePath) {
		String url = "";

		try {

			Log.e("Upload Backup DB start time", "" + getTime());

			PutObjectRequest por = new PutObjectRequest(bucketName, foldername + AmazonS3ClientWrapper.FOLDER_SUFFIX + fileName, new java.io.File(filePath));

			s3Client.putObject(por);

			Log.e("Upload Backup DB end time", "" + getTime());

			url = foldername + AmazonS3ClientWrapper.FOLDER_SUFFIX + fileName + ".zip";
		}
		catch (OutOfMemoryError ofm)
		{
			ofm.printStackTrace();
			if(logCofigured) LogEncryption.logCheckerOFM(ofm, logCofigured, log);
		}
		catch (AmazonServiceException ase) {
			System.out.println("Error Message:    " + ase.getMessage());
			System.out.println("HTTP Status Code: " + ase.getStatusCode());
			System.out.println("AWS Error Code:   " + ase.getErrorCode());
			System.out.println("Error Type:       " + ase.getErrorType());
			System.out.println("Request ID:       " + ase.getRequestId());
			if(logCofigured) log.error(ase);
		} catch (AmazonClientException ace) {
			System.out.println("Error Message: " + ace.getMessage());
			if(logCofigured) log.error(ace);
		}

		return url;
	}

	/**
	 * Any service error, not only a missing key, yields false. Client-side errors, such as having
	 * no network, are not caught and reach the caller.
	 */
	public boolean exists(String path) {
		try {
			s3Client.getObjectMetadata(bucketName, path);
			// Object exists.
			return true;
		} catch (AmazonServiceException e) {
			// Object doesn't exist.          
			return false;
		}
	}
	/**
	 * Takes the full object key directly and returns it unchanged on success. It returns the empty
	 * string on a caught failure.
	 */
	public String putObjectOnS3(String mediaUrl, String fileUrl) {
		String url = "";


		try {

			Log.e("Upload Image request Start time", "" + getTime());

			PutObjectRequest por = new PutObjectRequest(bucketName, mediaUrl, new java.io.File(fileUrl));

			s3Client.putObject(por);

			Log.e("Upload Image request end time", "" + getTime());

			url = mediaUrl;
		}
		catch (OutOfMemoryError ofm)
		{
			ofm.printStackTrace();
			if(logCofigured) LogEncryption.logCheckerOFM(ofm, logCofigured, log);
		}
		catch (AmazonServiceException ase) {
			System.out.println("Error Message:    " + ase.getMessage());
			System.out.println("HTTP Status Code: " + ase.getStatusCode());
			System.out.println("AWS Error Code:   " + ase.getErrorCode());
			System.out.println("Error Type:       " + ase.getErrorType());
			System.out.println("Request ID:       " + ase.getRequestId());
			if(logCofigured) log.error(ase);
		} catch (AmazonClientException ace) {
			System.out.println("Error Message: " + ace.getMessage());
			if(logCofigured) log.error(ace);
		}

		return url;
	}
}
