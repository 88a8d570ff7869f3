/*
 * An Android screen for editing one stored message, picked by the "smi" extra, with an emoticon
 * keyboard shown in a popup. onCreate binds the views, loads the message from the database and
 * turns its escaped text back into chars, laying emoticon images over known escape pairs. Picking
 * a popup emoticon inserts its mapped text at the cursor under an image span, and Ok saves the
 * plain text back under the same id. A layout listener measures the soft keyboard so the popup and
 * its cover take the keyboard's height. readEmoticons must run before any image is drawn, and the
 * popup must exist before the buttons that use it.
 */
package com.solmetix.tello;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.EmoticonsGridAdapter;
import com.solmetix.tello.view.EmoticonsPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class EditMessageScreen extends ActionBarActivity implements EmoticonsGridAdapter.KeyClickListener
{

	/**
	 * Static, so every instance of this screen shares the connection that init sets.
	 */
	private static dbAdapter database;
	public static Logger log;
	public static SharedPreferences savedValues;
	/**
	 * Set true only once Log4jConfiguration returns without throwing; each logging path checks it
	 * before touching log.
	 */
	public static boolean logCofigured = false;
	private PopupWindow popupWindow;
	private View popUpView;
	private boolean isKeyBoardVisible;
	/**
	 * The last measured keyboard height above 100 px, used as the popup height; it starts from the
	 * keyboard_height dimension.
	 */
	private int keyboardHeight;
	private static final int NO_OF_EMOTICONS = 66;
	/**
	 * Index i holds asset (i + 1).png, so an emoticon key k is read from index k - 1.
	 */
	private Bitmap[] emoticons;
	private LinearLayout emoticonsCover;
	TextWatcher messageTextWatcher = null;
	public EditText editDialog;
	public ImageButton edit_emoji;
	public RelativeLayout baseLayout;
	public Button ok;
	public Button cancel;
    /**
     * Id of the message being edited; it is the key for saving and is returned to the caller.
     */
    public String smi = "";
    public String message =  "";
    /**
     * Keyboard height from the previous layout pass; a drop of more than 50 px between passes
     * means the keyboard was closed.
     */
    int previousHeightDiffrence = 0;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setContentView must come before bindComponents, or findViewById finds no views.
		setContentView(R.layout.edit_dialog_box_layout);
		init();
		bindComponents();

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
		actionBar.setIcon(R.drawable.notify_logo);
		getWindow().setBackgroundDrawableResource(R.drawable.bg3);

		try
		{
			Intent intent = getIntent();
			// When there are no extras the message setup is skipped, and Ok and Cancel are still
			// set up below.
			if (intent.getExtras() != null && intent.getExtras().containsKey("smi"))
			{
				float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
				// keyboardHeight must be set before enablePopUpView, because the popup is built
				// with that height.
				changeKeyboardHeight((int) popUpheight);
				enablePopUpView();
				checkKeyboardHeight(baseLayout);

				smi = intent.getExtras().getString("smi");
	            Message m = database.getMessageFromId(smi);
	            if(m!=null && !m.equals(""))
				{
					// Loads the bitmaps that convertTextToSpanable and keyClickedIndex index into.
					readEmoticons();
					editDialog.setText(convertTextToSpanable(getApplicationContext(), m.getMessage()));
					editDialog.setSelection(editDialog.getText().length());

					editDialog.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							popupWindow.dismiss();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(editDialog, InputMethodManager.SHOW_IMPLICIT);
						}
					});

					messageTextWatcher = new TextWatcher()
					{
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
						}

						@Override
						public void afterTextChanged(Editable s)
						{
						}
					};
					editDialog.addTextChangedListener(messageTextWatcher);

					edit_emoji.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Dismissing first makes the isShowing check below true, so this tap
							// reopens the popup at the current keyboardHeight.
							popupWindow.dismiss();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(editDialog, InputMethodManager.SHOW_IMPLICIT);
							if (!popupWindow.isShowing())
							{

								popupWindow.setHeight(keyboardHeight);
								if (isKeyBoardVisible)
								{
									popupWindow.dismiss();
									emoticonsCover.setVisibility(View.GONE);
								}
								popupWindow.showAtLocation(baseLayout, Gravity.BOTTOM, 0, 0);
							}
						}
					});
					
				}
			}
			
            //Set the logic of Ok and Cancel button
            cancel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					finish();
				}
            	
            });
            ok.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// While the keyboard is open the popup and cover are closed first, so they do
					// not stay open over the finished screen.
					if (isKeyBoardVisible)
					{
						popupWindow.dismiss();
						emoticonsCover.setVisibility(View.GONE);
					}
					// toString drops the image spans, so what is saved is the mapped emoticon text
					// that keyClickedIndex inserted.
					message =  editDialog.getText().toString();
					// Lengths 1 to 999 are saved; a 1000-char message gets "Maximum length
					// exceeded!" and an empty one gets "Message empty!".
					if(message!=null && !message.equals("") && message.length()<1000)
					{
						database.saveEditMessage(smi, message);
						Intent returnIntent = new Intent();
					    returnIntent.putExtra("smi",smi);
					    setResult(RESULT_OK,returnIntent);
		    		    finish();
					}
					else if(message.length()>=1000)
						Toast.makeText(getApplicationContext(), "Maximum length exceeded!",Toast.LENGTH_LONG).show();
					else
						Toast.makeText(getApplicationContext(), "Message empty!",Toast.LENGTH_LONG).show();
				}
            	
            });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(logCofigured)
			{
				// Errors are only reported through LogEncryption once log4j is configured;
				// otherwise the stack trace alone is printed.
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
	
	}
	
	private void bindComponents() {
		editDialog = (EditText) findViewById(R.id.edit_screen_edittext);
		edit_emoji = (ImageButton) findViewById(R.id.edit_screen_emoticon);
		baseLayout = (RelativeLayout) findViewById(R.id.edit_dialog);
		ok = (Button) findViewById(R.id.edit_okbtn);
		cancel = (Button) findViewById(R.id.edit_cancelbtn);
		emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
		popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);
	}

	/**
	 * A char that is not a letter, digit, space or whitespace and is above 255 becomes two literal
	 * backslashes, "u" and its lowercase hex code. For example, code 9786 becomes the backslashes
	 * followed by u263a. Letters of any script pass through, and hex codes are padded to four digits.
	 */
	public static String escapeJavaString(String st)
	{
		StringBuilder builder = new StringBuilder();
		try
		{
			for (int i = 0; i < st.length(); i++)
			{
				char c = st.charAt(i);
				if (!Character.isLetterOrDigit(c) && !Character.isSpaceChar(c) && !Character.isWhitespace(c))
				{
					String unicode = String.valueOf(c);
					int code = (int) c;
					if (code < 0 || code > 255)
						unicode = "\\\\u" + Integer.toHexString(0x10000 | c).substring(1);
					builder.append(unicode);
				}
				else
					builder.append(c);
			}
			Log.i("Unicode Block", builder.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return builder.toString();
	}

	/**
	 * Two passes run over the escaped text. The first puts an image span on each pair of escapes
	 * found in reverseEmoticonMap's values. The second turns each single escape, span or not, back
	 * into its char.
	 */
	private Spanned convertTextToSpanable(Context context, String spannable)
	{
		String s = escapeJavaString(spannable);
		SpannableStringBuilder builder = new SpannableStringBuilder(s);
		// Each escape here is two literal backslashes, "u" and four chars, so a match is two
		// escapes in a row, one per half of a surrogate pair.
		Pattern COMPILED_PATTERN = Pattern.compile("\\\\\\\\u[a-zA-Z0-9]{4}\\\\\\\\u[a-z0-9]{4}", Pattern.CASE_INSENSITIVE);
		Matcher matcher = COMPILED_PATTERN.matcher(s);
		// Iterate over things which look like emoticons
		EmoticonUnicodeMap map = new EmoticonUnicodeMap();
		while (matcher.find())
		{
			String token = s.substring(matcher.start(), matcher.end());
			String key = "";
			// The map is searched by value, and the entry's key is the emoticon number used to
			// pick its bitmap.
			for (Map.Entry<String, String> entry : map.reverseEmoticonMap.entrySet())
			{
				if (entry.getValue().equals(token))
				{
					key = entry.getKey();
					break;
				}
			}
			// Pairs with no entry are skipped and left as text for the second pass.
			if (key == null || key.equals(""))
				continue;
			Drawable drawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(emoticons[Integer.parseInt(key) - 1],
					(int) context.getResources().getDimension(R.dimen.emoticon_height), (int) context.getResources().getDimension(R.dimen.emoticon_width), true));
			// Emoticon 33 is drawn at its own size instead of the usual one.
			if (Integer.parseInt(key) == 33)
				drawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(emoticons[Integer.parseInt(key) - 1],
						(int) context.getResources().getDimension(R.dimen.emoticon_height_emojilalala), (int) context.getResources().getDimension(R.dimen.emoticon_width_emojilalala), true));
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			builder.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		Pattern COMPILED_PATTERN2 = Pattern.compile("\\\\\\\\u[a-zA-Z0-9]{4}", Pattern.CASE_INSENSITIVE);
		// Matches are found in this snapshot, but the replacement is found again in builder, whose
		// offsets shift as each six-char escape shrinks to one char.
		s = builder.toString();
		matcher = COMPILED_PATTERN2.matcher(s);
		while (matcher.find())
		{
			try
			{
				String temp = s.subSequence(matcher.start(), matcher.end()).toString();
				// With the two extra backslashes the regex matches the escape literally; for
				// instance, an escape ending in u263a is found and replaced by char 9786.
				String PATTERN3 = "\\\\" + temp;
				temp = temp.replace("\\\\u", "");
				temp = String.valueOf((char) Integer.parseInt(temp, 16));
				Pattern COMPILED_PATTERN3 = Pattern.compile(PATTERN3, Pattern.CASE_INSENSITIVE);
				Matcher matcher3 = COMPILED_PATTERN3.matcher(builder);
				// Only the first remaining match is replaced each time, which keeps the
				// replacements in step with the snapshot's matches.
				if (matcher3.find())
					builder.replace(matcher3.start(), matcher3.end(), temp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return builder;
	}
	
    private void init() {
		database = dbObject.dbConnection(getApplicationContext());
		String preferences = getString(R.string.preferences);
		savedValues = getSharedPreferences(preferences, Context.MODE_PRIVATE);
		if (Build.VERSION.SDK_INT > 9)
			savedValues = getSharedPreferences(preferences, Context.MODE_MULTI_PROCESS);
		logCofigured = false;
		try
		{
			log = Log4jConfiguration.configureLog4j(EditMessageScreen.class);
			logCofigured = true;
		}
		catch (Exception e)
		{
			logCofigured = false;
		}
	}

	
	private void readEmoticons()
	{
		emoticons = new Bitmap[NO_OF_EMOTICONS];
		for (short i = 0; i < NO_OF_EMOTICONS; i++)
			emoticons[i] = getImage((i + 1) + ".png");
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While the popup is up, any key only closes it; super is skipped, so Back does not leave
		// the screen.
		if (this.popupWindow != null && this.popupWindow.isShowing())
		{
			this.popupWindow.dismiss();
			return false;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	private void checkKeyboardHeight(final View parentLayout)
	{

		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{

			@Override
			public void onGlobalLayout()
			{

				// The visible frame's bottom rises when the keyboard opens; for a root 1920 px
				// high and a bottom at 1100, heightDifference is 820.
				Rect r = new Rect();
				parentLayout.getWindowVisibleDisplayFrame(r);

				int screenHeight = parentLayout.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom);

				if (previousHeightDiffrence - heightDifference > 50)
				{
					popupWindow.dismiss();
				}

				previousHeightDiffrence = heightDifference;
				// 100 px is the threshold for treating the gap as a keyboard, so a gap of 820 sets
				// isKeyBoardVisible and a keyboardHeight of 820.
				if (heightDifference > 100)
				{
					isKeyBoardVisible = true;
					changeKeyboardHeight(heightDifference);
				}
				else
				{
					isKeyBoardVisible = false;
				}

			}
		});
	}

	private void changeKeyboardHeight(int height)
	{

		// Heights of 100 px or less are ignored, keeping the last usable height.
		if (height > 100)
		{
			keyboardHeight = height;
			// The cover under the text box takes the keyboard's height, so showing the popup does
			// not resize the layout.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
			emoticonsCover.setLayoutParams(params);
		}

	}

	private void enablePopUpView()
	{

		ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
		pager.setOffscreenPageLimit(3);

		ArrayList<String> paths = new ArrayList<String>();
		// Paths "1.png" to "66.png" match the assets readEmoticons loads, so a grid index maps
		// back to the emoticons array.
		for (short i = 1; i <= NO_OF_EMOTICONS; i++)
			paths.add(i + ".png");
		// This activity is the adapter's KeyClickListener, so a tap on a grid item calls
		// keyClickedIndex.
		EmoticonsPagerAdapter emoticonAdapter = new EmoticonsPagerAdapter(this, paths, this);
		pager.setAdapter(emoticonAdapter);

		CirclePageIndicator mIndicator = (CirclePageIndicator) popUpView.findViewById(R.id.indicator);
		mIndicator.setViewPager(pager);

		// The popup is not focusable, so the EditText keeps input while it is shown.
		popupWindow = new PopupWindow(popUpView, RelativeLayout.LayoutParams.MATCH_PARENT, keyboardHeight, false);
		
		ImageButton backSpace = (ImageButton) popUpView.findViewById(R.id.back);
	    backSpace.setOnClickListener(new View.OnClickListener()
         {
               @Override
               public void onClick(View v)
               {
                  // Only a key-down DEL event is sent, which deletes one char or one whole span's
                  // text before the cursor.
                  KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
                  editDialog.dispatchKeyEvent(event);
               }
         });

		editDialog.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					popupWindow.dismiss();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editDialog, InputMethodManager.SHOW_IMPLICIT);
				}

			}
		});

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss() {
				// Every way the popup closes also hides the cover, so no blank space is left at
				// the bottom.
				emoticonsCover.setVisibility(View.GONE);
				
			}
		});
		
	}

	private Bitmap getImage(String path)
	{

		AssetManager mngr = getAssets();
		InputStream in = null;
		try
		{
			in = mngr.open("emoticons/" + path);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}

		Bitmap temp = BitmapFactory.decodeStream(in, null, null);
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return temp;
	}

	@Override
	public void keyClickedIndex(final String index)
	{
		// The index is a file name such as "12.png"; the part before the dot is the emoticon key.
		StringTokenizer st = new StringTokenizer(index, ".");
		String key = st.nextToken();
		Drawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(emoticons[Integer.parseInt(key) - 1], (int) getResources().getDimension(R.dimen.emoticon_height), (int) getResources()
				.getDimension(R.dimen.emoticon_width), true));
		if (Integer.parseInt(key) == 33)
			drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(emoticons[Integer.parseInt(key) - 1], (int) getResources().getDimension(R.dimen.emoticon_height_emojilalala),
					(int) getResources().getDimension(R.dimen.emoticon_width_emojilalala), true));
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		EmoticonUnicodeMap map = new EmoticonUnicodeMap();
		int cursorPosition = editDialog.getSelectionStart();
		// The inserted text is the value emoticonMap holds for the key, which is what ends up
		// saved.
		editDialog.getText().insert(cursorPosition, map.emoticonMap.get(key)); // add
		// the
		// span
		// and
		// text
		editDialog.getText().setSpan(new ImageSpan(drawable), cursorPosition, editDialog.getSelectionEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public String messageConverter(Editable convert)
	{
		EmoticonUnicodeMap map = new EmoticonUnicodeMap();
		ImageSpan[] spans = convert.getSpans(0, convert.length(), ImageSpan.class);

		// Each span's start and end are read at its turn, after earlier replacements have shifted
		// the text.
		for (int i = 0; i < spans.length; i++)
		{
			String resName = ((ImageSpan) spans[i]).getSource();
			int start = convert.getSpanStart(spans[i]);
			int end = convert.getSpanEnd(spans[i]);

			// Only spans whose source names a file, such as "12.png", are replaced, with the
			// mapped text for "12" and a trailing space.
			if (resName != null && resName.contains("."))
			{
				String[] temp = resName.split("\\.");
				convert.replace(start, end, map.emoticonMap.get(temp[0]) + " ");
			}
		}
		return convert.toString();

	}
	
			
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No menu is inflated; returning true still lets the action bar show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			return true;
		}
		// The up arrow finishes the screen without saving, just as Cancel does.
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public static void logChecker(Exception e)
	{
		try
		{
			String FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + "Tello" + File.separator + "logs" + File.separator + "TelloLog.txt";
			File file = new File(FILE_PATH);
			if (file.exists())
			{
				// Above 10,000,000 bytes the file is emptied before this exception is logged.
				if (file.length() > (1000 * 10000))
				{
					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close();
				}
			}
			// log must already be set; if it is null, the failure is caught below and logged again
			// only when log4j is configured.
			log.error(e, e);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			if(logCofigured)
			{
				log.error(e1, e1);
			}
		}
	}

	
		
}
