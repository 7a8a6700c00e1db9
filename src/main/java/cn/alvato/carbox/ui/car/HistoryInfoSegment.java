/*
 * Holds one row of a day's track: its first and last HistoryInfo points, a list of HistoryInfo
 * points, and display strings for start and end time, mile, time and the two addresses. The fields
 * are package-visible, and HistoryActivity's geocoder writes the two addresses directly, replacing
 * the placeholder they start with.
 */
package cn.alvato.carbox.ui.car;

import cn.alvato.carbox.data.HistoryInfo;

import java.util.ArrayList;

public class HistoryInfoSegment {
    // 地址
    String startAddress = "搜索中";
    /**
     * Both addresses start as the same placeholder text, which the list shows until reverse
     * geocoding replaces it.
     */
    String endAddress = "搜索中";
    /**
     * Starts as an empty list, so it is non-null unless the setter is given null.
     */
    ArrayList<HistoryInfo> motherHistoryInfo=new ArrayList<>();
    /**
     * startTime and endTime are passed unchanged in the Intent that opens CarHistoryActivity.
     */
    String startTime;
    String endTime;
    HistoryInfo startHistoryInfo;
    HistoryInfo endHistoryInfo;

    public String getStartTime() {
        return startTime;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public ArrayList<HistoryInfo> getMotherHistoryInfo() {
        return motherHistoryInfo;
    }

    public void setMotherHistoryInfo(ArrayList<HistoryInfo> motherHistoryInfo) {
        this.motherHistoryInfo = motherHistoryInfo;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public HistoryInfo getStartHistoryInfo() {
        return startHistoryInfo;
    }

    public void setStartHistoryInfo(HistoryInfo startHistoryInfo) {
        this.startHistoryInfo = startHistoryInfo;
    }

    public HistoryInfo getEndHistoryInfo() {
        return endHistoryInfo;
    }

    public void setEndHistoryInfo(HistoryInfo endHistoryInfo) {
        this.endHistoryInfo = endHistoryInfo;
    }

    String mile;
    String time;
    public String getMile() {
        return mile;
    }

    public void setMile(String mile) {
        this.mile = mile;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
