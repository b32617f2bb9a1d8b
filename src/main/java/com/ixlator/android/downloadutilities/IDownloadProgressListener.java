package com.ixlator.android.downloadutilities;

/**
 * Receives the progress of a file download.
 */
public interface IDownloadProgressListener {

    void updateDownloadProgressTitle(String downloadProgressTitle);

    void updateDownloadProgressMessage(String downloadProgressMessage);

    void updateDownloadProgress(int progress);
}
