/*
 * Shows and updates the PIN and hidden-chat settings for the account whose number is stored under
 * "fromNumber" in shared preferences. The stored PIN (an MD5 hex digest) and the chat status
 * ("open" or "close") come from the database, and refresh() rereads both and sets each
 * preference's title, enabled and checked state. One PIN dialog serves three flows: setting a PIN
 * with the confirm field shown, and hiding or opening chats with it hidden. A second dialog resets
 * the PIN. Button handlers are attached after each show() so that a failed check leaves the dialog
 * open.
 */
package com.solmetix.tello;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * This class shows the Security settings screen, used to set or reset the PIN code and to
 * hide or open hidden chats.
 */

public class Security extends PreferenceActivity {

    /**
     * Reassigned from dbObject.dbConnection in several methods; the hide and open handlers read it
     * as last set by onCreate or refresh.
     */
    private static dbAdapter database;
    /**
     * Supplies the "fromNumber" key that selects whose PIN and chat status are read and written
     * throughout.
     */
    public static SharedPreferences savedValues;
    public static CheckBoxPreference prefhidechat;
    public static CheckBoxPreference prefopenchat;
    public static Preference prefPincode;
    /**
     * Holds the stored PIN digest; null or empty means no PIN has been set.
     */
    public String pincode = null;
    /**
     * Expected to be "open" or "close", the only values the hide and open handlers write and the
     * only ones refresh branches on.
     */
    public String chatstatus = null;

    /**
     * Shared by the set, hide and open flows, so each handler clears it before the dialog closes.
     */
    public EditText pincodeText;
    public EditText confirmPincode;
    /**
     * Made visible only when a new PIN is set; hidden when a PIN is only checked.
     */
    public LinearLayout confirmPincodeLayout;
    /**
     * Built once in onCreate and shown again for each flow, with new button handlers each time.
     */
    AlertDialog.Builder builder;
    AlertDialog dialog;
    AlertDialog.Builder resetBuilder;
    AlertDialog resetDialog;
    public TextView resetPincodeText;
    public boolean hide = false;
    public boolean open = false;
    /**
     * Guards every use of log; stays false when Log4j configuration throws.
     */
    public static boolean logCofigured = false;
    public static Logger log;


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findPreference, which only finds preferences already loaded from this
        // XML.
        addPreferencesFromResource(R.xml.securitysetting);

        try {
            log = Log4jConfiguration.configureLog4j(Security.class);
            logCofigured = true;
        } catch (Exception e) {
            logCofigured = false;
        }

        String preferences = getString(R.string.preferences);
        savedValues = this.getSharedPreferences(preferences, Context.MODE_PRIVATE);

