package com.renleTia.intelliClock.bean;

import com.renleTia.intelliClock.base.BaseBean;

/**
 * One colour of the colour screen, as hex text without the leading '#', e.g. "ffffff00".
 */
public class ColorBarBean extends BaseBean {

    private String color;

    public ColorBarBean(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }
}
