package com.renleTia.intelliClock.base;

/**
 * Base of every list item. RecyclerAdapter reads the view type to pick the row layout.
 */
public class BaseBean {

    private int mViewType;

    public int getmViewType() {
        return mViewType;
    }

    public void setmViewType(int mViewType) {
        this.mViewType = mViewType;
    }
}
