/*
 * Deletes one file, filepath concatenated with filename, off the UI thread, then shows a short
 * toast naming the file that reports success or failure.
 */
package ch.ralnetia.filepush;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

public class FileDeleteTask extends AsyncTask<Integer, Void, Boolean> {
	Context context;
	String filepath;
	String filename;

	public FileDeleteTask(Context context, String filepath, String filename) {

		this.context = context;
		this.filepath = filepath;
		this.filename = filename;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		File file = new File(filepath + filename);
		// File.delete returns false instead of throwing when the file is missing or cannot be
		// removed, and that selects the error message.
		boolean result = file.delete();
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		String message;

		if (result) {
			message = context.getString(R.string.msg_removingfile) + filename
					+ context.getString(R.string.msg_end);
		} else {
			message = context.getString(R.string.msg_errremovingfile)
					+ filename + context.getString(R.string.msg_end);
		}
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
