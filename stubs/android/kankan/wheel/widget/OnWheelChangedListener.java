// Stand-in for the kankan wheel widget library (not served by any registry): the listener that
// TimePickerPopUp adds to a WheelView.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
