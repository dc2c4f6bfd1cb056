// Stand-in for luajava's com.luajava.LuaState (the project's luajava variant is not served). It keeps
// luajava's stack-based API and hands the work on to LuaJ: the stack holds LuaJ values, scripts are
// compiled and run by LuaJ, and Java objects reach Lua as LuaJ userdata. The Lua 5.1 names the
// scripts expect (package.loaders, unpack, loadstring) are set beside LuaJ's 5.2 ones by openLibs.
package com.luajava;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;
import org.luaj.vm2.lib.jse.LuajavaLib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class LuaState {
    public static final int LUA_MULTRET = -1;
    public static final int LUA_ERRRUN = 2;
    public static final int LUA_ERRSYNTAX = 3;
    public static final int LUA_ERRERR = 5;
    public static final int LUA_ERRFILE = 6;

    public volatile boolean isIdle = true;
    public int stateId;

    private final Globals globals = new Globals();
    /** The stack of the running Java function call (or of the outer Java code). */
    private ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

    LuaState(int stateId) {
        this.stateId = stateId;
        LoadState.install(globals);
        LuaC.install(globals);
    }

    // ---- libraries and globals ----

    public void openLibs() {
        globals.load(new FileBaseLib());
        globals.load(new PackageLib());
        globals.load(new Bit32Lib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new CoroutineLib());
        globals.load(new JseMathLib());
        globals.load(new JseIoLib());
        globals.load(new JseOsLib());
        globals.load(new AppLuajavaLib());
        globals.load(new DebugLib());
        LuaValue pkg = globals.get("package");
        pkg.set("loaders", pkg.get("searchers"));
        if (globals.get("unpack").isnil()) {
            globals.set("unpack", globals.get("table").get("unpack"));
        }
        if (globals.get("loadstring").isnil()) {
            globals.set("loadstring", globals.get("load"));
        }
    }

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    public void setGlobal(String name) {
        globals.set(name, pop());
    }

    // ---- stack ----

    public int getTop() {
        return stack.size();
    }

    public void setTop(int idx) {
        int size = idx >= 0 ? idx : stack.size() + idx + 1;
        while (stack.size() > size) {
            stack.remove(stack.size() - 1);
        }
        while (stack.size() < size) {
            stack.add(LuaValue.NIL);
        }
    }

    public void pop(int n) {
        setTop(-n - 1);
    }

    public void remove(int idx) {
        stack.remove(absIndex(idx) - 1);
    }

    public void insert(int idx) {
        int position = absIndex(idx);
        LuaValue top = pop();
        stack.add(position - 1, top);
    }

    public void pushString(String s) {
        push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushJavaObject(Object obj) {
        push(CoerceJavaToLua.coerce(obj));
    }

    public void pushJavaFunction(final JavaFunction function) {
        push(new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return callJavaFunction(function, args);
            }
        });
    }

    // ---- reading values ----

    public int type(int idx) {
        return valid(idx) ? get(idx).type() : LuaValue.TNONE;
    }

    public String typeName(int type) {
        if (type == LuaValue.TNONE) {
            return "no value";
        }
        if (type == LuaValue.TLIGHTUSERDATA) {
            return "userdata";
        }
        return LuaValue.TYPE_NAMES[type];
    }

    public boolean toBoolean(int idx) {
        return get(idx).toboolean();
    }

    /** The string or number at idx as text, else null (as lua_tostring). */
    public String toString(int idx) {
        LuaValue value = get(idx);
        return value.isstring() ? value.tojstring() : null;
    }

    /** The Java object of a userdata, or the Boolean, Double or String a plain value stands for. */
    public Object toJavaObject(int idx) {
        LuaValue value = get(idx);
        switch (value.type()) {
            case LuaValue.TNIL:
                return null;
            case LuaValue.TBOOLEAN:
                return Boolean.valueOf(value.toboolean());
            case LuaValue.TNUMBER:
                return Double.valueOf(value.todouble());
            case LuaValue.TSTRING:
                return value.tojstring();
            case LuaValue.TUSERDATA:
            case LuaValue.TLIGHTUSERDATA:
                return value.touserdata();
            default:
                return value;
        }
    }

    public int objLen(int idx) {
        return get(idx).rawlen();
    }

    // ---- tables ----

    public void getField(int idx, String key) {
        push(get(idx).get(key));
    }

    public void setField(int idx, String key) {
        LuaValue table = get(idx);
        table.set(key, pop());
    }

    public void rawSetI(int idx, int n) {
        LuaValue table = get(idx);
        table.rawset(n, pop());
    }

    // ---- loading and calling ----

    /** Compiles a file and pushes the chunk, or pushes the error message and returns its code. */
    public int LloadFile(String fileName) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(fileName));
            push(globals.load(in, "@" + fileName, "bt", globals));
            return 0;
        } catch (IOException e) {
            pushString("cannot open " + fileName + ": " + e.getMessage());
            return LUA_ERRFILE;
        } catch (LuaError e) {
            push(errorValue(e));
            return LUA_ERRSYNTAX;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public int LdoFile(String fileName) {
        int error = LloadFile(fileName);
        return error != 0 ? error : pcall(0, LUA_MULTRET, 0);
    }

    /**
     * Calls the function below the nargs arguments on top of the stack, replacing them with nres
     * results (all with LUA_MULTRET). On an error the message, passed through the handler at
     * errfunc when that is not 0, is left instead and the error code is returned.
     */
    public int pcall(int nargs, int nres, int errfunc) {
        LuaValue handler = errfunc != 0 ? get(errfunc) : null;
        int base = stack.size() - nargs - 1;
        LuaValue function = stack.get(base);
        LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[nargs]);
        setTop(base);
        LuaValue message;
        try {
            Varargs results = function.invoke(LuaValue.varargsOf(args));
            int count = nres == LUA_MULTRET ? results.narg() : nres;
            for (int i = 1; i <= count; i++) {
                push(results.arg(i));
            }
            return 0;
        } catch (LuaError e) {
            message = errorValue(e);
        } catch (RuntimeException e) {
            message = LuaValue.valueOf(String.valueOf(e));
        } catch (StackOverflowError e) {
            message = LuaValue.valueOf("stack overflow");
        }
        if (handler != null) {
            try {
                message = handler.call(message);
            } catch (LuaError e) {
                push(errorValue(e));
                return LUA_ERRERR;
            }
        }
        push(message);
        return LUA_ERRRUN;
    }

    private Varargs callJavaFunction(JavaFunction function, Varargs args) {
        ArrayList<LuaValue> outer = stack;
        stack = new ArrayList<LuaValue>();
        try {
            push(LuaValue.userdataOf(function));
            for (int i = 1; i <= args.narg(); i++) {
                push(args.arg(i));
            }
            int count = Math.max(0, Math.min(function.execute(), stack.size()));
            return LuaValue.varargsOf(stack.subList(stack.size() - count, stack.size())
                    .toArray(new LuaValue[count]));
        } finally {
            stack = outer;
        }
    }

    // ---- helpers ----

    /** LuaJ's base library, reading loadfile/dofile/require files from the file system only, as Lua does. */
    public static final class FileBaseLib extends JseBaseLib {
        @Override
        public InputStream findResource(String filename) {
            File file = new File(filename);
            try {
                return file.isFile() ? new FileInputStream(file) : null;
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** LuaJ's luajava library, finding classes through the loader LuaStateFactory.load recorded. */
    public static final class AppLuajavaLib extends LuajavaLib {
        @Override
        protected Class classForName(String name) throws ClassNotFoundException {
            return Class.forName(name, true, LuaStateFactory.getClassLoader());
        }
    }

    private static LuaValue errorValue(LuaError e) {
        LuaValue message = e.getMessageObject();
        return message != null ? message : LuaValue.valueOf(String.valueOf(e.getMessage()));
    }

    private int absIndex(int idx) {
        return idx > 0 ? idx : stack.size() + idx + 1;
    }

    private boolean valid(int idx) {
        int abs = absIndex(idx);
        return abs >= 1 && abs <= stack.size();
    }

    private LuaValue get(int idx) {
        return valid(idx) ? stack.get(absIndex(idx) - 1) : LuaValue.NIL;
    }

    private void push(LuaValue value) {
        stack.add(value == null ? LuaValue.NIL : value);
    }

    private LuaValue pop() {
        return stack.remove(stack.size() - 1);
    }
}
