package com.veldenia.ad;

/**
 * Switch of the TV-shopping ("TB buy") overlay shown by the VMatch player SDK.
 */
public class VMatchPlayer {

    private static boolean tbBuyEnabled = true;

    public static void setTbBuyEnabled(boolean enabled) {
        tbBuyEnabled = enabled;
    }

    public static boolean isTbBuyEnabled() {
        return tbBuyEnabled;
    }
}
