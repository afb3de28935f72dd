/*
 * Stores and reads download records in the SQLite downloads table through the shared helper from
 * SQLiteHelper.getHelper. Each method asks the helper for the writable database and reuses it
 * through the database field. Queries name their columns in allColumns order, and cursorToDownload
 * reads them back by position, so the two must change together. The update methods write only
 * after open() or another query has set the database field.
 */
package ch.ralnetia.filepush.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ch.ralnetia.filepush.Download;

import java.util.ArrayList;
import java.util.List;

public class DownloadsDataSource
{
	// Database fields
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	/**
	 * Column order here fixes the indices 0 to 9 that cursorToDownload, getDownloadFromId and
	 * getIncompleteDownload read, so reordering or inserting a column shifts every getX call.
	 */
	private String[] allColumns = { SQLiteHelper.COLUMN_ID,
			SQLiteHelper.COLUMN_FILENAME,
			SQLiteHelper.COLUMN_DLFILENAME,
			SQLiteHelper.COLUMN_FILESIZE,
			SQLiteHelper.COLUMN_FILEPATH,
			SQLiteHelper.COLUMN_MIMETYPE,
			SQLiteHelper.COLUMN_PROGRESS,
			SQLiteHelper.COLUMN_URL,
			SQLiteHelper.COLUMN_TIMESTAMP,
			SQLiteHelper.COLUMN_TRANSFERMODE };

	public DownloadsDataSource(Context context)
	{
		// Every instance gets the same process-wide helper, so close() on one data source closes
		// the database for all of them.
		dbHelper = SQLiteHelper.getHelper(context);
	}
	
	public void open() throws SQLException
	{
		database = dbHelper.getWritableDatabase();
	}
	
	public Boolean isLocked()
	{
		// False both before the first database call and when another thread holds the lock.
		return database != null ? database.isDbLockedByCurrentThread() : false;
	}
	
	public Boolean isOpen()
	{
		return database != null ? database.isOpen() : false;
	}
	
	public void close()
	{
		if(dbHelper != null)
			dbHelper.close();
	}
	
	/**
	 * Inserts a row and then reads it back by its new id, so the returned Download carries the id
	 * and the values as stored. If insert fails it returns -1, the query matches no row, and
	 * cursorToDownload returns null.
	 */
	public Download createDownload(String filename, String dlfilename, Long filesize, String filepath, String mimetype, int progress, String url, long time, int transfermode)
	{
		ContentValues values = new ContentValues();
		values.put(SQLiteHelper.COLUMN_FILENAME, filename);
		values.put(SQLiteHelper.COLUMN_DLFILENAME, dlfilename);
		values.put(SQLiteHelper.COLUMN_FILESIZE, filesize);
		values.put(SQLiteHelper.COLUMN_FILEPATH, filepath);
		values.put(SQLiteHelper.COLUMN_MIMETYPE, mimetype);
		values.put(SQLiteHelper.COLUMN_PROGRESS, progress);
		values.put(SQLiteHelper.COLUMN_URL, url);
		values.put(SQLiteHelper.COLUMN_TIMESTAMP, time);
		values.put(SQLiteHelper.COLUMN_TRANSFERMODE, transfermode);
		database = dbHelper.getWritableDatabase();
		long insertId = database.insert(SQLiteHelper.TABLE_DOWNLOADS, null, values);
		Cursor cursor = database.query(SQLiteHelper.TABLE_DOWNLOADS, allColumns, SQLiteHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
		// moveToFirst is needed before reading, since a fresh cursor sits before the first row.
		cursor.moveToFirst();
	    Download newDownload = cursorToDownload(cursor);
	    cursor.close();
	    return newDownload;
	}
	
	/**
	 * filesize arrives as a String here, unlike the Long in createDownload; SQLite stores it under
	 * the column's integer affinity. Nothing is written while the database field is still null,
	 * that is, before open() or another method has fetched the database.
	 */
	public void updateDownload(String filesize, int progress, String url, int id)
	{
		ContentValues values = new ContentValues();
		values.put(SQLiteHelper.COLUMN_FILESIZE, filesize);
		values.put(SQLiteHelper.COLUMN_PROGRESS, progress);
		values.put(SQLiteHelper.COLUMN_URL, url);
		// Same null guard as updateDownload: calls made before the database field is set change
		// nothing.
		if(database != null)
		{
			database = dbHelper.getWritableDatabase();
			database.update(SQLiteHelper.TABLE_DOWNLOADS, values, SQLiteHelper.COLUMN_ID + "=" + id, null);
		}
	}
	
	public void updateDownloadPath(int id, String path)
	{
		ContentValues values = new ContentValues();
		values.put(SQLiteHelper.COLUMN_FILEPATH, path);
		if(database != null)
		{
			database = dbHelper.getWritableDatabase();
			database.update(SQLiteHelper.TABLE_DOWNLOADS, values, SQLiteHelper.COLUMN_ID + "=" + id, null);
		}
	}
	
	public void updateTransferMode(int id, int transfermode)
	{
		ContentValues values = new ContentValues();
		values.put(SQLiteHelper.COLUMN_TRANSFERMODE, transfermode);
		if(database != null)
		{
			database = dbHelper.getWritableDatabase();
			database.update(SQLiteHelper.TABLE_DOWNLOADS, values, SQLiteHelper.COLUMN_ID + "=" + id, null);
		}
	}
	
	/**
	 * Only the id of the given Download is used; a Download never saved has whatever id it was
	 * built with.
	 */
	public void deleteDownload(Download download)
	{
		long id = download.getId();
		database = dbHelper.getWritableDatabase();
		database.delete(SQLiteHelper.TABLE_DOWNLOADS, SQLiteHelper.COLUMN_ID + " = " + id, null);
	}
	
	public List<Download> getAllDownloads()
	{
		List<Download> downloads = new ArrayList<Download>();
		
		database = dbHelper.getWritableDatabase();
		// Newest first, by the stored timestamp in descending order.
		Cursor cursor = database.query(SQLiteHelper.TABLE_DOWNLOADS, allColumns, null, null, null, null, SQLiteHelper.COLUMN_TIMESTAMP + " DESC");
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			Download download = cursorToDownload(cursor);
			downloads.add(download);
			cursor.moveToNext();
		}
		cursor.close();
		return downloads;
	}
	
