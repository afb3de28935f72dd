/*
 * Drawer adapter for the category list. The rows at FileCategoryFragment.HEADER1_POS and
 * HEADER2_POS use a header layout and are disabled; every other row uses the item layout with an
 * icon taken from icons at the same position. All row text uses the Roboto Light font from assets
 * and is white.
 */
package ch.ralnetia.filepush;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListAdapter extends ArrayAdapter<String>{
	String[] items;
	/**
	 * Indexed by list position, so it needs an entry for every row position; the zero entries mark
	 * the header rows.
	 */
	final int[] icons = { 0, // Header
			R.drawable.ic_action_download, 
			R.drawable.ic_action_music,
			R.drawable.ic_action_picture,
			R.drawable.ic_action_video,
			R.drawable.ic_action_document,
			R.drawable.ic_action_folder, 
			0, // Header
			R.drawable.ic_action_preferences, 
			R.drawable.ic_action_about };
	
	/**
	 * Shared field that each getView call overwrites with the holder for the row it builds.
	 */
	ViewHolder holder;

	public ListAdapter(Context context, int textViewResourceId,
			String[] items) {		
		super(context, textViewResourceId, items);
		this.items = items;
	}
	
	/**
	 * Returning false makes the ListView ask isEnabled for each row.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		return (position == FileCategoryFragment.HEADER1_POS || position == FileCategoryFragment.HEADER2_POS) ? false : true;
	}

	@Override
	public View getView(int position, View convertView,	ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = null;
		Typeface robotoLight = Typeface.createFromAsset(getContext().getAssets(),
                "Roboto-Light.ttf");
	
		switch (position) {
		case FileCategoryFragment.HEADER1_POS:
		case FileCategoryFragment.HEADER2_POS:
			view = inflater.inflate(R.layout.list_categories_header, null);
			holder = new ViewHolder();
			holder.title = (TextView) view
					.findViewById(R.id.txt_categories_header);
			holder.title.setTypeface(robotoLight);
			break;
		default:
			view = inflater.inflate(R.layout.list_categories_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.title = (TextView) view.findViewById(R.id.txt_categorylist);
			holder.title.setTypeface(robotoLight);
			// The icon comes from the icons entry with the same index as the row text.
			Drawable tile = this.getContext().getResources().getDrawable(icons[position]);
			holder.icon.setImageDrawable(tile);
			 
		}
		view.setTag(holder);
		holder.title.setText(items[position]);
		holder.title.setTextColor(Color.WHITE);
		return view;
	}

	class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
