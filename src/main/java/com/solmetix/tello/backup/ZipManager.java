/*
 * zip() works from the file list and zip path given to the two-argument constructor, while unzip()
 * takes its zip and folder as arguments and needs neither field. Both stream bytes through copy()
 * with one 8192-byte buffer, so no whole file is held in memory, and every stream is closed in a
 * finally block even when a step throws.
 */
package com.solmetix.tello.backup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips the given files, each under its own file name, into one zip file, and unzips a zip file
 * into a folder, replacing files of the same name there. Failures are printed, not thrown.
 */
public class ZipManager {

	private static final int BUFFER = 8192;
	private String[] files;
	private String zipFile;

	public ZipManager() {
	}

	public ZipManager(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	public void zip() {
		try {
			// Creates the folders above the zip file, since FileOutputStream cannot create a file
			// in a folder that does not exist.
			new File(zipFile).getParentFile().mkdirs();
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				for (String path : files) {
					File file = new File(path);
					// Entries are flat: /a/x.db and /b/x.db both become x.db, and the second
					// putNextEntry throws a duplicate-entry ZipException, which ends the zip.
					out.putNextEntry(new ZipEntry(file.getName()));
					InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER);
					try {
						copy(in, out);
					} finally {
						in.close();
					}
					out.closeEntry();
				}
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unzip(File zip, String targetDir) {
		try {
			new File(targetDir).mkdirs();
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			try {
				for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
					File target = new File(targetDir, entry.getName());
					// Skips any entry whose resolved path lands outside targetDir, such as ../x;
					// the added separator keeps a sibling folder like targetDir2 from passing the
					// prefix test.
					if (!target.getCanonicalPath().startsWith(new File(targetDir).getCanonicalPath() + File.separator)) {
						continue;
					}
					if (entry.isDirectory()) {
						target.mkdirs();
						continue;
					}
					OutputStream out = new FileOutputStream(target);
					try {
						copy(in, out);
					} finally {
						out.close();
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[BUFFER];
		// On a ZipInputStream, read returns -1 at the end of the current entry, so each call
		// copies exactly one entry.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
	}
}
