/*
 * Lets the user pick an alarm ring from the clock's folders over BLE, playing each tapped file as
 * a preview and returning the last one tapped as the result. Navigation works as in the music
 * screen: each folder request carries a sequence number and clears the list, only listing
 * broadcasts with that number are appended, and dirList keeps the path of opened folders. The root
 * listing is requested at start-up. Leaving by the back key, by the left button at the root, or by
 * the confirm button first stops the preview with sendInterruptRing and then finishes.
 */
package com.renleTia.intelliClock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renleTia.intelliClock.R;
import com.renleTia.intelliClock.adapter.RecyclerAdapter;
import com.renleTia.intelliClock.base.BaseActivity;
import com.renleTia.intelliClock.bean.MusicBean;
import com.renleTia.intelliClock.common.BleSend;
import com.renleTia.intelliClock.common.Constant;
import com.renleTia.intelliClock.service.BleProfileService;
import com.renleTia.intelliClock.widget.TitleBar;

import java.util.ArrayList;

public class RingEditActivity extends BaseActivity {

    private TitleBar titleBar;
    private RecyclerView recyclerView;
    private ArrayList<MusicBean> mList = new ArrayList<>();
    private RecyclerAdapter<MusicBean> adapter;
    /**
     * A signed byte, so values above 127 are negative. The wrap checks mask with 0xFF to compare
     * 100..199 as unsigned, and requests carry 101..199. This stays apart from MusicFragment's
     * 0..99, so each screen takes only its own listings.
     */
    private byte seq = 100;//报文序列号，范围 100~199（按无符号字节计）
    //目录层级（文件夹）
    private ArrayList<MusicBean> dirList = new ArrayList<>();

    /**
     * The last file tapped. It becomes the result on confirm and stays null if no file was tapped.
     */
    private MusicBean checkMusicBean;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_edit);
        initEventAndData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceBroadcastReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops the preview and closes the screen at any depth, unlike the left button, which
        // goes up one folder.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BleSend.sendInterruptRing();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    private void initEventAndData() {
        dirList.clear();
        initTitleBar();
        initRecyclerView();
        // The start-up request for the root listing; from the initial 100 it goes out with seq
        // 101.
        returnRootDir();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
        filter.addAction(BleProfileService.BROADCAST_DEVICE_INFO);
        filter.addAction(BleProfileService.BROADCAST_ALARM_AUDIO_INFO);
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceBroadcastReceiver, filter);
    }


    private void initTitleBar() {
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.title_ring_edit));
        titleBar.setLayoutRightVisibility(View.VISIBLE);
        // The right side shows text rather than an icon, and it confirms the choice.
        titleBar.setLayoutRightTextVisibility(View.VISIBLE);
        titleBar.setLayoutRightIconVisibility(View.GONE);
        titleBar.setLayoutLeftOnClickListener(v -> returnPreDir());
        titleBar.setLayoutRightOnClickListener(v -> confirmRing());
    }

    private void initAdapter() {
        adapter = new RecyclerAdapter<>(RingEditActivity.this, mList);
        adapter.setRecyclerViewItemClickListener(position -> {
            MusicBean musicBean = adapter.getData().get(position);
            int dirType = musicBean.getDirType();//目录类型（0表示目录，1表示文件）
            String musicFileId = musicBean.getFileId();//文件ID
            String musicFileName = musicBean.getFileName();//文件名
            // Example: seq holds (byte)199, which reads as -57 signed. Masked it is 199, so it
            // resets to 100 and the request goes out with 101.
            if ((seq & 0xFF) >= 199) seq = 100;
            if (dirType == Constant.DIR_TYPE_DIR) {
                //文件夹
                dirList.add(musicBean);
                BleSend.getDirInfo(musicFileId, ++seq);
                titleBar.setLeftText(musicFileName);
                titleBar.setTitleVisibility(View.GONE);
                titleBar.setLayoutLeftVisibility(View.VISIBLE);
                clearAdapter();
            } else if (dirType == Constant.DIR_TYPE_FILE) {
                //文件，播放
                checkMusicBean = musicBean;
                // The tapped file was stored as the choice just above, before its preview is
                // played on the device.
                BleSend.sendPlayRing(musicFileId);
            }
        });
    }

    private void initRecyclerView() {
        initAdapter();
        recyclerView = findViewById(R.id.recycler_ring);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
    }

    private void clearAdapter() {
        // The count is taken before the clear so the removal notice covers every old row.
        int start = adapter.getData().size();
        adapter.getData().clear();
        adapter.notifyItemRangeRemoved(0, start);
    }

    //直接返回到根目录
    private void returnRootDir() {
        if ((seq & 0xFF) >= 199) seq = 100;
        dirList.clear();
        BleSend.getDirInfo(Constant.DIR_ROOT, ++seq);
        titleBar.setTitleVisibility(View.VISIBLE);
        // Unlike the music screen, the left button stays visible at the root with a return label,
        // because from the root returnPreDir closes the screen.
        titleBar.setLayoutLeftVisibility(View.VISIBLE);
        titleBar.setLeftText(getString(R.string.title_return));
        clearAdapter();
    }

    //返回到上一级目录
    private void returnPreDir() {
        if ((seq & 0xFF) >= 199) seq = 100;
        // With no folder open, the screen stops the preview and finishes without setting a result.
        if (dirList.size() == 0) {
            BleSend.sendInterruptRing();
            finish();
        } else if (dirList.size() == 1) {
            returnRootDir();
        } else {
            // Example: path [A, B] drops B, asks for A again, and names A on the left.
            dirList.remove(dirList.size() - 1);
            MusicBean preMusicBean = dirList.get(dirList.size() - 1);
            BleSend.getDirInfo(preMusicBean.getFileId(), ++seq);
            titleBar.setLeftText(preMusicBean.getFileName());
            titleBar.setTitleVisibility(View.GONE);
            titleBar.setLayoutLeftVisibility(View.VISIBLE);
            clearAdapter();
        }
    }

    private void confirmRing() {
        // If no file was tapped, no result is set, so the caller gets the default canceled result.
        // Otherwise the choice travels under the "musicBean" extra.
        if (checkMusicBean != null) {
            Intent intent = new Intent();
            intent.putExtra("musicBean", checkMusicBean);
            setResult(RESULT_OK, intent);
        }
        BleSend.sendInterruptRing();
        finish();
    }


    private BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BleProfileService.BROADCAST_CONNECTION_STATE:
                    //连接断开时清空列表
                    if (intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0) == BleProfileService.STATE_DISCONNECTED) {
                        // Only the rows are cleared; dirList, seq and the title stay as they were.
                        clearAdapter();
                    }
                    break;
                case BleProfileService.BROADCAST_DEVICE_INFO:
                    break;
                case BleProfileService.BROADCAST_ALARM_AUDIO_INFO:
                    ArrayList<MusicBean> musicBeans = intent.getParcelableArrayListExtra(BleProfileService.EXTRA_ALARM_AUDIO);
                    byte replySeq = intent.getByteExtra(BleProfileService.EXTRA_DIR_INFO_SEQ, (byte) 0);
                    // Replies to other sequences, including MusicFragment's, are ignored. Matching
                    // rows get the ring view type and are appended after the current rows.
                    if (seq == replySeq) {
                        int startSize = adapter.getData().size();
                        for (int i = 0; i < musicBeans.size(); i++) {
                            musicBeans.get(i).setmViewType(Constant.VIEW_TYPE_RING);
                        }
                        adapter.getData().addAll(musicBeans);
                        adapter.notifyItemRangeInserted(startSize, musicBeans.size());
                    }
                    break;
            }
        }
    };
}
