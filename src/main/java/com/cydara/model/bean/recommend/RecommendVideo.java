package com.cydara.model.bean.recommend;

/**
 * 推荐视频，由 fastjson 从推荐接口的 "data" 数组转换而来（ExitRecommendGetter、LiveRecommendGetter）。
 * 调用方不读取其中任何字段。
 */
public class RecommendVideo {

    public RecommendVideo() {
    }
}
