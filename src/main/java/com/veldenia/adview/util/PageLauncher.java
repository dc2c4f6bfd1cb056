package com.veldenia.adview.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.veldenia.base.util.LogUtil;

/**
 * Opens a web page that an ad asks for in the box's browser.
 */
public class PageLauncher {

    public static void openPage(Context context, String url, String title) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.error("PageLauncher", "open page fail " + url + ": " + e.getMessage());
        }
    }
}
