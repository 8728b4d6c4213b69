/*
 * Turns a list of beans into the rows of one RecyclerView. getItemViewType reads each bean's view
 * type, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder casts the
 * bean at that position to the class its holder expects and fills the widgets. Alarm and setting
 * rows edit their bean in place and push the change out through BleSend, so the list given to the
 * constructor is shared state that getData also hands out. Clicks that need screen-level handling
 * go to the one OnRecyclerViewItemClickListener, which the non-static holder classes reach through
 * the adapter instance. Helpers build the action-sheet dialogs, the stopwatch button states and
 * the two-digit hex strings that are sent.
 */
package com.renleTia.intelliClock.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renleTia.intelliClock.R;
import com.renleTia.intelliClock.base.BaseBean;
import com.renleTia.intelliClock.bean.AlarmBean;
import com.renleTia.intelliClock.bean.ColorBarBean;
import com.renleTia.intelliClock.bean.DeviceBean;
import com.renleTia.intelliClock.bean.MusicBean;
import com.renleTia.intelliClock.bean.SettingBean;
import com.renleTia.intelliClock.bean.WeekCheckBoxBean;
import com.renleTia.intelliClock.common.BleSend;
import com.renleTia.intelliClock.common.Constant;

import java.util.List;

/**
 * The bean type is generic, but bind code casts by holder class, so a bean's view type must agree
 * with its runtime class (an alarm row must hold an AlarmBean, a music or ring row a MusicBean),
 * or the cast throws ClassCastException. Because the base is the raw RecyclerView.Adapter, holders
 * arrive as RecyclerView.ViewHolder and are told apart with instanceof.
 */
