/*
 * Shows an available update's version and description with an install button, and hands a
 * downloaded package file to the system installer. The caller must set the version, content and
 * package path through the setters before the view is created. onCreateView copies the first two
 * into text views, and the button later reads the path. Clicking the button stops playback and
 * source parsing on the hosting MainActivity, launches the installer, then resets the channel
 * focus to 0 and clears the activity's current view.
 */
package com.cydara.view.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class VersionUpdateFragment extends Fragment{
    private String versionCode;
    private String content;
    private String apkPath;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_version_update, null);
        TextView codeText = (TextView) view.findViewById(R.id.tv_version_update_code);
        TextView contentText = (TextView) view.findViewById(R.id.tv_version_update_content);
        final TextView updateBtn= (TextView) view.findViewById(R.id.tv_version_update_btn);

        codeText.setText(versionCode);
        contentText.setText(content);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                activity.getLivePlayer().stop();
                activity.getSourceController().stopParsing();
                VersionUpdateFragment.this.installApk();
                activity.getChannelController().setFocusId(0);
                activity.clearCurrentSeldanixView();
            }
        });
        // Focus is requested in a posted runnable so it runs after the view is attached, leaving
        // the button focused when the screen opens.
        updateBtn.post(new Runnable() {
            @Override
            public void run() {
                updateBtn.requestFocus();
            }
        });
        return view;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 24 a plain file URI cannot be shared with another app, so a content URI from
        // FileProvider is used; the authority string must match the provider declared for the app,
        // and the read grant lets the installer open the file.
        if (Build.VERSION.SDK_INT >= 24) {//判读版本是否在7.0以上
            Uri apkUri = FileProvider.getUriForFile(getContext(),
                    "com.cydara.tv.fileprovider", new File(apkPath));
            //Granting Temporary Permissions to a URI
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                    "application/vnd.android.package-archive");
        }
        try {
            // If no activity handles the intent or launching fails, the error is printed and
            // reported to the crash reporting library instead of propagating.
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }
}
