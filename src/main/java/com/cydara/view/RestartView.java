/*
 * Shows a modal dialog whose single button restarts the app. It schedules a relaunch of the
 * package's launch activity one second ahead, then stops playback and source parsing and releases
 * the warning log. Finally it kills its own process, so the alarm brings the app back in a new
 * one.
 */
package com.cydara.view;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.util.WarnLog;
import com.umeng.analytics.MobclickAgent;

/**
 * 重启弹窗
 */

public class RestartView extends DialogFragment implements View.OnClickListener {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restart, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back presses and outside touches do not dismiss the dialog.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.tv_restart).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        // Assumes the host is the main activity and that the package has a launch intent.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getApplication().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The pending intent is one-shot, so it can fire only once.
        PendingIntent restartIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        //退出程序
        activity.getLivePlayer().stop();
        activity.getSourceController().stopParsing();
        WarnLog.release();

        // The alarm must be registered before the kill below, since nothing after killProcess
        // runs. RTC uses wall-clock time and does not wake a sleeping device.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);// 1秒钟后重启应用
        MobclickAgent.onKillProcess(getContext());
        // Killing the process drops all in-memory state, so the relaunched activity starts in a
        // new process.
        Process.killProcess(Process.myPid());
    }
}
