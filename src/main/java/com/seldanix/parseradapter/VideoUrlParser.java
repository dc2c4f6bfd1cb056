/*
 * Turns video page URLs into parse results, using Lua scripts from the app's luafiles directory
 * unless AndroidParser takes the URL. init prepares three Lua states. Each state runs main.lua
 * with the Java functions print and parseResult registered and a module loader that reads from
 * luaDir. ParseUrl queues work on a three-thread pool, and luaParse borrows an idle state and
 * calls the script's global parse(context, url). Results reach the callback when the script calls
 * parseResult, or as a failure JSON when parse raises an error; print output is logged through a
 * Handler.
 */
package com.seldanix.parseradapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.luajava.JavaFunction;
import com.luajava.LuaState;
import com.luajava.LuaStateFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoUrlParser {

    /**
     * Receives true only when the result JSON has res equal to 200; every other result, and every
     * Lua error, arrives with false.
     */
    public interface ParseResultCallback{
        void notifyParseResult(boolean status, String result);
    }

    private static final String TAG = "VideoUrlParser";
    private ParseResultCallback mPcb;
    private ExecutorService threadPool = Executors.newFixedThreadPool(3);
    private Context mContext;
    private String luaDir;
    private Handler mHandler;
    /**
     * Static, so all instances share it; pool threads increment it and it appears only in the
     * timing log.
     */
    private static int count=0;
    private Boolean debug=false;
    private long stime;

    public VideoUrlParser(Context context, ParseResultCallback pcb) {
        mContext = context;
        mPcb = pcb;
        luaDir = "/data/data/" + mContext.getPackageName() + "/luafiles/";
        // A Handler built without a Looper binds to the constructing thread's Looper, so the
        // constructor must run on a thread that has one.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        showlogs((String) msg.obj);
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Logs the text in 1000-character pieces. For 2500 characters useindex is 2, giving pieces
     * 0-1000, 1000-2000 and 2000-2500. An exact multiple such as 2000 ends with one empty line.
     */
    private void showlogs(String values){
        int useindex = values.length() / 1000;
        for(int index=0;index<=useindex;index++){
            int startPosition = index * 1000;
            int endpositon = (index + 1) * 1000;
            if (endpositon > values.length()) {
                endpositon = values.length();
            }
            Log.i(TAG, values.substring(startPosition,endpositon));
        }
    }

    /**
     * Returns false when main.lua is absent or any of the three states fails to run it. Exceptions
     * while setting up a state are only printed and leave the result as it was.
     */
    public boolean init(){
        boolean status = false;
        LuaStateFactory.load(mContext);
        LuaStateFactory.emptyLuaStates();

        if(!new File(luaDir + "main.lua").exists()){
            Log.e(TAG, "lua main doesnot down loaded");
        }else {
            status = true;
            for (int index = 0; index < 3; index++) {
                LuaState l_state = LuaStateFactory.newLuaState();
                try {
                    if (!initLua(l_state)) {
                        status = false;
                    }
                    Log.i(TAG, "lua State:" + String.valueOf(index) + "inited!");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Obtained with the context here; release later looks up the same instance with a null
            // context.
            AndroidParser.get(mContext);
        }
        return status;
    }

    /**
     * Hands print output to mHandler, so the logging runs on the handler's thread rather than on
     * the thread that called Lua.
     */
    private void sendMsg(String value){
        Message msg = new Message();
        msg.what=1;
        msg.obj=value;
        mHandler.sendMessage(msg);
    }

    /**
     * Backs the Lua global parseResult. Arguments are read from stack index 2 onward. Each is
     * turned into a string: userdata via toString, booleans as true or false, and values without a
     * string form as their type name. Each string is parsed as JSON, and non-JSON text or a
     * missing res counts as -1. The callback fires once per argument, and nothing is returned to
     * Lua.
     */
    private class LuaParseResult extends JavaFunction {
        protected LuaState L;

        public LuaParseResult(LuaState L) {
            super(L);
            this.L = L;
        }

        @Override
        public int execute() {
            String str;
            int argc = this.L.getTop();
            int res;

            for (int index = 2; index <= L.getTop(); index++) {

                int index_type = this.L.type(index);
                String typeName = this.L.typeName(index_type);
                str = null;
                if (typeName.equals("userdata")) {
                    Object obj = L.toJavaObject(index);
                    if (obj != null) {
                        str = obj.toString();
                    }
                } else if (typeName.equals("boolean")) {
                    boolean bl = L.toBoolean(index);
                    if (bl) {
                        str = "true";
                    } else {
                        str = "false";
                    }
                } else {
                    str = this.L.toString(index);
                }
                if (str == null)
                    str = typeName;
                try {
                    JSONObject obj = new JSONObject(str);
                    res = obj.getInt("res");
                } catch (JSONException e) {
                    res = -1;
                    e.printStackTrace();
                }
                if (res == 200)
                    mPcb.notifyParseResult(true,str);
                else
                    mPcb.notifyParseResult(false,str);
            }


            return 0;
        }
    }

    /**
     * Backs the Lua global print: arguments from index 2 onward are turned into strings as in
     * LuaParseResult and joined with tabs.
     */
    private class LuaPrint extends JavaFunction {
        protected LuaState L;

        public LuaPrint(LuaState L) {
            super(L);
            this.L = L;
        }

        @Override
        public int execute() {
            String str;

            StringBuilder stringBuilder = new StringBuilder();

            for (int index = 2; index <= L.getTop(); index++) {

                int index_type = this.L.type(index);
                String typeName = this.L.typeName(index_type);
                str = null;
                if (typeName.equals("userdata")) {
                    Object obj = L.toJavaObject(index);
                    if (obj != null) {
                        str = obj.toString();
                    }
                } else if (typeName.equals("boolean")) {
                    boolean bl = L.toBoolean(index);
                    if (bl) {
                        str = "true";
                    } else {
                        str = "false";
                    }
                } else {
                    str = this.L.toString(index);
                }

                if (str == null)
                    str = typeName;
                stringBuilder.append("\t");
                stringBuilder.append(str);
                stringBuilder.append("\t");
            }

                // Each argument was wrapped as tab, text, tab, so trimming the first and last
                // character leaves two tabs between items. Arguments a and b become a, tab, tab,
                // b.
                sendMsg(stringBuilder.length() == 0 ? "" : stringBuilder.toString().substring(1, stringBuilder.length() - 1));

            return 0;
        }
    }

    /**
     * Does not perform caching.
     */
    private class LuaAssetLoader extends JavaFunction {
        protected LuaState L;

        public LuaAssetLoader(LuaState L) {
            super(L);
            this.L = L;
        }

        /**
         * require calls this with the module name on top of the stack, and dots become
         * directories, so net.util loads luaDir + net/util.lua. LloadFile leaves the compiled
         * chunk or an error message on the stack, and returning 1 hands that value to require.
         */
        @Override
        public int execute() {
            String scriptpath = L.toString(-1).replace('.', '/') + ".lua";
            scriptpath = luaDir + scriptpath;
            Log.i(TAG, "jdoe load lua file" + scriptpath);
            L.LloadFile(scriptpath);
            return 1;
        }
    }

    /**
     * Sets up one state: the standard libraries, the Context as the global activity, print and
     * parseResult, then the loader and search paths, and finally runs main.lua. Returns true only
     * when main.lua ran without error.
     */
    private boolean initLua(LuaState l_state) {
        boolean status = false;
        String cp_string = "/data/data/" + mContext.getPackageName() + "/lib/lib?.so;";
        l_state.openLibs();
        l_state.pushJavaObject(mContext);
        l_state.setGlobal("activity");
        LuaPrint lp = new LuaPrint(l_state);
        lp.register("print");
        LuaParseResult pr = new LuaParseResult(l_state);
        pr.register("parseResult");
        LuaAssetLoader assetLoader = new LuaAssetLoader(l_state);

        // This custom Lua searcher will load our Lua scripts
        // from luaDir.
        l_state.getGlobal("package");
        // The stack now holds package and loaders. The new loader goes at index count+1, after the
        // built-in searchers, so those are tried first.
        l_state.getField(-1, "loaders");
        int nLoaders = l_state.objLen(-1);
        l_state.pushJavaFunction(assetLoader);
        l_state.rawSetI(-2, nLoaders + 1);
        // Pops loaders, leaving package on top for the path and cpath fields set below.
        l_state.pop(1);

        l_state.pushString("./?.lua;" + luaDir + "?.lua;");
        l_state.setField(-2, "path");

        // Native modules are searched in luaDir and in several app library directories for arm and
        // arm64 installs, ending with the system library directory.
        l_state.pushString("./?.so;" + luaDir + "?.so;" + cp_string +
                "/data/app/" + mContext.getPackageName() + "-1/lib/arm/lib?.so;" +
                "/data/app/" + mContext.getPackageName() + "-1/lib/arm64/lib?.so;" +
                "/data/app/" + mContext.getPackageName() + "-2/lib/arm/lib?.so;" +
                "/data/app/" + mContext.getPackageName() + "-2/lib/arm64/lib?.so;" +
                "/data/app-lib/" + mContext.getPackageName() + "-1/lib?.so;" +
                "/data/app-lib/" + mContext.getPackageName() + "-2/lib?.so;" +
                "/system/lib/lib?.so;");

        l_state.setField(-2, "cpath");
        // Removes package, leaving the stack empty before main.lua runs.
        l_state.pop(1);

        //read LuaScript

        l_state.setTop(0);
        int error = l_state.LdoFile(luaDir + "main.lua");
        Log.e("VideoUrlParser", "dofile error lala " + l_state.toString(-1));

        if (error != 0) {
            // Reorders the stack from error, debug to traceback, error, so pcall(1, 1, 0) calls
            // debug.traceback on the message and the full trace is logged.
            l_state.getGlobal("debug");
            l_state.getField(-1, "traceback");
            l_state.remove(-2);
            l_state.insert(-2);
            int erro_l = l_state.pcall(1, 1, 0);
            if (erro_l == 0) {
                Log.e("VideoUrlParser", "dofile error" + l_state.toString(-1));
            }
        } else {
            status = true;
        }
        return status;
    }


    /**
     * Reads the stream to its end in 4 KB chunks and does not close it.
     */
    private byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream arrayOut = new ByteArrayOutputStream(4096);
        byte[] b = new byte[4096];
        int len =0;

        while (-1 != (len = in.read(b)))
        {
            arrayOut.write(b, 0, len);
        }
        return arrayOut.toByteArray();
    }



    private String luaParse(String url) {

        String status=null;

        int l_index;

        // The state is flagged busy for the length of the call and flagged idle again before
        // returning.
        LuaState l_state = LuaStateFactory.getNextIdleState();

        l_state.isIdle = false;
        l_index = l_state.stateId;
        Log.i(TAG, "l_index" + l_index);
        // The stack goes parse; parse, debug; parse, debug, traceback; parse, traceback;
        // traceback, parse; then context and url are pushed. pcall(2, 1, -4) then calls
        // parse(context, url) with the traceback at index -4 as the message handler.
        l_state.setTop(0);
        l_state.getGlobal("parse");
        l_state.getGlobal("debug");
        l_state.getField(-1, "traceback");
        l_state.remove(-2);
        l_state.insert(-2);
        l_state.pushJavaObject(mContext);

        l_state.pushString(url);

        int error = l_state.pcall(2, 1, -4);
        // On error the top of the stack holds the traceback text, and a failure JSON with res -1,
        // an empty preferredUrl and the input as htmlUrl goes to the callback. On success nothing
        // is reported here, because the script delivers its result through parseResult.
        if (error != 0) {
            status= l_state.toString(-1);

            Log.e(TAG, "parser error ??" + status);
            JSONObject json = new JSONObject();
            try {
                json.put("preferredUrl", "");
                json.put("htmlUrl", url);
                json.put("status", false);
                json.put("res", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mPcb.notifyParseResult(false, json.toString());
        } else {

            Log.d(TAG, "parser ok ");
        }

        l_state.isIdle = true;
        return  status;
    }

    /**
     * Reads one byte at a time and decodes with the platform default charset; an I/O error returns
     * an empty string.
     */
    private String readStream(InputStream inStream) {
        int ch;
        try {
            ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
            ch = inStream.read();
            while (ch != -1) {
                outSteam.write(ch);
                ch = inStream.read();
            }
            return outSteam.toString();
        } catch (IOException e) {
            Log.e("ReadStream", "读取文件流失败");
        }
        return "";
    }

    /**
     * Returns at once, and the work runs on the pool, so callbacks arrive on pool threads.
     * AndroidParser decides for each URL whether it handles it; otherwise the Lua path is used.
     */
    public void ParseUrl(final String inputURL) {
        threadPool.execute(new Runnable() {
            private String url = inputURL;

            @Override
            public void run() {
                long stime=System.currentTimeMillis();
                Log.i("VideoUrlParser", "inputURL = " + url);
                if (AndroidParser.get(mContext).useAndroidParser(url)) {
                    Log.e(TAG, "Android parser" +url);
                    AndroidParser.get(mContext).getAndroidData(url, mPcb);
                } else {
                    Log.e(TAG, "lua parser");
                    luaParse(url);
                }
                Log.i("VideoUrlParser", "jdoe ::duration:::" + (System.currentTimeMillis() - stime)+"count : "+count++);
            }
        });
    }

    /**
     * After shutdown, no new ParseUrl work is accepted, but tasks already queued still run.
     */
    public void release() {
        AndroidParser ap = AndroidParser.get(null);
        if (ap != null) {
            ap.close();
        }
        threadPool.shutdown();

    }

}
