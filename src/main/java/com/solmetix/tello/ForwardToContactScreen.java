/*
 * Hosts a two-page pager of forward targets and keeps it in step with two action-bar tabs: picking
 * a tab moves the pager, and swiping the pager selects the matching tab. Logging is set up before
 * the action bar is built, so failures while building it can be logged. If logging setup fails,
 * those failures are swallowed without a trace.
 */
package com.solmetix.tello;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.log4j.Log4jConfiguration;

import org.apache.log4j.Logger;

/**
 * Forward host: the Contacts and Groups pages (SelectContactForForward, SelectGroupForForward)
 * behind action-bar tabs. Started with extra "messages" from a chat's selection, or with
 * ACTION_SEND by another app's share; the picked page reads this screen's intent and starts the
 * chat (or BaseActivity for forwarded messages).
 */
public class ForwardToContactScreen extends FragmentActivity implements ActionBar.TabListener {
	private static Logger log;
	private static boolean logCofigured = false;
	private ViewPager viewPager;
	private ActionBar actionBar;
	private final String[] tabs = { "Contacts", "Groups" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forward_to_contact_screen);
		try {
			// When configureLog4j throws, logCofigured stays false and the catch block below skips
			// logging.
			log = Log4jConfiguration.configureLog4j(ForwardToContactScreen.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}
		viewPager = (ViewPager) findViewById(R.id.forward_pager);
		viewPager.setAdapter(new ForwardPagerAdapter(getSupportFragmentManager()));
		try {
			// If the window has no action bar, getActionBar returns null and the
			// NullPointerException is caught below, leaving the pager without tabs or a page
			// listener.
			actionBar = getActionBar();
			actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
			actionBar.setIcon(R.drawable.notify_logo);
			actionBar.setTitle("Forward to");
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			// Tabs are added in array order, so tab position i matches adapter page i;
			// onTabSelected depends on that match.
			for (String tab : tabs) {
				actionBar.addTab(actionBar.newTab().setText(tab).setTabListener(this));
			}
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// Swiping moves the tab highlight. The onTabSelected call that follows then
					// sets the pager to the page it already shows.
					actionBar.setSelectedNavigationItem(position);
				}
			});
		} catch (Exception e) {
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records this screen as the one in front, for code that checks ScreenState.
		ScreenState.setCurrentstate(ScreenState.FORWARD_TO_CONTACT_SCREEN);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/** Page 0 the contacts, page 1 the groups. */
	private static class ForwardPagerAdapter extends FragmentPagerAdapter {
		ForwardPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Any position other than 0 gives the groups page; getCount keeps positions to 0 and
			// 1.
			return position == 0 ? new SelectContactForForward() : new SelectGroupForForward();
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
