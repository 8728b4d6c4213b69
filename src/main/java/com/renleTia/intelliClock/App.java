/*
 * Keeps one app-wide instance and, on startup, binds to BleProfileService so other code can reach
 * it through getInstance().getService(). The service reference is set when the binding connects
 * and cleared on disconnect, so getService() returns null before the connection and after a
 * disconnect.
 */
package com.renleTia.intelliClock;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.renleTia.intelliClock.service.BleProfileService;

public class App extends Application {
    protected static App mInstance;
    protected BleProfileService mBleProfileService;

    public static App getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Intent i = new Intent(this, BleProfileService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running, so it stays up for as
        // long as the application holds this binding.
        bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    //蓝牙服务链接
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //绑定服务返回的IBinder通信接口
            BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
            mBleProfileService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleProfileService = null;
        }
    };

    public BleProfileService getService() {
        return mBleProfileService;
    }
}
