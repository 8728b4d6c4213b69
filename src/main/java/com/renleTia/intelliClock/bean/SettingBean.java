/*
 * Carries one settings row between the config file, clock reports and Android components. As a
 * Parcelable, writeToParcel and the Parcel constructor move the seven fields and then BaseBean's
 * view type in one fixed order, and CREATOR rebuilds beans, or arrays of them, from a Parcel. Of
 * the fields declared here, only data has a setter.
 */
package com.renleTia.intelliClock.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renleTia.intelliClock.base.BaseBean;

/**
 * One setting row. Gson fills a row of assets/config.txt by these field names; the clock's
 * reports (5010) carry only cmd and data.
 */
public class SettingBean extends BaseBean implements Parcelable {

    private String cmd;       // 命令码, 四位十六进制, 如 "1001"
    private int title;        // setting_array 中标题的下标
    private int widget;       // Constant.WIDGET_TYPE_*
    private String data;      // 当前值
    private int divider;      // 0 细分割线, 其他 宽分割线
    private int[] showMode;   // 1003: 可选的显示模式下标
    private int[] progress;   // {min, max}

    /**
     * Rows made here have only cmd and data. Title, widget and divider stay 0, and showMode and
     * progress stay null, so callers of getShowMode or getProgress must allow for null.
     */
    public SettingBean(String cmd, String data) {
        this.cmd = cmd;
        this.data = data;
    }

    /**
     * Reads in the exact order writeToParcel writes, and an array written as null comes back as
     * null.
     */
    protected SettingBean(Parcel in) {
        cmd = in.readString();
        title = in.readInt();
        widget = in.readInt();
        data = in.readString();
        divider = in.readInt();
        showMode = in.createIntArray();
        progress = in.createIntArray();
        setmViewType(in.readInt());
    }

    /**
     * Adding or moving a field here needs the same change in the Parcel constructor, or each later
     * value lands in the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cmd);
        dest.writeInt(title);
        dest.writeInt(widget);
        dest.writeString(data);
        dest.writeInt(divider);
        dest.writeIntArray(showMode);
        dest.writeIntArray(progress);
        dest.writeInt(getmViewType());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SettingBean> CREATOR = new Creator<SettingBean>() {
        @Override
        public SettingBean createFromParcel(Parcel in) {
            return new SettingBean(in);
        }

        @Override
        public SettingBean[] newArray(int size) {
            return new SettingBean[size];
        }
    };

    public String getCmd() {
        return cmd;
    }

    public int getTitle() {
        return title;
    }

    public int getWidget() {
        return widget;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getDivider() {
        return divider;
    }

    public int[] getShowMode() {
        return showMode;
    }

    public int[] getProgress() {
        return progress;
    }
}
