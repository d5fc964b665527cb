/*
 * Turns raw touch events into four-way swipe callbacks. Callers pass each MotionEvent to onTouch,
 * which feeds a GestureDetector built around this object. On a fling, onFling picks the dominant
 * axis and checks distance and speed thresholds. It then fans the direction out to every
 * registered SwipeGestureListener and returns true if any of them returned true.
 */
package br.com.fenmedor.grandchef.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class SwipeTouchGesture extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Both limits are compared against absolute values: distance in event pixels, velocity in
	 * GestureDetector's pixels per second.
	 */
	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private GestureDetector gestureDetector;
	
	private List<SwipeGestureListener> listeners = new ArrayList<>();

	public SwipeTouchGesture(Context context) {
		gestureDetector = new GestureDetector(context, this);
	}
	
	public void addSwipeListener(SwipeGestureListener listener) {
		listeners.add(listener);
	}

	@Override
	public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
		boolean result = false;

		if (motionEvent == null || motionEvent1 == null) return false;
		
		try {
			float diffY = motionEvent1.getY() - motionEvent.getY();
			float diffX = motionEvent1.getX() - motionEvent.getX();
			
			// The larger displacement decides the axis. With dx=150 and dy=-120 the swipe counts
			// as horizontal, and if velocityX is also above the limit, onSwipeRight runs.
			if (Math.abs(diffX) > Math.abs(diffY)) {
				if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					result = diffX > 0 ? onSwipeRight() : onSwipeLeft();
				}
			} else {
				if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					result = diffY > 0 ? onSwipeBottom() : onSwipeTop();
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		return result;
	}
	
	private boolean onSwipeTop() {
		boolean b = false;
		
		for (SwipeGestureListener sgl : listeners) {
			// The listener is called before the OR, so every listener runs even after an earlier
			// one returned true.
			b = sgl.onSwipeTop() || b;
		}
		
		return b;
	}

	private boolean onSwipeBottom() {
		boolean b = false;
		
		for (SwipeGestureListener sgl : listeners) {
			b = sgl.onSwipeBottom() || b;
		}
		
		return b;
	}

	private boolean onSwipeLeft() {
		boolean b = false;
		
		for (SwipeGestureListener sgl : listeners) {
			b = sgl.onSwipeLeft() || b;
		}
		
		return b;
	}

	private boolean onSwipeRight() {
		boolean b = false;
		
		for (SwipeGestureListener sgl : listeners) {
			b = sgl.onSwipeRight() || b;
		}
		
		return b;
	}
	
	public boolean onTouch(MotionEvent ev) {
		return gestureDetector.onTouchEvent(ev);
	}
	
	/**
	 * Returning false leaves the initial down event reported as unhandled by onTouch.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
}
