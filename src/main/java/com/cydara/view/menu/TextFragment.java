/*
 * Shows a titled block of text, such as version details or a feedback result, as a menu page. The
 * static Factory builds each kind and sets the title and content before the fragment is shown. The
 * key listener given to setOnKeyListener is attached to the focusable content view in
 * onCreateView, so it must be set before then. The version text gathers the app version, an
 * optional patch number, the IP address, and the Ethernet and Wi-Fi MAC addresses.
 */
package com.cydara.view.menu;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SystemInfo;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.util.Utils;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerLoadResult;

import java.io.FileInputStream;
import java.io.InputStream;

public class TextFragment extends Fragment {

    private String title;

    private CharSequence content;

    private TextView contentView;

    private View.OnKeyListener keyListener;

    public void setContent(CharSequence content){
        this.content = content;
    }

    public void setTitle(String title){
        this.title = title;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_text_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_text_content);

        tvTitle.setText(title);
        tvContent.setText(content);
        // Made focusable so it can take focus in onStart and receive D-pad keys for keyListener.
        tvContent.setFocusable(true);
        tvContent.setOnKeyListener(keyListener);

        contentView = tvContent;

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // contentView is assigned in onCreateView, which the fragment lifecycle runs before
        // onStart.
        contentView.requestFocus();
    }

    /**
     * Takes effect only if called before onCreateView, where the listener is attached.
     */
    public void setOnKeyListener(View.OnKeyListener listener){
        keyListener = listener;
    }

    static class Factory{
        static TextFragment createVersionInfo(Context context){
            String title = context.getString(R.string.version_info);
            CharSequence content = buildVersionText(context);
            TextFragment textFragment = create(title, content);
            return textFragment;
        }

        /**
         * Types 0 to 3 add the suggestion text after the success message; type 4 or any other
         * value adds nothing.
         */
        static TextFragment createFeedbackSuccess(Context context, int type){
            String title = context.getString(R.string.feedback_success);

            String typeContent = "";

            switch (type) {
                case 0://卡顿
                case 1://画质低
                case 2://内容错误
                case 3://播放异常
                    typeContent = context.getString(R.string.suggestion);
                    break;
                case 4://软件崩溃
                    break;
            }

            String contentP1 = context.getString(R.string.feedback_success_text) + typeContent + "\n\n\n";

            String uuid = SystemInfo.getNewUUID(context);

            String contentP2 = "UUID：" + uuid + "\n"
                    + "直播版本：" + CurrentAppVersion.getRealVerName(context);

            String contentText = contentP1 + contentP2;

            // The size span covers only the UUID and version lines, from the end of contentP1 to
            // the end of the text; with a size ratio of 1.5, for example, they are drawn at 27 px.
            // context must be the MainActivity, because it is cast to read that ratio.
            SpannableString spannableString = new SpannableString(contentP1 + contentP2);
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan((int) (18 * ((MainActivity) context).getSizeRatio()));
            spannableString.setSpan(sizeSpan, contentP1.length(), contentText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            CharSequence content = spannableString;
            TextFragment textFragment = create(title, content);
            return textFragment;
        }

        static TextFragment createFeedbackFailure(Context context){
            String title = context.getString(R.string.feedback_fail);
            CharSequence content = context.getString(R.string.feedback_fail_text);
            TextFragment textFragment = create(title, content);
            return textFragment;
        }

        static TextFragment create(String title, CharSequence content){
            TextFragment textFragment = new TextFragment();
            textFragment.setTitle(title);
            textFragment.setContent(content);
            return textFragment;
        }

        /**
         * Every entry ends with two CRLF pairs, so the lines are separated by blank lines.
         */
        private static String buildVersionText(Context context) {
            StringBuilder sb = new StringBuilder();
            String title = context.getResources().getString(R.string.soft_version);
            sb.append(title).append(CurrentAppVersion.getRealVerName(context)).append("\r\n")
                    .append("\r\n");
            // The patch line appears only for non-IsAar builds, and only when Tinker has a load
            // result carrying a patchVersion entry.
            if(!Utils.getMetaDataBoolean(context, "IsAar")){
                TinkerLoadResult result = Tinker.with(context).getTinkerLoadResultIfPresent();
                if(result != null && result.getPackageConfigByName("patchVersion") != null){
                    sb.append("补丁号").append(":").append(result.getPackageConfigByName("patchVersion")).append("\r\n").append("\r\n");
                }
            }
            title = context.getResources().getString(R.string.ip_address);
            sb.append(title).append(SystemInfo.getIPAddress(true)).append("\r\n")
                    .append("\r\n");

            title = context.getResources().getString(R.string.mac_address);

            String macAddress = readEthMac();
            // Drops the last character: the line ending read along with the address, or the
            // trailing space of the fallback "null ", which then shows as null.
            macAddress = macAddress.substring(0, macAddress.length()-1);

            sb.append(title).append(macAddress).append("\r\n")
                    .append("\r\n");

            title = context.getResources().getString(R.string.wifi_mac_address);
            sb.append(title).append(getWifiMacAddress(context)).append("\r\n")
                    .append("\r\n");

            return sb.toString();
        }

        /**
         * Returns the text of a single read (up to 8192 bytes) from the eth0 address path, or
         * "null " when the file cannot be opened or read, or is empty.
         */
        private static String readEthMac() {
            String macSerial = "null ";
            String sysMacPath = "sys/class/net/eth0/address";
            InputStream pIn = null;

            try {
                pIn = new FileInputStream(sysMacPath);

                byte[] buff = new byte[8192];
                int len = pIn.read(buff);
                if (len > 0) {
                    macSerial = new String(buff, 0, len, "utf-8");
                }

            } catch (Exception e) {
                macSerial = "null ";
            } finally {
                if (pIn != null) {
                    try {
                        pIn.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return macSerial;
        }

        /**
         * Returns the MAC that WifiManager reports for the current connection, or an empty string
         * when it is null.
         */
        private static String getWifiMacAddress(Context context) {
            String macString = "";

            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String mac = info.getMacAddress();
            if (mac != null) {
                macString = mac;
            }
            return macString;
        }
    }

}
