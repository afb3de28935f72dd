/*
 * Defines the downloads table schema and its column names, and hands out one shared
 * SQLiteOpenHelper per process for downloads.db. SQLiteOpenHelper calls onCreate for a new file
 * and onUpgrade when the stored version is below DATABASE_VERSION.
 */
package ch.ralnetia.filepush.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper
{
	
	public static final String TABLE_DOWNLOADS = "downloads";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_FILENAME = "filename";
	public static final String COLUMN_DLFILENAME= "dlfilename";
	public static final String COLUMN_FILESIZE = "filesize";
	public static final String COLUMN_FILEPATH = "filepath";
	public static final String COLUMN_MIMETYPE = "mimetype";
	public static final String COLUMN_PROGRESS = "progress";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_TRANSFERMODE = "transfermode";

	private static final String DATABASE_NAME = "downloads.db";
	/**
	 * Raising this value runs onUpgrade, which has a step only for databases older than version 2.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_DOWNLOADS + "( "
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_FILENAME + " text not null, "
			+ COLUMN_DLFILENAME + " text not null, "
			+ COLUMN_FILESIZE + " integer not null, "
			+ COLUMN_FILEPATH + " text not null, "
			+ COLUMN_MIMETYPE + " text not null, "
			+ COLUMN_PROGRESS + " integer not null, "
			+ COLUMN_URL + " url text not null, "
			+ COLUMN_TIMESTAMP + " integer not null, "
			+ COLUMN_TRANSFERMODE + " integer not null"
			+ ");";

	private static SQLiteHelper instance;

	/**
	 * Synchronized so two threads cannot both see null and create separate helpers for the same
	 * file.
	 */
	public static synchronized SQLiteHelper getHelper(Context context)
	{
		if(instance==null)
			instance = new SQLiteHelper(context);
		return instance;
	}

	public SQLiteHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion < 2)
		{
			Log.w(SQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
			// The default lets existing rows meet the not null rule on the new column; new tables
			// get the column from DATABASE_CREATE instead.
			db.execSQL("ALTER TABLE " + TABLE_DOWNLOADS + " ADD COLUMN " + COLUMN_TRANSFERMODE + " integer not null default '100';");
		}
	}
}
