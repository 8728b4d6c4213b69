/*
 * Builds command frames for the clock's BLE link and writes each one straight to the device
 * through the app's service. Every public method turns its arguments into a hex string payload,
 * hands it to pack with a 4-hex-char command code from Constant, and passes the resulting bytes to
 * writeToDevice, so each call sends exactly one frame. Numbers become fixed-width hex bytes
 * through format1Byte, while date and time digits are sent as their ASCII codes through
 * stringToAscii. No state is kept between calls.
 */
package com.renleTia.intelliClock.common;

import com.renleTia.intelliClock.App;
import com.renleTia.intelliClock.bean.AlarmBean;
import com.renleTia.intelliClock.util.HexUtil;

import java.util.Calendar;

public class BleSend {

    // Frame layout: head(2) + length(2, payload length + 2) + cmd(2) + payload
    private static byte[] pack(String cmd, String data) {
        byte[] payload = HexUtil.hexStringToBytes(data);
        int payloadLength = payload == null ? 0 : payload.length;
        int dataLength = payloadLength + 6;

        byte[] send = new byte[dataLength];
        byte[] head = HexUtil.hexStringToBytes(Constant.BLE_PACK_HEAD);
        byte[] code = HexUtil.hexStringToBytes(cmd);

        send[0] = head[0];
        send[1] = head[1];
        int length = payloadLength + 2;
        int length_h = (length >> 8) & 0xff;
        int length_l = length & 0xff;
        send[2] = (byte) length_h;
        send[3] = (byte) length_l;
        send[4] = code[0];
        send[5] = code[1];
        if (payload != null) {
            System.arraycopy(payload, 0, send, 6, payloadLength);
        }

        return send;
    }

    /**
     * Left-pads a hex string to two characters, so "a" becomes "0a" and "ff" stays as is. A string
     * longer than two characters gives substring a negative end, which throws; this happens for
     * values above 255 and for negative ints.
     */
    private static String format1Byte(String str) {
        return "00".substring(0, 2 - str.length()) + str;
    }

    /**
     * Each char is written as its code in hex with no padding, so a digit maps to two characters
     * ("12" becomes "3132"). A char below 0x10 would yield a single digit and shift the payload.
     */
    public static String stringToAscii(String value) {
        String ascii = "";
        char[] chars = value.toCharArray(); //将字符串转为字符数组
        for (int i = 0; i < chars.length; i++) {
            ascii += (Integer.toHexString(chars[i])); //将10进制的ascii值转为16进制
        }
        return ascii;
    }

    //    name:5011	des:获取产品信息
    public static void getProductInfo() {
        byte[] send = pack(Constant.BLE_GET_PRODUCT_INFO, null);
        App.getInstance().getService().writeToDevice(send);
    }

    //    name:5001	des:发送时间
    public static void sendTimeInfo() {
        Calendar calendar = Calendar.getInstance();
        String _year = String.format("%04d", calendar.get(Calendar.YEAR));
        String _month = String.format("%02d", calendar.get(Calendar.MONTH) + 1);
        String _day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
        String _hour = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
        String _minute = String.format("%02d", calendar.get(Calendar.MINUTE));
        String _second = String.format("%02d", calendar.get(Calendar.SECOND));

        // The 14 zero-padded digits become 28 hex characters, a 14-byte payload, so the frame's
        // length field is 16.
        String data = _year + _month + _day + _hour + _minute + _second;
        data = stringToAscii(data);

        byte[] send = pack(Constant.BLE_SEND_TIME_INFO, data);
        App.getInstance().getService().writeToDevice(send);
    }

    //    name:5008	des:查询闹钟信息
    public static void getAlarmInfo() {
        String data = "05";
        byte[] send = pack(Constant.BLE_GET_ALARM_INFO, data);
        App.getInstance().getService().writeToDevice(send);
    }

