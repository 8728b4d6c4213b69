package com.renleTia.intelliClock.bean;

import com.renleTia.intelliClock.base.BaseBean;

/**
 * A clock found by the scan, or the paired one restored from SPUtil. The product id and
 * software version arrive later with the device info (5012).
 */
public class DeviceBean extends BaseBean {

    private String address;
    private String name;
    private int rssi;
    private String productId;
    private String softwareVersion;

    public DeviceBean(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
    }

    public DeviceBean(String address, String name, int rssi, String productId, String softwareVersion) {
        this(address, name, rssi);
        this.productId = productId;
        this.softwareVersion = softwareVersion;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getRSSI() {
        return rssi;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    /**
     * The id shown as "Alarm ID": the clock's Bluetooth address.
     */
    public String getAlarmId() {
        return address;
    }
}
