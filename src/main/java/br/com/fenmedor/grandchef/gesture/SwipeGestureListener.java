/*
 * Callbacks for four swipe directions; each boolean result is ORed into the fling result.
 */
package br.com.fenmedor.grandchef.gesture;

public interface SwipeGestureListener {
	public boolean onSwipeLeft();
	public boolean onSwipeRight();
	public boolean onSwipeTop();
	public boolean onSwipeBottom();
}
