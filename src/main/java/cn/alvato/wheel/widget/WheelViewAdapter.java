package cn.alvato.wheel.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter interface
 */
public interface WheelViewAdapter {
    
    /**
     * 得到wheel 说需的条目数
     * @return the items count
     */
    int getItemsCount();
    
    /**
     * 得到wheel view的条目view对象
     *
     * @param index 下标
     * @param convertView the old view to reuse if possible. Note: You should check that this view
     *        is non-null and of an appropriate type before using. If it is not possible to convert
     *        this view to display the correct data, this method can create a new view.
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel view item
     */
    View getItem(int index, View convertView, ViewGroup parent);
    
    /**
     * 得到wheel view的空 view
     * @param convertView the old view to reuse if possible. Note: You should check that this view
     *        is non-null and of an appropriate type before using. If it is not possible to convert
     *        this view to display the correct data, this method can create a new view.
     * @param parent the parent that this view will eventually be attached to
     * @return the empty item
     */
    View getEmptyItem(View convertView, ViewGroup parent);
    
    /**
     * 注册一个数据观察者
     * @param observer {@link android.database.DataSetObserver}
     */
    void registerDataSetObserver(DataSetObserver observer);
    
    /**
     * 注销一个数据观察者
     * @param observer {@link android.database.DataSetObserver}
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
