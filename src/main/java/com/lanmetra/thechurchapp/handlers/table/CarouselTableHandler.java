package com.lanmetra.thechurchapp.handlers.table;

/**
 * A table whose rows run side by side in one horizontally scrolling line ("carousel").
 */
public class CarouselTableHandler extends TableHandler {

    public CarouselTableHandler() {
        super();
    }

    /**
     * The fragment checks this before the style, so a carousel is one line even with Grid style.
     */
    @Override
    protected boolean isHorizontal() {
        return true;
    }
}
