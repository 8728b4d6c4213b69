package com.renleTia.intelliClock.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the tab fragments. onCreateView inflates getLayout() into mView and then calls
 * initEventAndData, so subclasses look their views up in mView there.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected View mView;
    private ProgressDialog mLoading;

    protected abstract int getLayout();

    protected abstract void initEventAndData(Bundle savedInstanceState);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(getLayout(), container, false);
        initEventAndData(savedInstanceState);
        return mView;
    }

    /**
     * Shows a spinner over the screen while a long action, such as connecting, runs.
     */
    protected void showLoading() {
        if (mLoading == null) {
            mLoading = new ProgressDialog(getContext());
        }
        mLoading.show();
    }

    protected void hideLoading() {
        if (mLoading != null) {
            mLoading.dismiss();
        }
    }

    @Override
    public void onClick(View v) {

    }
}
