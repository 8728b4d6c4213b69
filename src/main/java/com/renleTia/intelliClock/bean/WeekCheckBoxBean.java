/*
 * Holds one weekday label and its ticked state for a repeat row, with the view type handed to
 * BaseBean at construction; only the ticked state has a setter here.
 */
package com.renleTia.intelliClock.bean;

import com.renleTia.intelliClock.base.BaseBean;

/**
 * One weekday of an alarm's repeat row.
 */
public class WeekCheckBoxBean extends BaseBean {

    private boolean checked;
    private String week;

    public WeekCheckBoxBean(boolean checked, String week, int viewType) {
        this.checked = checked;
        this.week = week;
        setmViewType(viewType);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getWeek() {
        return week;
    }
}
