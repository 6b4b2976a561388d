package com.lanmetra.thechurchapp.handlers.pdf;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Opens a PDF document (handler names containing "pdf", or feeds whose path is "pdf").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class PDFHandler extends NavigationHandler {

    public PDFHandler() {
        super();
    }
}
