/*
 * Collects a group name of up to 25 characters, shows how many characters remain, and hands the
 * name to AddParticipants when the Next action is pressed. onCreate sets up the action bar and
 * opens the database connection and shared preferences into static fields. It also configures
 * logging and records the outcome in logCofigured. onOptionsItemSelected stores the name in the
 * static groupName and starts AddParticipants for a result. onActivityResult closes this screen
 * only when that activity returns RESULT_OK, and onStart records this screen as current in
 * ScreenState.
 */
package com.solmetix.tello.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solmetix.tello.R;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.log4j.Log4jConfiguration;

import org.apache.log4j.Logger;

/**
 * Used for create new group
 *
 */
public class NewGroup extends ActionBarActivity {
    private EditText groupNameInput;
    private TextView charCounter;
    /**
     * Static, so it keeps the last name submitted with Next after this screen closes; it is
     * written only in onOptionsItemSelected.
     */
    public static String groupName;
    public static SharedPreferences savedValues;
    public Logger log;
    public static boolean logCofigured;
    public static dbAdapter d;
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to recognise
     * the AddParticipants result.
     */
    private static final int REQUEST_EXIT = 1;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        //adding and configuring toolBar. colors/drawable are set here.
        d = dbObject.dbConnection(getApplicationContext());
        groupNameInput = (EditText) findViewById(R.id.newgroup_name);
        BitmapDrawable bg = new BitmapDrawable(BitmapFactory.decodeResource(
                getResources(), R.drawable.actionbar));
        bg.setTileModeX(Shader.TileMode.REPEAT);
        actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
        actionBar.setIcon(R.drawable.notify_logo);
        actionBar.show();
        // Initialize shared preference
        String FILENAME = this.getString(R.string.preferences);
        savedValues = getSharedPreferences(FILENAME,
                this.MODE_PRIVATE);
        // On SDK levels above 9 the same preference file is reopened in multi-process mode,
        // replacing the private-mode handle from the line above.
        if (Build.VERSION.SDK_INT > 9) {
            savedValues = getSharedPreferences(FILENAME,
                    this.MODE_MULTI_PROCESS);
        }
        // Reset before trying because the static flag may still hold a value from an earlier
        // instance; it stays false if configureLog4j throws.
        logCofigured = false;
        try {
            log = Log4jConfiguration.configureLog4j(NewGroup.class);
            logCofigured = true;
        } catch (Exception e1) {
            logCofigured = false;
        }

        charCounter = (TextView) findViewById(R.id.newgroup_counter);

        // Handle input filter and text changed listener
        groupNameInput
                .setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        groupNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable textField) {
                // Shows 25 minus the current length, matching the length filter, so it runs from
                // 25 down to 0; typing "Team A" (6 characters) shows 19.
                charCounter.setText(""
                        + (25 - textField.toString().length()));
            }
        });
    }
    /**
     * Create the option menu and inflate into actionbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 4 is the one matched in onOptionsItemSelected; SHOW_AS_ACTION_ALWAYS keeps it in
        // the bar rather than the overflow menu.
        MenuItem menuItem = menu.add(Menu.NONE, 4, 1,
                "Next");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.abc_ic_cab_done_holo_dark);
        MenuInflater inflater = getMenuInflater();
        // Items from R.menu.new_group are added after the Next item.
        inflater.inflate(R.menu.new_group, menu);
        return true;
    }

    /**
     * Handle the item selected from option menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 4:
                groupName = groupNameInput.getText().toString();
                // A name needs at least two characters: an empty name or "A" shows the toast,
                // while "AB" goes on.
                if (groupName.length() > 1) {
                    Intent i = new Intent(this, AddParticipants.class);
                    i.putExtra("groupName", groupName);
                    startActivityForResult(i, REQUEST_EXIT);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Please provide group name", Toast.LENGTH_LONG)
                            .show();
                }
                break;
            default:
                break;
        }
        // Every item, Next included, is also passed to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    /**
     * Catch the result of sub activity and finish current one.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EXIT) {
            // Any other result code from AddParticipants leaves this screen open with the typed
            // name still in place.
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        // Runs each time the screen becomes visible, including on return from AddParticipants, so
        // the current screen state is set again.
        ScreenState.setCurrentstate(ScreenState.NEW_GROUP_SCREEN);
        super.onStart();
    }
}
