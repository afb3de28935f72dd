/*
 * Hosts the download list and the category navigation, choosing between two layouts. When the
 * fileinfo_fragment view is missing or hidden, it shows a FileListFragment with a navigation
 * drawer backed by ListAdapter; otherwise it adds a FileCategoryFragment. A chosen category is
 * stored in the static mCurrentPosition, which both the subtitle and the list fragment use. The
 * home button and the menu key toggle the drawer, but only in the single-pane layout.
 */
package ch.ralnetia.filepush;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class MainActivity extends SherlockFragmentActivity implements 
		FileListFragment.OnListUpdateListener, DrawerItemClickListener.OnCategorySelectedListener {

	public static final int START_POSITION = 1;
	/**
	 * Static, so it keeps its value across recreation of the activity within the same process; it
	 * indexes the iconStrings array for the subtitle and starts at 1.
	 */
	static int mCurrentPosition = START_POSITION;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * The drawer fields are set only when this is false, and every use of them checks this flag
	 * first.
	 */
	boolean mIsDualPane = true;	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container);
		
		View categoryView = findViewById(R.id.fileinfo_fragment);
		// The layout decides the mode: dual pane only when the fileinfo_fragment view exists and
		// is visible.
		mIsDualPane = categoryView != null
				&& categoryView.getVisibility() == View.VISIBLE;

		if (!mIsDualPane) {
						
			FileListFragment newFragment = new FileListFragment();		
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.fragment_container, newFragment);
			transaction.commit();
						
			mDrawerList = (ListView) findViewById(R.id.left_drawer);
			// The drawer shows the same string array that the subtitle reads, so drawer positions
			// and mCurrentPosition refer to the same entries.
			String[] items = getResources().getStringArray(R.array.iconStrings);										
			ListAdapter listAdapter = new ListAdapter(getBaseContext(),
					R.layout.list_categories_item, items);
			mDrawerList.setAdapter(listAdapter);
			// This activity is passed as the listener, so drawer clicks come back through
			// onCategorySelected.
			mDrawerList.setOnItemClickListener(new DrawerItemClickListener(this, mDrawerList));
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
			
			// enable ActionBar app icon to behave as action to toggle nav drawer
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			
			// ActionBarDrawerToggle ties together the the proper interactions
			// between the sliding drawer and the action bar app icon
			mDrawerToggle = new ActionBarDrawerToggle(this, 					//host Activity 					
	                mDrawerLayout,         					//DrawerLayout object 
	                R.drawable.ic_drawer,  					//nav drawer image to replace 'Up' caret 
	                R.string.app_name,  						//description for accessibility 
	                R.string.app_name  						//description for accessibility 
	                ) {
	            public void onDrawerClosed(View view) {
	            	// After the drawer closes, the subtitle shows the current category again.
	            	updateTitle();
            }

            public void onDrawerOpened(View drawerView) {
            	// While the drawer is open, only the app name is shown.
            	getSupportActionBar().setTitle(getString(R.string.app_name));           	
            }
	        };		   
	        mDrawerLayout.setDrawerListener(mDrawerToggle);			
		} else {
			// The category fragment is added only if the layout has a container for it, and it
			// receives the launch intent's extras.
			if (findViewById(R.id.fragment_container) != null) {			
				FileCategoryFragment fileCategoryFragment = new FileCategoryFragment();
				fileCategoryFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container, fileCategoryFragment)
						.commit();
			}			
		}
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (!mIsDualPane){
        	// Aligns the drawer icon with the drawer's restored open or closed state.
        	mDrawerToggle.syncState();
        }
        String[] items = getResources().getStringArray(R.array.iconStrings);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        getSupportActionBar().setSubtitle(items[mCurrentPosition]);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (!mIsDualPane){
        	mDrawerToggle.onConfigurationChanged(newConfig);    
        }
    }
  
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			// The home icon toggles the drawer; every menu item is reported as handled by
			// returning true.
			toggle();
			break;
		}
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        switch(keyCode) {
        // The menu key toggles the drawer instead of taking its default action.
        case KeyEvent.KEYCODE_MENU:
        	toggle();
        	consumed = true;
        	break;
        }
       
        if(consumed) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

	@Override
	public void onCategorySelected(int position) {
		mCurrentPosition = position;
		FileListFragment fileListFragment = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.main_fragment);
		
		if (fileListFragment != null) {			
			// If a list fragment is already in the layout it is updated in place with the new
			// position; otherwise a new one is created.
			fileListFragment.updateListView(position, false);
			updateTitle();
			
		} else {
			
			// If main fragment is not available, replace with a new one
			// without adding it to the back stack
			FileListFragment newFragment = new FileListFragment();
			Bundle args = new Bundle();
			// The new fragment reads the chosen category from its "position" argument.
			args.putInt("position", position);
			newFragment.setArguments(args);

			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.fragment_container, newFragment);
			transaction.commit();
		}
	}

	@Override
	public void onListUpdate(boolean toggleDrawer){		
		// The drawer toggles only when the flag is false; true leaves it as it is.
		if (!toggleDrawer) {
			toggle();
		}		
	}

	private void updateTitle(){
		String[] items = getResources().getStringArray(R.array.iconStrings);
		getSupportActionBar().setTitle(getString(R.string.app_name));
		getSupportActionBar().setSubtitle(items[mCurrentPosition]);
	}

	
	/**
	 * Flips the drawer between open and closed; it does nothing in dual-pane mode, where no drawer
	 * was set up.
	 */
	private void toggle(){
		// the drawer only exists in the single-pane layout
		if (!mIsDualPane){
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
	            mDrawerLayout.closeDrawer(mDrawerList);
	        } else {
	            mDrawerLayout.openDrawer(mDrawerList);
	        }
		}
		
	}
}