	public List<Download> getCategoryDownloads(String mimeType, boolean folder)
	{
		List<Download> downloads = new ArrayList<Download>();
		
		database = dbHelper.getWritableDatabase();
		Cursor cursor;
		// With folder set, mimeType is ignored and only the two listed transfermode values are
		// selected.
		if(folder)
			cursor = database.query(SQLiteHelper.TABLE_DOWNLOADS, allColumns, "transfermode=250 OR transfermode=350", null, null, null, SQLiteHelper.COLUMN_TIMESTAMP + " DESC");
		else
			cursor = database.query(SQLiteHelper.TABLE_DOWNLOADS, allColumns, "mimetype LIKE ?", new String[] { "%" + mimeType + "%" }, null, null, SQLiteHelper.COLUMN_TIMESTAMP + " DESC");
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			Download download = cursorToDownload(cursor);
			downloads.add(download);
			cursor.moveToNext();
		}
		cursor.close();
		return downloads;
	}
	
	/**
	 * Nothing is written to the database: the rows are loaded in table order and each Download
	 * gets selected set to false in memory only.
	 */
	public List<Download> setAllUnchecked()
	{
		List<Download> downloads = new ArrayList<Download>();
		Download download;
		database = dbHelper.getWritableDatabase();
		Cursor cursor = database.query(SQLiteHelper.TABLE_DOWNLOADS, allColumns, null, null, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			download = cursorToDownload(cursor);
			download.setSelected(false);
			downloads.add(download);
			cursor.moveToNext();
		}
		cursor.close();
		return downloads;
	}
	
	public Download getDownloadFromId(int id)
	{
		database = dbHelper.getWritableDatabase();
		Cursor cursor = database.query(SQLiteHelper.TABLE_DOWNLOADS, allColumns, SQLiteHelper.COLUMN_ID + "=" + id, null, null, null, null);
		// With no matching id the caller gets this blank Download rather than null, unlike the
		// result of cursorToDownload.
		Download download = new Download();
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			download.setId(cursor.getInt(0));
			download.setDownload(cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getString(7), cursor.getLong(8), cursor.getInt(9));
			cursor.moveToNext();
		}
		cursor.close();
		return download;
	}
	
	public Download getIncompleteDownload()
	{
		database = dbHelper.getWritableDatabase();
		// Selects rows whose progress equals 102; if several match, the loop below leaves the last
		// row read in the returned object.
		Cursor cursor = database.query(SQLiteHelper.TABLE_DOWNLOADS, allColumns, SQLiteHelper.COLUMN_PROGRESS + "=" + 102, null, null, null, null);
		Download download = new Download();
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			download.setId(cursor.getInt(0));
			download.setDownload(cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getString(7), cursor.getLong(8), cursor.getInt(9));
			cursor.moveToNext();
		}
		cursor.close();
		return download;
	}

	private Download cursorToDownload(Cursor cursor)
	{
		Download download = new Download();
		// getCount checks the whole result, not the current row, so callers must have moved to a
		// valid row before calling.
		if(cursor.getCount() != 0)
		{
			download.setId(cursor.getInt(0));
			download.setDownload(cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getString(7), cursor.getLong(8), cursor.getInt(9));
		}
		else
			download = null;
		return download;
	}
}
