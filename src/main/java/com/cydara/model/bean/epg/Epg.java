package com.cydara.model.bean.epg;

/**
 * EpgInfo 中一个频道的节目单条目。调用方不读取其中任何字段。
 */
public class Epg {

    public Epg() {
    }
}
