package com.lanmetra.thechurchapp.handlers.pdf;

import com.lanmetra.thechurchapp.handlers.common.DataState;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.LoadError;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.InstanceRegistry;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import network.RequestCallback;

/**
 * Opens a PDF document (handler names containing "pdf", or feeds whose path is "pdf").
 * Created by NavigationHandler.CreateHandler from the handler name. Its data is the document at
 * the feed uri, downloaded to download.pdf in PathUtil.getDownloadDirectory(); PDFFragment hands
 * that file to a viewer.
 */
public class PDFHandler extends NavigationHandler {

    /**
     * Created on the first getFragment and reused after that.
     */
    private PDFFragment fragment;

    public PDFHandler() {
        super();
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new PDFFragment(this);
        }
        return fragment;
    }

    /** Downloads the document as bytes (a feed is read as text, which would spoil them). */
    @Override
    public boolean loadData(String cacheKey) {
        // Only one download at a time; false means nothing was started.
        if (dataState == DataState.DOWNLOADING || feedUri == null) {
            return false;
        }
        dataState = DataState.DOWNLOADING;
        InstanceRegistry.createRequest(new RequestCallback() {
            @Override
            public void onResponse(byte[] data, int statusCode, Map headers, boolean fromCache, boolean stale) {
                if (NetworkUtil.isErrorCode(statusCode) || data == null) {
                    loadDataFailed(new LoadError(new Exception("Http status " + statusCode)));
                    return;
                }
                // The name never changes, so each download replaces the previous document.
                File file = new File(PathUtil.getDownloadDirectory(), "download.pdf");
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    // A failed write fails the load instead of completing it with a partial file.
                    loadDataFailed(new LoadError(e));
                    return;
                }
                // Called without parseData: the document lives in the file, not in a parsed model.
                onParseCompleted();
            }

            @Override
            public void onError(Exception error) {
                loadDataFailed(new LoadError(error));
            }
        }).execute(feedUri.toString(), null, null);
        return true;
    }
}
