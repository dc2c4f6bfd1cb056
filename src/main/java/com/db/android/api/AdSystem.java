package com.db.android.api;

import android.annotation.SuppressLint;

/**
 * Marked deprecated and final, and declares no members.
 */
@SuppressLint("NewApi")
@Deprecated
public final class AdSystem {
}
