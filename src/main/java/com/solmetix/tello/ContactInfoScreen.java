/*
 * Shows one contact's name, number, online or last-seen status and profile thumbnail, read from
 * the local database using the number passed in the launching intent. onCreate finds the views,
 * looks up the contact, formats the status and image, and attaches click handlers that open
 * ContactProfileImage, place a call, or close the screen. The views, contact, number and database
 * are static so that refresh can re-read the same contact and redraw its status and image. refresh
 * expects onCreate to have run first, because it uses the views and database that onCreate stores.
 * onStart records this screen in ScreenState, and logChecker empties an oversized log file before
 * writing an exception to it.
 */
package com.solmetix.tello;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.File;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ContactInfoScreen extends ActionBarActivity implements PullScrollView.OnTurnListener {
	
	private LinearLayout callButton;
	/**
	 * Static so that refresh can reach them; each onCreate replaces them with the newest screen's
	 * views.
	 */
	private static TextView name, number, loginStatus;
	private TextView contactStatus;
	private ImageView messageButton;
	private static String contactLoginStatus;
	/**
	 * Starts as an empty Contact, then is replaced by the database lookup; the click handlers
	 * still check it for null before reading the number.
	 */
	private static Contact contact;
	/**
	 * Static, so if an intent arrives without extras, the number from an earlier onCreate is used;
	 * on a first launch it stays null.
	 */
	private static String contactNumber;
	private static ImageView profileImage;
	public static Logger log;
	/**
	 * Set only when Log4j configuration succeeds, and checked before every log call in this class.
	 */
	public static boolean logCofigured = false;
	private static dbAdapter database;
	private DynamoDBConfiguration db;
	private RelativeLayout pLayout;
	private PullScrollView mScrollView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_info_screen);
		
		 try {
	            
            // Any failure here leaves logging off; the screen still loads.
            log = Log4jConfiguration.configureLog4j(ContactInfoScreen.class);
            logCofigured = true;

        }
        catch(Exception ex){
            logCofigured = false;
        }
		
		callButton = (LinearLayout) findViewById(R.id.contactinfo_phone_call);
		messageButton = (ImageView) findViewById(R.id.contactinfo_message_icon);
		profileImage = (ImageView) findViewById(R.id.contactinfo_icon);
		number = (TextView) findViewById(R.id.contactinfo_number);
		name = (TextView) findViewById(R.id.contactinfo_name);
		loginStatus = (TextView) findViewById(R.id.contactinfo_login_status);
		pLayout = (RelativeLayout) findViewById(R.id.scroll_view_head);
		contactStatus = (TextView) findViewById(R.id.contactinfo_setupstatus);
		
		contact = new Contact();
		db = new DynamoDBConfiguration(this);
		database = dbObject.dbConnection(getApplicationContext());
		
		Intent i = getIntent();
		
		//Show the home-up indicator and set the action bar colour
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.actionbar));
		background.setTileModeX(Shader.TileMode.REPEAT);
		actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
		
		actionBar.setIcon(R.drawable.notify_logo);
		
		
	// The lookup below runs whether or not the extra was present, using whatever contactNumber
	// holds.
	if (i.getExtras() != null) {
			
			
			contactNumber = i.getExtras().getString("contactnumber", "");
		}
		
		// An SQLiteException is only logged, so contact keeps the empty Contact created above.
		try {
			
			contact = database.getContactFromNumber(contactNumber);
			
		} catch (SQLiteException e) {
			
			e.printStackTrace();
			if(logCofigured){
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		
		// All remaining setup, including every click handler, runs only when the lookup returned a
		// contact.
		if(contact != null) {
		
		name.setText(contact.getName());
		
		if(contact.getLoginStatus() != null) {
			
			contactLoginStatus = contact.getLoginStatus();
			
			// The status is shown as "online" when it equals that value. Otherwise the last-seen
			// time is formatted when one exists. The "offline" branch is reached only when there
			// is no last-seen value, and it clears the label.
			if(contactLoginStatus.equals("online"))
				loginStatus.setText(contactLoginStatus);
			else if(contact.getLastSeen() != null) {
				Calendar c = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String strDate = sdf.format(c.getTime());
				String str1[] = strDate.split("\\s");
				
				String date[] = contact.getLastSeen().split("\\s");
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date parsedDate = null;
				
				try {
					
					// The full pattern must match before anything is shown; a last-seen value that
					// fails to parse leaves the label unchanged.
					parsedDate = dateFormat.parse(contact.getLastSeen());
					
				} catch (ParseException e) {
					
					e.printStackTrace();
					
					if(logCofigured){
						LogEncryption.logChecker(e, logCofigured, log);
					}
				}
				
				// "d MMM" gives datetime[0] and datetime[1] as day and month, e.g. "4 Mar". These
				// use the same local time zone as the clock time below, which is taken straight
				// from the stored text.
				if(parsedDate != null) {
				String datetime[] = new SimpleDateFormat("d MMM", Locale.US).format(parsedDate).split("\\s");
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
				SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a");
				String timedisplay = null;
				
				try {
					// Only the clock part after the whitespace is reparsed and shown in 12-hour
					// form, so "17:05:09" becomes "05:05 PM".
					Date dth = sdf1.parse(date[1]);
					timedisplay = ""+sdfs.format(dth);
				} catch (ParseException e) {
					
					e.printStackTrace();
					
					if(logCofigured){
						LogEncryption.logChecker(e, logCofigured, log);
					}
				}
				// With "4 Mar" and "05:05 PM", the label reads "last seen 4 Mar  at 05:05 PM",
				// with two spaces before "at".
				loginStatus.setText("last seen "+datetime[0] + " " + datetime[1] + " " + " at " + timedisplay);
				}
			
			}
			else if(contactLoginStatus.equals("offline")) {
				
				loginStatus.setText("");
				
			}
		}
		
		// This runs before the thumbnail is handled, so the scroll view header and its click
		// handler exist whether or not an image loads.
		initView();
		byte[] thumbnailByte = contact.getThumbnail();
        
		 try {
	         
			// The name, header layout and image open the full profile image only when the
			// thumbnail decodes. A missing or undecodable thumbnail shows the person placeholder
			// instead.
			if(thumbnailByte != null) {
				
		         // decodeByteArray returns null rather than throwing when the bytes are not a
		         // readable image, which the next check handles.
		         Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnailByte, 0, thumbnailByte.length);
		         
		         if(bitmap != null) {
		        	 
		        	 name.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								Intent i = new Intent(ContactInfoScreen.this, ContactProfileImage.class);
								
								if(contact != null) {
									
									i.putExtra("contactnumber",contact.getNumber());
									
								} else {
									
									i.putExtra("contactnumber","");
								}
								startActivity(i);
							}
						});
		        	 
		        	 pLayout.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								Intent i = new Intent(ContactInfoScreen.this, ContactProfileImage.class);
								
								if(contact != null) {
									
									i.putExtra("contactnumber",contact.getNumber());
									
								} else {
									
									i.putExtra("contactnumber","");
								}
								startActivity(i);
							}
						});
		        	 
		        	 profileImage.setImageBitmap(bitmap);
		        	 
		        	 profileImage.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								Intent i = new Intent(ContactInfoScreen.this, ContactProfileImage.class);
								
								if(contact != null) {
									
									i.putExtra("contactnumber",contact.getNumber());
									
								} else {
									
									i.putExtra("contactnumber","");
								}
								startActivity(i);
							}
						});
		        	 
		         } else {
		        	 
		        	 profileImage.setBackgroundResource(R.drawable.person);
		        	 
		         }
			} else {
				
				profileImage.setBackgroundResource(R.drawable.person);
			}
	         
	      } catch (Exception e) { 
	      
	    	  e.printStackTrace();
	    	  
	    	  if(logCofigured){
					LogEncryption.logChecker(e, logCofigured, log);
				}
	      } catch (OutOfMemoryError er) {
			
	    	  er.printStackTrace();
	    	  
	    	  if(logCofigured){
					log.error(er, er);
				}
		}
        
		number.setText(contact.getNumber());
		
		// ACTION_CALL dials the contact's number directly rather than opening the dialer, and it
		// needs the CALL_PHONE permission.
		callButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:"+contact.getNumber()));
				startActivity(callIntent);
			}
		});
		
		// Closing this screen returns to the screen underneath it, which is how the message icon
		// leads back.
		messageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ContactInfoScreen.this.finish();

			}
		});
		
		}
	}
	
	/**
	 * Makes the contact icon the pull-to-stretch header, registers this activity for turn events,
	 * and makes a tap on the scroll view open the profile image screen.
	 */
	protected void initView() {

		mScrollView = (PullScrollView) findViewById(R.id.scroll_view);
		ImageView mHeadImg = (ImageView) findViewById(R.id.contactinfo_icon);
		mScrollView.setHeader(mHeadImg);
		mScrollView.setOnTurnListener(this);
		mScrollView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(ContactInfoScreen.this, ContactProfileImage.class);
				
				if(contact != null) {
					
					i.putExtra("contactnumber",contact.getNumber());
					
				} else {
					
					i.putExtra("contactnumber","");
				}
				startActivity(i);
			}
		});
	}

	/**
	 * Returns true without inflating a menu, so the action bar shows no menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = true;
        // The home-up arrow enabled in onCreate closes this screen; all other items go to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else {
            bReturn = super.onOptionsItemSelected(item);
        }

        return bReturn;
    }

	@Override
	protected void onStart() {
		
		// The state is set before super.onStart, so other code sees this screen as current as the
		// activity starts.
		ScreenState.setCurrentstate(ScreenState.CONTACT_INFO_SCREEN);
	
		super.onStart();
	}

	@Override
	public void onTurn() {

	}
	
	/**
	 * Re-reads the contact using the stored contactNumber and redraws the name, status and image
	 * in place. Unlike onCreate, it attaches no click handlers. A null login status leaves the
	 * status label unchanged.
	 */
	public static void refresh(Context context) {
		
			try {
			
			contact = database.getContactFromNumber(contactNumber);
			
		} catch (SQLiteException e) {
			
			e.printStackTrace();
			if(logCofigured){
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		
		if(contact != null) {
		
		name.setText(contact.getName());
		
		if(contact.getLoginStatus() != null) {
			
			contactLoginStatus = contact.getLoginStatus();
			
			if(contactLoginStatus.equals("online"))
				loginStatus.setText(contactLoginStatus);
			else if(contact.getLastSeen() != null) {
				Calendar c = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String strDate = sdf.format(c.getTime());
				String str1[] = strDate.split("\\s");
				
				String date[] = contact.getLastSeen().split("\\s");
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date parsedDate = null;
				
				try {
					
					parsedDate = dateFormat.parse(contact.getLastSeen());
					
				} catch (ParseException e) {
					
					e.printStackTrace();
					
					if(logCofigured){
						LogEncryption.logChecker(e, logCofigured, log);
					}
				}
				
				if(parsedDate != null) {
				String datetime[] = new SimpleDateFormat("d MMM", Locale.US).format(parsedDate).split("\\s");
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
				SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a");
				String timedisplay = null;
				
				try {
					Date dth = sdf1.parse(date[1]);
					timedisplay = ""+sdfs.format(dth);
				} catch (ParseException e) {
					
					e.printStackTrace();
					
					if(logCofigured){
						LogEncryption.logChecker(e, logCofigured, log);
					}
				}
				loginStatus.setText("last seen "+datetime[0] + " " + datetime[1] + " " + " at " + timedisplay);
				}
			}
			else if(contactLoginStatus.equals("offline")) {
				
				loginStatus.setText("");
				
			}
		}
		
		byte[] thumbnailByte = contact.getThumbnail();
        
		 try {
	         
			if(thumbnailByte != null) {
				
		         Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnailByte, 0, thumbnailByte.length);
		         
		         if(bitmap != null) {
		        	 
		        	 profileImage.setImageBitmap(bitmap);
		        	 
		         } else {
		        	 
		        	 // The placeholder is set as a background, so the previous bitmap must be
		        	 // cleared, or it would stay drawn on top of the placeholder.
		        	 profileImage.setImageDrawable(null);
		        	 profileImage.setBackgroundResource(R.drawable.person);
		        	 
		         }
			} else {
				
				profileImage.setImageDrawable(null);
				profileImage.setBackgroundResource(R.drawable.person);
			}
	         
	      } catch (Exception e) { 
	      
	    	  e.printStackTrace();
	    	  
	    	  if(logCofigured){
					LogEncryption.logChecker(e, logCofigured, log);
				}
	      } catch (OutOfMemoryError er) {
			
	    	  er.printStackTrace();
	    	  
	    	  if(logCofigured){
					log.error(er, er);
				}
		}
		
		}
	}
		
		/**
		 * Writes e1 to the log; a log file past the size limit is emptied first.
		 */
		public static void logChecker(Exception e1){
			
			try {

				  // The log lives at Tello/logs/TelloLog.txt under the external storage root.
				  String FILE_PATH = Environment.getExternalStorageDirectory()
						+ File.separator
						+ "Tello"
						+ File.separator
						+ "logs"
							+ File.separator + "TelloLog.txt";

				   File file = new File(FILE_PATH);

				if(file.exists()) {

					long time = file.length();

					// Clear the log file once it grows past the size limit
					if(time > 10000000L) {

						// Opening a PrintWriter on an existing file truncates it; the empty print
						// and close then leave a zero-length file.
						PrintWriter writer = new PrintWriter(file);

						writer.print("");
						writer.close();

					}
			    }
				// Runs whether or not the file existed or was cleared, so every call writes the
				// exception.
				log.error(e1, e1);

			} catch (Exception e) {

				// A failure while checking or clearing the file is printed, and it is logged only
				// when logging is configured.
				e.printStackTrace();

				if(logCofigured){
					log.error(e, e);
				}
			}
		}
}
