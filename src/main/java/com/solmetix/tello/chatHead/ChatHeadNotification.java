package com.solmetix.tello.chatHead;

import android.app.ActionBar;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetix.tello.BaseActivity;
import com.solmetix.tello.R;

/**
 * Draws a draggable overlay with a message counter; a tap opens BaseActivity and stops the
 * service.
 */
public class ChatHeadNotification extends Service {

	private WindowManager windowManager;
	private ImageView chatHead;
	private TextView counter;
	FrameLayout layout;
	WindowManager.LayoutParams params;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		layout=new FrameLayout(this);
		chatHead = new ImageView(this);
		chatHead.setImageResource(R.drawable.chatlogofinal);
		chatHead.setPadding(0, 50, 0, 0);


		// TYPE_PHONE draws over other apps, and FLAG_NOT_FOCUSABLE leaves key input to the window
		// beneath.
		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// With top-left gravity, x and y are offsets from the screen's top-left corner, which the
		// drag arithmetic relies on.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 100;
		params.y = 100;

		counter = new TextView(this);
		counter.bringToFront();
		counter.setBackgroundResource(R.drawable.bubble1);
		counter.setText("1");
		counter.setTypeface(null,Typeface.BOLD_ITALIC);
		counter.setTextColor(Color.WHITE);
		counter.setGravity(Gravity.CENTER);
		counter.setLayoutParams(new ActionBar.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT));

		layout.setLayoutParams(new ActionBar.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT));

		layout.addView(chatHead);
		// Added after the image so the counter is drawn on top of it.
		layout.addView(counter);
		MoveListener();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			// The counter shows 1 when the extra is absent; a null intent is skipped.
			counter.setText(String.valueOf(intent.getIntExtra("MsgCounter",1)));
			windowManager.updateViewLayout(layout, params);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	// Drawing gradient colors to the specified view using the orientation
	public void setGradientColors(int color1 , int color2, View view) {
		GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP,new int[] {color1,color2});
		gd.setShape(GradientDrawable.RECTANGLE);
		view.setBackgroundDrawable(gd);
	}


	public void MoveListener(){
		chatHead.setOnTouchListener(new OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;
			Boolean flag =true;


			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					// Start positions are recorded and each gesture begins as a tap.
					initialX = params.x;
					initialY = params.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					flag=true;
					return true;

				case MotionEvent.ACTION_UP:
					// Only a tap opens the activity; a drag leaves the overlay in place.
					if(flag){
						Intent intent = new Intent(getApplicationContext(), BaseActivity.class);
						// A service has no task of its own, so starting an activity from it needs
						// NEW_TASK.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						ChatHeadNotification.this.stopSelf();
						startActivity(intent);
					}
					return true;
				case MotionEvent.ACTION_MOVE:
					// The new position is the start plus the finger's travel, e.g. x 100 with a
					// move from 300 to 340 gives 140.
					params.x = initialX + (int) (event.getRawX() - initialTouchX);
					params.y = initialY + (int) (event.getRawY() - initialTouchY);
					windowManager.updateViewLayout(layout, params);
					// A movement of 5 or more along either axis makes this a drag, not a tap
					if(Math.abs(initialX - params.x) >= 5 || Math.abs(initialY - params.y) >= 5)
						flag=false;
					return true;
				}
				return false;
			}
		});
		// The overlay is attached once here; later updateViewLayout calls need it attached, and
		// onDestroy removes it.
		windowManager.addView(layout, params);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (chatHead != null)
			windowManager.removeView(layout);
	}

}
