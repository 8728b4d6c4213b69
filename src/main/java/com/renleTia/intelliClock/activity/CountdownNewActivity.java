/*
 * Sets a countdown from six scroll-only pickers, three single digits forming a number up to 999
 * plus hours, minutes and seconds, and drives it on the device through
 * BleSend.sendCountdownNewInfo. Picker listeners copy each value into timeArr and call
 * enableButton, which greys out and disables start and restart while all six are zero. The click
 * handler runs a small state machine in state: start toggles between running and paused, restart
 * resends the time, clear zeroes everything. Each packet begins with the new state as one hex
 * byte; clear, the first start and restart append the time built by updateTimeArr, while pause and
 * resume send the state alone.
 */
package com.renleTia.intelliClock.activity;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.renleTia.intelliClock.R;
import com.renleTia.intelliClock.base.BaseActivity;
import com.renleTia.intelliClock.common.BleSend;
import com.renleTia.intelliClock.util.HexUtil;
import com.renleTia.intelliClock.widget.TitleBar;

import java.lang.reflect.Field;

/**
 * 能显示时分秒的倒计时设置
 */

public class CountdownNewActivity extends BaseActivity {
    private TitleBar titleBar;
    private NumberPicker hundredPicker, tenPicker, onePicker, hourPicker, minutePicker, secondPicker;
    private TextView clearButton, startButton, reStartButton;

    /**
     * These values are sent as the first byte of each packet, so changing them changes what the
     * device receives.
     */
    public static final int COUNTDOWN_CLEAR = 0;
    public static final int COUNTDOWN_START = 1;
    public static final int COUNTDOWN_PAUSE = 2;
    public static final int COUNTDOWN_RESTART = 3;

