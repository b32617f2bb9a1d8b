package com.ixlator.android.media.acnlp;

import com.oblezo.android.infra.AndroidAdapter;

import java.io.File;

/**
 * Where the speech recognizer's files are: the downloaded language and grammar files, and the
 * beeps (beep_start.raw, beep_ok.raw, beep_failed.raw).
 */
public class EngineConfiguration {

    public static String getFolderName() {
        File folder = new File(AndroidAdapter.getContext().getFilesDir(), "voca");
        folder.mkdirs();
        return folder.getPath();
    }
}
