/*
 * Stand-in for the swipe-to-dismiss list library (de.timroes.swipetodismiss), which no registry
 * serves. A horizontal swipe over a row dismisses it; an undo bar, built in code, offers Undo
 * until it hides, and then the dismissal is discarded for good.
 */
package de.timroes.swipetodismiss;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class SwipeDismissList implements View.OnTouchListener {

	public enum UndoMode {
		SINGLE_UNDO
	}

	public interface OnDismissCallback {
		Undoable onDismiss(ListView listView, int position);
	}

	public interface Undoable {
		void undo();

		String getTitle();

		void discard();
	}

	private final ListView mListView;
	private final OnDismissCallback mCallback;
	private final LinearLayout mUndoBar;
	private final TextView mUndoText;
	private int mAutoHideDelay = 5000;
	private Undoable mPending;
	private float mDownX;
	private float mDownY;
	private int mDownPosition = AdapterView.INVALID_POSITION;

	private final Runnable mAutoHide = new Runnable() {
		@Override
		public void run() {
			discardUndo();
		}
	};

	/**
	 * The mode argument is ignored, and the touch listener is not set on the list here, so the
	 * caller must attach it; the library registers the listener itself and honours its other undo
	 * modes.
	 */
	public SwipeDismissList(ListView listView, OnDismissCallback callback, UndoMode mode) {
		mListView = listView;
		mCallback = callback;
		mUndoBar = new LinearLayout(listView.getContext());
		mUndoBar.setBackgroundColor(0xEE222222);
		mUndoBar.setGravity(Gravity.CENTER_VERTICAL);
		mUndoText = new TextView(listView.getContext());
		mUndoText.setTextColor(0xFFFFFFFF);
		mUndoText.setPadding(24, 0, 24, 0);
		mUndoBar.addView(mUndoText, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button undo = new Button(listView.getContext());
		undo.setText("Undo");
		undo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Undoable pending = mPending;
				mPending = null;
				hideBar();
				if (pending != null) {
					pending.undo();
				}
			}
		});
		mUndoBar.addView(undo);
	}

	public void setAutoHideDelay(int delay) {
		mAutoHideDelay = delay;
	}

	/**
	 * Hides the undo bar and discards the pending dismissal, if there is one.
	 */
	public void discardUndo() {
		Undoable pending = mPending;
		mPending = null;
		hideBar();
		if (pending != null) {
			pending.discard();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mDownPosition = mListView.pointToPosition((int) mDownX, (int) mDownY);
			return false;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - mDownX;
			float dy = event.getY() - mDownY;
			int position = mDownPosition;
			mDownPosition = AdapterView.INVALID_POSITION;
			if (position != AdapterView.INVALID_POSITION
					&& Math.abs(dx) > mListView.getWidth() / 3
					&& Math.abs(dy) < Math.abs(dx) / 2) {
				// The row is dismissed at once, with no slide-out animation or fling velocity
				// check, unlike the library, which animates the row away first.
				dismiss(position);
				return true;
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
			mDownPosition = AdapterView.INVALID_POSITION;
			return false;
		default:
			return false;
		}
	}

	private void dismiss(int position) {
		// Single undo: a new dismissal discards the pending one first.
		discardUndo();
		Undoable undoable = mCallback.onDismiss(mListView, position);
		if (undoable != null) {
			mPending = undoable;
			mUndoText.setText(undoable.getTitle());
			ViewGroup content = (ViewGroup) mListView.getRootView().findViewById(android.R.id.content);
			content.addView(mUndoBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			mListView.postDelayed(mAutoHide, mAutoHideDelay);
		}
	}

	private void hideBar() {
		mListView.removeCallbacks(mAutoHide);
		if (mUndoBar.getParent() != null) {
			((ViewGroup) mUndoBar.getParent()).removeView(mUndoBar);
		}
	}
}
