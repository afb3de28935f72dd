/*
 * Extracts every entry of one zip archive under targetPath with its folder layout and then
 * notifies observers exactly once. They receive the absolute paths of the written files in entry
 * order, without folders, or null if opening or reading the archive failed; files written before
 * such a failure stay on disk. Observers must be added before unzip is called.
 */
package ch.ralnetia.filepush;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks sourcePath + filename + ".zip" into targetPath and notifies its observers with the
 * paths of the unpacked files, or with null when the zip can't be read.
 */
public class UnZipper extends Observable {
	public static final String TAG = "UnZipper";
	String filename;
	String sourcePath;
	String targetPath;

	public UnZipper(String filename, String sourcePath, String targetPath) {
		this.filename = filename;
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
	}

	public void unzip() {
		ArrayList<String> extractedItems = new ArrayList<String>();
		try {
			ZipFile zip = new ZipFile(sourcePath + filename + ".zip");
			Enumeration<? extends ZipEntry> entries = zip.entries();
			byte data[] = new byte[1024];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(targetPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// An archive may list a file without a separate folder entry, so the parent
				// folders are made here too.
				file.getParentFile().mkdirs();
				InputStream input = zip.getInputStream(entry);
				FileOutputStream output = new FileOutputStream(file);
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.close();
				input.close();
				extractedItems.add(file.getAbsolutePath());
			}
			zip.close();
		} catch (IOException e) {
			Log.e(TAG, "Unable to unzip " + filename, e);
			extractedItems = null;
		}
		// Without setChanged, notifyObservers would skip every observer.
		setChanged();
		notifyObservers(extractedItems);
	}
}
