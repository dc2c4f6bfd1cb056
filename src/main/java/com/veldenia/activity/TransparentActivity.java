/*
 * Finishes in onCreate right after the superclass call, so starting it opens no lasting screen.
 */
package com.veldenia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class TransparentActivity extends Activity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
