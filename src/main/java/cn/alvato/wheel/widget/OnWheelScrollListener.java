package cn.alvato.wheel.widget;

/**
 * Wheel scrolled listener interface.
 * <p>The callbacks are invoked when scrolling of a {@link cn.alvato.wheel.widget.WheelView}
 * starts and finishes
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view.
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view.
     */
    void onScrollingFinished(WheelView wheel);
}
