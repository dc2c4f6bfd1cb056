package com.veldenia.adview.api;

import com.veldenia.adview.model.ConfigResult;
import com.veldenia.adview.model.ScheduleResult;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Requests to the ad platform, relative to its base address (AdConfig.getAdUrl). AdConfig builds
 * the same requests as full URLs for AdService.
 */
public interface AdApi {

    @GET("getSchedule")
    Observable<ScheduleResult> getSchedule(@Query("mediaId") String mediaId,
                                           @Query("regionId") String regionId,
                                           @Query("cityId") String cityId,
                                           @Query("appKey") String appKey);

    @GET("getConfig")
    Observable<ConfigResult> getConfig();
}
