// Stand-in for the project's luajava variant of com.luajava.LuaStateFactory (not served): a pool of
// LuaState objects. LuaJ runs the scripts, so no native library is loaded; load() records the class
// loader through which the scripts' luajava.bindClass/newInstance reach the app's classes.
package com.luajava;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class LuaStateFactory {
    private static final List<LuaState> states = new ArrayList<LuaState>();
    private static ClassLoader classLoader;

    private LuaStateFactory() {
    }

    public static synchronized void load(Context context) {
        classLoader = context.getClassLoader();
    }

    static synchronized ClassLoader getClassLoader() {
        return classLoader != null ? classLoader : LuaStateFactory.class.getClassLoader();
    }

    /** Drops every state of the pool; states still running finish on their own. */
    public static synchronized void emptyLuaStates() {
        states.clear();
    }

    /** Makes a state and adds it, idle, to the pool. */
    public static synchronized LuaState newLuaState() {
        LuaState state = new LuaState(states.size());
        states.add(state);
        return state;
    }

    /**
     * Returns an idle state of the pool, marked busy, waiting while all of them are busy. With an
     * empty pool a new state is made.
     */
    public static synchronized LuaState getNextIdleState() {
        while (true) {
            if (states.isEmpty()) {
                newLuaState();
            }
            for (LuaState state : states) {
                if (state.isIdle) {
                    state.isIdle = false;
                    return state;
                }
            }
            try {
                LuaStateFactory.class.wait(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while waiting for an idle LuaState", e);
            }
        }
    }
}
