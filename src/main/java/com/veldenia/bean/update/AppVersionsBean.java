package com.veldenia.bean.update;

/**
 * Element type of the "appVersions" list of an update reply (VersionInfo). No caller reads any
 * of its members, so it holds none.
 */
public class AppVersionsBean {
}
