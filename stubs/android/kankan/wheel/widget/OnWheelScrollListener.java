// Stand-in for the kankan wheel widget library (not served by any registry): told when a drag of
// a WheelView starts and ends.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
