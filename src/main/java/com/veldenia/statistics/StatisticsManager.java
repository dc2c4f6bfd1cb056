package com.veldenia.statistics;

import android.content.Context;

import com.veldenia.statistics.json.Event;
import com.veldenia.statistics.provider.EventProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records statistics events. The event is stored at once, so it survives a crash that follows;
 * the observers (the report loop, which may upload) are woken on a worker thread.
 */
public class StatisticsManager {

    private static StatisticsManager sInstance = null;

    private final Context mContext;
    private final ExecutorService mNotifier = Executors.newSingleThreadExecutor();

    private StatisticsManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static StatisticsManager getInstance(Context context) {
        if (null == sInstance) {
            synchronized (StatisticsManager.class) {
                if (null == sInstance) {
                    sInstance = new StatisticsManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * @param context     context of the store, or null for the one this manager was made with
     * @param immediately true reports the stored events at once instead of waiting for the
     *                    interval or the count threshold
     */
    public <T> void onEvent(Context context, Event<T> event, final boolean immediately) {
        final EventProvider provider = EventProvider.getInstance(context != null ? context : mContext);
        provider.insertQuietly(event);
        notifyObservers(provider, immediately);
    }

    /**
     * Asks the report loop to send the stored events now.
     */
    public void report() {
        notifyObservers(EventProvider.getInstance(mContext), true);
    }

    private void notifyObservers(final EventProvider provider, final boolean immediately) {
        mNotifier.execute(new Runnable() {
            @Override
            public void run() {
                provider.notifyChange(immediately);
            }
        });
    }
}
