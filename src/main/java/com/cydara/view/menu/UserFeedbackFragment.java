/*
 * Shows a list of feedback choices and, when one is clicked, posts a form describing the chosen
 * issue and the current playback state to the feedback endpoint. The hosting MainActivity supplies
 * the channel, source, network, version and player details. The menu switches to a loading screen
 * while the request runs. The asynchronous callback then replaces it with a success or failure
 * text screen. A submitting flag shared between the click handler and the callback limits this
 * fragment to one request in flight.
 */
package com.cydara.view.menu;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.util.Utils;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;

import java.util.HashMap;

public class UserFeedbackFragment extends Fragment implements AdapterView.OnItemClickListener{
    private ListView settingList;
    private UserFeedbackAdapter adapter;
    private MainActivity activity;
    /**
     * True from the moment a request is sent until its callback finishes; clicks arriving
     * meanwhile are ignored.
     */
    private boolean submitting;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast assumes the host is MainActivity; every parameter lookup in onItemClick goes
        // through it.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_user_feedback, null);
        settingList = (ListView) view.findViewById(R.id.lv_setting);
        adapter = new UserFeedbackAdapter(activity);
        settingList.setAdapter(adapter);
        settingList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(settingList != null){
            // The list takes focus whenever the fragment starts, so key navigation begins on it.
            settingList.requestFocus();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (submitting) {
            return;
        }
        HashMap params = new HashMap<>();
        params.put("types","metv");
        // Maps list position to a one-based id: position 0 sends "1" and position 4 sends "5"; any
        // other position falls back to "1".
        switch(position){
            case 0:
                params.put("ids", "1");
                break;
            case 1:
                params.put("ids", "2");
                break;
            case 2:
                params.put("ids", "3");
                break;
            case 3:
                params.put("ids", "4");
                break;
            case 4:
                params.put("ids", "5");
                break;
            default:
                params.put("ids", "1");
                break;
        }
        params.put("uuid", SystemInfo.getNewUUID(activity));
        params.put("channel", activity.getChannelController().getCurrentChannel().getString("name"));
        if(activity.getSourceController().getCurrentSource() == null){
            // With no current source the literal text "null" is sent rather than leaving the field
            // out.
            params.put("source","null");
        }else{
            params.put("source", activity.getSourceController().getCurrentSource().getString("playUrl"));
        }
        params.put("sourceType", activity.getSourceController().getCurrentType());
        params.put("operator",activity.getDataManager().getLocationManager().getNetworkType());//通过数据管理器获取运营商信息
        params.put("area",activity.getDataManager().getLocationManager().getProvince());//通过数据管理器获取地区信息
        params.put("parseVersion", activity.getParseManager().getVideoParseVersion());
        params.put("liveVersion", CurrentAppVersion.getRealVerName(activity));
        params.put("player", activity.getLivePlayer().getPlayerName());
        params.put("platform", Utils.getPlatformName(activity));
        // Set before the loading screen is shown and the request is queued, so a second click
        // during the request is rejected by the check at the top.
        submitting = true;
        activity.getMenuView().showFragment(new LoadingFragment());
        OkHttpUtil.postForm(DomainDeclare.serviceUrl + "v1/feedback/collect.php", params, new ReqCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("UserFeedbackFragment", "result:" + result);
                JSONObject object;
                try {
                    object = JSON.parseObject(result);
                } catch (Exception e) {
                    // A reply that is not valid JSON takes the same failure path as a network
                    // error.
                    onError(e);
                    return;
                }
                // A JSON null result leaves msg null, which fails the equality check and is
                // reported as an error.
                String msg = object == null ? null : object.getString("msg");
                if("success".equals(msg)){
                    activity.getMenuView().showFragment(TextFragment.Factory.createFeedbackSuccess(activity, position));
                    submitting = false;
                }else {
                    // Any reply other than msg "success" goes through onError, so the flag is
                    // cleared there.
                    onError(new Exception("msg:" + msg));
                }
            }

            @Override
            public void onError(Exception e) {
                Log.w("UserFeedbackFragment", "fail:" + e);
                activity.getMenuView().showFragment(TextFragment.Factory.createFeedbackFailure(activity));
                // Clearing the flag here and on success lets the user submit again after either
                // outcome.
                submitting = false;
            }
        });
    }
}