    //    name:5002	des:设置闹钟信息
    public static void sendAlarmInfo(AlarmBean alarmBean) {
        // The length byte is 23 plus the ring name's byte count, taking two hex characters as one
        // byte. A 10-character name hex string gives 28, sent as 1c.
        String length_str = format1Byte(Integer.toHexString(23 + alarmBean.getRingNameStr().length() / 2));
        String index_str = format1Byte(Integer.toHexString(alarmBean.getAlarmIndex()));
        String alarm_en_str = format1Byte(Integer.toHexString(alarmBean.getAlarmEn()));
        String alarm_type_str = format1Byte(Integer.toHexString(alarmBean.getAlarmType()));
        // Week loop, ring id and ring name go into the record unchanged, so callers must pass them
        // already hex-encoded with an even number of characters.
        String week_loop_str = alarmBean.getWeekLoop();
        String ring_count_str = format1Byte(Integer.toHexString(alarmBean.getRingCount()));
        String alarm_vol_str = format1Byte(Integer.toHexString(alarmBean.getAlarmVol()));
        // Date and time fields are sent as ASCII digits at one byte per digit, so the width of
        // each string sets how many bytes it takes.
        String alarm_year_str = stringToAscii(alarmBean.getYear());
        String alarm_month_str = stringToAscii(alarmBean.getMonth());
        String alarm_day_str = stringToAscii(alarmBean.getDay());
        String hour_str = stringToAscii(alarmBean.getHour());
        String minute_str = stringToAscii(alarmBean.getMinute());
        String ring_type_str = format1Byte(Integer.toHexString(alarmBean.getRingType()));
        String ring_id = alarmBean.getRingId();
        String ring_name = alarmBean.getRingNameStr();

        String data;
        // The type-specific block sits between the alarm type and the hour. The record always
        // holds it, as the length byte counts it: types not listed here, 2 among them, send it
        // as type 0 does.
        switch (alarmBean.getAlarmType()) {
            case 0:
                data = week_loop_str + ring_count_str + "000000000000";
                break;

            case 1:
                // One-shot alarms carry a zero byte in place of the week loop, then the ring count
                // and the ASCII date.
                data = "00" + ring_count_str + alarm_year_str + alarm_month_str + alarm_day_str;
                break;

            case 3:
            case 4:
            case 5:
                // Types 3 to 5 also carry the volume byte and one fewer filler byte, which keeps
                // the block as wide as type 0's.
                data = week_loop_str + ring_count_str + alarm_vol_str + "0000000000";
                break;

            default:
                data = week_loop_str + ring_count_str + "000000000000";
                break;
        }

        // The fixed byte 01 leads the record. After the block come hour, minute, ring type, ring
        // id and then the name.
        data = "01" + length_str + index_str + alarm_en_str + alarm_type_str + data
                + hour_str + minute_str + ring_type_str + ring_id + ring_name;

        byte[] send = pack(Constant.BLE_SEND_ALARM_INFO, data);
        App.getInstance().getService().writeToDevice(send);
    }

    //    name:5004	des:获取文件（文件目录）信息
    public static void getDirInfo(String ring_id_str, String ring_name_str, String dir_index_str, int type) {
        // The type must be 0 to 255 to fit one byte (see format1Byte). The string parts are joined
        // in argument order without checks.
        String type_str = format1Byte(Integer.toHexString(type));

        String data = ring_id_str + ring_name_str + dir_index_str + type_str;
        byte[] send = pack(Constant.BLE_GET_DIR_INFO, data);
        App.getInstance().getService().writeToDevice(send);
    }

    public static void getDirInfo(String dir_index_str, byte type) {
        // The byte is read unsigned, so RingEditActivity's sequence numbers 128..199 go out as 80..c7.
        String type_str = format1Byte(Integer.toHexString(type & 0xFF));

        // The two count fields from Constant sit between the directory index and the type byte.
        String data = dir_index_str + Constant.DIR_COUNT_INDEX + Constant.DIR_COUNT_TOTAL + type_str;
        byte[] send = pack(Constant.BLE_GET_DIR_INFO, data);
        App.getInstance().getService().writeToDevice(send);
    }

    //    name:5005	des:设置播放文件
    public static void sendPlayFile(String play_id_str) {

        String data = play_id_str;
        byte[] send = pack(Constant.BLE_CMD_PLAY_FILE, data);
        App.getInstance().getService().writeToDevice(send);
    }

    //    name:5007	des:设置播放闹铃
    public static void sendPlayRing(String ring_id_str) {

        String data = ring_id_str;
        byte[] send = pack(Constant.BLE_CMD_PLAY_RING, data);
        App.getInstance().getService().writeToDevice(send);
    }

    //    name:5015	des:设置停止当前播放铃声
    public static void sendInterruptRing() {

        String data = "";
        byte[] send = pack(Constant.BLE_CMD_INTERRUPT_RING, data);
        App.getInstance().getService().writeToDevice(send);
    }

    //    name:5009	des:查询设置信息
    public static void getSettingInfo() {
        String data = "05";
        byte[] send = pack(Constant.BLE_GET_SETTING_INFO, data);
        App.getInstance().getService().writeToDevice(send);
    }

    public static void sendSettingInfo(String code, String data) {
        // The caller supplies both the command code and the payload, already hex-encoded.
        byte[] send = pack(code, data);
        App.getInstance().getService().writeToDevice(send);
    }

    public static void sendSettingInfo(String code, boolean data) {
        // true maps to the payload byte 01 and false to 00.
        byte[] send = pack(code, data ? "01" : "00");
        App.getInstance().getService().writeToDevice(send);
    }

    public static void sendCountdownInfo(String[] param) {
        String data = "";
        // Parts are joined in array order, and an empty array gives an empty payload.
        for (int i = 0; i < param.length; i++) {
            data += param[i];
        }
        byte[] send = pack(Constant.BLE_COUNT_DOWN, data);
        App.getInstance().getService().writeToDevice(send);
    }

    public static void sendCountdownNewInfo(String data) {
        byte[] send = pack(Constant.BLE_COUNT_DOWN_NEW, data);
        App.getInstance().getService().writeToDevice(send);
    }

    public static void sendColorRGB(String data) {
        byte[] send = pack(Constant.BLE_COLOR_RGB, data);
        App.getInstance().getService().writeToDevice(send);
    }
}
