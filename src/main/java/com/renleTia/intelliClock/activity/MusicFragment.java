/*
 * Browses the clock's music folders over BLE and plays a tapped file on the device. Each folder
 * request goes out through BleSend.getDirInfo with a sequence number, and the list is cleared. The
 * receiver then appends only listing broadcasts that carry that same number, so late replies to an
 * earlier folder are dropped. dirList holds the path of opened folders: the title bar's left
 * button walks up one level and the right button resets to the root. A disconnect puts the screen
 * back to an empty root view.
 */
package com.renleTia.intelliClock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renleTia.intelliClock.R;
import com.renleTia.intelliClock.adapter.RecyclerAdapter;
import com.renleTia.intelliClock.base.BaseFragment;
import com.renleTia.intelliClock.bean.MusicBean;
import com.renleTia.intelliClock.common.BleSend;
import com.renleTia.intelliClock.common.Constant;
import com.renleTia.intelliClock.service.BleProfileService;
import com.renleTia.intelliClock.widget.TitleBar;

import java.util.ArrayList;

public class MusicFragment extends BaseFragment {

    private TitleBar titleBar;
    private RecyclerView recyclerView;
    /**
     * Handed to the adapter when it is built; rows are changed through adapter.getData().
     */
    private ArrayList<MusicBean> mList = new ArrayList<>();
    private RecyclerAdapter<MusicBean> adapter;
    /**
     * The wrap checks before each ++ keep this in 0..99, so requests carry 1..99. RingEditActivity
     * uses 100..199, and both screens receive every listing broadcast, so each one accepts only
     * its own replies.
     */
    private byte seq = 0;//报文序列号
    //目录层级（文件夹）
    private ArrayList<MusicBean> dirList = new ArrayList<>();


    @Override
    protected void initEventAndData(Bundle savedInstanceState) {
        // A recreated view starts at the root, so any path left over from an earlier view is
        // dropped.
        dirList.clear();
        initTitleBar();
        initRecyclerView();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
        filter.addAction(BleProfileService.BROADCAST_DEVICE_INFO);
        filter.addAction(BleProfileService.BROADCAST_ALARM_AUDIO_INFO);
        // Registered after the adapter exists, because the receiver writes rows into it.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mServiceBroadcastReceiver, filter);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_music;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered with each view in initEventAndData, so it goes with the view.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mServiceBroadcastReceiver);
    }

    private void initTitleBar() {
        titleBar = mView.findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.title_music));
        titleBar.setLayoutRightVisibility(View.VISIBLE);
        titleBar.setLayoutRightTextVisibility(View.GONE);
        titleBar.setLayoutRightIconVisibility(View.VISIBLE);
        // The left button goes up one folder and the right button jumps straight to the root.
        titleBar.setLayoutLeftOnClickListener(v -> returnPreDir());
        titleBar.setLayoutRightOnClickListener(v -> returnRootDir());
    }

    private void initAdapter() {
        adapter = new RecyclerAdapter<>(getContext(), mList);
        adapter.setRecyclerViewItemClickListener(position -> {
            MusicBean musicBean = adapter.getData().get(position);
            int dirType = musicBean.getDirType();//目录类型（0表示目录，1表示文件）
            String musicFileId = musicBean.getFileId();//文件ID
            String musicFileName = musicBean.getFileName();//文件名
            // Wraps before the increment: at 99, seq becomes 0 and the request below goes out with
            // 1.
            if (seq >= 99) seq = 0;
            // Tapped items of any other type do nothing. A file is played on the device by its id,
            // with no sequence number and no change to the list.
            if (dirType == Constant.DIR_TYPE_DIR) {
                //文件夹
                dirList.add(musicBean);
                // The folder has just been pushed on dirList, so returnPreDir can find it as the
                // current level. Its listing is asked for under a fresh number, and the old rows
                // are cleared so the reply fills an empty list.
                BleSend.getDirInfo(musicFileId, ++seq);
                titleBar.setLeftText(musicFileName);
                titleBar.setTitleVisibility(View.GONE);
                titleBar.setLayoutLeftVisibility(View.VISIBLE);
                clearAdapter();
            } else if (dirType == Constant.DIR_TYPE_FILE) {
                //文件，播放
                BleSend.sendPlayFile(musicFileId);
            }
        });
    }

    private void initRecyclerView() {
        initAdapter();
        recyclerView = mView.findViewById(R.id.recycler_music);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
    }

    private void clearAdapter() {
        // The size is read before the clear, because afterwards the list is empty and the removal
        // notice would cover no rows.
        int start = adapter.getData().size();
        adapter.getData().clear();
        adapter.notifyItemRangeRemoved(0, start);
    }

    //直接返回到根目录
    private void returnRootDir() {
        if (seq >= 99) seq = 0;
        // Emptying the path means the next left press also lands here through returnPreDir.
        dirList.clear();
        BleSend.getDirInfo(Constant.DIR_ROOT, ++seq);
        // At the root the title shows again and the left back button is hidden.
        titleBar.setTitleVisibility(View.VISIBLE);
        titleBar.setLayoutLeftVisibility(View.GONE);
        clearAdapter();
    }

    //返回到上一级目录
    private void returnPreDir() {
        if (seq >= 99) seq = 0;
        // With one folder or none open, going up means going to the root. Example: path [A, B]
        // drops B, asks for A's listing, and shows A's name on the left.
        if (dirList.size() <= 1) {
            returnRootDir();
        } else {
            dirList.remove(dirList.size() - 1);
            MusicBean preMusicBean = dirList.get(dirList.size() - 1);
            BleSend.getDirInfo(preMusicBean.getFileId(), ++seq);
            titleBar.setLeftText(preMusicBean.getFileName());
            titleBar.setTitleVisibility(View.GONE);
            titleBar.setLayoutLeftVisibility(View.VISIBLE);
            clearAdapter();
        }
    }

    private BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BleProfileService.BROADCAST_CONNECTION_STATE:
                    //连接断开时清空列表
                    if (intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0) == BleProfileService.STATE_DISCONNECTED) {
                        // Back to the root as it shows, so that the root listing asked for
                        // with sequence 0 on the next connect is taken.
                        seq = 0;
                        // Forgets the path and the rows so the screen matches the root state.
                        dirList.clear();
                        titleBar.setTitleVisibility(View.VISIBLE);
                        titleBar.setLayoutLeftVisibility(View.GONE);
                        clearAdapter();
                    }
                    break;
                case BleProfileService.BROADCAST_DEVICE_INFO:
                    break;
                case BleProfileService.BROADCAST_ALARM_AUDIO_INFO:
                    ArrayList<MusicBean> musicBeans = intent.getParcelableArrayListExtra(BleProfileService.EXTRA_ALARM_AUDIO);
                    byte replySeq = intent.getByteExtra(BleProfileService.EXTRA_DIR_INFO_SEQ, (byte) 0);
                    // Only the reply to the latest request is kept. A missing sequence extra reads
                    // as 0, which matches only while seq is still 0. Matching rows are tagged with
                    // the music view type and appended after the rows already shown.
                    if (seq == replySeq) {
                        int startSize = adapter.getData().size();
                        for (int i = 0; i < musicBeans.size(); i++) {
                            musicBeans.get(i).setmViewType(Constant.VIEW_TYPE_MUSIC);
                        }
                        adapter.getData().addAll(musicBeans);
                        adapter.notifyItemRangeInserted(startSize, musicBeans.size());
                    }
                    break;
            }
        }
    };
}
