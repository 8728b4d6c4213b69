/*
 * Shows the clock's alarms in a list and lets the user edit one of them. The fragment waits for a
 * local broadcast carrying the alarm list, marks each entry for the alarm row layout and rebuilds
 * the adapter; tapping a row opens the nested edit activity with that bean and its position. The
 * edit activity fills the hour and minute pickers, weekday checkboxes, date, ring and volume
 * controls from the bean and writes each change back into it. On confirm it returns the bean and
 * also passes it to BleSend, and the fragment then puts the returned bean back at the same
 * position.
 */
package com.renleTia.intelliClock.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renleTia.intelliClock.R;
import com.renleTia.intelliClock.adapter.RecyclerAdapter;
import com.renleTia.intelliClock.base.BaseActivity;
import com.renleTia.intelliClock.base.BaseFragment;
import com.renleTia.intelliClock.bean.AlarmBean;
import com.renleTia.intelliClock.bean.MusicBean;
import com.renleTia.intelliClock.bean.WeekCheckBoxBean;
import com.renleTia.intelliClock.common.BleSend;
import com.renleTia.intelliClock.common.Constant;
import com.renleTia.intelliClock.service.BleProfileService;
import com.renleTia.intelliClock.util.LogUtil;
import com.renleTia.intelliClock.widget.TitleBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

public class AlarmFragment extends BaseFragment {
    private TitleBar titleBar;
    private RecyclerView recyclerView;
    /**
     * Starts empty, so the first adapter shows no rows; each alarm broadcast replaces this
     * reference with the list carried in the intent.
     */
    private ArrayList<AlarmBean> mList = new ArrayList<>();
    private RecyclerAdapter<AlarmBean> adapter;

