/*
 * Shows a ShowcaseView spotlight over the view whose resource id arrives as the int extra "Views",
 * with its button labelled "next" and this activity registered as the showcase's click listener.
 */
package com.solmetix.tello.showcase;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ApiUtils;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class ShowCaeActivity extends Activity implements View.OnClickListener {
	private int counter = 0;
	private View tab;
	private TextView textView2, textView3;
	private ShowcaseView showcaseView;
	private final ApiUtils apiUtils = new ApiUtils();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching intent must carry extras with an int under "Views"; that int is used as a
		// view id.
		tab = findViewById(getIntent().getExtras().getInt("Views"));
		
		showcaseView = new ShowcaseView.Builder(this)
				.setTarget(new ViewTarget(tab)).setOnClickListener(this).build();
		showcaseView.setButtonText("next");
	}

	

	/**
	 * Changes the alpha of each given view only when ApiUtils reports Honeycomb compatibility; on
	 * older platforms the call has no effect.
	 */
	private void setAlpha(float alpha, View... views) {
		if (apiUtils.isCompatWithHoneycomb()) {
			for (View view : views) {
				view.setAlpha(alpha);
			}
		}
	}

	@Override
	public void onClick(View v) {
		

	}
}
