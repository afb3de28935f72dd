/*
 * Holds the state of one transfer. setDownload fills all the descriptive fields at once, while id,
 * size, progress and speed have their own setters for later updates. progress doubles as a status
 * code compared with DownloadService constants, and a static counter shared by all instances
 * tracks how many are marked selected.
 */
package ch.ralnetia.filepush;

public class Download {

	/**
	 * Static, so there is one count across all instances; setSelected moves it and
	 * setSelectedCount overwrites it.
	 */
	private static int selectedcount = 0;

	private boolean running;
	private String filename;
	private String dlfilename;
	private long filesize;
	private String filepath;
	private String mimetype;
	private int progress;
	private String url;
	private boolean selected;
	private int dlspeed = 0;
	private int id;
	private long timestamp;
	private int transfermode;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFileName() {
		return this.filename;
	}

	public String getDLFileName() {
		return this.dlfilename;
	}

	public long getFileSize() {
		return this.filesize;
	}

	public void setFileSize(long filesize) {
		this.filesize = filesize;
	}

	public String getFilePath() {
		return this.filepath;
	}

	public String getMimeType() {
		return this.mimetype;
	}

	public int getProgress() {
		return this.progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getURL() {
		return this.url;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public int getTransfermode() {
		return this.transfermode;
	}

	public void setDLSpeed(int dlspeed) {
		this.dlspeed = dlspeed;
	}

	public int getDLSpeed() {
		return this.dlspeed;
	}

	public static int getSelectedCount() {
		return selectedcount;
	}

	public static void setSelectedCount(int count) {
		selectedcount = count;
	}

	public void setDownload(String filename, String dlfilename, long filesize, String filepath, String mimetype, int progress, String url, long timestamp, int transfermode) {
		this.filename = filename;
		this.dlfilename = dlfilename;
		this.filesize = filesize;
		this.filepath = filepath;
		this.mimetype = mimetype;
		this.progress = progress;
		this.url = url;
		this.timestamp = timestamp;
		this.transfermode = transfermode;
	}

	@Override
	public String toString() {
		return this.filename;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isRunning() {
		// A download counts as running while progress is below 100 or equals the waiting status;
		// any other value from 100 up counts as finished.
		if (this.progress < 100 || this.progress == DownloadService.STATUS_WAITING)
			return true;
		return false;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		if (selected) {
			selectedcount++;
		}
		else if (selectedcount != 0) {
			selectedcount--;
		}
	}
}