    @Override
    protected int getLayout() {
        return R.layout.fragment_alarm;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered with each view in initEventAndData, so it goes with the view.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mServiceBroadcastReceiver);
    }

    //初始化数据和view
    @Override
    protected void initEventAndData(Bundle savedInstanceState) {
        titleBar = mView.findViewById(R.id.title_bar);
        titleBar.setTitle(getContext().getResources().getString(R.string.title_alarm));
        recyclerView = mView.findViewById(R.id.recycler_alarm);
        initRecyclerView();
        // Only the alarm-list action is added, so the receiver's default branch is not reached
        // through this registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleProfileService.BROADCAST_ALARM_CLOCK_INFO);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mServiceBroadcastReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed edit is applied. Pressing back finishes the edit activity without
        // setResult, so resultCode is RESULT_CANCELED and the row stays as it was.
        if (requestCode == Constant.REQUEST_EDIT_ALARM && resultCode == Activity.RESULT_OK) {
            AlarmBean bean = data.getParcelableExtra("alarmBean");
            int position = data.getIntExtra("position", 0);
            // The position was taken from the list when the editor opened; the bounds check drops
            // the result if a later broadcast left a shorter list.
            if (bean != null && position >= 0 && position < adapter.getData().size()) {
                adapter.getData().set(position, bean);
                adapter.notifyItemChanged(position);
            }
        }
    }

    @SuppressLint("CheckResult")
    private void initRecyclerView() {
        //设置RecyclerView管理器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // This adapter is bound to the still-empty list; addAlarmList swaps in a new adapter once
        // data arrives.
        adapter = new RecyclerAdapter<>(getActivity(), mList);
        recyclerView.setAdapter(adapter);
    }

    private BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @SuppressLint("CheckResult")
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BleProfileService.BROADCAST_ALARM_CLOCK_INFO:
                    // The field is reassigned rather than filled, and the row click listener reads
                    // mList at click time, so clicks always index into the latest list.
                    mList = intent.getParcelableArrayListExtra(BleProfileService.EXTRA_ALARM_CLOCK);
                    for (int i = 0; i < mList.size(); i++) {
                        // Each bean is marked VIEW_TYPE_ALARM before display; the same
                        // RecyclerAdapter class shows week checkboxes in the edit screen under a
                        // different view type.
                        mList.get(i).setmViewType(Constant.VIEW_TYPE_ALARM);
                    }
                    addAlarmList();
                    break;
                default:
                    break;
            }
        }
    };

    private void addAlarmList() {
        // A new adapter is built for every broadcast, and onActivityResult later edits this
        // adapter's data in place.
        adapter = new RecyclerAdapter<>(getContext(), mList);
        recyclerView.setAdapter(adapter);
        adapter.setRecyclerViewItemClickListener(position -> {
            Intent i = new Intent(getContext(), AlarmEditActivity.class);
            i.putExtra("position", position);
            // The index travels to the editor and comes back unchanged, which is how the result is
            // written to the same row.
            i.putExtra("alarmBean", mList.get(position));
            startActivityForResult(i, Constant.REQUEST_EDIT_ALARM);
        });
    }

    /**
     * Edits one AlarmBean received through the intent. Each control writes straight into that
     * bean, and only the OK button returns it and sends it on; the back key and title bar only
     * finish the activity.
     */
    public static class AlarmEditActivity extends BaseActivity {
        private AlarmBean alarmBean;
        private LinearLayout layoutSeekBar;
        private SeekBar seekBar;
        private LinearLayout layoutWeekRepeat;
        private LinearLayout layoutDate;
        private LinearLayout layoutRingName;
        private LinearLayout layoutRingCount;
        private RelativeLayout okButton;
        private NumberPicker hourPicker;
        private NumberPicker minutePicker;
        private RecyclerView recyclerView;
        private TextView tvDateText;
        private TextView tvRingName;
        private TextView tvRingCount;
        private TitleBar titleBar;
        private int position;
        private ArrayList<WeekCheckBoxBean> mList = new ArrayList<>();
        private RecyclerAdapter<WeekCheckBoxBean> adapter;
        private int mWeekViewSpace;
        /**
         * Static, so the 500 ms tap guard is shared by every instance of this activity, not just
         * the current one.
         */
        private static long lastClickTime = 0;
        /**
         * mYear, mMonth and mDay hold the date the picker dialog opens on; mMonth is zero-based as
         * Calendar and DatePicker give it.
         */
        private int mYear;
        private int mMonth;
        private int mDay;

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_alarm_edit);
            // Order matters: initEventAndData reads the intent into alarmBean first, and both
            // calls below read alarmBean.
            initEventAndData();
            initRecyclerView();
            initNumberPicker();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ok_button:
                    long checkTime = System.currentTimeMillis();
                    // Taps less than 500 ms apart are ignored; for example, a second tap 300 ms
                    // after the first returns here, so the alarm is not sent or returned twice.
                    if (checkTime - lastClickTime > 500) {
                        lastClickTime = System.currentTimeMillis();
                    } else {
                        return;
                    }
                    // Confirming an edit always switches the alarm on, whatever its state was
                    // before.
                    alarmBean.setAlarmEn(1);
                    Intent i = new Intent();
                    i.putExtra("alarmBean", alarmBean);
                    i.putExtra("position", position);
                    setResult(Activity.RESULT_OK, i);
                    BleSend.sendAlarmInfo(alarmBean);
                    finish();
                    break;
                case R.id.ring_name_layout:
                    Intent intent = new Intent(this, RingEditActivity.class);
                    startActivityForResult(intent, Constant.REQUEST_EDIT_RING);
                    break;
                case R.id.ring_count_layout:
                    final String[] ringCounts = new String[]{
                            getString(R.string.once), getString(R.string.three_times)
                    };
                    AlertDialog dialog = new AlertDialog.Builder(this).setItems(ringCounts, (dialog1, which) -> {
                        tvRingCount.setText(ringCounts[which]);
                        // which is the index into ringCounts: 0 stores a count of 1, 1 stores a
                        // count of 3.
                        if (which == 1) {
                            alarmBean.setRingCount(3);
                        } else {
                            alarmBean.setRingCount(1);
                        }
                    }).create();
                    dialog.show();
                    break;
                case R.id.date_layout:
                    // The dialog opens on today's date at first, then on the last date picked in
                    // this screen.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(this, onDateSetListener, mYear, mMonth, mDay);
                    datePickerDialog.show();
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
                default:
                    break;
            }
            return super.onKeyDown(keyCode, event);
        }

        @SuppressLint("NonConstantResourceId")
        @Override
        protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == Constant.REQUEST_EDIT_RING && resultCode == Activity.RESULT_OK) {
                MusicBean musicBean = data.getParcelableExtra("musicBean");
                tvRingName.setText(musicBean.getFileName());
                alarmBean.setRingId(musicBean.getFileId());
                alarmBean.setRingName(musicBean.getFileName());
                alarmBean.setRingNameStr(musicBean.getFileNameStr());
            }
        }

        @SuppressLint("NonConstantResourceId")
        private void initEventAndData() {
            initIntent();
            titleBar = findViewById(R.id.title_bar);
            titleBar.setTitle(getString(R.string.title_alarm_edit));
            titleBar.setLayoutLeftVisibility(View.VISIBLE);
            titleBar.setLayoutLeftOnClickListener(v -> finish());
            layoutWeekRepeat = findViewById(R.id.week_repeat_layout);
            layoutDate = findViewById(R.id.date_layout);
            layoutRingName = findViewById(R.id.ring_name_layout);
            layoutRingCount = findViewById(R.id.ring_count_layout);
            layoutSeekBar = findViewById(R.id.seek_bar_layout);
            seekBar = findViewById(R.id.widget_seek_bar);
            okButton = findViewById(R.id.ok_button);
            tvDateText = findViewById(R.id.date_text);
            tvRingName = findViewById(R.id.ring_name);
            tvRingCount = findViewById(R.id.ring_count);
            // The alarm type decides which rows are shown: 0 shows week repeat, 1 shows a date,
            // and 3 to 5 show week repeat and the volume bar without the ring count. Type 2 and
            // any other value keep the layout's own visibility.
            int alarmType = alarmBean.getAlarmType();
            switch (alarmType) {
                case 0:
                    layoutWeekRepeat.setVisibility(View.VISIBLE);
                    layoutDate.setVisibility(View.GONE);
                    layoutSeekBar.setVisibility(View.GONE);
                    break;
                case 1:
                    layoutWeekRepeat.setVisibility(View.GONE);
                    layoutDate.setVisibility(View.VISIBLE);
                    layoutSeekBar.setVisibility(View.GONE);
                    layoutDate.setOnClickListener(this);
                    // The bean holds a two-digit year, so "20" is put in front; year "24" with
                    // month "05" and day "09" shows "2024-05-09".
                    String date = "20" + alarmBean.getYear() + "-" + alarmBean.getMonth() + "-" + alarmBean.getDay();
                    tvDateText.setText(date);
                    break;
                case 2:
                    break;
                case 3:
                case 4:
                case 5:
                    layoutWeekRepeat.setVisibility(View.VISIBLE);
                    layoutDate.setVisibility(View.GONE);
                    layoutRingCount.setVisibility(View.GONE);
                    layoutSeekBar.setVisibility(View.VISIBLE);
                    seekBar.setProgress(alarmBean.getAlarmVol());
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        String processValue;

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The progress is stored as two hex digits, for example 10 becomes "a"
                            // and then "0a"; this needs progress of at most 255 to fit
                            // format1Byte.
                            processValue = format1Byte(Integer.toHexString(progress));
                            alarmBean.setAlarmVol(progress);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // A touch that does not move the thumb sends the volume it holds.
                            processValue = format1Byte(Integer.toHexString(seekBar.getProgress()));
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The volume is sent once, when the drag ends, instead of on every
                            // progress step; the bean already holds the same value for the later
                            // OK.
                            BleSend.sendSettingInfo("1011", processValue);
                        }
                    });
                    break;
                default:
                    break;
            }
            tvRingName.setText(alarmBean.getRingName());
            int ringCount = alarmBean.getRingCount();
            // Only a count of 3 shows as three times; any other stored count is shown as once.
            tvRingCount.setText(getString(ringCount == 3 ? R.string.three_times : R.string.once));
            okButton.setOnClickListener(this);
            layoutRingName.setOnClickListener(this);
            layoutRingCount.setOnClickListener(this);
            // These fields are set to today, not to the date stored in the bean, so the date
            // dialog always starts from today.
            Calendar calendar = Calendar.getInstance();
            mYear = calendar.get(Calendar.YEAR);
            mMonth = calendar.get(Calendar.MONTH);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        private void initIntent() {
            Intent intent = getIntent();
            if (intent != null) {
                alarmBean = intent.getParcelableExtra("alarmBean");
                position = intent.getIntExtra("position", 0);
            }
        }

        private void initNumberPicker() {
            String[] hours = new String[24];
            String[] minutes = new String[60];
            hourPicker = findViewById(R.id.hour_picker);
            minutePicker = findViewById(R.id.minute_picker);
            for (int i = 0; i < hours.length; i++) {
                // Labels are zero-padded, and because the minimum is 0, each picker value equals
                // its label's index, so value 7 shows "07".
                hours[i] = String.format("%02d", i);
            }
            for (int i = 0; i < minutes.length; i++) {
                minutes[i] = String.format("%02d", i);
            }
            hourPicker.setDisplayedValues(hours);
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(hours.length - 1);
            // The bean stores hours as text, so "07" is parsed to 7 to select that row.
            hourPicker.setValue(Integer.parseInt(alarmBean.getHour()));
            hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); //不允许弹出键盘
            setNumberPickerDividerColor(hourPicker);

            minutePicker.setDisplayedValues(minutes);
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(minutes.length - 1);
            minutePicker.setValue(Integer.parseInt(alarmBean.getMinute()));
            minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); //不允许弹出键盘
            setNumberPickerDividerColor(minutePicker);

            hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // The new value is written back padded, 7 as "07", the same form the picker
                    // read it in.
                    alarmBean.setHour(String.format("%02d", newVal));
                }
            });
            minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    alarmBean.setMinute(String.format("%02d", newVal));
                }
            });
        }

        /**
         * Pads a hex string to two characters: "a" becomes "0a" and "1f" stays "1f". It expects
         * one or two characters, so callers keep values within 0 to 255.
         */
        private String format1Byte(String hexStr) {
            return "00".substring(0, 2 - hexStr.length()) + hexStr;
        }

        private void initAdapter() {
            final String[] weekDays = new String[]{
                    getString(R.string.monday), getString(R.string.tuesday), getString(R.string.wednesday),
                    getString(R.string.thursday), getString(R.string.friday), getString(R.string.saturday), getString(R.string.sunday)
            };
            // WeekLoop is a hex byte. Bit 0 is Monday through bit 6 Sunday, in the same order as
            // weekDays. "15" is 0x15, which sets Monday, Wednesday and Friday.
            int weekDay = Integer.parseInt(alarmBean.getWeekLoop(), 16);
            // Only the first seven entries line up with weekDays; 0x80 is used only as the value
            // stored when no day is checked.
            int[] weekLoop = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};
            for (int i = 0; i < weekDays.length; i++) {
                // A day is checked when its bit is set; for example "41" is 0x41, which checks
                // Monday and Sunday.
                WeekCheckBoxBean bean = new WeekCheckBoxBean((weekDay & weekLoop[i]) != 0, weekDays[i], Constant.VIEW_TYPE_WEEK_CHECK_BOX);
                mList.add(bean);
            }
            adapter = new RecyclerAdapter<>(this, mList);
            adapter.setRecyclerViewItemClickListener(position -> {
                int value = 0;
                // The mask is rebuilt from every checkbox on each click, not toggled one bit at a
                // time; with Monday and Friday checked, value is 0x01 + 0x10 = 0x11, stored as
                // "11".
                for (int j = 0; j < adapter.getData().size(); j++) {
                    if (adapter.getData().get(j).isChecked()) {
                        value += weekLoop[j];
                    }
                }
                // An empty selection is stored as 0x80, written as "80", instead of 0.
                if (value == 0) {
                    value = 0x80;
                }
                alarmBean.setWeekLoop(format1Byte(Integer.toString(value, 16)));
            });
        }

        private void initRecyclerView() {
            // initAdapter must run first because the span count below comes from mList.size(), and
            // the screen measurement sets mWeekViewSpace for the item decoration.
            initAdapter();
            getAndroidScreenProperty();
            recyclerView = findViewById(R.id.week_recycler_view);
            // The span count equals the number of weekdays, 7, so every checkbox sits in one row.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, mList.size(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(gridLayoutManager);
            RecyclerView.ItemDecoration dividerHorizontal = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Each cell gets the computed gap on its right only, so the gaps add up to the
                    // width left after the checkboxes.
                    outRect.left = 0;
                    outRect.right = mWeekViewSpace;
                }
            };
            recyclerView.addItemDecoration(dividerHorizontal);
            recyclerView.setAdapter(adapter);
        }

        @SuppressLint("ObsoleteSdkInt")
        public void getAndroidScreenProperty() {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;         // 屏幕宽度（像素）
            int screenHeight = dm.heightPixels;       // 屏幕高度（像素）
            float density = dm.density;               // 屏幕密度（0.75 / 1.0 / 1.5）
            int screenDensity = dm.densityDpi;        // 屏幕密度（120 / 160 / 240）
            // 屏幕宽度算法:屏幕宽度（像素）/屏幕密度
            int screenWidthDip = (int) (screenWidth / density);        // 屏幕宽度(dp)
            int screenHeightDip = (int) (screenHeight / density);      // 屏幕高度(dp)
            LogUtil.i("屏幕宽度(dp): " + screenWidthDip);
            LogUtil.i("屏幕高度(dp): " + screenHeightDip);
            // 剩余宽度平均分给7个间隔
            mWeekViewSpace = (int) ((screenWidth - density * 298.0F) / 7.0F);
        }

        private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                mYear = year;
                mMonth = month;
                mDay = dayOfMonth;
                // DatePicker gives a full year and a zero-based month; 2024 becomes "24", and
                // month 2 (March) becomes "03" after adding 1.
                String year_ = Integer.toString(mYear).substring(2, 4);
                String month_ = String.format("%02d", mMonth + 1);
                String day_ = String.format("%02d", mDay);
                String date = "20" + year_ + "-" + month_ + "-" + day_;
                alarmBean.setYear(year_);
                alarmBean.setMonth(month_);
                alarmBean.setDay(day_);
                tvDateText.setText(date);
            }
        };

        /**
         * Looks up NumberPicker's private fields by name through reflection to set the selection
         * divider's drawable and height. If a field with that name is not found, that setting is
         * left unchanged, and any exception is printed and ignored.
         */
        private void setNumberPickerDividerColor(NumberPicker number) {
            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            for (Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                        // The divider is drawn in the app's primary color as a plain
                        // ColorDrawable.
                        pf.set(number, new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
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
                        // The divider height field is set to the int 1.
                        pf.set(number, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
