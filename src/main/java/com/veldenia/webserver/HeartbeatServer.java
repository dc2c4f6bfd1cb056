package com.veldenia.webserver;

/**
 * Type of ProxyEngine's heartbeat server slot; nothing in the SDK creates or calls one.
 */
public class HeartbeatServer {
}
