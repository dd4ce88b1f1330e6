// Stand-in for the kankan wheel widget library (not served by any registry): a text view that
// shows the current value and its label and moves its current item with a vertical drag, one item
// for every ITEM_HEIGHT pixels, dragging up for higher values.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends TextView {
	static final int ITEM_HEIGHT = 40;

	private NumericWheelAdapter adapter;
	private String label = "";
	private int currentItem;
	private int dragStartItem;
	private float dragStartY;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		show();
	}

	public void setLabel(String label) {
		this.label = label;
		show();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		// An index out of range is clamped here, and a missing adapter throws; the library's
		// WheelView ignores both cases, leaving the current item unchanged unless the wheel is
		// cyclic.
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			show();
			for (OnWheelChangedListener listener : changingListeners)
				listener.onChanged(this, old, currentItem);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragStartY = event.getY();
			dragStartItem = currentItem;
			for (OnWheelScrollListener listener : scrollingListeners)
				listener.onScrollingStarted(this);
			break;
		case MotionEvent.ACTION_MOVE:
			setCurrentItem(dragStartItem + (int) ((dragStartY - event.getY()) / ITEM_HEIGHT));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setCurrentItem(dragStartItem + (int) ((dragStartY - event.getY()) / ITEM_HEIGHT));
			for (OnWheelScrollListener listener : scrollingListeners)
				listener.onScrollingFinished(this);
			break;
		}
		return true;
	}

	private void show() {
		setText(adapter == null ? label : adapter.getItem(currentItem) + label);
	}
}
