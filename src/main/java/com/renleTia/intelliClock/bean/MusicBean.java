/*
 * Holds one entry of a clock folder listing, either a folder or a file with its id and name, plus
 * a selected flag that the list toggles. As a Parcelable it can be passed in a Bundle or Intent.
 * Its Parcel constructor must read the fields in the same order writeToParcel writes them.
 */
package com.renleTia.intelliClock.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renleTia.intelliClock.base.BaseBean;

/**
 * One entry of a folder listing (5006): a folder or a file on the clock.
 */
public class MusicBean extends BaseBean implements Parcelable {

    private int dirType;        // 目录类型（0表示目录，1表示文件）
    private String fileId;      // 文件ID, 12 位十六进制
    private String fileName;    // 文件名 (解码后)
    private String fileNameStr; // 文件名的十六进制 (UTF-16)
    private boolean selected;

    /**
     * eventId becomes dirType, masked to 0..255 so a negative byte cannot appear.
     */
    public MusicBean(byte eventId, String fileId, String fileName, String fileNameStr) {
        this.dirType = eventId & 0xFF;
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileNameStr = fileNameStr;
    }

    protected MusicBean(Parcel in) {
        dirType = in.readInt();
        fileId = in.readString();
        fileName = in.readString();
        fileNameStr = in.readString();
        // The boolean travels as one byte, 1 or 0, and any nonzero byte reads back as true.
        selected = in.readByte() != 0;
        // The view type is private to BaseBean, so it is restored through its setter, last as
        // written.
        setmViewType(in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dirType);
        dest.writeString(fileId);
        dest.writeString(fileName);
        dest.writeString(fileNameStr);
        // Parcel has no boolean write here, so the flag is stored as one byte.
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(getmViewType());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild a MusicBean from a Parcel.
     */
    public static final Creator<MusicBean> CREATOR = new Creator<MusicBean>() {
        @Override
        public MusicBean createFromParcel(Parcel in) {
            return new MusicBean(in);
        }

        @Override
        public MusicBean[] newArray(int size) {
            return new MusicBean[size];
        }
    };

    public int getDirType() {
        return dirType;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileNameStr() {
        return fileNameStr;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The flag is part of the parcel, so a selection survives passing the bean on.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
