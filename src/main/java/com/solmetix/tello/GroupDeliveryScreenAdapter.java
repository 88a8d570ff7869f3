/*
 * Adapter that draws one row per report group handed in by GroupDeliveryScreen, each with a status
 * icon and one sub-row per contact id filled from the contacts database. Rows and contact lookups
 * are redone on every getView call, so each redraw reflects the current database. refill swaps the
 * held list's contents in place so the screen can update an adapter already attached to its list
 * view.
 */
package com.solmetix.tello;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.ReportCountObject;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GroupDeliveryScreenAdapter extends BaseAdapter {

    private String searchString = "";
    private Context context;
    private static Logger log;
    private static boolean logCofigured = false;
    /**
     * The caller's list object itself, not a copy; refill empties and refills it.
     */
    private List<ReportCountObject> listPhonebook;
    /**
     * Copy taken at construction; refill does not update it.
     */
    private ArrayList<ReportCountObject> tempListContacts;
    /**
     * Static and shared by all instances; getView sets it true on every call because it always
     * inflates.
     */
    private static boolean checker = false;
    private dbAdapter database;

    public GroupDeliveryScreenAdapter(Context ctx,
                               List<ReportCountObject> listPhonebook) {

        this.context = ctx;

        this.listPhonebook = listPhonebook;
        tempListContacts = new ArrayList<ReportCountObject>();
        tempListContacts.addAll(listPhonebook);
        database = dbObject.dbConnection(ctx);
        try {
            log = Log4jConfiguration.configureLog4j(GroupDeliveryScreenAdapter.class);
            logCofigured = true;
        } catch (Exception e) {
            logCofigured = false;
        }
    }

    public int getCount() {
        return listPhonebook.size();
    }

    public Object getItem(int position) {
        return listPhonebook.get(position);
    }

    public long getItemId(int position) {
        return position;
    }


    /**
     * Builds the row with title and icon from the group type, then appends a contact sub-row to
     * the main layout for each contact id. convertView is not reused.
     */
    public View getView(final int position, View convertView,
                        ViewGroup viewGroup) {
        // Each row is inflated afresh, so its contact sub-rows always match the current report.
        View entries = null;
        ReportCountObject entry = listPhonebook.get(position);
        checker = false;
        if (entries == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            entries = inflater.inflate(R.layout.delivery_report_adapter, null);
            checker = true;
        }
        LinearLayout mainl = (LinearLayout) entries
                .findViewById(R.id.delivery_report_adapter_mainl);

        TextView title = (TextView) entries
                .findViewById(R.id.delivery_report_title);
        ImageView im=(ImageView) entries
                .findViewById(R.id.delivery_report_image);
        title.setText(entry.getType());
        // Icon by type: Pending tick, Delivered doubletick, Read wdoubletick; any other type keeps
        // the layout's image.
        if(entry.getType().equals("Pending"))
        {
            im.setImageResource(R.drawable.tick);
        }
        else if(entry.getType().equals("Delivered"))
        {
            im.setImageResource(R.drawable.doubletick);
        }
        else if(entry.getType().equals("Read"))
        {
            im.setImageResource(R.drawable.wdoubletick);
        }

        for(int i=0;i<entry.getContactIds().size();i++)
        {

            if (checker) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                View entrie = inflater.inflate(R.layout.group_forward_adapter, null,false);
                // One database query per contact on every draw; name, number and thumbnail come
                // from that contact.
                Contact contact=database.getContactFromId(entry.getContactIds().get(i));

                TextView tvContact = (TextView) entrie.findViewById(R.id.item111);
                tvContact.setText(contact.getName());
                TextView tvPhone = (TextView) entrie.findViewById(R.id.item112);

                tvPhone.setText(contact.getNumber());

                byte[] thumbnailByte= contact.getThumbnail();

                try {
                    ImageView thumbnail=(ImageView)entrie.findViewById(R.id.icon);
                    // Falls back to the person drawable when there are no thumbnail bytes or they
                    // do not decode.
                    if (thumbnailByte != null) {

                        Bitmap ThumbnailBitmap = BitmapFactory
                                .decodeByteArray(thumbnailByte, 0,
                                        thumbnailByte.length);
                        if (ThumbnailBitmap != null) {
                            thumbnail.setImageBitmap(ThumbnailBitmap);
                        } else {
                            thumbnail.setImageResource(R.drawable.person);
                        }
                    } else {
                        thumbnail.setImageResource(R.drawable.person);
                    }


                } catch (Exception e) {

                    e.printStackTrace();
                    if(logCofigured)
                    {
                        LogEncryption.logChecker(e,logCofigured,log);
                    }

                }
                catch (OutOfMemoryError e)
                {
                    // An OutOfMemoryError is not an Exception, so it lands here instead; the
                    // sub-row is still added without the bitmap.
                    e.printStackTrace();
                    if(logCofigured)
                    {
                       log.error(e,e);
                    }


                }
                mainl.addView(entrie);

            }
        }
        return entries;
    }


    private void showDialog(final ReportCountObject entry) {

    }

    /**
     * Replaces contents rather than the reference, emptying the held list first, so passing the
     * same list object leaves it empty. It does not notify observers; the caller redraws.
     */
    public void refill(List<ReportCountObject> listOfcontacts) {

        listPhonebook.clear();

        listPhonebook.addAll(listOfcontacts);
    }
    /**
     * Logs the exception; a log file above 10,000,000 bytes is emptied first.
     */
    public static void logChecker(Exception e1)
    {
        try
        {
            String FILE_PATH =Environment.getExternalStorageDirectory() + File.separator + "Tello" + File.separator + "logs" + File.separator + "TelloLog.txt" ;

            File file = new File(FILE_PATH);
            if(file.exists())
            {
                if(file.length()>10000000L)
                {
                    // Opening a PrintWriter on the file truncates it, so a log above 10,000,000
                    // bytes restarts empty before the exception is logged.
                    PrintWriter writer = new PrintWriter(file);
                    writer.print("");
                    writer.close();

                }
            }
            // When log4j was never configured here, log is null; the catch then only prints the
            // stack trace.
            log.error(e1,e1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            if(logCofigured)
            {
                log.error(e,e);
            }

        }
    }
}
