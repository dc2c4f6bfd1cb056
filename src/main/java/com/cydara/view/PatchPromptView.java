package com.cydara.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydara.tv.R;

/**
 * 补丁更新提示：补丁需要重启生效时显示“正在更新”，补丁加载完成（action.TINKER_LOADED）后关闭。
 */
public class PatchPromptView extends DialogFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_patch_prompt, null);
    }

    public void showPrompt(FragmentManager fragmentManager) {
        try {
            show(fragmentManager, "PatchPrompt");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hidePrompt() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
