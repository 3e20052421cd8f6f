/*
 * Turns horizontal flings into page changes on a ViewFlipper. The GestureDetector built in the
 * constructor receives every touch through onTouchEvent. Its fling callback moves one child
 * forward or back, then reports the displayed index to the listener given to
 * setPageChangedListener. The pages stop at both ends instead of wrapping around.
 */
package com.symevo.guidepage.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

/**
 * A flipper of guide pages: a horizontal fling shows the next or the previous page and tells the
 * listener the new index.
 */
public class SlidingPageView extends ViewFlipper {

	public interface onFlipperPageChangedListener {
		void onPageChanged(int index);
	}

	/**
	 * Null until set; the pages still change without a listener, but no one is told.
	 */
	private onFlipperPageChangedListener pageChangedListener;
	private final GestureDetector gestureDetector;

	public SlidingPageView(Context context) {
		this(context, null);
	}

	public SlidingPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true claims the gesture at its first touch, so the detector keeps
				// receiving the later events; returning false would keep onFling from ever firing.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A negative X velocity is a swipe to the left, which advances. The last child
				// (index count - 1) does not move: with 3 pages at index 2, a left fling falls
				// through and returns false.
				if (velocityX < 0 && getDisplayedChild() < getChildCount() - 1) {
					showNext();
				} else if (velocityX > 0 && getDisplayedChild() > 0) {
					showPrevious();
				} else {
					// A zero X velocity, or a fling past either end, is not consumed and does not
					// call the listener.
					return false;
				}
				// Runs only after a real move, so the index passed is always the new page.
				if (pageChangedListener != null) {
					pageChangedListener.onPageChanged(getDisplayedChild());
				}
				return true;
			}
		});
	}

	public void setPageChangedListener(onFlipperPageChangedListener listener) {
		this.pageChangedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the detector, so this view consumes exactly what the detector
		// reports.
		return gestureDetector.onTouchEvent(event);
	}
}
