package cn.alvato.wheel.widget;

/**
 * Text source for a wheel: each item is a plain string looked up by index.
 */
public interface WheelAdapter {

    /**
     * 得到wheel 说需的条目数
     *
     * @return the items count
     */
    int getItemsCount();

    /**
     * 得到wheel view的条目
     *
     * @param index 下标
     * @return the wheel view item
     */
    String getItem(int index);

    /**
     * 得到wheel 条目的最大长度
     * @return the maximum length
     */
    int getMaximumLength();
}
