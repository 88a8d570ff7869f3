/*
 * Shows, for one group message whose id arrives as the "message" intent extra, which recipients
 * are pending, delivered or read. onCreate reads that message's group report rows from the
 * database, sorts their contact ids into three lists and hands them, as three report objects, to
 * GroupDeliveryScreenAdapter on the list view. A plain-text message is also shown above the report
 * as a header bubble with its time and status icon. The list view, database handle, message id and
 * lists are static so that refreshScreen can rebuild the report while the screen is alive, and
 * onDestroy clears the list reference to stop such refreshes. Message text is made into spans by
 * escaping it, laying emoticon images over escaped character pairs and unescaping the rest.
 */
package com.solmetix.tello;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.GroupDeliveryReport;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.helper.ReportCountObject;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.visualizer.VisualizerView;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class GroupDeliveryScreen extends ActionBarActivity {


    /**
     * Shared by every instance and by the static helpers; it is only assigned when configureLog4j
     * succeeds, which logCofigured records.
     */
    public static Logger log;
    public static boolean logCofigured = false;
    /**
     * Static so that refreshScreen, which has no instance, can query the group report.
     */
    private static dbAdapter database;
    TextView data;
    TextView time;
    TextView videotime;
    TextView contactname;
    LinearLayout textl;
    LinearLayout progressbar;
    LinearLayout audioLayout;
    LinearLayout mainl;
    ImageView microphone;
    ImageView im;
    ImageView image;
    TextView filename;
    private static final int NO_OF_EMOTICONS = 66;
    private Bitmap[] emoticons;
    Button play;
    Button timer;
    VisualizerView mVisualizerView;
    TextView date1;
    /**
     * Id of the message being shown, read from the intent in onCreate and reused by refreshScreen.
     */
    public static String smi = "";
    /**
     * Set in onCreate and cleared in onDestroy; refreshScreen treats null as no screen to update
     * and does nothing.
     */
    public static ListView completeList;
    /**
     * Holds three entries in the order Pending, Delivered, Read, each pointing at the matching
     * list below.
     */
    static List<ReportCountObject> completeReportList;
    static List<Integer> pending;
    static List<Integer> delivered;
    static List<Integer> read;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_delivery_screen);
        database = dbObject.dbConnection(getApplicationContext());
        pending = new ArrayList<Integer>();
        delivered = new ArrayList<Integer>();
        read = new ArrayList<Integer>();
        completeReportList=new ArrayList<ReportCountObject>();
        // A failed log4j setup only turns off file logging; the screen still loads.
        try {
            log = Log4jConfiguration.configureLog4j(GroupDeliveryScreen.class);
            logCofigured = true;
        } catch (Exception e) {
            logCofigured = false;
        }

        try {

            /** Action Bar initialization */
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
			 BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.actionbar));
		        background.setTileModeX(Shader.TileMode.REPEAT);
		        actionBar.setBackgroundDrawable(com.solmetix.tello.helper.ActionBarColor.colorDrawable(getApplicationContext()));
            actionBar.setIcon(R.drawable.notify_logo);



            Intent extras = getIntent();
            // With no extras this throws, and the outer catch leaves the list without an adapter.
            smi = extras.getExtras().getString("message");

            List<ReportCountObject> d=new ArrayList<ReportCountObject>();

            // Each report row carries one contact id and a status string.
            List<GroupDeliveryReport> reports=database.getGroupReport(smi);

            // Contact ids are sorted by status; rows whose status is not exactly "pending",
            // "delivered" or "read" land in no list.
            for(int i=0;i<reports.size();i++)
            {
                GroupDeliveryReport temp=reports.get(i);
                if(temp.getReport().equals("pending"))
                {
                    pending.add(temp.getContactId());
                }
                else if(temp.getReport().equals("delivered"))
                {
                    delivered.add(temp.getContactId());
                }
                else if(temp.getReport().equals("read"))
                {
                    read.add(temp.getContactId());
                }
            }
            // The three entries are built in fixed order, so the adapter shows Pending, then
            // Delivered, then Read, even when a list is empty.
            ReportCountObject tempObject=new ReportCountObject();
            tempObject.setType("Pending");
            tempObject.setContactIds(pending);
            completeReportList.add(tempObject);
            tempObject=new ReportCountObject();
            tempObject.setType("Delivered");
            tempObject.setContactIds(delivered);
            completeReportList.add(tempObject);
            tempObject=new ReportCountObject();
            tempObject.setType("Read");
            tempObject.setContactIds(read);
            completeReportList.add(tempObject);

            completeList = (ListView) findViewById(R.id.message_list);

            Message m = database.getMessageFromId(smi);
            
				// Only a message with no image, audio, video or file gets the header bubble; media
				// messages show the report alone.
				if (m.getImage().equals("") && m.getAudio().equals("") && m.getVideo().equals("") && m.getFileUrl().equals(""))
				{

				   
					LayoutInflater inflater1 = (LayoutInflater) getApplicationContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
					View entries = inflater1.inflate(R.layout.group_adapter, null,false);

					data = (TextView) entries.findViewById(R.id.group_message_data);
					time = (TextView) entries.findViewById(R.id.group_message_time);
					im = (ImageView) entries.findViewById(R.id.group_message_delivery);
					mainl = (LinearLayout) entries.findViewById(R.id.group_mainlayout);
					textl = (LinearLayout) entries.findViewById(R.id.group_textlayout);
				    contactname = (TextView) entries.findViewById(R.id.group_message_contact);
					try
					{
					   
						
						// The timestamp is expected as date and time split by whitespace, and only
						// the time is used, e.g. "14:05:00" becomes "02:05 PM" in an English
						// locale. If parsing fails, timedisplay stays null. A timestamp with no
						// second part throws past this inner catch to the outer one, skipping text
						// and icon while the header is still added.
						String[] date = m.getTimestamp().split("\\s");
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
						SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm aa");

						Date dth = null;
						String timedisplay = null;
						try {
							String s = date[1];

							 dth = sdf.parse(date[1]);

							timedisplay = ""+ sdfs.format(dth);
						} catch (ParseException e) {
							if(logCofigured)
							{
								LogEncryption.logChecker(e,logCofigured,log);
							}

							e.printStackTrace();
						}
						time.setText(timedisplay);
						
						// If emoticon conversion fails the bubble shows empty text instead of
						// losing the header.
						try {
							data.setText(convertTextToSpanable(getApplicationContext(),m.getMessage()));
						} catch (Exception e) {
							data.setText("");
							if(logCofigured)
							{
								LogEncryption.logChecker(e,logCofigured,log);
							}

							e.printStackTrace();
							Log.e("Group Message Adapter Error",e.toString());
						}
						
						
				       // The header is drawn as a right-aligned green bubble whatever the message.
				       mainl.setGravity(Gravity.END);
                       textl.setBackgroundResource(R.drawable.bubble_green);
                       
                       im.setVisibility(View.VISIBLE);
                       // The icon is looked up by drawable name: pending clock, server tick,
                       // delivered doubletick, read wdoubletick; any other status keeps the
                       // layout's default image.
                       if(m.getStatus().equals("pending"))
                       {
                    	   int drawableID = getResources().getIdentifier("clock",
                                   "drawable", getPackageName());
                           im.setImageResource(drawableID);

                    	   
                       }
                       else if(m.getStatus().equals("server"))
                       {
                    	   int drawableID = getResources().getIdentifier("tick",
                                   "drawable", getPackageName());
                           im.setImageResource(drawableID);

                    	   
                       }
                       else if(m.getStatus().equals("delivered"))
                       {
                    	   int drawableID = getResources().getIdentifier("doubletick",
                                   "drawable", getPackageName());
                           im.setImageResource(drawableID);
                    	   
                       }
                       else if(m.getStatus().equals("read"))
                       {
                    	   int drawableID = getResources().getIdentifier("wdoubletick",
                                   "drawable", getPackageName());
                           im.setImageResource(drawableID);
                    	   
                       }
	                   }
					
					catch (Exception e)
					{
						e.printStackTrace();
					}
				    // Added before setAdapter below, which older Android versions require for
				    // header views; it makes getAdapter return a HeaderViewListAdapter wrapper,
				    // unwrapped in refreshScreen.
				    completeList.addHeaderView(entries);
				    
				    
				}

				
		    // Built on the static completeReportList, so the adapter holds that same list object
		    // until refreshScreen replaces the static reference.
		    GroupDeliveryScreenAdapter adapter = new GroupDeliveryScreenAdapter(
                    getApplicationContext(), completeReportList);
            completeList.setAdapter(adapter);
        }
        catch (Exception e) {
            e.printStackTrace();
            if(logCofigured)
            {
                LogEncryption.logChecker(e,logCofigured,log);
            }

        }
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only when it still points at this activity's own list, so a newer
        // instance that already replaced it keeps working with refreshScreen.
        if (completeList != null && completeList == findViewById(R.id.message_list)) {
            completeList = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStart() {
        // Marks the group message info screen as the current state each time the activity starts.
        ScreenState.setCurrentstate(ScreenState.GROUP_MESSAGE_INFO_SCREEN);
        super.onStart();
    }
	/**
	 * Rebuilds the three status lists from the database for smi and pushes them into the list's
	 * adapter. Fresh lists are created first, so refill, which empties the adapter's held list
	 * before copying, never empties the list it copies from.
	 */
	public static void refreshScreen(Context context)
	{
        // Nothing to update when the screen was destroyed or never created.
        if (completeList == null) {
            return;
        }
        List<ReportCountObject> d=new ArrayList<ReportCountObject>();

        pending = new ArrayList<Integer>();
        delivered = new ArrayList<Integer>();
        read = new ArrayList<Integer>();
        completeReportList=new ArrayList<ReportCountObject>();
        List<GroupDeliveryReport> reports=database.getGroupReport(smi);

        for(int i=0;i<reports.size();i++)
        {
            GroupDeliveryReport temp=reports.get(i);
            if(temp.getReport().equals("pending"))
            {
                pending.add(temp.getContactId());
            }
            else if(temp.getReport().equals("delivered"))
            {
                delivered.add(temp.getContactId());
            }
            else if(temp.getReport().equals("read"))
            {
                read.add(temp.getContactId());
            }
        }
        ReportCountObject tempObject=new ReportCountObject();
        tempObject.setType("Pending");
        tempObject.setContactIds(pending);
        completeReportList.add(tempObject);
        tempObject=new ReportCountObject();
        tempObject.setType("Delivered");
        tempObject.setContactIds(delivered);
        completeReportList.add(tempObject);
        tempObject=new ReportCountObject();
        tempObject.setType("Read");
        tempObject.setContactIds(read);
        completeReportList.add(tempObject);
        GroupDeliveryScreenAdapter adapter = new GroupDeliveryScreenAdapter(context, completeReportList);
        // When a header was added the list returns a HeaderViewListAdapter; unwrapping it reaches
        // the GroupDeliveryScreenAdapter set in onCreate.
        android.widget.ListAdapter shown = completeList.getAdapter();
        GroupDeliveryScreenAdapter optionsListAdapter = (GroupDeliveryScreenAdapter) (shown instanceof android.widget.HeaderViewListAdapter ? ((android.widget.HeaderViewListAdapter) shown).getWrappedAdapter() : shown);

        // An attached adapter is refilled in place, keeping the header; otherwise the new adapter
        // is attached.
        if (optionsListAdapter != null) {

            optionsListAdapter.refill(completeReportList);

        } else {
            completeList.setAdapter(adapter);
        }
        // Forces visible rows to be rebuilt, since the adapter inflates each row from scratch.
        completeList.invalidateViews();
        adapter.notifyDataSetChanged();
	}

    /**
     * Characters that are letters, digits or whitespace, or other characters up to 255, are kept;
     * anything above 255 becomes two backslashes, 'u' and four hex digits. A character outside the
     * Basic Multilingual Plane is two chars, so it yields two such escapes in a row.
     */
    public static String escapeJavaString( String st )
    {
        StringBuilder builder=new StringBuilder();
        try
        {
            for (int i=0;i<st.length();i++)
            {
                char c=st.charAt(i);
                if ((Character.isLetterOrDigit(c)) || (Character.isSpaceChar(c)) || (Character.isWhitespace(c)))
                {
                    builder.append(c);

                }
                else
                {
                    String unicode=String.valueOf(c);
                    int code=c;
                    if ((code<0) || (code>255))
                    {
                        // OR with 0x10000 forces five hex digits and dropping the first leaves
                        // four zero-padded ones: 0x3A9 gives "103a9", then "03a9".
                        unicode="\\\\u"+Integer.toHexString(code | 0x10000).substring(1);
                    }
                    builder.append(unicode);
                }
            }
            android.util.Log.i("Unicode Block", builder.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return  builder.toString();
    }
	/**
	 * Escapes the text, places an image span over each escaped character pair found in the reverse
	 * emoticon map, then turns every remaining escape back into its character. The emoticon
	 * bitmaps are reloaded from assets on every call.
	 */
	private Spanned convertTextToSpanable(Context context, String spannable) {
        readEmoticons();
        String s=spannable.trim();
        s=escapeJavaString(s);
        SpannableStringBuilder builder = new SpannableStringBuilder(s);
        // Matches a literal two-backslash, u, four-character escape followed directly by another,
        // the form a surrogate pair takes after escapeJavaString.
        Pattern COMPILED_PATTERN = Pattern.compile(
                "\\\\\\\\u[a-zA-Z0-9]{4}\\\\\\\\u[a-z0-9]{4}", Pattern.CASE_INSENSITIVE);
        Matcher matcher = COMPILED_PATTERN.matcher(s);
        EmoticonUnicodeMap map = new EmoticonUnicodeMap();
        while (matcher.find()) {
            String token = s.substring(matcher.start(), matcher.end());

            String key = "";

            // Linear search over the map's values; the key found is the emoticon number, used
            // 1-based to index emoticons, so it must parse as a number from 1 to 66.
            for (Map.Entry<String, String> entry : map.reverseEmoticonMap
                    .entrySet()) {
                if (entry.getValue().equals(token)) {
                    key = entry.getKey();
                    break;
                }
            }

            if (key != null && !key.equals("")) {

                Drawable d = new BitmapDrawable(context.getResources(),
                        Bitmap.createScaledBitmap(
                                emoticons[Integer.parseInt(key) - 1],
                                (int) context.getResources().getDimension(
                                        R.dimen.emoticon_height),
                                (int) context.getResources().getDimension(
                                        R.dimen.emoticon_width), true));
                // Emoticon 33 is drawn from the unscaled bitmap instead of the scaled one.
                if (Integer.parseInt(key) == 33) {
                    d = new BitmapDrawable(context.getResources(),
                            emoticons[Integer.parseInt(key) - 1]);
                }

                // Bounds come from the drawable's own size, so the span shows the scaled
                // dimensions, or the original size for 33.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                builder.setSpan(new ImageSpan(d), matcher.start(),
                        matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }


        // Second pass: every single escape in the text, including those under image spans, is
        // decoded back to a character.
        Pattern COMPILED_PATTERN2 = Pattern.compile(
                "\\\\\\\\u[a-zA-Z0-9]{4}", Pattern.CASE_INSENSITIVE);
        String PATTERN;
        Pattern COMPILED_PATTERN3;
        // Matches are taken from a snapshot, since the builder changes while replacing
        String escapedText = builder.toString();
        Matcher matcher2 = COMPILED_PATTERN2.matcher(escapedText);

        while (matcher2.find()) {
            try
            {
                String  temp=escapedText.subSequence(matcher2.start(),matcher2.end()).toString();
                // Prefixing two backslashes turns the matched text into a regex for that same
                // literal escape.
                PATTERN="\\\\"+temp;
                temp=temp.replace("\\\\u", "");

                // The four hex digits give one UTF-16 unit; a match holding letters past f throws,
                // is caught, and that escape stays as text.
                temp=String.valueOf((char) Integer.parseInt(temp, 16));

                COMPILED_PATTERN3 = Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE);
                // Searched in the live builder, because earlier replacements shortened it and
                // shifted offsets away from the snapshot; taking the first occurrence keeps the
                // snapshot's order.
                Matcher matcher3 = COMPILED_PATTERN3.matcher(builder);
                if(matcher3.find())
                {
                    builder.replace(matcher3.start(), matcher3.end(), temp);

                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
           
        }
        return builder;
    }

    /**
     * Loads assets emoticons/1.png to emoticons/66.png into slots 0 to 65.
     */
    private void readEmoticons() {
        emoticons = new Bitmap[NO_OF_EMOTICONS];
        for (short i = 0; i < emoticons.length; i++) {
            emoticons[i] = getImage(((i + 1)) + ".png");
        }
    }

    private Bitmap getImage(String path) {

        AssetManager mngr = getAssets();
        InputStream in = null;

        try {
            in = mngr.open("emoticons/" + path);

        } catch (Exception e) {
            if(logCofigured)
            {
                LogEncryption.logChecker(e,logCofigured,log);
            }

            e.printStackTrace();
        }

        final Bitmap temp = BitmapFactory.decodeStream(in, null, null);
        // Closing is skipped when the asset could not be opened and in is still null.
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return temp;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// No menu is inflated, so no option items are added.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Up navigation closes the screen; action_settings is consumed without doing anything.
		int id = item.getItemId();

		if (id == R.id.action_settings)
			return true;

		else if (id == android.R.id.home) {
			finish();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Logs the exception; a log file above 10,000,000 bytes is emptied first.
	 */
	public static void logChecker(Exception e1) {
        try {
            String FILE_PATH = Environment.getExternalStorageDirectory()
                    + File.separator + "Tello" + File.separator + "logs"
                    + File.separator + "TelloLog.txt";

            File file = new File(FILE_PATH);
            if (file.exists()) {
                if (file.length() > 10000000L) {
                    // Opening a PrintWriter on the file truncates it, so an oversized log restarts
                    // empty before the exception is written.
                    PrintWriter writer = new PrintWriter(file);
                    writer.print("");
                    writer.close();

                }
            }
            // When log4j was never configured, log is null; the resulting exception is caught
            // below and only printed.
            log.error(e1, e1);
        } catch (Exception e) {
            e.printStackTrace();
            if (logCofigured) {
                log.error(e, e);
            }
        }
    }

}
