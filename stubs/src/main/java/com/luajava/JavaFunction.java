// Stand-in for luajava's com.luajava.JavaFunction (the project's luajava variant is not served).
// A Java function that Lua code can call: while execute() runs, index 1 of the state's stack holds
// the function itself and the arguments follow from index 2; execute() leaves its results on top
// of the stack and returns how many there are.
package com.luajava;

public abstract class JavaFunction {
    protected LuaState L;

    public JavaFunction(LuaState L) {
        this.L = L;
    }

    public abstract int execute();

    /** Makes this function the Lua global of the given name. */
    public void register(String name) {
        L.pushJavaFunction(this);
        L.setGlobal(name);
    }
}
