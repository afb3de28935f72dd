package ch.ralnetia.filepush;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
			ZipInputStream input = new ZipInputStream(new FileInputStream(
					sourcePath + filename + ".zip"));
			ZipEntry entry;
			byte data[] = new byte[1024];
			while ((entry = input.getNextEntry()) != null) {
				File file = new File(targetPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				FileOutputStream output = new FileOutputStream(file);
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.close();
				extractedItems.add(file.getAbsolutePath());
			}
			input.close();
		} catch (IOException e) {
			Log.e(TAG, "Unable to unzip " + filename, e);
			extractedItems = null;
		}
		setChanged();
		notifyObservers(extractedItems);
	}
}
