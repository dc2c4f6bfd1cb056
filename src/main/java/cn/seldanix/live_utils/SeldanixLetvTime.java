/*
 * Keeps a clock aligned to a server's HTTP Date header. The first getInstance call builds the
 * singleton, whose constructor starts one asynchronous OkHttp GET. When the response arrives, the
 * parsed header time and a monotonic millisecond stamp are stored in two volatile statics.
 * getCurrentTimeMillis adds the monotonic time elapsed since that stamp to the server time, and
 * returns the device clock while no sync has succeeded. The formatting helpers all read that one
 * value and format it in the device's default time zone.
 */
package cn.seldanix.live_utils;

import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SeldanixLetvTime {
	
	private static SeldanixLetvTime instance = null;
	/**
	 * 0 means "not synced". parseNetDate returns 0 on any failure, so a bad header leaves the
	 * device clock in use.
	 */
	private static volatile long net_time_millis = 0;
	private static volatile long nanotime_when_sync_to_net_time = 0;
	
	private SeldanixLetvTime() {
		final OkHttpClient client = new OkHttpClient();
		final Request.Builder request_builder = new Request.Builder()
		 	    .url("http://update-store.example/do_not_delete/time");
		request_builder.addHeader("If-Modified-Since", "0");
		final Request request = request_builder.build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				try {
					final String net_date = response.header("Date");
					Log.d("SeldanixLetvTime", net_date==null?"null":net_date);
					// The stamp is derived from nanoTime, so later elapsed-time sums are
					// unaffected by wall-clock changes. It is written before net_time_millis, so a
					// reader that sees a nonzero time through the volatile read also sees this
					// stamp.
					nanotime_when_sync_to_net_time = System.nanoTime()/1000000;
					net_time_millis = parseNetDate(net_date);
				} finally {
					// Closing in finally releases the response even if parsing throws.
					response.close();
				}
			}
			
			@Override
			public void onFailure(Call call, IOException exception) {
				// Failure is only logged and this class never retries, so the instance keeps
				// returning the device clock.
				Log.d("GetTime", "Exception:", exception);
			}
		});
	}
	
    private long parseNetDate(String net_date) {
    	try {
	    	if (net_date == null) {
	    		Log.e("GetTime", "ERROR: null net date");
	    		return 0;
	    	}
	    	// Expects space-separated terms with the day at index 1, the month name at 2, the year
	    	// at 3 and HH:mm:ss at 4; a leading weekday term fills index 0.
	    	final String[] dateitems = net_date.split(" ");
	    	if (dateitems.length >= 5) {
	    		int day = Integer.parseInt(dateitems[1]);
	    		int month = 1;
	    		String[] month_names = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	    		for (int i = 0; i < month_names.length; ++i) {
		    		if (dateitems[2].equals(month_names[i])) {
		    			// A month name that matches none of the twelve leaves month at 1.
		    			month = i + 1;
		    			break;
		    		}
	    		}
	    		int year = Integer.parseInt(dateitems[3]);
	    		// The header gives GMT, so it is read in GMT whatever the default time zone.
	    		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	    		// Month and day are not zero-padded, but SimpleDateFormat still parses them
	    		// because each numeric field is delimited by a dash.
	    		final String date_string = year + "-" + month + "-" + day + " " + dateitems[4];
	    		try {
					Date date = sdf.parse(date_string);
					return date.getTime();
				} catch (ParseException e) {
					Log.e("GetTime", "Parse time error date_string=" + date_string, e);
				}
	    	} else {
	    		Log.e("GetTime", "ERROR: format error net_date=" + net_date);
	    	}
    	} catch (NumberFormatException e) {
    		
		}
    	return 0;
    }
	
	/**
	 * Synchronized so that concurrent first calls build one instance and send one request.
	 */
	public synchronized static SeldanixLetvTime getInstance() {
		if (instance == null) {
			instance = new SeldanixLetvTime();
		}
		return instance;
	}
	
	public long getCurrentTimeMillis() {
		if (net_time_millis == 0) {return System.currentTimeMillis();}
		long current_nanotime = System.nanoTime();
		// Example: synced when the monotonic clock read 5,000 ms with server time T; at a reading
		// of 65,000 ms the result is T + 60,000.
		return net_time_millis + (current_nanotime/1000000-nanotime_when_sync_to_net_time);
	}
	
	public String getDateString() {
		long current_time_millis = getCurrentTimeMillis();
		Date date = new Date(current_time_millis);
		SimpleDateFormat my_date_format = new SimpleDateFormat("yyyy-MM-dd");
		return my_date_format.format(date);
	}
	/**
	 * Turns the Chinese short weekday name into "1" (Monday) through "7" (Sunday).
	 */
	public String getWeekDay() {
		long current_time_millis = getCurrentTimeMillis();
		Date date = new Date(current_time_millis);
		SimpleDateFormat my_date_format = new SimpleDateFormat("E", Locale.CHINA);
		String week_name = my_date_format.format(date);
		String week_num = week_name;
		
		// Any formatter output other than these seven names is returned unchanged.
		if(week_name.equals("周一")){
			week_num = "1";
		}else if(week_name.equals("周二")) {
			week_num = "2";
		}else if(week_name.equals("周三")) {
			week_num = "3";
		}else if(week_name.equals("周四")) {
			week_num = "4";
		}else if(week_name.equals("周五")) {
			week_num = "5";
		}else if(week_name.equals("周六")) {
			week_num = "6";
		}else if(week_name.equals("周日")) {
			week_num = "7";
		}
		
		return week_num;
	}
  //获取几号
	
	public String getDayOfMonth() {
		long current_time_millis = getCurrentTimeMillis();
		
		Date date = new Date(current_time_millis);
		// The single-letter patterns here and in the next two methods give unpadded values, such
		// as "9" for nine o'clock or "5" for minute five.
		SimpleDateFormat my_date_format = new SimpleDateFormat("d");  
		
		String mday = my_date_format.format(date);
		return mday;
	}
	//获取小时
	public String getHourOfDay() {
		long current_time_millis = getCurrentTimeMillis();
		
		Date date = new Date(current_time_millis);
		SimpleDateFormat my_date_format = new SimpleDateFormat("H");  
		
		String hday = my_date_format.format(date);
		return hday;
	}
	
	//获取分钟
	public String getMinuteOfHour() {
		long current_time_millis = getCurrentTimeMillis();
		
		Date date = new Date(current_time_millis);
		SimpleDateFormat my_date_format = new SimpleDateFormat("m");  
		
		String mday = my_date_format.format(date);
		return mday;
	}
	
	//获取网络时间，当前年月日
	public String getCurrentDate() {
		// Produces the same string as getDateString.
		long current_time_millis = getCurrentTimeMillis();
	
		Date date = new Date(current_time_millis);
		SimpleDateFormat my_date_format = new SimpleDateFormat("yyyy-MM-dd");
		return my_date_format.format(date);
	}
}
