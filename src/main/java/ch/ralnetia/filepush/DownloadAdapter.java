/*
 * Shows a list of downloads, one row each with file name, size or speed, progress, save path,
 * timestamp, app icon and a selection checkbox. Rows are recycled through a holder kept in each
 * row's tag, and every bind rewires the checkbox to the download at that position. Ticking a box
 * updates that download's selected flag and the shared count kept in Download, then starts,
 * retitles or finishes the action mode stored statically in FileListFragment. refill replaces the
 * whole list and carries selection flags over by position, while refreshItem updates one download
 * found by id.
 */
package ch.ralnetia.filepush;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DownloadAdapter extends ArrayAdapter<Download> {
	SherlockFragmentActivity context;
	static int count = 0;
	int layoutResourceId;
	/**
	 * The same list object handed to ArrayAdapter, so edits made here through refill and
	 * refreshItem are what the adapter reports and draws.
	 */
	List<Download> data;

	public DownloadAdapter(SherlockFragmentActivity context, int layoutResourceId,
			List<Download> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		DownloadHolder holder = null;
		
		// First time: inflate the row and set up its holder
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			final DownloadHolder viewHolder = new DownloadHolder();
			holder = viewHolder;
			holder.txtFilename = (TextView) row.findViewById(R.id.download_title);
			holder.txtFilesize = (TextView) row.findViewById(R.id.size_text);
			holder.txtPercentage = (TextView) row.findViewById(R.id.txt_precentage);
			holder.txtFilepath = (TextView) row.findViewById(R.id.txt_file_path);
			holder.txtTimestamp = (TextView) row.findViewById(R.id.txt_timestamp);
			holder.progress = (ProgressBar) row.findViewById(R.id.progressBar1);
			holder.checkbox = (CheckBox) row.findViewById(R.id.download_checkbox);
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Download element = (Download) viewHolder.checkbox.getTag();
                    element.setSelected(buttonView.isChecked());
                    
                    if (isChecked == true) {
                    	if (FileListFragment.mActionMode == null) {
                    		FileListFragment.mActionMode = context.startActionMode(FileListFragment.modeCallback);
                        }
                    	FileListFragment.mActionMode.setTitle(Download.getSelectedCount() + context.getString(R.string.txt_selected));
                    } else if (FileListFragment.mActionMode != null) {
                    	FileListFragment.mActionMode.setTitle(Download.getSelectedCount() + context.getString(R.string.txt_selected));
                    	if (Download.getSelectedCount() < 1) {
                    		FileListFragment.mActionMode.finish();
                    		FileListFragment.mActionMode = null;
                    	}
                    }
				}
			});

			row.setTag(holder);
			// The checkbox tag points at the download now shown in this row, so it must be reset
			// on every bind, recycled rows included.
			holder.checkbox.setTag(data.get(position));
			touchDelegate(holder.checkbox, row, 20);
		}
		else{
			holder = (DownloadHolder) row.getTag();
			holder.checkbox.setTag(data.get(position));
		}
		
		holder = (DownloadHolder) row.getTag();
		
		// Sets the download to the current item
		final Download download = data.get(position);
		
		// The listener is removed before the box is set from the stored flag, so restoring a
		// recycled row's state does not fire a change that would alter the selected count or the
		// action mode.
		holder.checkbox.setOnCheckedChangeListener(null);
		holder.checkbox.setChecked(data.get(position).isSelected());
		// The listener captures this position's download. Checking starts the action mode if none
		// exists and titles it with the count. Unchecking retitles it and finishes it once the
		// count drops below 1, for example going from 2 selected to 1 and then to 0.
		holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				download.setSelected(buttonView.isChecked());
                
                if (isChecked == true) {
                	if (FileListFragment.mActionMode == null) {
                		FileListFragment.mActionMode = context.startActionMode(FileListFragment.modeCallback);
                    }
                	FileListFragment.mActionMode.setTitle(Download.getSelectedCount() + context.getString(R.string.txt_selected));
                } else if (FileListFragment.mActionMode != null) {
	            	FileListFragment.mActionMode.setTitle(Download.getSelectedCount() + context.getString(R.string.txt_selected));
	            	if (Download.getSelectedCount() < 1) {
                		FileListFragment.mActionMode.finish();
                		FileListFragment.mActionMode = null;
                	}
	            }
				
			}
		});
		
		// On a first inflation convertView is null, so this returns at once and the delegate added
		// when the row was inflated stays in place.
		touchDelegate(holder.checkbox, convertView, 20);
		
		holder.txtFilesize.setText(getFormattedSize(download.getFileSize()));
		
		Resources res =  context.getResources();
		String [] statuscodes = res.getStringArray(R.array.statuscodes);
		
		// The progress value holds either a DownloadService status code or a percentage. Any value
		// that is not a listed code falls to the default branch and is drawn as a percent, so 42
		// gives a bar at 42 and the text "42 %".
		switch(download.getProgress()) {
			case DownloadService.STATUS_COMPLETE:
				holder.progress.setVisibility(View.INVISIBLE);
				holder.txtPercentage.setVisibility(View.INVISIBLE);
				holder.txtFilepath.setVisibility(View.VISIBLE);
				break;
			case DownloadService.STATUS_CONNECTING:
				holder.txtFilepath.setVisibility(View.INVISIBLE);
				holder.txtPercentage.setVisibility(View.INVISIBLE);
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setIndeterminate(true);
				break;
			case DownloadService.STATUS_CANCELLED:
				holder.txtFilesize.setText(statuscodes[2]);
				holder.progress.setVisibility(View.INVISIBLE);
				holder.txtPercentage.setVisibility(View.INVISIBLE);
				break;
			case DownloadService.STATUS_WAITING:
				holder.txtFilesize.setText(statuscodes[3]);
				holder.txtPercentage.setVisibility(View.INVISIBLE);
				holder.progress.setIndeterminate(true);
				break;
			case DownloadService.STATUS_ERROR:
			case DownloadService.STATUS_ERROR_STORAGE:
			case DownloadService.STATUS_ERROR_NETWORK:
			case DownloadService.STATUS_ERROR_WIFI:
				holder.txtFilesize.setText(statuscodes[4]);
				holder.progress.setVisibility(View.INVISIBLE);
				holder.txtPercentage.setVisibility(View.INVISIBLE);
				break;
			default:
				holder.txtFilepath.setVisibility(View.INVISIBLE);
				holder.progress.setVisibility(View.VISIBLE);
				holder.txtPercentage.setVisibility(View.VISIBLE);
				holder.progress.setIndeterminate(false);
				holder.progress.setProgress(download.getProgress());
				holder.txtPercentage.setText(download.getProgress() + " %");
				// Joins speed and size, for example 512 and 3670016 give "512 KB/s | 3.50 MB".
				holder.txtFilesize.setText(getFormattedSpeed(download.getDLSpeed()) + " | " + getFormattedSize(download.getFileSize()));
				break;
		}
		
		String datestring;
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTimeInMillis(download.getTimestamp());
		
		// A timestamp from today shows only the clock time; any other day shows an abbreviated
		// date.
		if (!isToday(cal)) {
			datestring = DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_ABBREV_ALL);
		} else {
			datestring = DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
		}
		
		holder.txtFilename.setText(download.getFileName());
		
		File externalFilesDir = context.getExternalFilesDir(null);
		// getExternalFilesDir can return null when storage is not available, so the short label is
		// only tried when a directory exists and the path equals its parent plus a trailing slash.
		if (externalFilesDir != null && download.getFilePath().equals(externalFilesDir.getParentFile().getAbsolutePath() + "/"))
			holder.txtFilepath.setText("Android/data/ch.ralnetia.filepush/");
		else
			holder.txtFilepath.setText(download.getFilePath());
		holder.txtTimestamp.setText(datestring);
		holder.download = download;
		
		retrieveAndSetIcon(row, download);
		Boolean newRow = false;
	    
		//	DOES NOT WORK (FOR NOW)
	    if (newRow) {
	    	Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
	    	row.startAnimation(animation);
	    }
	    
		return row;

	}
	
	/**
	 * Below 1048576 bytes the size is whole kilobytes with integer division, so 1500 gives "1 KB"
	 * and 1023 gives "0 KB". At or above it, the size is megabytes with two decimals, so 3670016
	 * gives "3.50 MB".
	 */
	public String getFormattedSize(long filesize)
	{
		String formattedsize;
		if (filesize < 1048576) { // this is for less than a MB making a KB string
			long kbsize = filesize / 1024;
			formattedsize = kbsize + " KB";
		} else {
			float mbfl = (float) filesize / (float) 1048576;
			DecimalFormat df = new DecimalFormat("0.00"); 
			String mbsize = df.format(mbfl);
			formattedsize = mbsize + " MB";	
		}
		
		return formattedsize;
	}
	
	/**
	 * The input is taken as KB/s, so 800 gives "800 KB/s" and 1536 gives "1.50 MB/s".
	 */
	public String getFormattedSpeed(int dlspeed)
	{
		String formattedspeed;
		if (dlspeed < 1024) { // speed is given in KB/s; below 1024 it stays a KB/s string
			long kbsize = dlspeed;
			formattedspeed = kbsize + " KB/s";
		} else {
			float mbfl = (float) dlspeed / (float) 1024;
			DecimalFormat df = new DecimalFormat("0.00"); 
			String mbsize = df.format(mbfl);
			formattedspeed = mbsize + " MB/s";	
		}
		
		return formattedspeed;
	}

	
	/**
	 * Looks up activities that can view the download's MIME type and shows the first match's icon,
	 * or a generic file icon when none match. The view stays hidden while the lookup runs.
	 */
	private void retrieveAndSetIcon( View convertView, Download download ) {
		ImageView iconView = (ImageView) convertView.findViewById(R.id.file_icon);
	    iconView.setVisibility(View.INVISIBLE);
	    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	    
	    // The icon is chosen by MIME type only, so an empty file URI is enough.
	    Uri fileUri = Uri.fromParts("file", "", null);
	    intent.setDataAndType(fileUri, download.getMimeType());
	    PackageManager pm = context.getPackageManager();
	    java.util.List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

	    if (list.size() == 0) {
	        iconView.setImageResource(R.drawable.ic_download_misc_file_type);
	    } else {
	        Drawable icon = list.get(0).activityInfo.loadIcon(pm);
	        iconView.setImageDrawable(icon);
	    }
	    iconView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The work is posted so it runs after layout, when the delegate's hit rectangle is known. The
	 * negative inset grows that rectangle on every side, for example 20 dp at density 2 adds 40
	 * px. A parent holds only one TouchDelegate, so each call replaces the last.
	 */
	public static void touchDelegate(final View delegate, final View parent, final int sizeInDp) {

		if ( parent == null || delegate == null )
			return;

		parent.post(new Runnable(){
			@Override public void run() {

				final Rect r = new Rect();
				delegate.getHitRect(r);
				Resources res = delegate.getContext().getResources();
				final int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, res.getDisplayMetrics());
				r.inset(-px, -px);
				final TouchDelegate touchDelegate = new TouchDelegate(r, delegate);
				parent.setTouchDelegate(touchDelegate);
			}
		});

	}
	
	/**
	 * Selection flags are saved by position before the contents are swapped. If the size changed,
	 * a false flag is put at the front so the old flags shift down one place, which matches one
	 * new item arriving at the top. For example [true, false, false] with four new items becomes
	 * [false, true, false, false]. The loop reads the new list for every saved flag, so the new
	 * list must be at least that long, and the shared count is rebuilt from the flags.
	 */
	public void refill(List<Download> data){
		int sizebefore = this.data.size();
		ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();
		
		for (int i = 0; i < this.data.size(); i++)
		{
			itemChecked.add(this.data.get(i).isSelected());
		}
		
		this.data.clear();
		this.data.addAll(data);
		
		if (sizebefore != this.data.size()){
			// now one item should be added so we have more positions, then append a list element at 0
			itemChecked.add(0, false);
		}
		
		int tempcount = 0;
		
		for (int i = 0; i < itemChecked.size(); i++)
		{
			Download download = this.data.get(i);
			download.setSelected(itemChecked.get(i));
			this.data.set(i, download);
			if (itemChecked.get(i))
				tempcount++;
		}
		
		Download.setSelectedCount(tempcount);
		
		this.notifyDataSetChanged();
	}
	
	
	/**
	 * Every download whose id matches gets the new progress, size and speed. Removing it and
	 * adding it back at the same index keeps its position in the list.
	 */
	public void refreshItem(List<Download> data, int id, int progress, long filesize, int dlspeed){
		for (int i = 0; i < this.data.size(); i++)
		{		
			Download download = this.data.get(i);
			if (download.getId() == id) {
				Boolean isSelected = download.isSelected();
				this.data.remove(i);
				int selectedCount = Download.getSelectedCount();
				this.data.add(i, download);
				download.setProgress(progress);
				download.setFileSize(filesize);
				download.setSelected(isSelected);
				// setSelected moves the shared count, but no row's selection has changed
				Download.setSelectedCount(selectedCount);
				download.setDLSpeed(dlspeed);
			}
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Checks if the date is today. 
	 *
	 */
	
	public static boolean isToday(Calendar cal)
	{
	    // Compares against the current time in the default time zone.
	    return isSameDay(cal, Calendar.getInstance().getTime());
	}
	
	/**
	 * Checks if two dates are on the same day. 
	 *
	 */
	public static boolean isSameDay(Calendar date1, Date date2) {
	    // Null inputs throw instead of returning false.
	    if (date1 == null || date2 == null) {
	        throw new IllegalArgumentException("The dates must not be null");
	    }
	    Calendar cal2 = Calendar.getInstance();
	    cal2.setTime(date2);
	    return isSameDay(date1, cal2);
	}
	
	public static boolean isSameDay(Calendar date1, Calendar date2) {
	    if (date1 == null || date2 == null) {
	        throw new IllegalArgumentException("The dates must not be null");
	    }
	    // Two calendars count as the same day when era, year and day of year all match, each read
	    // in that calendar's own time zone.
	    return (date1.get(Calendar.ERA) == date2.get(Calendar.ERA) &&
	                      date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && 
	                      date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Caches a row's child views so rebinding does not search the layout again, and keeps the
	 * download last bound to that row.
	 */
	static class DownloadHolder {
		TextView txtFilename;
		TextView txtFilesize;
		TextView txtFilepath;
		TextView txtTimestamp;
		ProgressBar progress;
		TextView txtPercentage;
		CheckBox checkbox;
		private int color = Color.WHITE;
		Download download;

		public DownloadHolder() {}

		public int getColor() {
			return color;
		}

	}

}
