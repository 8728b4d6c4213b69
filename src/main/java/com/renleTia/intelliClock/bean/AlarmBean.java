/*
 * Holds one alarm's fields as a list item and as a Parcelable that can be passed between screens.
 * The byte constructor masks each byte with 0xFF, so (byte) 0xF0 becomes 240 rather than -16. The
 * Parcel constructor reads in exactly the order writeToParcel writes, ending with BaseBean's view
 * type, so a new field must be added at the same place in both. Setters let a screen change the
 * enable flag, repeat days, ring count, date, time, ring and volume in place. The index, type and
 * ring type have getters only.
 */
package com.renleTia.intelliClock.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renleTia.intelliClock.base.BaseBean;

/**
 * One alarm as the clock reports it (5003) and as BleSend.sendAlarmInfo writes it back (5002).
 * Byte fields are kept as unsigned ints; the date and time parts as two-digit decimal text.
 */
public class AlarmBean extends BaseBean implements Parcelable {

    private int alarmIndex;     // [1] 闹钟序号
    private int alarmEn;        // [2] 0 关, 其他 开
    private int alarmType;      // [3] 0 普通, 1 备忘, 3..5 起床/午睡/睡眠
    /**
     * The two hex digits are kept as text, so "05" means bits 0 and 2 are set. Parse it with radix
     * 16 before testing bits.
     */
    private String weekLoop;    // [4] 星期掩码, 两位十六进制, bit0 = 周一
    private int ringCount;      // [5] 响铃次数
    private String year;        // [6..7]  年的后两位
    private String month;       // [8..9]
    private String day;         // [10..11]
    private String hour;        // [12..13]
    private String minute;      // [14..15]
    private int ringType;       // [16]
    private String ringId;      // [17..22] 铃声ID, 12 位十六进制
    private String ringName;    // [23..] 铃声名 (解码后)
    private String ringNameStr; // [23..] 铃声名的十六进制 (UTF-16)
    /**
     * For types 3 to 5 this comes from the same offset as the first year digit, so only one of the
     * two fields is meaningful for a given type.
     */
    private int alarmVol;       // [6] of types 3 to 5, 音量

    /**
     * The arguments come in ReceiveCommand's order and are stored by their position in the alarm
     * record, not by the names of ReceiveCommand's locals: index, nID, nType, nHour, nSegment,
     * nMonth, nDay, nWeek, nYear, nMinute, nVolume, remarkStr, nRemark, nNameStr, nWDay.
     */
    public AlarmBean(byte alarmIndex, byte alarmEn, byte alarmType, String weekLoop, byte ringCount,
                     String year, String month, String day, String hour, String minute, byte ringType,
                     String ringId, String ringName, String ringNameStr, byte alarmVol) {
        // A Java byte is signed, and & 0xFF maps -1 to 255 and -128 to 128. The values here stay
        // in 0..255 whatever the sign bit.
        this.alarmIndex = alarmIndex & 0xFF;
        this.alarmEn = alarmEn & 0xFF;
        this.alarmType = alarmType & 0xFF;
        this.weekLoop = weekLoop;
        this.ringCount = ringCount & 0xFF;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.ringType = ringType & 0xFF;
        this.ringId = ringId;
        this.ringName = ringName;
        this.ringNameStr = ringNameStr;
        this.alarmVol = alarmVol & 0xFF;
    }

    /**
     * The fields come back in writeToParcel's order. A mismatch reads strings as ints or shifts
     * every later field.
     */
    protected AlarmBean(Parcel in) {
        alarmIndex = in.readInt();
        alarmEn = in.readInt();
        alarmType = in.readInt();
        weekLoop = in.readString();
        ringCount = in.readInt();
        year = in.readString();
        month = in.readString();
        day = in.readString();
        hour = in.readString();
        minute = in.readString();
        ringType = in.readInt();
        ringId = in.readString();
        ringName = in.readString();
        ringNameStr = in.readString();
        alarmVol = in.readInt();
        // The view type is private to BaseBean, so it is restored through the setter. It is the
        // last value in the parcel.
        setmViewType(in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(alarmIndex);
        dest.writeInt(alarmEn);
        dest.writeInt(alarmType);
        dest.writeString(weekLoop);
        dest.writeInt(ringCount);
        dest.writeString(year);
        dest.writeString(month);
        dest.writeString(day);
        dest.writeString(hour);
        dest.writeString(minute);
        dest.writeInt(ringType);
        dest.writeString(ringId);
        dest.writeString(ringName);
        dest.writeString(ringNameStr);
        dest.writeInt(alarmVol);
        // The view type is written last so list rows keep their layout after a round trip.
        dest.writeInt(getmViewType());
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are held.
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild an AlarmBean from a Parcel.
     */
    public static final Creator<AlarmBean> CREATOR = new Creator<AlarmBean>() {
        @Override
        public AlarmBean createFromParcel(Parcel in) {
            return new AlarmBean(in);
        }

        @Override
        public AlarmBean[] newArray(int size) {
            return new AlarmBean[size];
        }
    };

    public int getAlarmIndex() {
        return alarmIndex;
    }

    public int getAlarmEn() {
        return alarmEn;
    }

    /**
     * The value is stored as given, so the constructor's 0..255 range holds only if callers keep
     * to it. Pass 0 to turn the alarm off.
     */
    public void setAlarmEn(int alarmEn) {
        this.alarmEn = alarmEn;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public String getWeekLoop() {
        return weekLoop;
    }

    /**
     * Expects the same two-hex-digit form as the field, e.g. "05".
     */
    public void setWeekLoop(String weekLoop) {
        this.weekLoop = weekLoop;
    }

    public int getRingCount() {
        return ringCount;
    }

    public void setRingCount(int ringCount) {
        this.ringCount = ringCount;
    }

    /**
     * Two-digit decimal text, e.g. "07", so the leading zero is kept.
     */
    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getHour() {
        return hour;
    }

    /**
     * Two-digit decimal text, e.g. "07" rather than "7".
     */
    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public int getRingType() {
        return ringType;
    }

    public String getRingId() {
        return ringId;
    }

    /**
     * Expects 12 hex digits, which is 6 bytes of id.
     */
    public void setRingId(String ringId) {
        this.ringId = ringId;
    }

    public String getRingName() {
        return ringName;
    }

    /**
     * Only the decoded name changes here. ringNameStr keeps its old hex until setRingNameStr is
     * called too.
     */
    public void setRingName(String ringName) {
        this.ringName = ringName;
    }

    public String getRingNameStr() {
        return ringNameStr;
    }

    /**
     * The name as hex of its UTF-16 bytes. It is kept separately from ringName, so the two must be
     * updated together.
     */
    public void setRingNameStr(String ringNameStr) {
        this.ringNameStr = ringNameStr;
    }

    public int getAlarmVol() {
        return alarmVol;
    }

    /**
     * Stored as given, without the 0..255 masking the constructor applies.
     */
    public void setAlarmVol(int alarmVol) {
        this.alarmVol = alarmVol;
    }
}