    int state = COUNTDOWN_CLEAR;        // 设置倒计时状态，0表示清空值，1表示已经设置值并启动了，2表示暂停了，3表示重新启动
    /**
     * Indexes 0–2 hold the hundreds, tens and ones digits, 3 the hours, 4 the minutes and 5 the
     * seconds, as raw picker values rather than hex text.
     */
    int[] timeArr = {0, 0, 0, 0, 0, 0};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countdown_new);
        initEventAndData();
        initNumberPicker();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.count_down_clear:
                clearPickerValue();
                state = COUNTDOWN_CLEAR;
                // clearPickerValue runs first, so the packet carries state 0 followed by an
                // all-zero time.
                BleSend.sendCountdownNewInfo(HexUtil.format1Byte(Integer.toHexString(state)) + updateTimeArr(timeArr));
                break;

            case R.id.count_down_start:
                switch (state) {
                    case COUNTDOWN_CLEAR:       // 如果当前是得到的清除状态
                        state = COUNTDOWN_START;
                        // The first start sends the full time; the button then reads pause, and
                        // restart becomes usable, the only place in this class where restart is
                        // enabled.
                        BleSend.sendCountdownNewInfo(HexUtil.format1Byte(Integer.toHexString(state)) + updateTimeArr(timeArr));
                        startButton.setText(getString(R.string.pause));
                        reStartButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_active));
                        reStartButton.setEnabled(true);
                        break;

                    case COUNTDOWN_START:       // 如果当前是开始状态
                    case COUNTDOWN_RESTART:
                        state = COUNTDOWN_PAUSE;
                        // Pausing from either running state sends only the state byte, with no
                        // time appended.
                        BleSend.sendCountdownNewInfo(HexUtil.format1Byte(Integer.toHexString(state)));
                        startButton.setText(getString(R.string.start));
                        break;

                    case COUNTDOWN_PAUSE:       // 如果当前是暂停状态
                        state = COUNTDOWN_START;
                        // Resuming returns to COUNTDOWN_START, again with the state byte alone, so
                        // the next click pauses once more.
                        BleSend.sendCountdownNewInfo(HexUtil.format1Byte(Integer.toHexString(state)));
                        startButton.setText(getString(R.string.pause));
                        break;
                }
                break;

            case R.id.count_down_restart:
                state = COUNTDOWN_RESTART;
                // Restart works from any state and sends timeArr as it now stands, which may
                // differ from the time sent at the first start.
                BleSend.sendCountdownNewInfo(HexUtil.format1Byte(Integer.toHexString(state)) + updateTimeArr(timeArr));
                startButton.setText(getString(R.string.pause));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                // Back finishes the screen and reports the key as handled.
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initEventAndData() {
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.title_countdown));
        titleBar.setLayoutLeftVisibility(View.VISIBLE);
        titleBar.setLayoutLeftOnClickListener(v -> finish());

        clearButton = findViewById(R.id.count_down_clear);
        startButton = findViewById(R.id.count_down_start);
        reStartButton = findViewById(R.id.count_down_restart);

        clearButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        reStartButton.setOnClickListener(this);

        // Called once while timeArr is all zeros, so start and restart both begin disabled and
        // grey.
        enableButton();
    }

    private void initNumberPicker() {
        // Three value sets: single digits 0–9 for the three digit pickers, two-digit hours 0–23,
        // and two-digit minutes and seconds 0–59.
        String[] digitValues = new String[10];
        String[] timeValues24 = new String[24];
        String[] timeValues60 = new String[60];

        hundredPicker = findViewById(R.id.hundred_picker);
        tenPicker = findViewById(R.id.ten_picker);
        onePicker = findViewById(R.id.one_picker);
        hourPicker = findViewById(R.id.hour_picker);
        minutePicker = findViewById(R.id.minute_picker);
        secondPicker = findViewById(R.id.second_picker);

        for (int i = 0; i < digitValues.length; i++) {
            digitValues[i] = Integer.toString(i);
        }
        for (int i = 0; i < timeValues24.length; i++) {
            timeValues24[i] = String.format("%02d", i);
        }
        for (int i = 0; i < timeValues60.length; i++) {
            timeValues60[i] = String.format("%02d", i);
        }

        hundredPicker.setDisplayedValues(digitValues);
        hundredPicker.setMinValue(0);    // 只有设置了范围才能滚动
        hundredPicker.setMaxValue(digitValues.length - 1);
        hundredPicker.setValue(0);
        hundredPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);  // 设置此项禁止编辑
        setNumberPickerDividerColor(hundredPicker);

        tenPicker.setDisplayedValues(digitValues);
        tenPicker.setMinValue(0);    // 只有设置了范围才能滚动
        tenPicker.setMaxValue(digitValues.length - 1);
        tenPicker.setValue(0);
        tenPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setNumberPickerDividerColor(tenPicker);

        onePicker.setDisplayedValues(digitValues);
        onePicker.setMinValue(0);    // 只有设置了范围才能滚动
        onePicker.setMaxValue(digitValues.length - 1);
        onePicker.setValue(0);
        onePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setNumberPickerDividerColor(onePicker);

        hourPicker.setDisplayedValues(timeValues24);
        hourPicker.setMinValue(0);    // 只有设置了范围才能滚动
        hourPicker.setMaxValue(timeValues24.length - 1);
        hourPicker.setValue(0);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setNumberPickerDividerColor(hourPicker);

        minutePicker.setDisplayedValues(timeValues60);
        minutePicker.setMinValue(0);    // 只有设置了范围才能滚动
        minutePicker.setMaxValue(timeValues60.length - 1);
        minutePicker.setValue(0);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setNumberPickerDividerColor(minutePicker);

        secondPicker.setDisplayedValues(timeValues60);
        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(timeValues60.length - 1);
        secondPicker.setValue(0);
        secondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setNumberPickerDividerColor(secondPicker);

        // Each listener stores its raw value at its own index and rechecks the buttons; the digits
        // are combined only in updateTimeArr.
        hundredPicker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> {
            timeArr[0] = newVal;
            enableButton();
        });

        tenPicker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> {
            timeArr[1] = newVal;
            enableButton();
        });

        onePicker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> {
            timeArr[2] = newVal;
            enableButton();
        });

        hourPicker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> {
            timeArr[3] = newVal;
            enableButton();
        });

        minutePicker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> {
            timeArr[4] = newVal;
            enableButton();
        });

        secondPicker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> {
            timeArr[5] = newVal;
            enableButton();
        });
    }

    // 倒计时为零时按钮不可点击且背景变为灰色，否则“启动”按钮可点击
    private void enableButton() {
        // Scans all six entries; one non-zero value is enough, e.g. only seconds at 1 enables
        // start.
        boolean hasValue = false;
        for (int i = 0; i < timeArr.length; i++) {      // 只要有一个有值，就把hasValue改为true
            if (timeArr[i] != 0) {
                hasValue = true;
            }
        }

        if (!hasValue) {       // 如果hasValue为false，部分按钮不可点击
            // The label goes back to startup and restart is disabled too; the else branch never
            // re-enables restart, which only the first start does.
            startButton.setText(getString(R.string.startup));
            startButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_noactive));
            startButton.setEnabled(false);
            reStartButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_noactive));
            reStartButton.setEnabled(false);
        } else {
            startButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_active));
            startButton.setEnabled(true);
        }
    }

    // 清除已选的值
    private void clearPickerValue() {
        // timeArr is zeroed by hand; the picker resets that follow update only the display.
        for (int j = 0; j < timeArr.length; j++) {
            timeArr[j] = 0;
        }
        hundredPicker.setValue(0);
        tenPicker.setValue(0);
        onePicker.setValue(0);
        hourPicker.setValue(0);
        minutePicker.setValue(0);
        secondPicker.setValue(0);
        // Called after the array is zeroed, so both buttons end up disabled.
        enableButton();
    }

    // 把设置的时间拼接成合适的hex字符串
    private String updateTimeArr(int[] timeArr) {
        // Digits become one number, e.g. 1, 2 and 5 give 125, hex "7d", passed to format2Byte; the
        // largest, 999, is "3e7", which needs two bytes.
        String count = HexUtil.format2Byte(Integer.toHexString(timeArr[0] * 100 + timeArr[1] * 10 + timeArr[2]));
        // Hours 0–23 and minutes and seconds 0–59 each fit one byte, e.g. 23 gives "17" and 59
        // gives "3b".
        String hour = HexUtil.format1Byte(Integer.toHexString(timeArr[3]));
        String minute = HexUtil.format1Byte(Integer.toHexString(timeArr[4]));
        String second = HexUtil.format1Byte(Integer.toHexString(timeArr[5]));
        // Order is number, hours, minutes, seconds; onClick appends this after the state byte.
        return count + hour + minute + second;
    }

    /**
     * 设置分割线颜色
     */
    private void setNumberPickerDividerColor(NumberPicker number) {
        // The divider is set by reflection on NumberPicker's private fields, found by name; if
        // either name is absent, nothing changes for it.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    // Failures are printed and otherwise ignored, leaving the default divider.
                    pf.set(number, new ColorDrawable(getResources().getColor(R.color.dividerColor)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            if (pf.getName().equals("mSelectionDividerHeight")) {
                pf.setAccessible(true);
                try {
                    // Any exception while writing the height is printed and ignored.
                    pf.set(number, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
