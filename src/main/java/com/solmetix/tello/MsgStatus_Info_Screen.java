/*
 * Shows a message's delivery and read status from the status, msgTime and readTime extras of the
 * launching Intent. onCreate styles the action bar and binds two status images and two date labels
 * to static fields. It then sets icons and dates by status: "delivered" sets the delivered icon
 * and time, and "read" sets both icons and both times. Any other status leaves the icons unset and
 * shows the current time as the delivered date.
 */
package com.solmetix.tello;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetix.tello.helper.ActionBarColor;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MsgStatus_Info_Screen extends ActionBarActivity {

    /**
     * These are static, so each onCreate replaces the values held from the last instance.
     */
    public static TextView dateRead,dateDelivered;
    public static ImageView readStatus,deliveredStatus;
    public static String status,messageTime,readTime;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        drawable.setTileModeX(Shader.TileMode.REPEAT);
        actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
        actionBar.setIcon(R.drawable.notify_logo);

        setContentView(R.layout.msgstatus_info_screen);

        readStatus = (ImageView) findViewById(R.id.mStatusRead);
        deliveredStatus = (ImageView) findViewById(R.id.mStatusDelivered);

        dateRead = (TextView) findViewById(R.id.date1);
        dateDelivered = (TextView) findViewById(R.id.date2);

        intent = getIntent();
        Bundle bundle = intent.getExtras();
        // status must be present, because the equals calls below are made on it and throw
        // NullPointerException on null.
        status = bundle.getString("status");
        messageTime = bundle.getString("msgTime");
        readTime = bundle.getString("readTime");

        // Starts with the current time, which is replaced by messageTime when status is
        // "delivered" or "read".
        dateDelivered.setText(getTime());


        if(status.equals("delivered"))
        {
            deliveredStatus.setBackgroundResource(R.drawable.delivered);
            dateDelivered.setText(messageTime);
        }
        else if(status.equals("read")){
            readStatus.setBackgroundResource(R.drawable.read);
            deliveredStatus.setBackgroundResource(R.drawable.delivered);
            dateRead.setText(readTime);
            dateDelivered.setText(messageTime);
        }

    }


    /**
     * Formats the current moment in the default time zone as yyyy-MM-dd HH:mm:ss, with a 24-hour
     * clock and zero-padded fields.
     */
    public String getTime(){

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }
}
