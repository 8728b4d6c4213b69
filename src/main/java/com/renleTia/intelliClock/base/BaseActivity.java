package com.renleTia.intelliClock.base;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities. Subclasses override onClick for the views they register.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {

    }
}
