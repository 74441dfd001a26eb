// Stand-in for the kankan Android wheel widget (not served by any registry): only the members this app calls.
package kankan.wheel.widget;

/**
 * Told when the current item of a wheel changes.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
