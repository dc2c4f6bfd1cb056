/*
 * Shows an update prompt whose text comes from an UpdateinfoBean extra and, on confirmation, hands
 * the package file in IepgInstallManager's update directory to the system installer. onCreate
 * switches IepgInstallManager's popup off, then initViews fills the dialog and picks which buttons
 * appear. A click on any of the three buttons ends in postponeUpdate, which turns the popup back
 * on after five minutes and closes the activity. Focus changes only recolour button text.
 */
package com.veldenia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldenia.ProxyEngine;
import com.veldenia.base.IepgInstallManager;
import com.veldenia.base.util.LogUtil;
import com.veldenia.bean.update.UpdateinfoBean;
import com.veldenia.idcsdk.R;

import java.io.File;

public class InstallAppActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener
{
    /**
     * Set to this activity in onCreate and used by onFocusChange to look up colours; it is null
     * until onCreate runs.
     */
    private Context context = null;
    private TextView titleView = null;
    private Button positiveButton = null;
    private Button negativeButton = null;
    private Button positiveBigButton = null;
    private EditText messageView = null;
    private RelativeLayout messageLayout = null;
    /**
     * Update type taken from the extra, or 0 when no extra was sent; only the value 4 gives the
     * two-button layout.
     */
    private int updateType = 0;
    private File updateFile = null;
    private void initViews()
    {
        titleView = (TextView)findViewById(R.id.dlg_title);
        messageView = (EditText)findViewById(R.id.dlg_message);
        positiveButton = (Button)findViewById(R.id.dlg_positive);
        negativeButton = (Button)findViewById(R.id.dlg_negative);
        positiveBigButton = (Button)findViewById(R.id.dlg_positive_big);
        positiveButton.setOnFocusChangeListener(this);
        negativeButton.setOnFocusChangeListener(this);
        positiveBigButton.setOnFocusChangeListener(this);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        positiveBigButton.setOnClickListener(this);
        messageLayout = (RelativeLayout)findViewById(R.id.message_layout);
        Intent intent = getIntent();
        // The extra may be absent; both branches below then fall back to fixed text, and the type
        // falls back to 0.
        UpdateinfoBean data = (UpdateinfoBean)intent
                .getSerializableExtra("com.shike.haisi.intall.extra.INFO");
        if (data != null)
        {
            messageView.setText(data.getUpdatedetail());
            titleView.setText("发现星播(" + data.getUpdateversion() + ")");
        }
        else
        {
            messageView.setText("为了体验更多功能，请安装星播");
            titleView.setText("发现星播");
        }
        // Type 4 gives separate install and later buttons; any other type, a missing extra
        // included, shows only the large install button, so the dialog's only choice is to
        // install.
        updateType = data != null ? data.getUpdatetype() : 0;
        if (updateType == 4)
        {
            positiveBigButton.setVisibility(View.GONE);
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
        }
        else
        {
            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
            positiveBigButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back does nothing, so the dialog can only be left through its buttons.
     */
    @Override
    public void onBackPressed()
    {

    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // Install is tried first and postponeUpdate runs whether or not the installer was started,
        // so the dialog closes and the popup is re-enabled even when the package file is missing.
        if (id == R.id.dlg_positive || id == R.id.dlg_positive_big)
        {
            installUpdate();
            postponeUpdate();
        }
        else if (id == R.id.dlg_negative)
        {
            postponeUpdate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android throws if a window feature is requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        setContentView(R.layout.activity_install_app);
        // Turns the install popup off at once while this dialog is up; postponeUpdate turns it
        // back on.
        IepgInstallManager.getInstance().setPopEnabledDelayed(false, 0);
        initViews();
    }

    /**
     * Re-enables the popup after 300,000 ms and closes the dialog; it is the only place this
     * activity calls finish.
     */
    private void postponeUpdate()
    {
        // 五分钟( 60 * 5 * 1000 毫秒)
        IepgInstallManager.getInstance().setPopEnabledDelayed(true, (60 * 5 * 1000));
        finish();
    }

    private void installUpdate()
    {
        // The package is looked up at a fixed location; if it is not there the method only logs
        // and returns, and nothing is installed.
        updateFile = new File(IepgInstallManager.updateDir, IepgInstallManager.updateFileName);
        if (!(updateFile != null && updateFile.exists()))
        {
            LogUtil.debug(InstallAppActivity.class.getSimpleName(), " update file is not found");
            return;
        }

        File updateDirFile = new File(IepgInstallManager.updateDir);
        // File.setReadable, setWritable and setExecutable exist from API 9 on. Each write pair
        // first clears the permission for everyone and then grants it to the owner alone, leaving
        // the directory and package readable and executable by all but writable only by this app's
        // user, so the installer process can read it through the file Uri.
        if (android.os.Build.VERSION.SDK_INT >= 9)
        {
            updateDirFile.setReadable(true, false);
            updateDirFile.setWritable(false, false);
            updateDirFile.setWritable(true, true);
            updateDirFile.setExecutable(true, false);
            updateFile.setReadable(true, false);
            updateFile.setWritable(false, false);
            updateFile.setWritable(true, true);
            updateFile.setExecutable(true, false);
        }

        Intent updateInstallIntent = new Intent();
        // The intent is started from ProxyEngine's context rather than this activity, and
        // FLAG_ACTIVITY_NEW_TASK is what lets a non-Activity context start it; when that context
        // is null no installer is started.
        updateInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        updateInstallIntent.setAction(Intent.ACTION_VIEW);
        // The Android package MIME type makes the system route this file to the package installer.
        updateInstallIntent.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
        if (ProxyEngine.getContext() != null)
            ProxyEngine.getContext().startActivity(updateInstallIntent);

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        // A focused button gets white text and an unfocused one the update text colour, so the
        // user can see which button focus navigation has selected.
        if (view.getId() == R.id.dlg_positive)
        {
            if (hasFocus)
            {
                positiveButton.setTextColor(context.getResources().getColor(R.color.white));
            }
            else
            {
                positiveButton.setTextColor(context.getResources().getColor(R.color.updateBtnTextColor));
            }
        }
        else if (view.getId() == R.id.dlg_negative)
        {
            if (hasFocus)
            {
                negativeButton.setTextColor(context.getResources().getColor(R.color.white));
            }
            else
            {
                negativeButton.setTextColor(context.getResources().getColor(R.color.updateBtnTextColor));
            }
        }
        else if (view.getId() == R.id.dlg_positive_big)
        {
            if (hasFocus)
            {
                positiveBigButton.setTextColor(context.getResources().getColor(R.color.white));
            }
            else
            {
                positiveBigButton.setTextColor(context.getResources().getColor(R.color.updateBtnTextColor));
            }
        }

    }
}
