package kankan.wheel.widget;

/**
 * Stand-in for the android-wheel library's listener (not served by Maven Central): told when a
 * wheel's current item changes.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
