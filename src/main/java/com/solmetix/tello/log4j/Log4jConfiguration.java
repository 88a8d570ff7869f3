/*
 * Sets up log4j once per process so that it appends to a size-limited text file under Tello/logs
 * on external storage, then returns a logger for the requested class.
 */
package com.solmetix.tello.log4j;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4jConfiguration {

	/**
	 * Created on the first call. Once it is non-null, later calls skip setup and only fetch a
	 * logger.
	 */
	private static LogConfigurator logConfigurator = null;
	private static boolean logConfigured = false;

	/**
	 * Returns null instead of throwing when setup or logger lookup fails, so callers must allow
	 * for a null logger.
	 */
	public static Logger configureLog4j(Class className) {

		Logger log = null;

		try {

			if (logConfigurator == null) {
				logConfigurator = new LogConfigurator();

				logConfigurator.setFileName(Environment
						.getExternalStorageDirectory()
						+ File.separator
						+ "Tello"
						+ File.separator
						+ "logs"
						+ File.separator + "TelloLog.txt");

				logConfigurator.setRootLevel(Level.DEBUG);
				// Loggers under org.apache emit only ERROR and above, while everything else logs
				// from DEBUG.
				logConfigurator.setLevel("org.apache", Level.ERROR);
				logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
				logConfigurator.setMaxFileSize(5242880L); //5MB
				logConfigurator.setImmediateFlush(true);
				logConfigurator.configure();

			}

			log = Logger.getLogger(className);
			logConfigured = true;
		} catch (Exception e) {
			logConfigured = false;
		}

		return log;

	}
}
