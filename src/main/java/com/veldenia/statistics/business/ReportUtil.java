/*
 * Turns a Throwable into a crash event and passes it to StatisticsManager. reportCrash formats the
 * stack trace, and report stamps the event with the current time, tag and content before handing
 * it over.
 */
package com.veldenia.statistics.business;

import android.content.ContentValues;
import android.content.Context;

import com.veldenia.base.util.LogUtil;
import com.veldenia.statistics.StatisticsManager;
import com.veldenia.statistics.json.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReportUtil {

    public static final String IDC_TYPE_CRASH = "clientError";

    // 当前时间早于此日期时视为系统时间错误
    private static Date baseDate = null;

    public static final String IDC_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    static {
        // Only year, month and day are set, so the base keeps the time of day when the class was
        // loaded.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        baseDate = calendar.getTime();
    }

    /**
     * 上报数据
     *
     * @param context
     * @param c       内容
     * @param tag     标签
     */
    private static <T> void report(Context context, T c, String tag, boolean immediately) {
        // A new formatter is built on each call, so no SimpleDateFormat is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat(IDC_TIME_FORMAT);
        Date currentDate = new Date();
        // 时间校验
        if (currentDate.before(baseDate)) {
            LogUtil.debug(ContentValues.class.getSimpleName(), "rtc error");
            return;
        }
        String curTime = sdf.format(currentDate);
        Event<T> event = new Event<T>();
        event.setTime(curTime);
        event.setTag(tag);
        event.setContent(c);
        // The event is handed over at once, with no local buffering here.
        StatisticsManager.getInstance(context).onEvent(null, event, immediately);
    }

    /**
     * 本地记载的崩溃
     *
     * @param context
     * @param throwable
     */
    public static void reportCrash(Context context, Throwable throwable) {
        // A null throwable reports nothing.
        if (throwable != null) {
            ClientErrorContent clientError = new ClientErrorContent();
            StringBuilder stackInfo = new StringBuilder();
            StackTraceElement elements[] = throwable.getStackTrace();
            if (elements != null) {
                // Each frame becomes one line "\tat <frame>\n", the same layout as a printed stack
                // trace; the cause chain is not included.
                for (int i = 0; i < elements.length; i++) {
                    stackInfo.append("\tat ");
                    stackInfo.append(elements[i].toString()).append("\n");
                }
            }
            // getMessage() can be null, in which case the summary is null.
            clientError.setSummary(throwable.getMessage());
            clientError.setDetail(stackInfo.toString());
            // Passed with immediately false.
            report(context, clientError, IDC_TYPE_CRASH, false);
        }
    }
}