        // On API levels above 9 the handle is replaced by one opened in multi-process mode, so
        // values written by other processes are reloaded.
        if (Build.VERSION.SDK_INT > 9) {
            savedValues = this.getSharedPreferences(preferences, MODE_MULTI_PROCESS);
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        BitmapDrawable bg = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.actionbar));
        bg.setTileModeX(android.graphics.Shader.TileMode.REPEAT);
        // The background comes from ActionBarColor; the up arrow enabled above is handled in
        // onOptionsItemSelected.
        actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
        actionBar.setIcon(R.drawable.notify_logo);

        database = dbObject.dbConnection(getApplicationContext());
        pincode = database.getPinCode(savedValues.getString("fromNumber", ""));
        chatstatus = database.getChatStatus(savedValues.getString("fromNumber", ""));

        prefPincode = (Preference) findPreference("prefPincode");
        prefhidechat = (CheckBoxPreference) findPreference("prefhidechat");
        prefopenchat = (CheckBoxPreference) findPreference("prefopenchat");

        // Runs before any listener is attached, so the screen starts in the state the database
        // describes.
        refresh();

        // Returning true lets the preference keep the new value after refresh has rebuilt the
        // screen.
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                refresh();
                return true;
            }
        };

        // refresh runs before the new value is stored, so it reflects the database. Only checking
        // the box opens the PIN prompt, and that prompt's Cancel button unchecks it again.
        Preference.OnPreferenceChangeListener listenerHiddenChat = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                refresh();

                // A CheckBoxPreference passes a Boolean, so its text parses back to true or false.
                boolean checkable = Boolean.valueOf(newValue.toString());

                if (checkable) {
                    //open hidechat dialog
                    prefHideChatOnClick();
                }

                return true;
            }
        };

        Preference.OnPreferenceChangeListener listenerOpenChat = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                refresh();

                boolean checkable = Boolean.valueOf(newValue.toString());

                if (checkable) {
                    //open openchat dialog
                    prefOpenChatOnClick();
                }
                return true;
            }
        };
        prefPincode.setOnPreferenceChangeListener(listener);
        prefhidechat.setOnPreferenceChangeListener(listenerHiddenChat);
        prefopenchat.setOnPreferenceChangeListener(listenerOpenChat);
        // The title serves as state: refresh sets it to reset_pin whenever a PIN exists, so a
        // click opens either the reset dialog or the set-PIN dialog.
        prefPincode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (prefPincode.getTitle().equals(getResources().getString(R.string.reset_pin))) {
                    prefResetPincodeOnClick();
                } else {
                    prefPincodeOnClick();
                }
                return true;
            }
        });

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                }
            }
        };
        LayoutInflater factory = getLayoutInflater();
        // Inflated once, so the EditText contents survive between shows of the dialog.
        final View dialogView = factory.inflate(R.layout.activity_security_pincode, null);

        pincodeText = (EditText) dialogView.findViewById(R.id.pincode_edit);
        confirmPincode = (EditText) dialogView.findViewById(R.id.confirm_pincode_edit);
        confirmPincodeLayout = (LinearLayout) dialogView.findViewById(R.id.confirm_pincode_l);

        // The placeholder listener gives the buttons their labels; the real handling is set on the
        // Button views after show().
        builder = new AlertDialog.Builder(this);
        builder.setView(dialogView)
                .setTitle("PIN code")
                .setPositiveButton("Submit", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener);
        dialog = builder.create();

        initializeResetDialog();
    }

    /**
     * Builds the reset confirmation dialog with the same pattern: a placeholder listener now, real
     * handlers once it is shown.
     */
    public void initializeResetDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                }
            }
        };
        LayoutInflater factory = getLayoutInflater();
        final View dialogView = factory.inflate(R.layout.resetpin_dialog, null);

        resetPincodeText = (TextView) dialogView.findViewById(R.id.text_forget_pin);

        resetBuilder = new AlertDialog.Builder(this);
        resetBuilder.setView(dialogView)
                .setTitle("Reset PIN code")
                .setPositiveButton("Reset", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener);
        resetDialog = resetBuilder.create();
    }

    /**
     * show() must come first because getButton returns the dialog's buttons only after it has been
     * shown. The handler replaces the default one, so the dialog stays open if the reset throws.
     */
    protected void prefResetPincodeOnClick() {
        resetDialog.show();
        Button theButton = resetDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                try {
                    database = dbObject.dbConnection(getApplicationContext());
                    // Hidden chats are deleted before the PIN is cleared. With an empty PIN,
                    // refresh disables both chat checkboxes.
                    database.deleteHiddenChat();

                    database.savePinCode("", savedValues.getString("fromNumber", ""));

                    BaseActivity.refreshMenu();
                    // Writes false under the PIN preference's own key, undoing the true written
                    // when a PIN is set.
                    prefPincode.getEditor().putBoolean(prefPincode.getKey(), false).commit();
                    refresh();

                    resetDialog.dismiss();
                } catch (Exception e) {
                    // On failure the dialog stays open. Log4j output happens only in debug mode.
                    Log.e("Delete Messages", e.toString());

                    if (logCofigured && MessageReceivingService.debugMode) {
                        log.error(e, e);
                    }
                }
                if (wantToCloseDialog)
                    resetDialog.dismiss();
            }
        });
        Button theButton2 = resetDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        theButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = true;
                if (wantToCloseDialog)
                    resetDialog.dismiss();
            }
        });
    }

    /**
     * Rereads the PIN and chat status, then sets the three preferences. Example: with a PIN and
     * status "open", the title becomes reset_pin, hide is enabled and unchecked, and open is
     * disabled. With status "close" the two checkboxes swap roles. Any other status leaves them
     * unchanged, and without a PIN only the PIN entry stays enabled.
     */
    public void refresh() {
        database = dbObject.dbConnection(getApplicationContext());
        pincode = database.getPinCode(savedValues.getString("fromNumber", ""));
        chatstatus = database.getChatStatus(savedValues.getString("fromNumber", ""));
        if (pincode != null && !pincode.equals("")) {
            if (chatstatus.equals("open")) {
                prefPincode.setTitle(getResources().getString(R.string.reset_pin));
                prefPincode.setSummary(getResources().getString(R.string.reset_pin));
                prefPincode.setEnabled(true);
                prefopenchat.setEnabled(false);
                prefhidechat.setEnabled(true);
                prefhidechat.setChecked(false);
            } else if (chatstatus.equals("close")) {
                prefPincode.setTitle(getResources().getString(R.string.reset_pin));
                prefPincode.setSummary(getResources().getString(R.string.reset_pin));
                prefPincode.setEnabled(true);
                prefhidechat.setEnabled(false);
                prefopenchat.setEnabled(true);
                prefopenchat.setChecked(false);
            }
        } else {
            prefPincode.setTitle(getResources().getString(R.string.pref_pin_code));
            prefPincode.setSummary(getResources().getString(R.string.pref_pin_code_summary));
            prefPincode.setEnabled(true);
            prefhidechat.setEnabled(false);
            prefopenchat.setEnabled(false);
        }
    }

    /**
     * Stores only the digest from getDigest. Errors are printed and logged, not rethrown, so the
     * caller continues as if the save succeeded.
     */
    public void savePinCode(String pinCode, String number) {
        try {

            database = dbObject.dbConnection(getApplicationContext());

            String digest = getDigest(pinCode);

            database.savePinCode(digest, number);

        } catch (Exception e) {
            e.printStackTrace();
            if (logCofigured) {
                log.error(e, e);
            }
        }
    }

    /**
     * Shows the confirm field for entering a new PIN twice. Only length and equality are checked
     * here; the dialog closes only after a successful save.
     */
    public void prefPincodeOnClick() {
        dialog.show();
        confirmPincodeLayout.setVisibility(View.VISIBLE);
        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                try {
                    String pinCode = pincodeText.getText().toString();
                    String conString = confirmPincode.getText().toString();

                    // The first field's error is set or cleared on every submit, so it always
                    // reflects the current entry, even when the confirm check fails.
                    if (pinCode.length() != 4) {
                        pincodeText.setError("Length should be 4-digits");
                    } else {
                        pincodeText.setError(null);
                    }

                    // The check needs both fields equal and four characters long. For example,
                    // "1234" and "1234" saves the PIN.
                    if (conString.equals(pinCode) && pinCode.length() == 4) {

                        confirmPincode.setError(null);
                        pincodeText.setError(null);
                        savePinCode(pinCode, savedValues.getString("fromNumber", ""));
                        BaseActivity.refreshMenu();
                        // The preference key is set to true, and both fields are cleared before
                        // the dialog is dismissed, so the next flow starts empty.
                        prefPincode.getEditor().putBoolean(prefPincode.getKey(), true).commit();
                        pincodeText.setText("");
                        confirmPincode.setText("");
                        refresh();
                        dialog.dismiss();
                    } else {
                        // Mismatch example: PIN "1234" with confirm "12" gives the length message,
                        // while confirm "1243" gives "Pin Code doesn't match". PIN "12" with
                        // confirm "12" also lands here with the length message.
                        if (conString.length() != 4) {
                            confirmPincode.setError("Length should be 4-digits");
                        } else {
                            confirmPincode.setError("Pin Code doesn't match");
                        }
                    }

                } catch (Exception e) {
                    Log.e("Delete Messages", e.toString());

                    if (logCofigured && MessageReceivingService.debugMode) {
                        log.error(e, e);
                    }
                }
                if (wantToCloseDialog) {
                    pincodeText.setText("");
                    confirmPincode.setText("");
                    dialog.dismiss();
                }
            }
        });
        Button theButton2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        theButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = true;
                pincodeText.setText("");
                confirmPincode.setText("");
                if (wantToCloseDialog)
                    dialog.dismiss();
            }
        });
    }

    /**
     * Asks for the existing PIN with the confirm field hidden. A matching entry sets the chat
     * status to "close"; a wrong one leaves the dialog open with an error.
     */
    public void prefHideChatOnClick() {
        dialog.show();
        confirmPincodeLayout.setVisibility(View.GONE);
        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                try {
                    String pinCode = pincodeText.getText().toString();
                    // The entry is hashed the same way as when it was saved, so the two digest
                    // strings can be compared directly.
                    String digest = getDigest(pinCode);

                    String realPin = database.getPinCode(savedValues.getString("fromNumber", ""));

                    if (digest.equals(realPin)) {
                        // refresh maps "close" to hide disabled and open enabled.
                        database.saveChatStatus("close", savedValues.getString("fromNumber", ""));
                        BaseActivity.refreshMenu();
                        pincodeText.setText("");
                        refresh();
                        dialog.dismiss();
                    } else {
                        pincodeText.setError("Pin Code doesn't match");
                    }
                } catch (Exception e) {
                    Log.e("Delete Messages", e.toString());

                    if (logCofigured && MessageReceivingService.debugMode) {
                        log.error(e, e);
                    }
                }
                if (wantToCloseDialog) {
                    pincodeText.setText("");
                    dialog.dismiss();
                }
            }
        });
        Button theButton2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        theButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = true;
                // Unchecks the box whose checking started this prompt, so a cancelled prompt
                // leaves the setting unchanged.
                prefhidechat.setChecked(false);
                pincodeText.setText("");
                if (wantToCloseDialog)
                    dialog.dismiss();
            }
        });
    }

    /**
     * Mirror of prefHideChatOnClick: a matching PIN sets the status to "open", and Cancel unchecks
     * the open-chat box.
     */
    public void prefOpenChatOnClick() {
        dialog.show();
        confirmPincodeLayout.setVisibility(View.GONE);
        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                try {
                    String pinCode = pincodeText.getText().toString();
                    String digest = getDigest(pinCode);

                    String realPin = database.getPinCode(savedValues.getString("fromNumber", ""));

                    if (digest.equals(realPin)) {
                        // refresh maps "open" to open disabled and hide enabled.
                        database.saveChatStatus("open", savedValues.getString("fromNumber", ""));
                        BaseActivity.refreshMenu();
                        pincodeText.setText("");
                        refresh();
                        dialog.dismiss();
                    } else {
                        pincodeText.setError("Pin Code doesn't match");
                    }
                } catch (Exception e) {
                    Log.e("Delete Messages", e.toString());

                    if (logCofigured && MessageReceivingService.debugMode) {
                        log.error(e, e);
                    }
                }
                if (wantToCloseDialog) {
                    pincodeText.setText("");
                    dialog.dismiss();
                }
            }
        });
        Button theButton2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        theButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = true;
                prefopenchat.setChecked(false);
                pincodeText.setText("");
                if (wantToCloseDialog)
                    dialog.dismiss();
            }
        });
    }

    /**
     * Generates the MD5 hash of a String as hex digits (without zero padding).
     *
     * @param input the String to hash
     * @return the hashed PIN code, or an empty string if MD5 is not available.
     */
    private String getDigest(String input) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // String.getBytes uses the platform default charset.
            m.update(input.getBytes());
            byte[] digest = m.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Each byte is masked to 0–255 before conversion. For example, byte -1 gives 255,
                // which is "ff", while byte 10 gives "a". The digest length therefore varies, but
                // saving and checking use this same function, so the results still match.
                hexString.append(Integer.toHexString(0xFF & digest[i]));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu has no entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no effect. Home, the up arrow enabled in onCreate,
        // closes this screen.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
