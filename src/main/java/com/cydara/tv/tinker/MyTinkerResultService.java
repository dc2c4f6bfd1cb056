package com.cydara.tv.tinker;

import android.content.Intent;

import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerServiceInternals;

import java.io.File;

/**
 * Gets Tinker's patch result and tells the app: "action.APP_NEED_RESTART" when the new patch
 * loads only after a restart, "action.TINKER_LOADED" when it is already the loaded one.
 */
public class MyTinkerResultService extends DefaultTinkerResultService {

    @Override
    public void onPatchResult(PatchResult result) {
        if (result == null) {
            return;
        }
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());
        if (result.isSuccess) {
            deleteRawPatchFile(new File(result.rawPatchFilePath));
            sendBroadcast(new Intent(checkIfNeedKill(result) ? "action.APP_NEED_RESTART" : "action.TINKER_LOADED"));
        }
    }
}