public class RecyclerAdapter<T extends BaseBean> extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Used to inflate layouts, read resources and build the AlertDialogs in actionSheet, so it has
     * to be a context that can host a dialog.
     */
    private Context mContext;
    /**
     * The caller's list itself, not a copy; binds read it by position and listeners mutate its
     * beans in place.
     */
    private List<T> mList;
    /**
     * Null until setRecyclerViewItemClickListener is called; every use checks for null first, so
     * without it rows just skip the callback.
     */
    private OnRecyclerViewItemClickListener mItemClickListener;

    /**
     * Keeps both references as given; the list stays shared with the caller and with getData.
     */
    public RecyclerAdapter(Context context, List<T> list) {
        this.mContext = context;
        this.mList = list;
    }

    /**
     * Maps a view type to its layout and holder. Inflating with attachToRoot false lets
     * RecyclerView add the view itself while the parent's layout params still apply.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // view types 1001..1007: device, alarm, music, setting, week check box, ring, color bar
        switch (viewType) {
            case Constant.VIEW_TYPE_CONNECT:
                view = inflater.inflate(R.layout.item_device, parent, false);
                return new ConnectViewHolder<T>(view);
            case Constant.VIEW_TYPE_ALARM:
                view = inflater.inflate(R.layout.item_alarm, parent, false);
                return new AlarmViewHolder<T>(view);
            case Constant.VIEW_TYPE_MUSIC:
                view = inflater.inflate(R.layout.item_music, parent, false);
                return new MusicViewHolder<T>(view);
            case Constant.VIEW_TYPE_SETTING:
                view = inflater.inflate(R.layout.item_setting, parent, false);
                return new SettingViewHolder<T>(view);
            case Constant.VIEW_TYPE_WEEK_CHECK_BOX:
                view = inflater.inflate(R.layout.item_week_check_box, parent, false);
                return new WeekCheckBoxViewHolder<T>(view);
            case Constant.VIEW_TYPE_RING:
                view = inflater.inflate(R.layout.item_ring, parent, false);
                return new RingViewHolder<T>(view);
            case Constant.VIEW_TYPE_COLOR_BAR:
                view = inflater.inflate(R.layout.item_color_bar, parent, false);
                return new ColorBarViewHolder<T>(view);
            // Any other type gets a bare View in an EmptyViewHolder, which onBindViewHolder leaves
            // untouched because no instanceof branch matches it.
            default:
                view = new View(mContext);
                return new EmptyViewHolder<T>(view);
        }
    }

    /**
     * Dispatches on the holder class, so each holder only meets beans of the type it was created
     * for. Listeners set here capture the bind-time position; those set in holder constructors
     * read getAdapterPosition when clicked instead.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Device row: the name, plus the localized alarm-id label and the bean's value; clicks are
        // handled in ConnectViewHolder.
        if (holder instanceof ConnectViewHolder) {
            ((ConnectViewHolder) holder).tvName.setText(((DeviceBean) mList.get(position)).getName());
            ((ConnectViewHolder) holder).tvAlarmId.setText(mContext.getString(R.string.alarm_id) + ": " + ((DeviceBean) mList.get(position)).getAlarmId());
            // The last row hides its divider; the else branch is needed because a recycled holder
            // may have been the last row before.
            if (position == getItemCount() - 1)
                ((ConnectViewHolder) holder).dividerLayout.setVisibility(View.GONE);
            else
                ((ConnectViewHolder) holder).dividerLayout.setVisibility(View.VISIBLE);
        }

        else if (holder instanceof AlarmViewHolder) {
            // Alarm row: time, repeat text from getLoopString, and the ring name.
            AlarmBean bean = (AlarmBean) mList.get(position);
            ((AlarmViewHolder) holder).alarmTime.setText(bean.getHour() + ":" + bean.getMinute());
            ((AlarmViewHolder) holder).alarmLoop.setText(getLoopString(bean));
            ((AlarmViewHolder) holder).alarmRing.setText(mContext.getString(R.string.ring) + ": " + bean.getRingName());

            // The listener of the alarm this holder showed before must not hear the new state.
            ((AlarmViewHolder) holder).alarmSwitch.setOnCheckedChangeListener(null);
            ((AlarmViewHolder) holder).alarmSwitch.setChecked(bean.getAlarmEn() != 0);

            if (position == getItemCount() - 1)
                ((AlarmViewHolder) holder).dividerLayout.setVisibility(View.GONE);
            else
                ((AlarmViewHolder) holder).dividerLayout.setVisibility(View.VISIBLE);

            ((AlarmViewHolder) holder).alarmSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // Looks the bean up again through the list when toggled, using the position
                // captured at bind.
                AlarmBean alarmBean = (AlarmBean) mList.get(position);
                // Sends only when the switch disagrees with the bean, and any non-zero alarmEn
                // counts as on: with alarmEn 2, switching on sends nothing, while switching off
                // stores 0 and sends the bean.
                if (isChecked) {
                    if (alarmBean.getAlarmEn() == 0) {
                        alarmBean.setAlarmEn(1);
                        BleSend.sendAlarmInfo(alarmBean);
                    }
                }
                else {
                    if (alarmBean.getAlarmEn() != 0) {
                        alarmBean.setAlarmEn(0);
                        BleSend.sendAlarmInfo(alarmBean);
                    }
                }

            });

        }

        else if (holder instanceof MusicViewHolder) {
            // Music browser row: dirType picks the directory or the file sub-layout.
            MusicBean bean = (MusicBean) mList.get(position);

            // dir type 0: directory, 1: file
            if (bean.getDirType() == Constant.DIR_TYPE_DIR) {
                ((MusicViewHolder) holder).layoutDir.setVisibility(View.VISIBLE);
                ((MusicViewHolder) holder).layoutFile.setVisibility(View.GONE);
                ((MusicViewHolder) holder).dirName.setText(bean.getFileName());
                // Directory rows only report the click; what opening a directory does is up to the
                // listener.
                holder.itemView.setOnClickListener(v-> {
                    if (mItemClickListener != null)
                        mItemClickListener.onRecyclerItemClick(position);
                });
            }
            else if (bean.getDirType() == Constant.DIR_TYPE_FILE) {
                ((MusicViewHolder) holder).layoutDir.setVisibility(View.GONE);
                ((MusicViewHolder) holder).layoutFile.setVisibility(View.VISIBLE);
                ((MusicViewHolder) holder).fileName.setText(bean.getFileName());

                // The accent color marks the selected file; every other file row is set back to
                // the title color, so a recycled holder loses an old highlight.
                if (bean.isSelected())
                    ((MusicViewHolder) holder).fileName.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                else
                    ((MusicViewHolder) holder).fileName.setTextColor(mContext.getResources().getColor(R.color.itemTitleColor));


                // Clears the flag on every bean first; the loop casts each element, so the list
                // must hold only MusicBean objects.
                holder.itemView.setOnClickListener(v-> {
                    for (int i = 0; i < mList.size(); i++)
                        ((MusicBean) mList.get(i)).setSelected(false);

                    // The selection is set only when a listener exists, and only after it is
                    // called, so during onRecyclerItemClick no bean is selected yet. With no
                    // listener the click just clears every selection.
                    if (mItemClickListener != null) {
                        mItemClickListener.onRecyclerItemClick(position);
                        ((MusicBean) mList.get(position)).setSelected(true);
                        ((MusicViewHolder) holder).fileName.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                    }
                    // Rebinding all rows repaints the previously selected file in the title color;
                    // the direct color change above only touches this row.
                    notifyDataSetChanged();
                });
            }
        }

        else if (holder instanceof RingViewHolder) {
            // Ring picker rows use the same bean and directory/file split as the music rows, with
            // a radio icon added for files.
            MusicBean bean = (MusicBean) mList.get(position);

            if (bean.getDirType() == Constant.DIR_TYPE_DIR) {
                ((RingViewHolder) holder).layoutDir.setVisibility(View.VISIBLE);
                ((RingViewHolder) holder).layoutFile.setVisibility(View.GONE);
                ((RingViewHolder) holder).dirName.setText(bean.getFileName());
                holder.itemView.setOnClickListener(v-> {
                    if (mItemClickListener != null)
                        mItemClickListener.onRecyclerItemClick(position);
                });
            }
            else if (bean.getDirType() == Constant.DIR_TYPE_FILE) {
                ((RingViewHolder) holder).layoutDir.setVisibility(View.GONE);
                ((RingViewHolder) holder).layoutFile.setVisibility(View.VISIBLE);
                ((RingViewHolder) holder).fileName.setText(bean.getFileName());

                // Icon and text color both follow isSelected, so the selected file shows radio_on
                // and every other file radio_off.
                if (bean.isSelected()) {
                    ((RingViewHolder) holder).fileName.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                    ((RingViewHolder) holder).radioIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.radio_on));
                }
                else {
                    ((RingViewHolder) holder).fileName.setTextColor(mContext.getResources().getColor(R.color.itemTitleColor));
                    ((RingViewHolder) holder).radioIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.radio_off));
                }

                // Same single-selection sequence as the music file click: clear all, call the
                // listener, mark this bean and this row, then rebind everything.
                holder.itemView.setOnClickListener(v-> {
                    for (int i = 0; i < mList.size(); i++)
                        ((MusicBean) mList.get(i)).setSelected(false);

                    if (mItemClickListener != null) {
                        mItemClickListener.onRecyclerItemClick(position);
                        ((MusicBean) mList.get(position)).setSelected(true);
                        ((RingViewHolder) holder).fileName.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                        ((RingViewHolder) holder).radioIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.radio_on));
                    }
                    notifyDataSetChanged();
                });
            }
        }

        else if (holder instanceof SettingViewHolder) {
            // Setting row: one item_setting layout holds every widget group, and the bean's widget
            // type decides which group is shown.
            SettingBean bean = (SettingBean) mList.get(position);

            int widgetType = bean.getWidget();
            int titleId = bean.getTitle();
            // bean.getTitle() is an index into setting_array, not a string resource id; an index
            // past the end of the array throws.
            String[] strings = mContext.getResources().getStringArray(R.array.setting_array);
            String title = strings[titleId];


            // set all to default visibility
            ((SettingViewHolder) holder).switchLayout.setVisibility(View.GONE);
            ((SettingViewHolder) holder).actionSheetLayout.setVisibility(View.GONE);
            ((SettingViewHolder) holder).seekBarLayout.setVisibility(View.GONE);
            ((SettingViewHolder) holder).inputNumberLayout.setVisibility(View.GONE);
            ((SettingViewHolder) holder).clickLayout.setVisibility(View.GONE);
            ((SettingViewHolder) holder).seekBarViewLayout.setVisibility(View.GONE);
            ((SettingViewHolder) holder).btnLayout.setVisibility(View.GONE);
            ((SettingViewHolder) holder).seekBarStepLayout.setVisibility(View.GONE);
            ((SettingViewHolder) holder).dividerLayout.setVisibility(View.GONE);
            ((SettingViewHolder) holder).dividerWideLayout.setVisibility(View.GONE);
            // Only the click widget type sets an item click listener, so it is cleared here to
            // keep a recycled holder from firing for the wrong row.
            holder.itemView.setOnClickListener(null);

            // Divider value 0 shows the thin divider, any other value the wide one.
            if (bean.getDivider() == 0)
                ((SettingViewHolder) holder).dividerLayout.setVisibility(View.VISIBLE);
            else
                ((SettingViewHolder) holder).dividerWideLayout.setVisibility(View.VISIBLE);

            // The last row overrides the choice above and shows no divider.
            if (position == getItemCount() - 1) {
                ((SettingViewHolder) holder).dividerLayout.setVisibility(View.GONE);
                ((SettingViewHolder) holder).dividerWideLayout.setVisibility(View.GONE);
            }



            // A widget type with no case keeps every group hidden, leaving at most a divider.
            switch (widgetType) {

                // switch
                case Constant.WIDGET_TYPE_SWITCH:
                    ((SettingViewHolder) holder).switchLayout.setVisibility(View.VISIBLE);
                    ((SettingViewHolder) holder).switchText.setText(title);
                    // Switch data is a decimal string; any non-zero value shows as on, and a
                    // non-numeric string makes parseInt throw NumberFormatException.
                    int data = Integer.parseInt(bean.getData());
                    // The listener of the row this holder showed before must not hear the new
                    // state.
                    ((SettingViewHolder) holder).switchWidget.setOnCheckedChangeListener(null);
                    ((SettingViewHolder) holder).switchWidget.setChecked(data != 0);

                    ((SettingViewHolder) holder).switchWidget.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        // Writes back into the bean so a later rebind shows the new state, then
                        // sends the boolean form for this bean's command.
                        bean.setData(isChecked ? "1" : "0");
                        BleSend.sendSettingInfo(bean.getCmd(), isChecked);
                    });

                    break;

                // action sheet
                case Constant.WIDGET_TYPE_ACTION_SHEET:
                    // mode is the index into the label array for this command. Color rows store
                    // one of three fixed strings, mapped here to 0, 1 and 2 in the same order as
                    // the color list in actionSheet; an unknown string falls back to 0. Every
                    // other command stores a decimal index.
                    int mode;

                    if (bean.getCmd().equals(Constant.BLE_COLOR_RGB)) {
                        if (bean.getData().equals("ffffff00"))
                            mode = 0;
                        else if (bean.getData().equals("ff808000"))
                            mode = 1;
                        else if (bean.getData().equals("ff000000"))
                            mode = 2;
                        else
                            mode = 0;
                    }
                    else
                        mode = Integer.parseInt(bean.getData());

                    // Also passed to actionSheet, which maps display-mode choices through it.
                    String[] arr = mContext.getResources().getStringArray(R.array.show_mode_array);
                    ((SettingViewHolder) holder).actionSheetLayout.setVisibility(View.VISIBLE);
                    ((SettingViewHolder) holder).actionSheetText.setText(title);
                    // For display mode the stored value is an index into the full show_mode_array,
                    // not the dialog position, so arr[mode] shows the right label even when the
                    // dialog offered only a subset. Commands other than these four set no value
                    // text here.
                    if (bean.getCmd().equals(Constant.BLE_DISPLAY_MODE))
                        ((SettingViewHolder) holder).actionSheetValue.setText(arr[mode]);
                    else if (bean.getCmd().equals(Constant.BLE_TEMPERATURE_SWITCH))
                        ((SettingViewHolder) holder).actionSheetValue.setText(mContext.getResources().getStringArray(R.array.temperature_array)[mode]);
                    else if (bean.getCmd().equals(Constant.BLE_COLOR_RGB))
                        ((SettingViewHolder) holder).actionSheetValue.setText(mContext.getResources().getStringArray(R.array.color_array)[mode]);
                    else if (bean.getCmd().equals(Constant.BLE_WAKEUP_RED_TIMER))
                        ((SettingViewHolder) holder).actionSheetValue.setText(mContext.getResources().getStringArray(R.array.timer_array)[mode]);

                    ((SettingViewHolder) holder).actionSheetLayout.setOnClickListener(v-> {
                        // Opens the picker for this bean's command; a choice updates the value
                        // text, the bean and the device.
                        actionSheet((SettingViewHolder) holder, bean, arr);
                    });

                    break;

                // seek bar
                case Constant.WIDGET_TYPE_SEEK_BAR:
                    ((SettingViewHolder) holder).seekBarLayout.setVisibility(View.VISIBLE);
                    ((SettingViewHolder) holder).seekBarText.setText(title);
                    ((SettingViewHolder) holder).seekBarWidget.setProgress(Integer.parseInt(bean.getData()));

                    ((SettingViewHolder) holder).seekBarWidget.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        // Set when the touch begins and on each change, so it holds the last
                        // position reached before release.
                        String processValue;

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Pads the hex form to two digits: progress 5 gives "5", then "05".
                            processValue = format1Byte(Integer.toHexString(progress));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // A touch that does not move the thumb sends the value it holds.
                            processValue = format1Byte(Integer.toHexString(seekBar.getProgress()));
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Stored in decimal for the next bind, sent in hex: progress 100 is
                            // stored as "100" and sent as "64".
                            bean.setData(String.valueOf(seekBar.getProgress()));
                            BleSend.sendSettingInfo(bean.getCmd(), processValue);
                        }
                    });

                    break;

                // input number
                case Constant.WIDGET_TYPE_INPUT_NUMBER:
                    ((SettingViewHolder) holder).inputNumberLayout.setVisibility(View.VISIBLE);
                    ((SettingViewHolder) holder).inputNumberText.setText(title);

                    break;

                // click
                case Constant.WIDGET_TYPE_CLICK:
                    ((SettingViewHolder) holder).clickLayout.setVisibility(View.VISIBLE);
                    ((SettingViewHolder) holder).clickText.setText(title);
                    holder.itemView.setOnClickListener(v-> {
                        if (mItemClickListener != null)
                            mItemClickListener.onRecyclerItemClick(position);
                    });

                    break;

                // seek bar with value text
                case Constant.WIDGET_TYPE_SEEK_BAR_VIEW:
                    // Minutes in decimal; the seek bar's maximum comes from element 1 of the
                    // bean's progress array, set after the progress.
                    int ledOff = Integer.parseInt(bean.getData());

                    ((SettingViewHolder) holder).seekBarViewLayout.setVisibility(View.VISIBLE);
                    ((SettingViewHolder) holder).seekBarViewText.setText(title);
                    ((SettingViewHolder) holder).seekBarViewWidget.setProgress(ledOff);



                    // Zero shows the close label instead of a count, the same rule
                    // onProgressChanged applies while dragging.
                    if (ledOff == 0)
                        ((SettingViewHolder) holder).seekBarViewValue.setText(mContext.getString(R.string.close));
                    else
                        ((SettingViewHolder) holder).seekBarViewValue.setText(ledOff + mContext.getString(R.string.time_minute));
                    ((SettingViewHolder) holder).seekBarViewWidget.setMax(bean.getProgress()[1]);

                    ((SettingViewHolder) holder).seekBarViewWidget.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        String processValue;

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            processValue = format1Byte(Integer.toHexString(progress));

                            // Updates the minute label as the thumb moves, before release sends
                            // anything.
                            if (progress == 0)
                                ((SettingViewHolder) holder).seekBarViewValue.setText(mContext.getString(R.string.close));
                            else
                                ((SettingViewHolder) holder).seekBarViewValue.setText(progress + mContext.getString(R.string.time_minute));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // A touch that does not move the thumb sends the value it holds.
                            processValue = format1Byte(Integer.toHexString(seekBar.getProgress()));
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // As with the plain seek bar, the bean keeps decimal minutes and the
                            // device gets two hex digits: 30 minutes is sent as "1e".
                            bean.setData(String.valueOf(seekBar.getProgress()));
                            BleSend.sendSettingInfo(bean.getCmd(), processValue);
                        }
                    });

                    break;

                // stopwatch buttons
                case Constant.WIDGET_TYPE_BTN:
                    // Stopwatch state is stored as "00", "01" or "02", which parseInt turns into
                    // 0, 1 or 2; stopwatchState changes nothing for other values.
                    int btnState = Integer.parseInt(bean.getData());

                    ((SettingViewHolder) holder).btnLayout.setVisibility(View.VISIBLE);
                    ((SettingViewHolder) holder).btnText.setText(title);

                    // Paints the buttons from the stored state before the listeners are attached,
                    // so a recycled holder shows this row's state.
                    stopwatchState((SettingViewHolder) holder, btnState);

                    ((SettingViewHolder) holder).btnClear.setOnClickListener(v-> {
                        // Reads the bean at click time rather than the bind-time btnState, because
                        // the start button may have changed it since.
                        int btnStateClear = Integer.parseInt(bean.getData());

                        stopwatchState((SettingViewHolder) holder, 0);

                        // The buttons always show the cleared state, but a bean already at 0 is
                        // neither rewritten nor sent again.
                        if (btnStateClear != 0) {
                            bean.setData("00");
                            BleSend.sendSettingInfo(bean.getCmd(), "00");
                        }

                    });

                    ((SettingViewHolder) holder).btnStart.setOnClickListener(v-> {
                        // Transitions: 0 or 2 goes to 1 and sends "01"; 1 goes to 2 and sends
                        // "02"; any other stored value makes the click do nothing. Bean, buttons
                        // and device are updated in that order.
                        int btnStateStart = Integer.parseInt(bean.getData());

                        if (btnStateStart == 0 || btnStateStart == 2) {
                            bean.setData("01");
                            stopwatchState((SettingViewHolder) holder, 1);
                            BleSend.sendSettingInfo(bean.getCmd(), "01");
                        }

                        else if (btnStateStart == 1) {
                            bean.setData("02");
                            stopwatchState((SettingViewHolder) holder, 2);
                            BleSend.sendSettingInfo(bean.getCmd(), "02");
                        }
                    });

                    break;

                // stepped seek bar, 33 per step
                case Constant.WIDGET_TYPE_SEEK_BAR_STEP:
                    ((SettingViewHolder) holder).seekBarStepLayout.setVisibility(View.VISIBLE);
                    ((SettingViewHolder) holder).seekBarStepText.setText(title);

                    // SeekBar.setMin exists only from Android O on, hence the SDK guard; only
                    // command "1032" sets it.
                    if (bean.getCmd().equals("1032") &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ((SettingViewHolder) holder).seekBarStepWidget.setMin(0);

                    ((SettingViewHolder) holder).seekBarStepWidget.setProgress(Integer.parseInt(bean.getData()) / 33);

                    ((SettingViewHolder) holder).seekBarStepWidget.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        String processValue;

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Progress counts steps and the value is steps times 33: step 3
                            // becomes 99, sent as "63". Bind goes the other way with integer
                            // division, so a stored "100" shows as step 3.
                            processValue = format1Byte(Integer.toHexString(progress * 33));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // A touch that does not move the thumb sends the value it holds.
                            processValue = format1Byte(Integer.toHexString(seekBar.getProgress() * 33));
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The bean stores the multiplied decimal value, matching the division
                            // done at bind.
                            bean.setData(String.valueOf(seekBar.getProgress() * 33));
                            BleSend.sendSettingInfo(bean.getCmd(), processValue);
                        }
                    });

                    break;
            }

        }

        else if (holder instanceof WeekCheckBoxViewHolder) {
            // Week chip: white text on the filled box when checked, value color on the outline box
            // otherwise; the toggle itself happens in WeekCheckBoxViewHolder.
            WeekCheckBoxBean bean = (WeekCheckBoxBean) mList.get(position);
            ((WeekCheckBoxViewHolder) holder).weekText.setText(bean.getWeek());

            if (bean.isChecked()) {
                ((WeekCheckBoxViewHolder) holder).weekText.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                ((WeekCheckBoxViewHolder) holder).weekText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.check_box_fill));
            } else {
                ((WeekCheckBoxViewHolder) holder).weekText.setTextColor(ContextCompat.getColor(mContext, R.color.itemValueColor));
                ((WeekCheckBoxViewHolder) holder).weekText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.check_box));
            }
        }

        else if (holder instanceof ColorBarViewHolder) {
            // The bean's color gets a "#" prefix for Color.parseColor, which accepts RRGGBB or
            // AARRGGBB hex and throws IllegalArgumentException on anything else.
            ColorBarBean bean = (ColorBarBean) mList.get(position);
            ((ColorBarViewHolder) holder).colorBar.setBackgroundColor(Color.parseColor("#" + bean.getColor()));
        }
    }

    /**
     * Turns a hex weekday bitmask into localized day names, Monday at bit value 1 through Sunday
     * at 64, each followed by a space.
     */
    private String getWeekGroup(String week) {
        // Parsed as hex, not decimal: "1f" is 31 = 1+2+4+8+16, giving Monday through Friday.
        int day = Integer.parseInt(week, 16);
        int[] weekBin = new int[]{1, 2, 4, 8, 16, 32, 64};
        String[] weekArr = new String[7];
        String weekString = "";

        weekArr[0] = mContext.getString(R.string.monday);
        weekArr[1] = mContext.getString(R.string.tuesday);
        weekArr[2] = mContext.getString(R.string.wednesday);
        weekArr[3] = mContext.getString(R.string.thursday);
        weekArr[4] = mContext.getString(R.string.friday);
        weekArr[5] = mContext.getString(R.string.saturday);
        weekArr[6] = mContext.getString(R.string.sunday);

        // Only the seven bits in weekBin are tested; higher bits are ignored.
        for(int i = 0; i < 7; i++) {
            if((day & weekBin[i]) != 0)
                weekString = weekString + weekArr[i] + " ";
        }
        // No day bits set, as with "0" or "80" (128), means the ring-once label.
        if (weekString.equals(""))
            weekString = mContext.getString(R.string.ring_once);

        // All seven bits, e.g. "7f" = 127, produce exactly this string and are replaced by the
        // every-day label. The empty case has already become ring-once text, so it cannot match
        // here.
        if(weekString.equals(weekArr[0] + " " + weekArr[1] + " " + weekArr[2] + " " + weekArr[3] + " " +
                weekArr[4] + " " + weekArr[5] + " " + weekArr[6] + " "))
            weekString = mContext.getString(R.string.every_day);

        return weekString;
    }

    /**
     * Builds the second line of an alarm row from its type: type 0 shows the alarm label, slot
     * number and days, type 1 the memo date, and types 3 to 5 fixed English labels with days.
     */
    private String getLoopString(AlarmBean bean) {
        int alarmIndex = bean.getAlarmIndex();
        int alarmType = bean.getAlarmType();
        String week = bean.getWeekLoop();
        String memoDate = "20" + bean.getYear() + "-" + bean.getMonth() + "-" + bean.getDay();
        String loopString = "";

        switch(alarmType) {
            case 0:
                // alarmIndex is zero-based, so index 0 is shown as number 1.
                loopString = mContext.getString(R.string.title_alarm) + (alarmIndex + 1) + ", " + getWeekGroup(week);
                break;

            case 1:
                loopString = mContext.getString(R.string.memo_alarm) + ": " + memoDate;
                break;

            // Type 2, and any type not listed, returns the empty string.
            case 2:
                break;

            case 3:
                loopString = "Wake, " + getWeekGroup(week);
                break;

            case 4:
                loopString = "Nap, " + getWeekGroup(week);
                break;

            case 5:
                loopString = "Sleep, " + getWeekGroup(week);
                break;
        }

        return loopString;
    }

    /**
     * Shows a list dialog for the row's command. Each choice sets the visible value, the bean's
     * data and sends to the device, in that order; the stored form differs by command so
     * onBindViewHolder can map it back to a label.
     */
    private void actionSheet(SettingViewHolder holder, SettingBean bean, String[] arr) {
        if (bean.getCmd().equals(Constant.BLE_DISPLAY_MODE)) {

            // getShowMode lists which show_mode_array entries are offered; with idx {0, 2} the
            // dialog shows only entries 0 and 2.
            int[] idx = bean.getShowMode();
            String[] items = new String[idx.length];
            for (int i = 0; i < idx.length; i++)
                items[i] = arr[idx[i]];

            AlertDialog.Builder alBuilder = new AlertDialog.Builder(mContext);
            alBuilder.setItems(items, (dialog, which) -> {
                holder.actionSheetValue.setText(items[which]);
                // Stores the array index idx[which], not the dialog position: with idx {0, 2},
                // picking the second item stores "2" and sends "02".
                bean.setData(String.valueOf(idx[which]));
                BleSend.sendSettingInfo(bean.getCmd(), format1Byte(Integer.toHexString(idx[which])));
            });
            alBuilder.create().show();
        }

        else if (bean.getCmd().equals(Constant.BLE_TEMPERATURE_SWITCH)) {
            String[] items = mContext.getResources().getStringArray(R.array.temperature_array);
            AlertDialog.Builder alBuilder = new AlertDialog.Builder(mContext);
            alBuilder.setItems(items, (dialog, which) -> {
                holder.actionSheetValue.setText(items[which]);
                // Here the dialog position is the label index, so it is stored in decimal and sent
                // as two hex digits.
                bean.setData(String.valueOf(which));
                BleSend.sendSettingInfo(bean.getCmd(), format1Byte(Integer.toHexString(which)));
            });
            alBuilder.create().show();
        }

        else if (bean.getCmd().equals(Constant.BLE_COLOR_RGB)) {
            String[] items = mContext.getResources().getStringArray(R.array.color_array);
            // Indexed by the dialog position, so color_array can have at most three entries; these
            // are the same three strings onBindViewHolder maps back to a mode, stored and sent
            // unchanged.
            String[] color = {"ffffff00", "ff808000", "ff000000"};
            AlertDialog.Builder alBuilder = new AlertDialog.Builder(mContext);
            alBuilder.setItems(items, (dialog, which) -> {
                holder.actionSheetValue.setText(items[which]);
                bean.setData(color[which]);
                BleSend.sendSettingInfo(bean.getCmd(), color[which]);
            });
            alBuilder.create().show();
        }

        else if (bean.getCmd().equals(Constant.BLE_WAKEUP_RED_TIMER)) {
            String[] items = mContext.getResources().getStringArray(R.array.timer_array);
            AlertDialog.Builder alBuilder = new AlertDialog.Builder(mContext);
            alBuilder.setItems(items, (dialog, which) -> {
                holder.actionSheetValue.setText(items[which]);
                // Same scheme as the temperature choice: decimal in the bean, two hex digits to
                // the device.
                bean.setData(String.valueOf(which));
                BleSend.sendSettingInfo(bean.getCmd(), format1Byte(Integer.toHexString(which)));
            });
            alBuilder.create().show();
        }


    }

    /**
     * Paints the two stopwatch buttons for a state: 0 shows clear inactive and start active, 1
     * turns start into pause with both active, 2 shows start with both active. Other values change
     * nothing.
     */
    private void stopwatchState(SettingViewHolder holder, int state) {
        String clear = mContext.getString(R.string.clear);
        String start = mContext.getString(R.string.start);
        String pause = mContext.getString(R.string.pause);

        Drawable active = ContextCompat.getDrawable(mContext, R.drawable.btn_active);
        Drawable inactive = ContextCompat.getDrawable(mContext, R.drawable.btn_noactive);

        switch (state) {
            case 0:
                holder.btnClear.setText(clear);
                holder.btnStart.setText(start);

                holder.btnClear.setBackground(inactive);
                holder.btnStart.setBackground(active);

                break;

            case 1:
                holder.btnClear.setText(clear);
                holder.btnStart.setText(pause);

                holder.btnClear.setBackground(active);
                holder.btnStart.setBackground(active);

                break;

            case 2:
                holder.btnClear.setText(clear);
                holder.btnStart.setText(start);

                holder.btnClear.setBackground(active);
                holder.btnStart.setBackground(active);

                break;
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so callers that change it must notify the
        // adapter.
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each bean reports its own view type through getmViewType; the size check avoids indexing
        // an empty list.
        return mList.size() > 0 ? mList.get(position).getmViewType() : Constant.VIEW_TYPE_EMPTY;
    }

    /**
     * Returns the live list given to the constructor; edits through it change what the adapter
     * binds.
     */
    public List<T> getData() {
        return mList;
    }

    /**
     * Left-pads a hex string to two characters: "a" gives "0a", "3f" stays "3f". A longer string
     * makes the end index negative and substring throws StringIndexOutOfBoundsException.
     */
    private static String format1Byte(String str) {
        return "00".substring(0, 2 - str.length()) + str;
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Device row holder. Being non-static, it reads the adapter's listener field at click time, so
     * a listener set after the holder was created still gets called.
     */
    public class ConnectViewHolder<T> extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvAlarmId;
        LinearLayout dividerLayout;

        private ConnectViewHolder(@NonNull View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.device_name);
            tvAlarmId = itemView.findViewById(R.id.device_alarm_id);
            dividerLayout = itemView.findViewById(R.id.divider);

            // getAdapterPosition is read at click time; it is RecyclerView.NO_POSITION while the
            // holder has no current position.
            itemView.setOnClickListener(v-> {
                    if (mItemClickListener != null)
                        mItemClickListener.onRecyclerItemClick(getAdapterPosition());
            });
        }
    }

    /**
     * Alarm row holder; the whole row reports clicks, while the switch is wired up in
     * onBindViewHolder.
     */
    public class AlarmViewHolder<T> extends RecyclerView.ViewHolder {
        LinearLayout alarmLayout;
        LinearLayout switchLayout;
        TextView alarmTime;
        TextView alarmLoop;
        TextView alarmRing;
        Switch alarmSwitch;
        LinearLayout dividerLayout;

        private AlarmViewHolder(@NonNull View itemView) {
            super(itemView);

            alarmLayout = itemView.findViewById(R.id.alarm_layout);
            switchLayout = itemView.findViewById(R.id.alarm_switch_layout);
            alarmTime = itemView.findViewById(R.id.alarm_time);
            alarmLoop = itemView.findViewById(R.id.alarm_loop);
            alarmRing = itemView.findViewById(R.id.alarm_ring);
            alarmSwitch = itemView.findViewById(R.id.alarm_switch);
            dividerLayout = itemView.findViewById(R.id.divider);

            itemView.setOnClickListener(v-> {
                if (mItemClickListener != null)
                    mItemClickListener.onRecyclerItemClick(getAdapterPosition());
            });

        }
    }

    /**
     * Music row holder with no click handling of its own; onBindViewHolder sets the row listener
     * on each bind according to dirType.
     */
    public class MusicViewHolder<T> extends RecyclerView.ViewHolder {
        LinearLayout layoutDir;
        LinearLayout layoutFile;
        TextView dirName;
        TextView fileName;
        LinearLayout dividerLayout;

        private MusicViewHolder(@NonNull View itemView) {
            super(itemView);

            layoutDir = itemView.findViewById(R.id.dir_layout);
            layoutFile = itemView.findViewById(R.id.file_layout);

            dirName = itemView.findViewById(R.id.dir_name);
            fileName = itemView.findViewById(R.id.file_name);

            dividerLayout = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Ring row holder: the music row's views plus the radio icon that marks the selected file.
     */
    public class RingViewHolder<T> extends RecyclerView.ViewHolder {
        LinearLayout layoutDir;
        LinearLayout layoutFile;
        TextView dirName;
        TextView fileName;
        ImageView radioIcon;
        LinearLayout dividerLayout;

        public RingViewHolder(@NonNull View itemView) {
            super(itemView);

            layoutDir = itemView.findViewById(R.id.dir_layout);
            layoutFile = itemView.findViewById(R.id.file_layout);

            dirName = itemView.findViewById(R.id.dir_name);
            fileName = itemView.findViewById(R.id.file_name);

            radioIcon = itemView.findViewById(R.id.radio_icon);

            dividerLayout = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Holds every widget group of item_setting, so onBindViewHolder can show one and hide the rest
     * without looking views up again.
     */
    public class SettingViewHolder<T> extends RecyclerView.ViewHolder {
        LinearLayout switchLayout;
        TextView switchText;
        Switch switchWidget;

        LinearLayout actionSheetLayout;
        TextView actionSheetText;
        TextView actionSheetValue;

        LinearLayout seekBarLayout;
        TextView seekBarText;
        SeekBar seekBarWidget;

        LinearLayout inputNumberLayout;
        TextView inputNumberText;
        TextView inputNumberValue;

        LinearLayout clickLayout;
        TextView clickText;

        LinearLayout seekBarViewLayout;
        TextView seekBarViewText;
        TextView seekBarViewValue;
        SeekBar seekBarViewWidget;

        LinearLayout btnLayout;
        TextView btnText;
        TextView btnClear;
        TextView btnStart;

        LinearLayout seekBarStepLayout;
        TextView seekBarStepText;
        SeekBar seekBarStepWidget;

        LinearLayout dividerLayout;
        LinearLayout dividerWideLayout;

        private SettingViewHolder(@NonNull View itemView) {
            super(itemView);

            switchLayout = itemView.findViewById(R.id.setting_switch_layout);
            switchText = itemView.findViewById(R.id.setting_switch_text);
            switchWidget = itemView.findViewById(R.id.setting_switch);

            actionSheetLayout = itemView.findViewById(R.id.setting_action_sheet_layout);
            actionSheetText = itemView.findViewById(R.id.setting_action_sheet_text);
            actionSheetValue = itemView.findViewById(R.id.setting_action_sheet_value);

            seekBarLayout = itemView.findViewById(R.id.setting_seek_bar_layout);
            seekBarText = itemView.findViewById(R.id.setting_seek_bar_text);
            seekBarWidget = itemView.findViewById(R.id.setting_seek_bar);

            inputNumberLayout = itemView.findViewById(R.id.setting_input_number_layout);
            inputNumberText = itemView.findViewById(R.id.setting_input_number_text);
            inputNumberValue = itemView.findViewById(R.id.setting_input_number_value);

            clickLayout = itemView.findViewById(R.id.setting_click_layout);
            clickText = itemView.findViewById(R.id.setting_click_text);

            seekBarViewLayout = itemView.findViewById(R.id.setting_seek_bar_view_layout);
            seekBarViewText = itemView.findViewById(R.id.setting_seek_bar_view_text);
            seekBarViewValue = itemView.findViewById(R.id.setting_seek_bar_view_value);
            seekBarViewWidget = itemView.findViewById(R.id.setting_seek_bar_view);

            btnLayout = itemView.findViewById(R.id.setting_btn_layout);
            btnText = itemView.findViewById(R.id.setting_btn_text);
            btnClear = itemView.findViewById(R.id.setting_btn_clear);
            btnStart = itemView.findViewById(R.id.setting_btn_start);

            seekBarStepLayout = itemView.findViewById(R.id.setting_seek_bar_step_layout);
            seekBarStepText = itemView.findViewById(R.id.setting_seek_bar_step_text);
            seekBarStepWidget = itemView.findViewById(R.id.setting_seek_bar_step);

            dividerLayout = itemView.findViewById(R.id.divider);
            dividerWideLayout = itemView.findViewById(R.id.divider_wide);
        }
    }

    /**
     * Week chip holder that toggles its bean itself when clicked.
     */
    public class WeekCheckBoxViewHolder<T> extends RecyclerView.ViewHolder {
        TextView weekText;

        private WeekCheckBoxViewHolder(@NonNull View itemView) {
            super(itemView);

            weekText = itemView.findViewById(R.id.week_check_box);

            itemView.setOnClickListener(v->{
                int position = getAdapterPosition();
                // Flips the bean's checked flag and repaints this chip directly, without a rebind,
                // then tells the listener.
                if (!((WeekCheckBoxBean) mList.get(position)).isChecked()) {
                    ((WeekCheckBoxBean) mList.get(position)).setChecked(true);
                    weekText.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                    weekText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.check_box_fill));

                } else {
                    ((WeekCheckBoxBean) mList.get(position)).setChecked(false);
                    weekText.setTextColor(ContextCompat.getColor(mContext, R.color.itemValueColor));
                    weekText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.check_box));
                }

                if (mItemClickListener != null)
                    mItemClickListener.onRecyclerItemClick(getAdapterPosition());
            });
        }
    }

    /**
     * Color bar holder; the click listener sits on the colorBar view rather than on the whole
     * item.
     */
    public class ColorBarViewHolder<T> extends RecyclerView.ViewHolder {

        TextView colorBar;

        public ColorBarViewHolder(@NonNull View itemView) {
            super(itemView);

            colorBar = itemView.findViewById(R.id.color_bar);

            colorBar.setOnClickListener(v-> {
                if (mItemClickListener != null)
                    mItemClickListener.onRecyclerItemClick(getAdapterPosition());
            });

        }
    }

    /**
     * Holder for unknown view types; nothing is ever bound to it.
     */
    private class EmptyViewHolder<T> extends  RecyclerView.ViewHolder {
        private EmptyViewHolder(@NonNull View itemView) {
            super(itemView);

        }
    }

    /* Listener Interface */
    public interface OnRecyclerViewItemClickListener {
        /**
         * Gets the adapter position of the clicked row, taken at bind time or from
         * getAdapterPosition depending on the row type.
         */
        void onRecyclerItemClick(int position);
    }

    /**
     * Replaces any earlier listener; passing null turns the callbacks off, since every use checks
     * for null.
     */
    public void setRecyclerViewItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mItemClickListener = listener;
    }
}
