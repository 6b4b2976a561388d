package com.lanmetra.thechurchapp;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtil;

import java.util.List;

import core.StructureParser;

/**
 * An app's home structure ("home"): its tabs as navigation items. Read from the structure feed,
 * as JSON ({"navigationItems": [{"title": ..., "images": ..., "action": {...}}, ...]}) or as XML
 * through StructureParser. Navigating to it opens the main activity.
 */
public class ApplicationStructure extends NavigationHandler {
    @Expose
    private List<NavigationItem> navigationItems;

    public ApplicationStructure() {
        super();
    }

    public List<NavigationItem> getNavigationItems() {
        return navigationItems;
    }

    public void setNavigationItems(List<NavigationItem> navigationItems) {
        this.navigationItems = navigationItems;
    }

    /** True once there is at least one tab. */
    public boolean hasContent() {
        // A null list (nothing parsed yet) and an empty one both count as no tabs.
        return navigationItems != null && !navigationItems.isEmpty();
    }

    /** The parser for XML structures. */
    public StructureParser getParser() {
        // Each call returns a new parser, so nothing carries over from one parse to the next.
        return new StructureParser();
    }

    @Override
    protected void parseData(String data) throws Exception {
        // XML goes to StructureParser, which is handed this object to fill; anything else is read
        // as JSON by the base handler.
        if (StringUtil.isXml(data)) {
            getParser().parse(data, this);
        } else {
            super.parseData(data);
        }
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return MainActivity.class;
    }
}
