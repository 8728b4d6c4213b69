/*
 * Shows a splash screen, makes sure location and storage permissions are granted or asked for,
 * then opens MainActivity and closes itself. When nothing needs asking, MainActivity follows after
 * a one-second delay. After a permission request, the next step follows the user's answer in
 * onRequestPermissionsResult.
 */
package com.renleTia.intelliClock.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renleTia.intelliClock.R;
import com.renleTia.intelliClock.base.BaseActivity;

public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The full-screen flag is added before super.onCreate and before the content view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Before API 23, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            gotoMain();//小于 API level 23，直接进行后面的操作
        } else {
            //当API level 大于或等于 23 时
            int hasFineLocationPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            int hasStoragePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Both checked permissions must already be granted to skip the request. Coarse
            // location is asked for below but is not checked here.
            if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED && hasStoragePermission == PackageManager.PERMISSION_GRANTED) {
                gotoMain();
            } else {
                // The answer arrives in onRequestPermissionsResult, which does not read the
                // request code 1.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionDenied = false;
        // Any denied entry sets the flag. An empty result array, as when the request is
        // interrupted, counts as no denial.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDenied = true;
                }
            }
        }
        // A denial only shows a notice. The user can't dismiss it with back, and OK still goes on
        // to MainActivity after the usual one-second delay.
        if (hasPermissionDenied) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.permission_denied))
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> gotoMain());
            builder.create();
            builder.setCancelable(false);
            builder.show();
        } else {
            // When everything is granted, MainActivity opens at once, with no delay.
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    }

    private void gotoMain() {
        // Posts to the current thread's looper, here the main thread, and runs after 1000 ms.
        new Handler().postDelayed(() -> {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            // Finishing keeps the splash off the back stack, so pressing back in MainActivity
            // doesn't return here.
            finish();
        }, 1000);
    }
}
