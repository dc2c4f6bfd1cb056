package com.cydara.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

import java.util.Date;

public class TimeShiftBar extends View{

    private OnRefreshListener _OnRefreshListener;
    private long _Time;
    private Date _LeftDate;
    private JSONArray _Epg;
    private Paint _Paint;
    private MainActivity _Activity;
    private float _SizeRatio;
    private float _lineHeight;
    private final long TWO_HOUR = 2 * 60 * 60 * 1000L;
    private String _CurrentProgram;
    private boolean _SupportTimeShift;
    private final String TAG = "TimeShiftBar";

    public TimeShiftBar(Context context) {
        this(context, null, 0);
    }

    public TimeShiftBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeShiftBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _Activity = (MainActivity) context;
        _SizeRatio = _Activity.getSizeRatio();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TimeShiftBar);
        _lineHeight = typedArray.getDimension(0, context.getResources().getDimension(R.dimen.y2));
        typedArray.recycle();
        _Paint = new Paint();
        // 抗锯齿
        _Paint.setAntiAlias(true);
        _Paint.setStrokeWidth(2 * _SizeRatio);
        _Paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(_SupportTimeShift) {
            drawCenterLine(canvas);
            drawTimeScale(canvas);
            drawEpg(canvas);
            if(null != _OnRefreshListener) {
                _OnRefreshListener.onProgressUpdate(_Time, _CurrentProgram);
            }
        } else {
            _Paint.setColor(0xccf0f0f0);
            canvas.drawText(_Activity.getResources().getString(R.string.unsupport_time_shift), 640 *_SizeRatio, 115 * _SizeRatio, _Paint);
        }
        super.onDraw(canvas);
    }

    private void drawCenterLine(Canvas canvas) {
        // 中心线
        _Paint.setColor(0xfff0f0f0);
        _Paint.setStrokeWidth(_lineHeight);
        canvas.drawLine(0, 80 * _SizeRatio, getWidth(), 80 * _SizeRatio, _Paint);
        _Paint.setStrokeWidth(2 * _SizeRatio);
    }

    private void drawTimeScale(Canvas canvas) {
        int hourIndex = _LeftDate.getHours();
        int minuteIndex = _LeftDate.getMinutes();
        int secondIndex = _LeftDate.getSeconds();
        // 计算左边第一条竖线的位置
        float xIndex;
        if(minuteIndex <= 30){
            xIndex = (30 - minuteIndex) * 60 - secondIndex;
            xIndex = (int) xIndex * 4 / 45;
            minuteIndex = 30;
        }else{
            xIndex = (60 - minuteIndex) * 60 - secondIndex;
            xIndex = (int) xIndex * 4 / 45;
            hourIndex = hourIndex == 23 ? 0 : hourIndex + 1;
            minuteIndex = 0;
        }
        // 画刻度尺和数值
        while(xIndex <= 1280){
            // 画刻度尺
            drawScale(canvas, xIndex);
            // 画时间数值
            drawTime(canvas, xIndex, hourIndex, minuteIndex);
            // 往右平移30分钟
            xIndex += 160;
            if(minuteIndex == 0){
                minuteIndex = 30;
            }else {
                minuteIndex = 0;
                hourIndex = hourIndex == 23 ? 0 : hourIndex + 1;
            }
        }
    }

    private void drawScale(Canvas canvas, float xIndex) {
        _Paint.setColor(0x4cffffff);
        canvas.drawLine(xIndex * _SizeRatio, 80 * _SizeRatio, xIndex * _SizeRatio, 56 * _SizeRatio, _Paint);
    }

    private void drawTime(Canvas canvas, float xIndex, int hourIndex, int minuteIndex) {
        _Paint.setColor(0xffffffff);
        StringBuilder label = new StringBuilder();
        if(hourIndex == 0 && minuteIndex == 0){
            if(_LeftDate.getHours() == 0 && _LeftDate.getMinutes() == 0){
                label.append(_LeftDate.getDate());
            }else {
                Date nextDay = new Date(_LeftDate.getTime() + 24 * 60 * 60 * 1000);
                label.append(nextDay.getDate());
            }
            label.append("号");
        }else {
            if(hourIndex < 10){
                label.append("0");
            }
            label.append(hourIndex);
            label.append(":");
            if(minuteIndex < 10){
                label.append("0");
            }
            label.append(minuteIndex);
        }
        canvas.drawText(label.toString(), (xIndex - 1) * _SizeRatio, 52 * _SizeRatio, _Paint);
    }

    private void drawEpg(Canvas canvas) {
        _CurrentProgram = null;
        if(null != _Epg) {
            for(int index = 0; index < _Epg.size(); index++) {
                try {
                    JSONObject programme = _Epg.getJSONObject(index);
                    Date startTime = (Date) programme.get("date");
                    // The programme at the cursor may have started before the window.
                    if(startTime.getTime() < _Time){
                        _CurrentProgram = programme.getString("title");
                    }
                    if(startTime.getTime() >= _LeftDate.getTime()){
                        float left = (startTime.getTime() - _LeftDate.getTime()) / 1000;
                        left = (long) left * 4 / 45;
                        if(left > 1280){
                            break;
                        }
                        String title = programme.getString("title");
                        drawEpgInternal(canvas, left, title, index % 2 != 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void drawEpgInternal(Canvas canvas, float left, String label, boolean small) {
        _Paint.setColor(0xffffffff);
        float endYIndex = 128;
        if(small) {
            endYIndex = 104;
        }
        canvas.drawLine(left * _SizeRatio, 80 * _SizeRatio, left * _SizeRatio, endYIndex * _SizeRatio, _Paint);
        canvas.drawText(label, 0, Math.min(label.length(), 10), left * _SizeRatio, (endYIndex + 20) * _SizeRatio, _Paint);
    }

    public void setTime(long time){
        _Time = time;
        _LeftDate = new Date(_Time - TWO_HOUR);
    }

    public void setEpg(JSONArray epg){
        _Epg = epg;
    }

    public void setSupportTimeShift(boolean supportTimeShift) {
        if(supportTimeShift) {
            _Paint.setTextSize(20 * _SizeRatio);
        } else {
            _Paint.setTextSize(40 * _SizeRatio);
        }
        _SupportTimeShift = supportTimeShift;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener){
        _OnRefreshListener = onRefreshListener;
    }

    public interface OnRefreshListener {
        public void onProgressUpdate(long currentTime, String currentProgram);
    }

}
