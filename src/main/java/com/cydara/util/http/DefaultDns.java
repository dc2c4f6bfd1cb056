/*
 * Resolves host names for OkHttp, first with the system resolver and, once a host has failed
 * there, through an HTTP lookup against a fixed set of server IPs. Hosts that failed are
 * remembered in an in-memory list on the singleton, and from then on they go straight to
 * resolveCached. resolveCached reuses a per-host JSON entry in shared preferences, holding "ips"
 * and a "time" stamp, while the entry is under five minutes old. Otherwise fetchFromHttpDns asks a
 * random server, stores the reply with the current time, and records any failure in a second
 * preferences file that blocks that host for 24 hours. setContext must be called before any lookup
 * reaches the cache path.
 */
package com.cydara.util.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Dns;

public class DefaultDns implements Dns {
    private ArrayList<String> failedHosts = new ArrayList<>();
    private Context context;
    /**
     * These server IPs are used as the targets of the HTTP lookup. They are also checked in lookup
     * so that they are never resolved through it.
     */
    private static final String[] fallbackDnsServers = new String[]{
            "203.107.1.1",
            "203.107.1.33",
            "203.107.1.34",
            "203.107.1.35"
    };

    private static DefaultDns instance;

    private DefaultDns() {

    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The single instance is created lazily. The failed-host list and the context live on it.
     */
    public static DefaultDns getInstance() {
        if (instance == null) {
            instance = new DefaultDns();
        }
        return instance;
    }

    @Override
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        List<InetAddress> inetAddresses;
        boolean failed;
        // The list is read and written only while holding its own monitor, so concurrent lookups
        // see a consistent set.
        synchronized (failedHosts) {
            failed = failedHosts.contains(hostname);
        }
        if (failed) {
            inetAddresses = resolveCached(hostname);
        } else {
            try {
                inetAddresses = Dns.SYSTEM.lookup(hostname);
            } catch (UnknownHostException e) {
                int index = 0;
                // A linear search for the host among the server IPs. If it is one of them, the
                // system error is rethrown, so resolving a server never falls back on the HTTP
                // lookup.
                for (; index < fallbackDnsServers.length; index++) if (fallbackDnsServers[index].equals(hostname)) break;
                if (index < fallbackDnsServers.length) {
                    throw e;
                }

                synchronized (failedHosts) {
                    // Entries are never removed, so every later lookup of this host skips the
                    // system resolver.
                    failedHosts.add(hostname);
                }
                Log.w("DNS", "local dns error" + e);
                inetAddresses = resolveCached(hostname);
            }
        }
        return inetAddresses;
    }

    /**
     * Synchronized on the instance, so only one thread at a time reads the cache or fetches. For
     * example, an entry stamped at T is reused at T+4 min, but at T+6 min the age of 360000 ms
     * exceeds 300000 ms, so it is fetched again.
     */
    private synchronized List<InetAddress> resolveCached(String host) throws UnknownHostException {
        SharedPreferences httpDnsCache = context.getSharedPreferences("HttpDNSCache", Context.MODE_PRIVATE);
        String hostJson = httpDnsCache.getString(host, null);

        List<InetAddress> inetAddresses;
        if (!TextUtils.isEmpty(hostJson)) {
            JSONObject hostIPs = JSON.parseObject(hostJson);
            long time = hostIPs.getLongValue("time");
            if (System.currentTimeMillis() - time > 5 * 60 * 1000) {
                inetAddresses = fetchFromHttpDns(host);
            } else {
                JSONArray ips = hostIPs.getJSONArray("ips");
                Log.d("DNS", "use local " + host);
                inetAddresses = toInetAddresses(ips);
            }
        } else {
            inetAddresses = fetchFromHttpDns(host);
        }
        return inetAddresses;
    }

    private List<InetAddress> fetchFromHttpDns(String host) throws UnknownHostException {
        SharedPreferences excludeDomainCache = context.getSharedPreferences("ExcludeDomain", Context.MODE_PRIVATE);
        long lastFetchHttpDnsFailTime = excludeDomainCache.getLong(host, 0);
        long now = System.currentTimeMillis();

        // A stored 0 means no failure was recorded. For example, after a failure at T, a request
        // at T+1 h throws at once without any network call, since 3600000 ms is under 86400000 ms.
        if (now - lastFetchHttpDnsFailTime > 24 * 3600 * 1000 || lastFetchHttpDnsFailTime == 0) {
            try {
                Random random = new Random();
                String ipAddress = fallbackDnsServers[random.nextInt(fallbackDnsServers.length)];
                Log.e("DNS", "request");
                String s = OkHttpUtil.getStringSync("http://" + ipAddress + "/YOUR_ACCOUNT_ID/d?host=" + host);
                JSONObject jsonObject = JSON.parseObject(s);
                JSONArray ips = jsonObject.getJSONArray("ips");

                // An empty list counts as a failure, so it is blocked for a day and never cached.
                // A missing "ips" array also ends in the catch below.
                if (ips.size() == 0) {
                    throw new Exception(host + " ips size 0");
                }
                SharedPreferences httpDnsCache = context.getSharedPreferences("HttpDNSCache", Context.MODE_PRIVATE);
                // The whole reply is stamped with the fetch time so that resolveCached can age it.
                jsonObject.put("time", now);
                httpDnsCache.edit().putString(host, jsonObject.toString()).apply();
                return toInetAddresses(ips);
            } catch (Exception e) {
                e.printStackTrace();

                // Any error (network, parse or empty reply) records this time for the host.
                excludeDomainCache.edit().putLong(host, now).apply();
                throw new UnknownHostException("ali:" + host);
            }
        } else {
            throw new UnknownHostException("限制访问:" + host);
        }
    }

    /**
     * Each string goes through InetAddress.getByName. A single bad entry fails the whole
     * conversion as UnknownHostException.
     */
    private List<InetAddress> toInetAddresses(JSONArray ips) throws UnknownHostException {
        try {
            List<InetAddress> inetAddresses = new ArrayList<InetAddress>();
            for (int i = 0; i < ips.size(); i++) {
                inetAddresses.add(InetAddress.getByName(ips.getString(i)));
            }
            return inetAddresses;
        } catch (Exception e) {
            e.printStackTrace();
            throw new UnknownHostException(e.getMessage());
        }
    }
}
