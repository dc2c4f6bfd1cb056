package cn.seldanix;

public final class BuildConfig {
}
