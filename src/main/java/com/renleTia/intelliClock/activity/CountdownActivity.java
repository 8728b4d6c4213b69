/*
 * Lets the user choose a countdown of 0–99 minutes and 0–59 seconds on two scroll-only pickers and
 * sends it over BLE through BleSend.sendCountdownInfo. The pickers' listeners keep timeArr in step
 * with the chosen values as hex text, two entries for the minutes and one for the seconds. After
 * each change, enableButton turns the start button off while all three entries are "00". Clear
 * zeroes the array and the pickers and sends that zero time; start sends the array as it stands.
 */
package com.renleTia.intelliClock.activity;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.Nullable;

import com.renleTia.intelliClock.R;
import com.renleTia.intelliClock.base.BaseActivity;
import com.renleTia.intelliClock.common.BleSend;
import com.renleTia.intelliClock.util.HexUtil;
import com.renleTia.intelliClock.widget.TitleBar;

import java.lang.reflect.Field;

/**
 * 简单的倒计时设置，里面显示分、秒
 */

public class CountdownActivity extends BaseActivity {
    private TitleBar titleBar;
    private NumberPicker minutePicker, secondPicker;
    private Button clearButton, startButton;

    /**
     * Shared by the listeners, enableButton and both click paths: entries 0 and 1 are the two
     * halves of the minute value and entry 2 is the second value, each as hex text; all start at
     * "00", matching the pickers' initial value.
     */
    String[] timeArr = {"00", "00", "00"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countdown);
        // Buttons are found before the pickers are wired, so startButton is already set whenever a
        // listener calls enableButton.
        initEventAndData();
        initNumberPicker();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.count_down_clear:
                for (int j = 0; j < timeArr.length; j++) {
                    timeArr[j] = "00";
                }
                minutePicker.setValue(0);
                secondPicker.setValue(0);
                // setValue does not call the pickers' listeners, so start is disabled here.
                enableButton();
                // The device is told of the cleared time at once, not on the next start.
                BleSend.sendCountdownInfo(timeArr);
                break;

            case R.id.count_down_start:
                // timeArr is sent as it stands, without rereading the pickers.
                BleSend.sendCountdownInfo(timeArr);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                // Returning true consumes the back key after finishing, so the default handling is
                // skipped.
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

        clearButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
    }

    private void initNumberPicker() {
        String[] minuteValues = new String[100];
        String[] secondValues = new String[60];

        minutePicker = findViewById(R.id.minute_picker);
        secondPicker = findViewById(R.id.second_picker);

        for (int i = 0; i < minuteValues.length; i++) {
            minuteValues[i] = String.format("%02d", i) + getString(R.string.minute);
        }
        for (int i = 0; i < secondValues.length; i++) {
            secondValues[i] = String.format("%02d", i) + getString(R.string.second);
        }

        minutePicker.setDisplayedValues(minuteValues);
        minutePicker.setMinValue(0);    // 只有设置了范围才能滚动
        minutePicker.setMaxValue(minuteValues.length - 1);
        minutePicker.setValue(0);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);  // 设置此项禁止编辑
        setNumberPickerDividerColor(minutePicker);

        secondPicker.setDisplayedValues(secondValues);
        secondPicker.setMinValue(0);    // 只有设置了范围才能滚动
        secondPicker.setMaxValue(secondValues.length - 1);
        secondPicker.setValue(0);
        secondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setNumberPickerDividerColor(secondPicker);

        minutePicker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> {
            // Integer.toHexString gives lowercase hex without padding, e.g. 75 gives "4b"; the two
            // entries are characters 0–1 and 2–3 of format2Byte's result, so that result must be
            // at least four characters long or substring throws.
            timeArr[0] = HexUtil.format2Byte(Integer.toHexString(newVal)).substring(0, 2);
            timeArr[1] = HexUtil.format2Byte(Integer.toHexString(newVal)).substring(2, 4);
            enableButton();
        });

        secondPicker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> {
            // Seconds 0–59 fit one byte, e.g. 45 gives "2d" before format1Byte.
            timeArr[2] = HexUtil.format1Byte(Integer.toHexString(newVal));
            enableButton();
        });
    }

    // 倒计时为零时“开始”按钮不可点击
    private void enableButton() {
        // Any entry other than "00" enables start, so 0 minutes and 1 second counts as a
        // countdown.
        if (timeArr[0].equals("00") && timeArr[1].equals("00") && timeArr[2].equals("00")) {
            startButton.setEnabled(false);
        } else {
            startButton.setEnabled(true);
        }
    }

    /**
     * 设置分割线颜色
     */
    private void setNumberPickerDividerColor(NumberPicker number) {
        // The divider drawable and height are private fields of NumberPicker, so its declared
        // fields are searched by name and written through reflection; if either name is absent,
        // that part is skipped.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    // Each failure is only printed, leaving the default divider in place.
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
                    pf.set(number, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
