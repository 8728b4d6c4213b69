package com.renleTia.intelliClock.util;

import android.util.SparseArray;

import com.renleTia.intelliClock.bean.AdRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits a BLE advertising record into its AD structures.
 */
public class AdRecordUtil {

    /**
     * Each AD structure is a length byte, a type byte and length - 1 data bytes. A zero length
     * ends the record, and so does a structure that would run past the end of the array. A later
     * structure of the same type replaces an earlier one.
     *
     * @param scanRecord the raw advertising record
     * @return the structures keyed by type
     */
    public static SparseArray<AdRecord> parseScanRecordAsSparseArray(byte[] scanRecord) {
        SparseArray<AdRecord> records = new SparseArray<>();
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
            records.put(type, new AdRecord(length, type, data));
            index += 1 + length;
        }
        return records;
    }

    /**
     * Returns the values of the array in key order.
     */
    public static <T> List<T> asList(SparseArray<T> sparseArray) {
        List<T> list = new ArrayList<>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++) {
            list.add(sparseArray.valueAt(i));
        }
        return list;
    }
}
