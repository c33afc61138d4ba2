/*
 * Returns the app's download folder with a trailing separator, so callers can just append a file
 * name. The folder is the app-specific external Downloads folder, or files/download in internal
 * storage when external storage isn't available.
 */
package com.dranero.reward.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SdcardUtil {

    public static String getAppDownloadPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
