/*
 * Receives connectivity broadcasts and, when the active network is connected, asks
 * MessageReceivingService to resend messages. Logging is configured lazily on the first broadcast
 * and kept in static fields for later ones.
 */
package com.solmetix.tello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.File;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class WifiReceiver extends BroadcastReceiver {

	public static Logger log = null;
	public static boolean logCofigured = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			init();
			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();

			// Any connected network counts, not only Wi-Fi, even though the log text mentions
			// Wi-Fi.
			if (netInfo != null && netInfo.isConnected()) {
				MessageReceivingService.resendMessages(context);
				Log.d("WifiReceiver", "Have Wifi Connection");
			} else
				Log.d("WifiReceiver", "Don't have Wifi Connection");
		} catch (Exception e) {
			if (logCofigured == true)
				LogEncryption.logChecker(e, logCofigured, log);
		}
	}

	/**
	 * Configures log4j once per process; a failure leaves the flag false so the next broadcast
	 * tries again.
	 */
	public void init() {
		try {
			if (logCofigured == false) {
				log = Log4jConfiguration.configureLog4j(WifiReceiver.class);
				logCofigured = true;
			}
		} catch (Exception e) {
			logCofigured = false;
		}
	}

	/**
	 * Empties the log file in place once it passes 10,000,000 bytes, then logs the exception; a
	 * failure in this step is printed and logged only when logging is configured.
	 */
	public static void logChecker(Exception e) {
		try {

			final String FILE_PATH = Environment.getExternalStorageDirectory()
					+ File.separator + "Tello" + File.separator + "logs"
					+ File.separator + "TelloLog.txt";
			File fl = new File(FILE_PATH);
			if (fl.exists()) {
				if (fl.length() > 10000000) {
					PrintWriter pw = new PrintWriter(fl);
					pw.print("");
					pw.close();
				}
			}
			log.error(e, e);
		}

		catch (Exception e1) {
			e1.printStackTrace();
			if (logCofigured == true)
				log.error(e1, e1);
		}
	}
}
