/*
 * Runs the group chat screen: onCreate resolves the group from the intent, finds or creates its
 * chat row, wires the list and send button, then sends anything passed in. send writes the message
 * and a report row per member to the database first, refreshes the list, and leaves copying, S3
 * upload and SNS publish to a background SendToGroup, whose completion reloads the list through
 * the static refreshWithoutPositionChange. That static entry reaches the screen only through the
 * active field, set in onResume and cleared in onPause, so background reloads land only while it
 * is in front. GroupMessageAdapter draws rows and starts downloads of received media still named
 * by S3 keys.
 */
package com.solmetix.tello.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solmetix.tello.GroupDeliveryScreen;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.R;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Group;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.helper.StateMachine;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.networkoperations.GetAudioOperationWithGroup;
import com.solmetix.tello.networkoperations.GetFileOperationWithGroup;
import com.solmetix.tello.networkoperations.GetLocationOperationWithGroup;
import com.solmetix.tello.networkoperations.GetPictureOperationWithGroup;
import com.solmetix.tello.networkoperations.GetVideoOperationWithGroup;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Group chat: shows the messages of one group (extra "groupname" = canonical name = SNS topic
 * name) and publishes new ones to the group topic as {groupname, message, servermessageid}; a
 * media message also carries the S3 key of its file under "image", "video", "audio" or "file"
 * (key = own number + "/" + file name, so received copies start with "+"). Each sent message gets
 * a "pending" report row per member; reading the chat publishes {fromnumber, groupname}.
 * While in front the state machine is 5, so GCMService hands new group messages to this screen.
 */
public class GroupScreen extends ActionBarActivity {

