/*
 * Runs a download speed test of about fifteen seconds inside a dialog and recommends a playback
 * quality from the average. startTest raises a generation counter, records the received-byte
 * baseline, starts a background download loop and schedules the first one-second tick. Each tick
 * of speedHandler takes the byte delta since the previous tick as that second's speed and updates
 * the gauge, texts and progress bar. It then reschedules itself, and after fifteen samples it
 * shows a verdict and resets. The download callbacks only consume bytes to create traffic. onStart
 * begins a test, onStop cancels ticks and resets, and the check-again button resets and restarts.
 */
package com.cydara.view.netspeed;

import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.seldanix.process_utils.NetConnectionHelper;
import cn.seldanix.process_utils.SystemInfo;

import com.cydara.model.DataManager;
import com.cydara.tv.METV;
import com.cydara.tv.R;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.view.widget.NetSpeedView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class NetSpeedCheckDialog extends DialogFragment implements View.OnClickListener{
    private TextView valuesText;
    private TextView resultText;
    private TextView checkAgainText;
    private TextView okText;
    private TextView speedValueText;
    private TextView speedUnitText;
    private View rootView;
    private ProgressBar progressBar;
    private NetSpeedView speedView;

    /**
     * Received-byte counter from the previous tick; each tick's speed is the difference from it.
     */
    private long lastRxBytes;
    private long averageSpeed;
    private ArrayList<Long> speedSamples;
    /**
     * Ticks handled in the current test; after the 15th sample the next tick ends the test.
     */
    private int tickCount;
    private boolean testing;
    /**
     * Bumped by every startTest and read from OkHttp callback threads; a download loop that
     * captured an older value stops, so a restarted test is not fed by an earlier one.
     */
    private volatile int testGeneration;
    private String ipAddress;
    private String linkType;
    private String areaInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_net_speed, null);
        speedView = (NetSpeedView) rootView.findViewById(R.id.nv_speed);
        valuesText = (TextView) rootView.findViewById(R.id.tv_values);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        resultText = (TextView) rootView.findViewById(R.id.tv_result);
        checkAgainText = (TextView) rootView.findViewById(R.id.tv_check_again);
        okText = (TextView) rootView.findViewById(R.id.tv_ok);
        speedValueText = (TextView) rootView.findViewById(R.id.speedValue);
        speedUnitText = (TextView) rootView.findViewById(R.id.speedUnit);
        checkAgainText.setOnClickListener(this);
        okText.setOnClickListener(this);

        speedSamples = new ArrayList<>(15);
        ipAddress = SystemInfo.getIPAddress(true);
        linkType = NetConnectionHelper.getLinkTypeName();
        Log.d("NetSpeedCheckDialog",  linkType);
        // An ethernet link is shown with a localized label instead of the raw type name.
        if("ethernet".equals(linkType)){
            linkType = "有线";
        }
        DataManager dataManager = DataManager.getInstance(getContext());
        // Area text is left empty in isToC mode and otherwise shows province and network type
        // joined by a dash.
        if(METV.isToC()){
            areaInfo = "";
        }else{
            areaInfo = dataManager.getIptvManager().getProvince() + "-" + dataManager.getIptvManager().getNetworkType();
        }

        valuesText.setText("0KB/s" + "\n" + ipAddress + '\n' + linkType + '\n' + areaInfo);
        speedView.setText("检测中");
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        int width = (int) getResources().getDimension(R.dimen.NetSpeedDialogWidth);
        int height = (int) getResources().getDimension(R.dimen.NetSpeedDialogHeight);
        // The window size is applied in onResume, once the dialog window exists, from dimension
        // resources.
        getDialog().getWindow().setLayout(width, height);
    }

    private long getRxBytes(){
        int uid = getContext().getApplicationInfo().uid;
        // When per-UID counts are supported the device-wide received total is returned; otherwise
        // the result is 0.
        return TrafficStats.getUidRxBytes(uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes());
    }

    private void startDownload(String url){
        final int generation = testGeneration;
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    InputStream inputStream = response.body().byteStream();
                    byte buffer[] = new byte[1024];
                    // Reads and discards the body in 1 KB chunks to create download traffic,
                    // stopping at end of stream, when testing is cleared, or when a newer test has
                    // started.
                    while(testing && generation == testGeneration && inputStream.read(buffer) != -1){
                    }
                    if(!testing || generation != testGeneration){
                        response.close();
                    }else{
                        // A body read to the end while this test is still current immediately
                        // starts another download of the same file, keeping traffic going for the
                        // whole test.
                        startDownload("http://cesu.cdn.pandora.xiaomi.com/mfsv2/file/s010/Hp01wJm5f9RP/bDroCTLF0Ilaf8/mitv-cesu-20150324.zip");
                    }
                }else{
                    // A non-success status closes the response and is handled like a network
                    // failure, which only prints the stack trace; the test keeps sampling whatever
                    // traffic arrives.
                    response.close();
                    onFailure(call, new IOException("response code:" + response.code()));
                }
            }
        };
        OkHttpUtil.enqueueGet(url, callback, 10000L, 10000L);
    }

    public void startTest(){
        okText.setVisibility(View.GONE);
        checkAgainText.setVisibility(View.GONE);
        resultText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        testing = true;
        // Incrementing here makes download loops from any previous test stop at their next read.
        testGeneration++;
        // The baseline is taken before the download is queued, so the first tick counts everything
        // received during its first second.
        lastRxBytes = getRxBytes();
        startDownload("http://cesu.cdn.pandora.xiaomi.com/mfsv2/file/s010/Hp01wJm5f9RP/bDroCTLF0Ilaf8/mitv-cesu-20150324.zip");
        // Message 1 drives the tick loop; the first sample is taken one second after the download
        // is queued.
        speedHandler.sendEmptyMessageDelayed(1, 1000);
    }

    private void resetTest(){
        speedSamples.clear();
        // Clearing testing also stops any running download loop at its next read.
        testing = false;
        lastRxBytes = 0;
        tickCount = 0;
        averageSpeed = 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        startTest();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending ticks are removed before the reset so none runs against cleared state after the
        // dialog stops.
        speedHandler.removeMessages(1);
        resetTest();

    }

    /**
     * Created with the constructing thread's looper, so ticks run there and can update views
     * directly.
     */
    private Handler speedHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:
                    // A tick arriving after the fragment has detached does nothing and schedules
                    // no further tick.
                    if(getContext() == null){
                        return;
                    }
                    tickCount++;
                    // With 15 samples taken, the 16th tick shows the verdict from the last
                    // computed average and resets instead of sampling.
                    if(tickCount > 15){
                        showResult();
                        resetTest();
                        return;
                    }
                    long currentRxBytes = getRxBytes();
                    // Ticks are about one second apart, so the byte delta is treated as bytes per
                    // second; counters of 1,000,000 then 1,524,288 give 524,288, shown as
                    // 512.0KB/s.
                    long currentSpeed = (currentRxBytes - lastRxBytes);
                    lastRxBytes = currentRxBytes;
                    speedSamples.add(currentSpeed);
                    String currentSpeedString = formatSpeed(currentSpeed);
                    Log.d("NetSpeedCheckDialog", "speed:" + currentSpeedString);
                    speedView.setNetSpeed(currentSpeed);
                    if(METV.isToC()){
                        // Splits the formatted string into number and unit: "1.5KB/s" drops its
                        // last four characters to give "1.5" and "KB/s", while "512B/s" drops
                        // three to give "512" and "B/s".
                        if(currentSpeedString.endsWith("KB/s") || currentSpeedString.endsWith("MB/s")){
                            String speedValue = currentSpeedString.substring(0, currentSpeedString.length()
                                    - 4);
                            String speedUnit = currentSpeedString.substring(currentSpeedString.length() - 4,
                                    currentSpeedString.length());
                            speedValueText.setText(speedValue);
                            speedUnitText.setText(speedUnit);
                        }else {
                            String speedValue = currentSpeedString.substring(0, currentSpeedString.length()
                                    - 3);
                            String speedUnit = "B/s";
                            speedValueText.setText(speedValue);
                            speedUnitText.setText(speedUnit);
                        }
                    }else{
                        speedView.setText("当前速度：" + currentSpeedString);
                    }
                    long sum = 0;
                    for(Long speed : speedSamples){
                        sum += speed;
                    }
                    // The list holds at least the sample just added, so the divisor is at least 1;
                    // integer division truncates the average.
                    averageSpeed = sum / speedSamples.size();
                    String averageSpeedString = formatSpeed(averageSpeed);
                    progressBar.setProgress(tickCount);
                    String showTexts = averageSpeedString + "\n" + ipAddress + "\n" + linkType + "\n" + areaInfo;
                    valuesText.setText(showTexts);
                    // The loop ends only through the tick limit, the context check, or
                    // removeMessages in onStop.
                    sendEmptyMessageDelayed(1, 1000);
                    break;
                default:

            }
        }
    };

    private void showResult(){
        speedView.setText("检测完成");
        speedView.setNetSpeed(averageSpeed);
        String result;
        // Thresholds are bytes per second: 4 * 1024 * 1024 = 4,194,304 or more gives the first
        // message, 10 * 1024 = 10,240 or less the disconnected message, and anything between gives
        // the third.
        if(averageSpeed >= 4 * 1024 * 1024){
            result = "根据您的网络状况，建议您选择：高清优先";
        }else if(averageSpeed <= 10 * 1024){
            result = "网络连接已断开，请重新连接网络";
        }else{
            result = "根据您的网络状况，建议您选择：流畅优先";
        }
        resultText.setText(result);
        okText.setVisibility(View.VISIBLE);
        checkAgainText.setVisibility(View.VISIBLE);
        resultText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Focus moves to the OK button once the result buttons are visible again.
        okText.requestFocus();
    }

    //速度过大时，显示MB/s
    private String formatSpeed(long speed){
        // One truncated decimal digit is kept: 1536 gives 1 and 10 * 512 / 1024 = 5, so "1.5KB/s";
        // 2,621,440 gives 2 and 10 * 524,288 / 1,048,576 = 5, so "2.5MB/s". Values under 1024,
        // including negatives, print as whole bytes.
        String result;
        if(speed < 1024){
            result = speed + "B/s";
        }else if(speed >= 1024 * 1024){
            long mBytes = speed / 1024 / 1024;
            long mB = 10 * (speed % (1024 * 1024)) / 1024 / 1024;
            result = mBytes + "." + mB + "MB/s";
        }else{
            long kBytes = speed / 1024;
            long kB = 10 * (speed % 1024) / 1024;
            result = kBytes + "." + kB + "KB/s";
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tv_ok:
                dismissAllowingStateLoss();
                break;
            case R.id.tv_check_again:
                // Resetting first clears old samples and the tick count so the new run starts from
                // zero, while the generation bump in startTest stops the previous download loop.
                resetTest();
                startTest();
                break;
        }
    }

}
