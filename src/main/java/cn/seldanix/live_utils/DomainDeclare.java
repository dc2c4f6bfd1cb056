package cn.seldanix.live_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cydara.tv.METV;

/**
 * Base URLs for the backend services. They stay empty strings until init runs, so call it
 * before anything reads them.
 */
public class DomainDeclare {
	public static String logUrl = "";
	public static String discoveryUrl = "";
	public static String fileDataUrl = "";
	public static String serviceUrl = "";
	public static String serviceUrlSecondary = "";
	public static String apiUrl = "";
	public static String appUrl = "";
	public static String API_HOST = "";
	public static String API_BASE_URL = "";
	public static String g = "";

    static public void init(Context context)
    {
        SharedPreferences data = context.getSharedPreferences("SeldanixLiveSave", 0);
        // Only an absent key makes getString return the null default, which is the one case that
        // takes the fixed-domain branch.
        String domain = data.getString("Domain", null);
        Log.i("DomainDeclare", "domain:"+domain);
        if(domain != null)
        {
            logUrl = "http://warn.log." + domain+"/";
            discoveryUrl = "http://discovery." + domain+"/";
            fileDataUrl = "http://filedata." + domain+"/";
            serviceUrl = "http://service." + domain+"/";
            // In each of the three branches serviceUrlSecondary gets the same host as serviceUrl.
            serviceUrlSecondary = "http://service." + domain+"/";
            apiUrl = "http://api." + domain+"/";
            appUrl = "http://app." + domain+"/";

        }
        else
        {
        	if(METV.isToC()) {
	            logUrl = "http://warn.log.live-one.example/";
	            discoveryUrl = "http://discovery.live-one.example/";
	            fileDataUrl = "http://filedata.live-one.example/";
	            serviceUrl = "http://service.live-one.example/";
	            serviceUrlSecondary = "http://service.live-one.example/";
	            apiUrl = "http://api.live-one.example/";
	            appUrl = "http://app.live-one.example/";
        	}
        	else {
	            logUrl = "http://warn.log.live-two.example/";
	            discoveryUrl = "http://discovery.live-two.example/";
	            fileDataUrl = "http://filedata.live-two.example/";
	            serviceUrl = "http://service.live-two.example/";
	            serviceUrlSecondary = "http://service.live-two.example/";
	            apiUrl = "http://api.live-two.example/";
	            appUrl = "http://app.live-two.example/";
        	}
        }
        // The three alias fields are all set from apiUrl after whichever branch ran, so they
        // always match it.
        API_HOST = API_BASE_URL = g = apiUrl;
    }
}
