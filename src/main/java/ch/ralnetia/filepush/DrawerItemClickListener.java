package ch.ralnetia.filepush;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Handles taps in the category drawer list.
 */
public class DrawerItemClickListener implements ListView.OnItemClickListener {
	Context context;
	ListView mDrawerList;
	OnCategorySelectedListener mCallback;

	public DrawerItemClickListener(Context context, ListView drawerList) {

		this.context = context;
		this.mDrawerList = drawerList;

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnCategorySelectedListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnCategorySelectedListener");
		}
		// Restores the highlight to the position stored in MainActivity.mCurrentPosition.
		mDrawerList.setItemChecked(MainActivity.mCurrentPosition, true);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		mDrawerList.setItemChecked(position, true);
		
		// Settings and About open here; every other position, headers included, is passed to
		// the host activity.
		switch(position){
		case FileCategoryFragment.MENU1_POS:
			Intent settingsIntent = new Intent(context, Preferences.class);
			context.startActivity(settingsIntent);
			break;
		case FileCategoryFragment.MENU2_POS:
			AboutDialog ad = new AboutDialog(context);
			ad.show();
			break;
		default:
			mCallback.onCategorySelected(position);
		}
	}
	
	public interface OnCategorySelectedListener {
		public void onCategorySelected(int position);
	}
}
