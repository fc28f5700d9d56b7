package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Stand-in for the android-wheel library's ArrayWheelAdapter (not served by Maven Central): the
 * items of an array, shown by their text.
 */
public class ArrayWheelAdapter<T> {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	/**
	 * An index outside the array throws here, whereas the library's adapter returns null for it.
	 */
	public CharSequence getItemText(int index) {
		return String.valueOf(items[index]);
	}
}