    /** Canonical name of the open group, compared by GCMService with a packet's groupname. */
    public static String toNumber = "";
    /**
     * The resumed instance, or null; read on the main thread by refreshWithoutPositionChange.
     */
    private static GroupScreen active;
    /**
     * Static so the static nested SendToGroup and GroupMessageAdapter can log; each onCreate
     * resets both.
     */
    public static Logger log;
    public static boolean logCofigured = false;
    private dbAdapter d;
    private SharedPreferences savedValues;
    private Group group;
    /**
     * Row id of this group's chat; getChatIdFromGroup gives 0 when none exists yet.
     */
    private int chatId;
    private ListView list;
    private EditText input;
    private GroupMessageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_screen);
        // Reset first so a failed configuration leaves the flag false.
        logCofigured = false;
        try {
            log = Log4jConfiguration.configureLog4j(GroupScreen.class);
            logCofigured = true;
        } catch (Exception e) {
            logCofigured = false;
        }
        String preferences = getString(R.string.preferences);
        savedValues = getSharedPreferences(preferences, MODE_PRIVATE);
        // Above SDK 9 the preferences are reopened in multi-process mode so values written by
        // another process are read again; the first result is replaced.
        if (Build.VERSION.SDK_INT > 9) {
            savedValues = getSharedPreferences(preferences, MODE_MULTI_PROCESS);
        }
        d = dbObject.dbConnection(getApplicationContext());
        group = d.getGroupFromCanonicalName(getIntent().getStringExtra("groupname"));
        toNumber = group.getCanonicalName();
        chatId = d.getChatIdFromGroup(group.getId());
        // Creating the chat here means send and refresh always have a chat id to work with.
        if (chatId == 0) {
            chatId = d.newGroupChat(group.getId());
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
        actionBar.setTitle(group.getName());
        // The group picture path is stored under the canonical name; a missing entry gives "",
        // which decodes to null, so the default logo is shown.
        Bitmap picture = BitmapFactory.decodeFile(savedValues.getString(toNumber, ""));
        if (picture != null) {
            actionBar.setIcon(new BitmapDrawable(getResources(), picture));
        } else {
            actionBar.setIcon(R.drawable.notify_logo);
        }

        list = (ListView) findViewById(R.id.group_screen_list);
        input = (EditText) findViewById(R.id.group_screen_input);
        // Starts empty; the refresh in onResume fills it.
        adapter = new GroupMessageAdapter(this, new ArrayList<Message>());
        list.setAdapter(adapter);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Message m = adapter.getItem(position);
                // Only sent rows open the delivery screen, keyed by server message id; returning
                // false leaves other long presses unhandled.
                if (!m.getType().equals("sent")) {
                    return false;
                }
                Intent i = new Intent(GroupScreen.this, GroupDeliveryScreen.class);
                i.putExtra("message", m.getServerMessageId());
                startActivity(i);
                return true;
            }
        });
        findViewById(R.id.group_screen_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is ignored and the field keeps its text.
                String text = input.getText().toString().trim();
                if (text.length() > 0) {
                    input.setText("");
                    send(text, null, null);
                }
            }
        });
        // Runs once, with the launching intent, after the list and group are ready.
        forward(getIntent());
    }

    /** Sends what the starter passed on: forwarded text ("messages") or shared content. */
    private void forward(Intent i) {
        // Forwarded text and an attachment are independent: an intent carrying both sends two
        // messages.
        String messages = i.getStringExtra("messages");
        if (messages != null && messages.length() > 0) {
            send(messages, null, null);
        }
        if (!i.getBooleanExtra("attachment", false)) {
            return;
        }
        String type = i.getStringExtra("type");
        // TEXT sends the shared text as a plain message; any other type needs a data Uri, which
        // becomes the media source.
        if ("TEXT".equals(type)) {
            CharSequence text = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                send(text.toString(), null, null);
            }
        } else if (type != null && i.getData() != null) {
            send(null, type, i.getData());
        }
    }

    /**
     * Saves a sent row as pending with a pending report row for every other member, then uploads
     * (media) and publishes in the background; a published message becomes "server".
     * Media types: IMAGE, VIDEO, AUDIO, anything else is sent as a file.
     */
    private void send(String text, String type, Uri source) {
        try {
            String own = savedValues.getString("fromNumber", "");
            // With time 1700000000000 and own number "+12 34", non-digits are stripped, giving
            // "1700000000000+1234"; the "+" separator lets split recover the millis below.
            String smi = System.currentTimeMillis() + "+" + own.replaceAll("[^\\d]", "");
            Map<String, String> packet = new HashMap<String, String>();
            packet.put("groupname", group.getCanonicalName());
            packet.put("servermessageid", smi);
            String image = "", video = "", audio = "", file = "", path = null, key = null;
            if (type == null) {
                packet.put("message", text);
            } else {
                // E.g. "1700000000000_photo.jpg": the millis prefix keeps names apart when the
                // same file is sent again at another moment.
                String name = smi.split("\\+")[0] + "_" + new File(source.getPath()).getName();
                String folder, field;
                if (type.equals("IMAGE")) {
                    folder = "Tello Images"; field = "image"; text = "Image";
                } else if (type.equals("VIDEO")) {
                    folder = "Tello Video"; field = "video"; text = "Video";
                } else if (type.equals("AUDIO")) {
                    folder = "Tello Audio"; field = "audio"; text = "Audio";
                } else {
                    folder = "Tello Files"; field = "file"; text = "File";
                }
                // Files go to Tello/<folder> on external storage; mkdirs does nothing if the
                // folder exists.
                File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Tello" + File.separator + folder);
                dir.mkdirs();
                path = new File(dir, name).getAbsolutePath();
                // E.g. "+12 34/1700000000000_photo.jpg"; the same key goes into the packet and the
                // saved row.
                key = own + "/" + name;
                // Only the column matching the type gets the local path; the others are saved as
                // "".
                if (field.equals("image")) image = path;
                else if (field.equals("video")) video = path;
                else if (field.equals("audio")) audio = path;
                else file = path;
                // The message text becomes the type label, so both the list row and the packet
                // show e.g. "Image".
                packet.put("message", text);
                packet.put(field, key);
            }
            // For media, uploading status "true" marks the upload in progress until SendToGroup
            // clears it; text messages store "" for both status and key.
            int rowId = d.saveMessage(chatId, "sent", "pending", text, group.getId(), image, audio, video, file,
                    key == null ? "" : "true", smi, key == null ? "" : key);
            List<Integer> members = d.getMemberIds(group.getId());
            // Integer.valueOf selects remove(Object), so the sender's own id is dropped by value;
            // a plain int would remove by index.
            members.remove(Integer.valueOf(d.getIdFromNumber(own)));
            d.insertGroupReport(members, chatId, smi, group.getId());
            d.addChatTimestamp(chatId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // The pending row is shown and scrolled to before any network work starts.
            refresh(false);
            // rowId lets the task update exactly this row once publishing succeeds.
            new SendToGroup(getApplicationContext(), group.getGroupArn(), packet, rowId, source, path, key)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // Failures before the task starts are only logged; the user sees nothing.
            if (logCofigured) {
                LogEncryption.logChecker(e, logCofigured, log);
            }
        }
    }

    /**
     * Reloads the rows (system rows without display text are left out), marks received rows read
     * and, when any were unread, tells the group {fromnumber: own, groupname}.
     */
    private void refresh(boolean keepPosition) {
        // Scroll position and the top child's offset are captured before refill so keepPosition
        // can restore them.
        int first = list.getFirstVisiblePosition();
        View top = list.getChildAt(0);
        List<Message> rows = new ArrayList<Message>();
        boolean unread = false;
        for (Message m : d.getAllMessages(chatId)) {
            // Received unread rows are marked read while reloading; the single flag leads to one
            // read notice per refresh, not one per message.
            if (m.getType().equals("received") && "unread".equals(m.getStatus())) {
                d.updateMsg(m.getId());
                unread = true;
            }
            // System rows appear only when they carry status text, which the adapter shows as
            // their body.
            if (!m.getType().equals("extra") || (m.getUploadingStatus() != null && m.getUploadingStatus().length() > 0)) {
                rows.add(m);
            }
        }
        adapter.refill(rows);
        // Background reloads keep the reader's place; user actions and resume jump to the newest
        // row.
        if (keepPosition) {
            list.setSelectionFromTop(first, top == null ? 0 : top.getTop());
        } else {
            list.setSelection(rows.size() - 1);
        }
        if (unread) {
            Map<String, String> packet = new HashMap<String, String>();
            packet.put("fromnumber", savedValues.getString("fromNumber", ""));
            packet.put("groupname", group.getCanonicalName());
            // rowId 0 with no key makes the task skip the copy and upload and touch no row; it
            // only publishes.
            new SendToGroup(getApplicationContext(), group.getGroupArn(), packet, 0, null, null, null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the reload so refreshes from finishing tasks reach this instance.
        active = this;
        toNumber = group.getCanonicalName();
        StateMachine.setCurrentstate(StateMachine.GROUP_RUNNING_RECEIVED_FROM_ACTIVE);
        refresh(false);
    }

    @Override
    protected void onPause() {
        // The state is switched before active is cleared, so GCMService stops handing messages
        // here.
        StateMachine.setCurrentstate(StateMachine.GROUP_RUNNING_RECEIVED_FROM_NOT_ACTIVE);
        active = null;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.group_members, 1, "Members");
        menu.add(Menu.NONE, R.id.group_add_members, 2, "Add Members");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.group_members) {
            // The dialog title carries the count, e.g. "Team (4)".
            List<Contact> members = d.getContactsForGroup(group.getId());
            ListView view = new ListView(this);
            view.setAdapter(new GroupContacts(this, members, group));
            new AlertDialog.Builder(this).setTitle(group.getName() + " (" + members.size() + ")")
                    .setView(view).setPositiveButton("Ok", null).show();
            return true;
        } else if (item.getItemId() == R.id.group_add_members) {
            Intent i = new Intent(this, AddMoreMembers.class);
            i.putExtra("groupName", group.getCanonicalName());
            startActivity(i);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Home simply finishes the screen, returning to whatever started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Runs r on the main thread. */
    public static void runOnUI(Runnable r) {
        // Posts r to the main looper, so it runs later, never inside this call.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Reloads the open group chat keeping the scroll position; nothing when it is not open. */
    public static void refreshWithoutPositionChange(Context context) {
        // Off the main thread the call reposts itself to the main thread; context is unused, so
        // null is passed. On the main thread it does nothing unless a screen is resumed.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUI(new Runnable() {
                @Override
                public void run() {
                    refreshWithoutPositionChange(null);
                }
            });
        } else if (active != null) {
            active.refresh(true);
        }
    }

    /**
     * Runs the task on the shared thread pool so several transfers can proceed at once.
     */
    private static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /** Copies shared content (media), uploads it to S3, publishes the packet, marks the row "server". */
    private static class SendToGroup extends AsyncTask<Void, Void, Void> {
        /**
         * send passes the application context, so the task holds no reference to the activity.
         */
        private final Context context;
        private final String arn, path, key;
        private final Map<String, String> packet;
        private final int rowId;
        private final Uri source;

        SendToGroup(Context context, String arn, Map<String, String> packet, int rowId, Uri source, String path, String key) {
            this.context = context;
            this.arn = arn;
            this.packet = packet;
            this.rowId = rowId;
            this.source = source;
            this.path = path;
            this.key = key;
        }

        @Override
        protected Void doInBackground(Void... params) {
            dbAdapter d = dbObject.dbConnection(context);
            try {
                // key is set only for media: the content is copied in 4 KB chunks to the local
                // path, both streams closed in finally even on failure.
                if (key != null) {
                    InputStream in = context.getContentResolver().openInputStream(source);
                    try {
                        OutputStream out = new FileOutputStream(path);
                        try {
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                    // A non-empty result counts as uploaded; the row's uploading status is cleared
                    // either way, and a failed upload stops before publishing, leaving the row
                    // pending.
                    boolean uploaded = new AmazonS3ClientWrapper(context).putObjectOnS3(key, path).length() > 0;
                    d.updateUploadingStatusMsgGroup(rowId, "");
                    if (!uploaded) {
                        return null;
                    }
                }
                // The row's status is advanced only for a non-null publish result and a real row;
                // read notices pass 0 and touch no row.
                if (new AmazonSNSClientWrapper(context).publish(arn, new Gson().toJson(packet)) != null && rowId != 0) {
                    d.updateStatusToDeliveredGroup(rowId);
                }
            } catch (Exception e) {
                if (logCofigured) {
                    LogEncryption.logChecker(e, logCofigured, log);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread and reloads only if a group screen is resumed at that
            // moment.
            refreshWithoutPositionChange(context);
        }
    }

    /**
     * Rows of the group chat: sent on the right with a status icon, received on the left with the
     * sender's name, system rows ("extra") centred. A received file whose path still starts with
     * "+" (an S3 key) is downloaded once by the matching Get*OperationWithGroup.
     */
    static class GroupMessageAdapter extends BaseAdapter {
        private final Context context;
        /**
         * The list given at construction, cleared and refilled in place by refill.
         */
        private final List<Message> rows;
        private final dbAdapter d;

        GroupMessageAdapter(Context context, List<Message> rows) {
            this.context = context;
            this.rows = rows;
            this.d = dbObject.dbConnection(context);
        }

        public void refill(List<Message> messages) {
            rows.clear();
            rows.addAll(messages);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Message getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the database row id, so ids stay stable across refills.
            return rows.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.group_screen_row, parent, false);
            Message m = rows.get(position);
            LinearLayout main = (LinearLayout) view.findViewById(R.id.group_row_main);
            LinearLayout bubble = (LinearLayout) view.findViewById(R.id.group_row_bubble);
            TextView sender = (TextView) view.findViewById(R.id.group_row_sender);
            TextView text = (TextView) view.findViewById(R.id.group_row_text);
            ImageView image = (ImageView) view.findViewById(R.id.group_row_image);
            TextView time = (TextView) view.findViewById(R.id.group_row_time);
            ImageView status = (ImageView) view.findViewById(R.id.group_row_status);
            String stamp = m.getTimestamp() == null ? "" : m.getTimestamp();
            // Characters 11 to 16 of a "yyyy-MM-dd HH:mm:ss" stamp are HH:mm; a shorter stamp is
            // shown whole.
            time.setText(stamp.length() >= 16 ? stamp.substring(11, 16) : stamp);
            // Views are recycled, so optional parts are hidden first and shown again only when
            // this row needs them.
            image.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
            sender.setVisibility(View.GONE);
            text.setText(m.getMessage());
            // System rows are centred without a bubble, show their status text and skip all media
            // handling.
            if (m.getType().equals("extra")) {
                main.setGravity(Gravity.CENTER_HORIZONTAL);
                bubble.setBackgroundResource(0);
                text.setText(m.getUploadingStatus());
                return view;
            }
            try {
                if (m.getType().equals("sent")) {
                    main.setGravity(Gravity.END);
                    bubble.setBackgroundResource(R.drawable.bubble_green);
                    // pending maps to clock, server to tick, delivered to doubletick and any other
                    // status to wdoubletick; the drawable is looked up by name at run time, so
                    // renaming one makes getIdentifier return 0.
                    String icon = m.getStatus().equals("pending") ? "clock" : m.getStatus().equals("server") ? "tick"
                            : m.getStatus().equals("delivered") ? "doubletick" : "wdoubletick";
                    status.setImageResource(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()));
                    status.setVisibility(View.VISIBLE);
                } else {
                    main.setGravity(Gravity.START);
                    bubble.setBackgroundResource(R.drawable.bubble_yellow);
                    Contact from = d.getContactFromId(m.getContactId());
                    if (from != null) {
                        // The sender's name is shown, or the number when the contact has no name;
                        // an unknown contact shows no sender line.
                        sender.setText(from.getName() != null ? from.getName() : from.getNumber());
                        sender.setVisibility(View.VISIBLE);
                    }
                    // Called on every bind; download itself keeps a row from being started twice.
                    download(m);
                }
                // An image is preferred over a video; a path starting with "+" is still an S3 key,
                // so no preview is drawn until the file arrives.
                String picture = nonEmpty(m.getImage()) ? m.getImage() : m.getVideo();
                if (nonEmpty(picture) && !picture.startsWith("+")) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 4 decodes a quarter of the width and height, a sixteenth of
                    // the pixels.
                    options.inSampleSize = 4;
                    Bitmap bitmap = nonEmpty(m.getImage()) ? BitmapFactory.decodeFile(picture, options)
                            : android.media.ThumbnailUtils.createVideoThumbnail(picture, 1);
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap);
                        image.setVisibility(View.VISIBLE);
                    }
                } else if (nonEmpty(m.getFileUrl()) && !m.getFileUrl().startsWith("+")) {
                    // A downloaded file shows its label and name, e.g. "File:
                    // 1700000000000_report.pdf".
                    text.setText(m.getMessage() + ": " + new File(m.getFileUrl()).getName());
                }
            } catch (Exception e) {
                if (logCofigured) {
                    LogEncryption.logChecker(e, logCofigured, log);
                }
            }
            return view;
        }

        /** Starts the download of a received file still named by its S3 key, unless one runs. */
        private void download(Message m) {
            // "true" means a download for this row object has already been started.
            if ("true".equals(m.getUploadingStatus())) {
                return;
            }
            String id = "" + m.getId();
            if (isS3Key(m.getImage())) {
                executeAsyncTask(new GetPictureOperationWithGroup(context), m.getImage(), id);
            } else if (isS3Key(m.getVideo())) {
                executeAsyncTask(new GetVideoOperationWithGroup(context), m.getVideo(), id);
            } else if (isS3Key(m.getAudio())) {
                executeAsyncTask(new GetAudioOperationWithGroup(context), m.getAudio(), id);
            } else if (isS3Key(m.getFileUrl()) && m.getMessage().equals("location")) {
                executeAsyncTask(new GetLocationOperationWithGroup(context), m.getFileUrl(), id);
            } else if (isS3Key(m.getFileUrl())) {
                executeAsyncTask(new GetFileOperationWithGroup(context), m.getFileUrl(), id);
            } else {
                return;
            }
            // Marked only after a task was started; rows without a key are left unmarked.
            m.setUploadingStatus("true");
        }

        private static boolean isS3Key(String path) {
            // A local path does not start with "+", while a key built from the sender's number
            // does.
            return path != null && path.startsWith("+");
        }

        private static boolean nonEmpty(String s) {
            return s != null && s.length() > 0;
        }
    }
}
