/*
 * Sends a playback warning as JSON to the warn entrance on the log host. init records the package
 * name, and sendWarning returns without sending unless that name is one of two fixed package
 * names. The body {"type":"9","data":{category,channel,playurl,source}} goes out through
 * SuperHttpUtil.httpPost, and its outcome is only logged.
 */
package cn.seldanix.live_utils;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SendWarnUtil {
    /**
     * Read once when the class loads. DomainDeclare.init must run before SendWarnUtil is
     * first used, and later domain changes are not seen.
     */
    public static final String entranceUrl = DomainDeclare.logUrl+"warn/entrance.php";
	private static String packageName;
	
	public static void init(Context context) {
		// Until init runs, packageName is null, so every sendWarning returns early.
		packageName = context.getPackageName();
	}
	
	public static void sendWarning(final  String category,String channel,String playurl,String source) {
		if(!"com.cydara.tv".equals(packageName) && !"com.kantvlive.tv".equals(packageName)) {
			return;
		}
		//封装post参数
		JSONObject  dataObj  = new JSONObject();
		JSONObject postObj = new JSONObject();
		Log.e("SendWarnUtil", "category = "+category);
		try {
			dataObj.put("category",category);
			// With org.json, put with a null value removes the key, so a null channel, playurl or
			// source is left out of the data object.
			dataObj.put("channel", channel);
			dataObj.put("playurl", playurl);
			dataObj.put("source", source);
			// type is sent as the string "9", not a number.
			postObj.put("type","9");
			postObj.put("data", dataObj);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.e("SendWarnUtil","发送警告："+postObj.toString());
		//需封装成json格式
		SuperHttpUtil.httpPost(postObj.toString(), entranceUrl, new SuperHttpUtil.HttpCallBack() {
			@Override
			public void onSuccess(String result) {
				Log.e("SendWarnUtil","发送警告成功"+"result："+result);
			}
			
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				Log.e("SendWarnUtil","发送警告失败");
			}
			
			@Override
			public void onComplete() {

			}
		});
	}
}
