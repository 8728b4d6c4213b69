/*
 * Builds a reusable title bar by inflating a layout into itself and keeping references to six of
 * its views. Every public method then forwards one text, visibility or click listener to one of
 * those views. Visibility values are the View constants, passed straight through. Click listeners
 * attach to the whole left or right layout, not to the text or icon inside it, so a tap anywhere
 * in that side fires them.
 */
package com.renleTia.intelliClock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renleTia.intelliClock.R;

/**
 * The screens' title bar: a left part (back icon and text), a title in the middle and a right
 * part (a text and a root icon). Both sides start hidden; each screen shows what it uses.
 */
public class TitleBar extends RelativeLayout {
    private LinearLayout layoutLeft;
    private TextView tvLeft;
    private TextView tvTitle;
    private LinearLayout layoutRight;
    private TextView tvRight;
    private ImageView ivRight;

    /**
     * A bar made in code goes through the two-argument constructor with no XML attributes.
     */
    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        // Attaching to this view makes the inflated children part of the bar, so the lookups below
        // find them. Each lookup gives null if the layout lacks that id.
        LayoutInflater.from(context).inflate(R.layout.widget_title_bar, this, true);
        layoutLeft = findViewById(R.id.title_bar_left_layout);
        tvLeft = findViewById(R.id.title_bar_left_text);
        tvTitle = findViewById(R.id.title_bar_title);
        layoutRight = findViewById(R.id.title_bar_right_layout);
        tvRight = findViewById(R.id.title_bar_right_text);
        ivRight = findViewById(R.id.title_bar_right_icon);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setTitleVisibility(int visibility) {
        tvTitle.setVisibility(visibility);
    }

    public void setLeftText(String text) {
        tvLeft.setText(text);
    }

    public void setLayoutLeftVisibility(int visibility) {
        layoutLeft.setVisibility(visibility);
    }

    public void setLayoutLeftOnClickListener(View.OnClickListener listener) {
        layoutLeft.setOnClickListener(listener);
    }

    /**
     * Shows or hides the right text and icon together; the two methods below switch each one
     * alone.
     */
    public void setLayoutRightVisibility(int visibility) {
        layoutRight.setVisibility(visibility);
    }

    public void setLayoutRightTextVisibility(int visibility) {
        tvRight.setVisibility(visibility);
    }

    public void setLayoutRightIconVisibility(int visibility) {
        ivRight.setVisibility(visibility);
    }

    public void setLayoutRightOnClickListener(View.OnClickListener listener) {
        layoutRight.setOnClickListener(listener);
    }
}
