/*
 * Shows a full-screen-style, non-cancelable dialog announcing a new version, and installs a
 * downloaded APK when its button is pressed. The host sets the version text and notes before the
 * view is created, and the APK path before the button is pressed. Pressing the button stops
 * playback and parsing, changes the label and hands the file to the system installer. Back goes to
 * the home page instead of closing the dialog.
 */
package com.cydara.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class UpdateView extends DialogFragment {
    /**
     * Non-null only between onCreateView and onDestroy, which hasButton reports.
     */
    private TextView updateButton;
    private String content;
    private String versionCode;
    /**
     * Path to the APK file, read only when the button is clicked.
     */
    private String apkPath;

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FullDialogTheme);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_version_update, null);
        TextView codeView = view.findViewById(R.id.tv_version_update_code);
        TextView contentView = view.findViewById(R.id.tv_version_update_content);
        updateButton = view.findViewById(R.id.tv_version_update_btn);

        codeView.setText(versionCode);
        // Null notes show as empty text. Otherwise each literal backslash-n pair becomes a real
        // line break, so the characters a\nb show on two lines.
        if (content == null)
            contentView.setText("");
        else
            contentView.setText(content.replaceAll("\\\\n", "\n"));
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Player and parser are stopped only when hosted by the main activity.
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).getLivePlayer().stop();
                    ((MainActivity) activity).getSourceController().stopParsing();
                }
                updateButton.setText("正在安装...");
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From Android N on, file URIs in intents are rejected, so the file is shared
                // through a FileProvider content URI with a read grant. The authority is the
                // package name plus .fileprovider and must match the provider declared in the
                // manifest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri contentUri = FileProvider.getUriForFile(getContext(), updateButton.getContext().getPackageName() + ".fileprovider", new File(apkPath));
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.setDataAndType(contentUri, "application/vnd.android.package-archive");
                } else {
                    install.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                }
                // If no activity can handle the intent, the error is logged and reported and the
                // dialog closes.
                try{
                    startActivity(install);
                } catch (Exception e){
                    e.printStackTrace();
                    CrashReport.postCatchedException(e);
                    dismissAllowingStateLoss();
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateButton.requestFocus();
        // The key listener is set again on each start.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean isHandled = false;
                // Back is consumed on both down and up, so the dialog does not close. Only the
                // down event goes home, so one press triggers it once.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    isHandled = true;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).backToHomepage();
                        }
                    }
                }
                return isHandled;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the label when the dialog resumes, such as after leaving the installer without
        // installing, replacing the installing text.
        updateButton.setText(R.string.update_now);
    }

    public boolean hasButton() {
        return updateButton != null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so hasButton reports false after destruction.
        updateButton = null;
    }
}
