package ch.ralnetia.filepush;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

public class FileCategoryFragment extends SherlockListFragment {

	/**
	 * These are row indexes in R.array.iconStrings.
	 */
	public static final int HEADER1_POS = 0;
	public static final int HEADER2_POS = 7;
	public static final int MENU1_POS = 8;
	public static final int MENU2_POS = 9;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saved) {

		return inflater.inflate(R.layout.list_categories, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] items = getResources().getStringArray(R.array.iconStrings);
		ListAdapter adapter = new ListAdapter(getActivity(),
				R.layout.list_categories_item, items);
		setListAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// When in two-pane layout, set the listview to highlight the selected
		// list
		// item
		// (We do this during onStart because at the point the listview is
		// available.)
		if (getFragmentManager().findFragmentById(R.id.fileinfo_fragment) != null) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		// The listener casts the activity to OnCategorySelectedListener and throws
		// ClassCastException if it doesn't implement it.
		AdapterView.OnItemClickListener mDrawerItemClickListener = new DrawerItemClickListener(
				getActivity(), getListView());
		getListView().setOnItemClickListener(mDrawerItemClickListener);
		getListView().setItemChecked(MainActivity.mCurrentPosition, true);
	}
}
