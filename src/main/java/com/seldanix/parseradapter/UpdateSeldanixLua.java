/*
 * Keeps the app's Lua parser scripts in a private luafiles directory up to date. update fetches a
 * remote config in two steps: a discovery reply gives a version and a config URL, and the config
 * is then read from that URL. downloadAllFiles then handles each listed file on a three-thread
 * pool. It keeps a local copy or bundled asset whose MD5 matches, and otherwise downloads with
 * retries, falling back to the bundled asset. With no config, bundled assets are unpacked only
 * when main.lua is missing. Results are exposed through the static success flag, the updating
 * flag, the persisted version and an error code.
 */
package com.seldanix.parseradapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.SystemInfo;

import cn.seldanix.live_utils.DomainDeclare;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSeldanixLua {
    private Context context;
    private String version;
    private JSONObject config = null;
    private String luaDir = null;
    private boolean testMode = false;
    private boolean updating = false;
    /**
     * Static, so every instance shares one flag. update clears it at the start and onUpdateEnd
     * sets it only on success.
     */
    private static volatile Boolean updateSuccess = false;
    private String productTag;
    /**
     * fetchConfig sets this to "6", "7" or "8" for the failure it hit, and getErrorCode reports
     * "9" while it is unset. update does not reset it, so a code from an earlier run stays until
     * it is overwritten.
     */
    private String errorCode ;



    /**
     * Only a true result sets updateSuccess; both results end the updating phase that fetchConfig
     * began.
     */
    private void onUpdateEnd(boolean result) {
        Log.e("UpdateSeldanixLua", "onUpdateEnd:" + result);
        if (result)
            updateSuccess = true;
        updating = false;
    }

    public Boolean getUpdateSuccess() {
        return updateSuccess;
    }

    public boolean isUpdating() {
        return updating;
    }


    public UpdateSeldanixLua(Context context) {
        this.context = context;
        if (luaDir == null) {
            // Ends in a separator because downloadAllFiles appends file names to it by plain
            // string concatenation.
            luaDir = "/data/data/" + this.context.getPackageName() + "/luafiles/";
        }

        // A failure to create the directory is only printed, and construction still completes.
        if (!DiskIOUtils.isFileExist(this.luaDir)) {
            // may throw an IOException
            try {
                DiskIOUtils.createDir(this.luaDir);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void update() {
        // Cleared first so that a success from an earlier run, or from another instance, is not
        // reported while this run is in progress.
        updateSuccess = false;
        config = null;
        fetchConfig();
        if (config != null) {
            downloadAllFiles(config);
        }else { //have not any config file by web arrow ,  use the default main.lua
            // Without a config, a main.lua that is already present means the existing script set
            // is kept as it is.
            File main_lua = new File(luaDir, "main.lua");
            if (!main_lua.exists()) {
                try {
                    String[] files = context.getAssets().list("luafiles");
                    for (String file : files) { // some .lua file may be compressed, they are marked with gz_xxxx.
                        boolean isCompressLuaFile = false;
                        String luaName = file;
                        String outName = file;
                        // Example: asset gz_util.lua is copied to util.lua.gz and then
                        // decompressed to util.lua; the .gz copy is left in the directory.
                        if (file.startsWith("gz_")) {
                            isCompressLuaFile = true;
                            luaName = file.substring(3, file.length());
                            outName = luaName + ".gz";
                        }

                        File out_file = new File(luaDir, outName);
                        InputStream is = this.context.getAssets().open("luafiles/" + file);
                        copyStreamToFile(is, out_file);
                        if (isCompressLuaFile)
                            gunzipStream(new FileInputStream(out_file), new File(luaDir, luaName));
                    }
                } catch (IOException e) {
                    // Any I/O failure stops the unpacking loop, and files already written stay in
                    // place.
                    e.printStackTrace();
                }
            }

        }

        // The result reflects only whether a config was obtained; individual download outcomes in
        // downloadAllFiles do not change it.
        if(config!=null)
            onUpdateEnd(true);
        else
            onUpdateEnd(false);
    }

    /**
     * Marks the update as running before any network call. In test mode the config is read
     * directly from a fixed server. Otherwise the package name picks a product tag and a discovery
     * subtype, the discovery reply must have ajaxResult "success", and its url field points to the
     * real config. Only when that config parses are version and the ParserSave preference updated.
     */
    private void fetchConfig() {
        updating = true;
        try {
            Time time = new Time();
            time.setToNow();
            // Current time in milliseconds, sent as the timestamp query parameter.
            String time_now = Long.toString(time.toMillis(false));
            String config_url = null;
            Log.i("UpdateSeldanixLua", "jdoe currentTime:" + time_now);
            if (testMode) {
                config_url = HttpCommunication.getFileStringFromServerNoCache(
                        "http://192.168.0.227/luafiles.config");
                Log.i("UpdateSeldanixLua", "jdoe config_url:" + config_url);
                JSONObject result;
                result=new JSONObject(config_url);
                config=result;
            } else {
                String pkgName =context.getPackageName();
                // The package name selects a product tag, which is also sent with MD5 error
                // reports in downloadFile, and a discovery subtype. Any package not listed takes
                // the last branch.
                if (pkgName.equals("com.cydara.tv") || pkgName.equals("com.video.live") || pkgName.equals("com.cos.live")) {
                    Log.i("UpdateSeldanixLua", "======== Video parser product ========");
                    productTag = "METV";
                    config_url = DomainDeclare.discoveryUrl + "entrance_v1.php?category=parser&subtype=metv-lua-parser&timestamp="+time_now+"&token=TOKEN_PLACEHOLDER";
                } else if(pkgName.equals("com.cydara.tv_test")){
                    Log.i("UpdateSeldanixLua", "======== Video parser test ========");
                    productTag = "METVtest";
                    config_url = DomainDeclare.discoveryUrl + "entrance_v1.php?category=parser&subtype=lua-parser-test&timestamp="+time_now+"&token=TOKEN_PLACEHOLDER";
                }
                else if(pkgName.equals("com.cibnos.mvideo")){
                    productTag = "cbos";
                    config_url = DomainDeclare.discoveryUrl + "entrance_v1.php?category=parser&subtype=tianc-lua-parser&timestamp="+time_now+"&token=TOKEN_PLACEHOLDER";
                } else if(pkgName.equals("com.kantvlive.tv")) {
                    Log.i("UpdateSeldanixLua", "======== Video parser toc ========");
                    productTag = "toC";
                    config_url = DomainDeclare.discoveryUrl + "entrance_v1.php?category=parser&subtype=toc-lua-parser&timestamp="+time_now+"&token=TOKEN_PLACEHOLDER";
                }
                else{
                    Log.i("UpdateSeldanixLua", "======== Video parser other ========");
                    productTag = "tcl";
                    config_url = DomainDeclare.discoveryUrl + "entrance_v1.php?category=parser&subtype=tcl-lua-parser&timestamp="+time_now+"&token=TOKEN_PLACEHOLDER";
                }

                config_url = HttpCommunication.getFileStringFromServerNoCache(config_url);
                Log.i("UpdateSeldanixLua", "jdoe config_url:" + config_url);
                JSONObject config_url_result;
                config_url_result=new JSONObject(config_url);
                // getString throws when ajaxResult is missing, and that lands in the outer catch
                // with code "6".
                String status = config_url_result.getString("ajaxResult");
                if (status.equals("success")) {

                    String newVersion = config_url_result.getString("version");

                    try {
                        config_url = config_url_result.getString("url");
                        config_url = HttpCommunication.getFileStringFromServerNoCache(config_url);
                        Log.i("UpdateSeldanixLua", "jdoe config content is:" + config_url);
                        config = new JSONObject(config_url);
                        version = newVersion;
                        // Mode 0 is Context.MODE_PRIVATE. apply writes asynchronously, and
                        // getVersion reads this key back.
                        SharedPreferences.Editor edit = context.getSharedPreferences("ParserSave", 0).edit();
                        edit.putString("version", version).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.errorCode = "8";
                    }
                } else {
                    this.errorCode = "7";
                }
            }

        } catch (Exception e) {
            // Any network or JSON failure here leaves config null, so update falls back to the
            // bundled assets.
            Log.e("UpdateSeldanixLua", "update lua and so fail!");
            this.errorCode = "6";
            e.printStackTrace();
        }
    }

    /**
     * Blocks until the download finishes, then compares the file's MD5 with the config value. Test
     * mode and the test package return true without checking the file. On a mismatch it sends a
     * report with the device UUID, product tag, version and both MD5s, then returns false so
     * downloadWithRetry tries again.
     */
    private boolean downloadFile(final String url, final String outfile, String md5) {
        HttpDownload httpd = new HttpDownload(url, outfile,
                new HttpDownload.StatusCallback() {
                    public void onError(int error) {
                        Log.i("UpdateSeldanixLua", url + "lua download error, error_code=" + error);
                        // Removes the partial file, so the existence check in downloadAllFiles
                        // later sees it as missing.
                        DiskIOUtils.deleteFileOrDir(outfile);
                    }

                    public void onDone() {
                        Log.i("UpdateSeldanixLua", url + "lua download done");
                    }

                    public void onProgress(double percent) {
                        Log.i("UpdateSeldanixLua", url + "lua downloading:" + percent + "%");
                    }

                });

        // The wait is required because the MD5 check below reads the finished file.
        httpd.waitForDone();

        String pkgName =context.getPackageName();
        if (!testMode && !pkgName.equals("com.cydara.tv_test")) {
            boolean check = MathProxy.checkMd5sum(outfile, md5);
            if (!check) {
                String log_address = "http://logcollector.example/logstores/errorlog/track?APIVersion=0.6.0&uuid="+SystemInfo.getNewUUID(context)+"&product="+productTag+"&module=parser&category=downloadfile&version="+getVersion();
                String message="server_md5:"+md5+"local_md5:"+MathProxy.getFileMd5(outfile);
                log_address += "&msg="+message;

                try {
                    // The reply to the report is ignored and any failure is only printed; the
                    // result stays false either way.
                    HttpCommunication.getFileStringFromServer(log_address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("UpdateSeldanixLua", "md5 error download again!:" + outfile);
                return false;
            } else {
                Log.d("UpdateSeldanixLua", "down load ok:" + outfile);
                return true;
            }
        } else {
            return true;
        }
    }




    /**
     * Decompresses name.gz next to itself by dropping the last three characters, so main.lua.gz
     * becomes main.lua. Without isForce, an existing target is kept. A missing source does
     * nothing, and a decompression error is only logged.
     */
    private void unGzipFile(String file, boolean isForce) {
        Log.d("UpdateSeldanixLua", "unGzip: " + file);
        File fz = new File(file);
        if (fz.exists()) {
            Log.d("UpdateSeldanixLua", "start unGzip");
            File ffp = new File(fz.getParent(), fz.getName().substring(0, fz.getName().length() - 3));
            if (isForce || !ffp.exists())
                try {
                    gunzipStream(new FileInputStream(fz), ffp);
                } catch (IOException e) {
                    Log.e("UpdateSeldanixLua", "ungzig error!");
                    e.printStackTrace();
                }
        }
    }

    /**
     * Copies the whole stream and closes both ends, including the caller's input stream. I/O
     * errors are logged and not passed back to the caller.
     */
    private void copyStreamToFile(InputStream in, File out)  {
        OutputStream os = null;
        try {
            os = new FileOutputStream(out);
            byte[] buff = new byte[1024];
            int len;
            while ((len = in.read(buff)) != -1) {
                os.write(buff, 0, len);
            }
            in.close();
            os.close();
        } catch (IOException e) {
            Log.e("UpdateSeldanixLua", "makeFile error!");
            e.printStackTrace();
        } finally {
            // Closes again so both streams are released when a read or write throws partway
            // through.
            closeQuietly(in);
            closeQuietly(os);
        }
    }

    /**
     * Takes ownership of in and closes it along with the wrapper and the output. Unlike
     * copyStreamToFile, it lets I/O errors reach the caller once the streams are closed.
     */
    private void gunzipStream(InputStream in, File out) throws IOException {
        Log.d("UpdateSeldanixLua", "unGzip is");
        GZIPInputStream gunzip_in = null;
        OutputStream os = null;
        try {
            gunzip_in = new GZIPInputStream(in);
            os = new FileOutputStream(out);
            byte[] buff = new byte[1024];
            int len;
            while ((len = gunzip_in.read(buff)) != -1) {
                os.write(buff, 0, len);
            }
            gunzip_in.close();
            os.close();
        } finally {
            closeQuietly(in);
            closeQuietly(gunzip_in);
            closeQuietly(os);
        }
    }

    /**
     * Accepts null for streams that were never opened; a failure to close is printed and
     * swallowed.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entries come from the config's files array, each with a file and an md5, and the config's
     * url is the prefix joined to each file name. Each entry becomes a task on a three-thread
     * pool. The method then waits for all tasks, so update returns only after every file has been
     * handled. A missing or empty files array does nothing.
     */
    private void downloadAllFiles(JSONObject config) {
        JSONArray files = null;
        String url_head = null;
        try {
            files = config.getJSONArray("files");
            url_head = config.getString("url");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (files != null && files.length() >= 1) {
            ExecutorService exec = Executors.newFixedThreadPool(3);
            for (int i = 0; i < files.length(); i++) {
                JSONObject config_jobj = null;
                String file = null;
                String md5 = null;
                String localFile = null;
                try {
                    config_jobj = files.getJSONObject(i);
                    file = config_jobj.getString("file");
                    md5 = config_jobj.getString("md5");
                    localFile = config_jobj.getString("file");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final String out_file = luaDir + localFile;
                // Skips entries whose joined path resolves outside luaDir, such as a name like
                // ../x.lua.
                if (!isInsideLuaDir(new File(out_file))) {
                    Log.e("UpdateSeldanixLua", "invalid file name in config: " + localFile);
                    continue;
                }
                final String url = url_head + file;
                final String luaFile = file;
                final String md5_value = md5;
                exec.execute(new Runnable() {
                    @Override
                    public void run() {

                        boolean isDownloadSuccess = false;
                        // For a missing file, the test package always downloads it. Other packages
                        // copy a bundled asset with the same MD5 instead of downloading. An
                        // IOException, for example when no such asset exists, falls back to
                        // downloading.
                        if (!DiskIOUtils.isFileExist(out_file)) { // file is not exist
                            try {
                                String pkgName = context.getPackageName();
                                if (pkgName.equals("com.cydara.tv_test")) {
                                    isDownloadSuccess = downloadWithRetry(url, out_file, md5_value);
                                } else {
                                    if (!copyAssetIfMd5Matches(luaFile, md5_value)) {
                                        isDownloadSuccess = downloadWithRetry(url, out_file, md5_value);
                                    } else {
                                        isDownloadSuccess = true; // no need to download.
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                isDownloadSuccess = downloadWithRetry(url, out_file, md5_value);
                            }
                        } else { // file is already exist
                            // An existing file is kept only when its MD5 matches the config;
                            // otherwise it is downloaded again over the old one.
                            if (!MathProxy.checkMd5sum(out_file, md5_value)) { //wrong file
                                isDownloadSuccess = downloadWithRetry(url, out_file, md5_value);
                            } else { // right file
                                isDownloadSuccess = true;
                            }
                        }
                        // After every attempt fails, the bundled asset is copied without an MD5
                        // check, so the app keeps a copy if it ships one.
                        if (!isDownloadSuccess) {
                            try {
                                copyAssetIfMd5Matches(luaFile, null);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Compressed entries are recognised by .gz in the URL and are always
                        // re-extracted, even when the .gz file was already valid.
                        if (url.contains(".gz")) {
                            unGzipFile(out_file, true);
                        }
                    }
                });
            }
            // shutdown lets the queued tasks finish. The wait has no practical time limit, and an
            // interrupt ends it early.
            exec.shutdown();

            try {
                exec.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, so symlinks and .. segments are resolved first. The trailing
     * separator stops a sibling directory such as luafilesX from matching. A resolution failure
     * counts as outside.
     */
    private boolean isInsideLuaDir(File f) {
        try {
            String base = new File(luaDir).getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Makes at most three downloadFile calls and stops at the first success.
     */
    private boolean downloadWithRetry(String url, String out_file, String md5_value) {
        for (int index_retry = 0; index_retry < 3; index_retry++) {
            if (downloadFile(url, out_file, md5_value))
                return true;
            if (index_retry == 2)
                return false;
        }
        return true;
    }

    /**
     * Maps a config name to its asset: foo.lua.gz becomes luafiles/gz_foo.lua, and any other name
     * becomes luafiles/ plus that name. A non-null md5_value means the asset is hashed and copied
     * only on a match; null copies it unconditionally. The copy is written under the config name,
     * so a .gz entry gets the compressed bytes that unGzipFile later expands. Throws IOException
     * when the asset does not exist.
     */
    private boolean copyAssetIfMd5Matches(String luaFile, String md5_value) throws IOException {
        String aesetFile = "luafiles/";
        if (luaFile.contains(".gz"))
            aesetFile += "gz_" + luaFile.substring(0, luaFile.length() - 3);
        else
            aesetFile += luaFile;
        InputStream in = context.getAssets().open(aesetFile);
        if (md5_value == null || md5_value.equals(computeMd5(in))) {
            File out_file = new File(luaDir, luaFile);
            // computeMd5 read the stream to its end, so the stream is rewound with reset when
            // marks are supported, or reopened otherwise.
            if (in.markSupported())
                in.reset();
            else {
                in.close();
                in = context.getAssets().open(aesetFile);
            }
            copyStreamToFile(in, out_file);
            return true;
        } else {
            Log.d("UpdateSeldanixLua", "need download " + luaFile);
            closeQuietly(in);
            return false;
        }
    }


    /**
     * Lazily falls back to the version that fetchConfig saved; returns null until some update has
     * stored one.
     */
    public String getVersion() {
        if (this.version == null) {
            this.version = context.getSharedPreferences("ParserSave", 0).getString("version", null);
        }
        return this.version;
    }

    public String getErrorCode(){
        return this.errorCode == null ? "9" : this.errorCode;
    }

    /**
     * Buffers the whole stream in memory and returns the digest as 32 lowercase hex characters.
     * Any failure returns null, which never equals a config value, so the caller downloads
     * instead.
     */
    private String computeMd5(InputStream in) {
        String result = null;
        ByteArrayOutputStream o_stream = new ByteArrayOutputStream();
        try {
            byte[] buff = new byte[1024];
            int len;
            while ((len = in.read(buff)) != -1) {
                o_stream.write(buff, 0, len);
            }

            String MD5 = "MD5";
            MessageDigest md = MessageDigest.getInstance(MD5);
            byte[] md5value = md.digest(o_stream.toByteArray());
            o_stream.close();
            result = toHexString(md5value);

        } catch (Exception e) { }
        return result;
    }

    private static String toHexString(byte[] b) {
        StringBuilder builder = new StringBuilder(b.length * 2);
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < b.length; i++) {
            // Masking after the shift undoes sign extension. Byte 0xAB is -85, -85 >> 4 is -6, and
            // -6 & 0xf is 10, giving 'a'; then 0xAB & 0xf gives 'b'.
            builder.append(digits[(b[i] >> 4) & 0xf]);
            builder.append(digits[b[i] & 0xf]);
        }
        return builder.toString();
    }
}
