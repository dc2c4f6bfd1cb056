package cn.seldanix;

public final class R {
}
