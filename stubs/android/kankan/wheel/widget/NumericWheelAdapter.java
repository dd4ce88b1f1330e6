// Stand-in for the kankan wheel widget library (not served by any registry): the values min..max.
package kankan.wheel.widget;

public class NumericWheelAdapter {
	private final int min;
	private final int max;

	public NumericWheelAdapter(int min, int max) {
		this.min = min;
		this.max = max;
	}

	int getItemsCount() {
		return max - min + 1;
	}

	/**
	 * An index outside 0..max-min still gives a number here, unlike the library's adapter, which
	 * returns null for it.
	 */
	String getItem(int index) {
		return Integer.toString(min + index);
	}
}
