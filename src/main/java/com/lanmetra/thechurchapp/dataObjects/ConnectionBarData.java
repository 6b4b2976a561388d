package com.lanmetra.thechurchapp.dataObjects;

import androidx.databinding.BaseObservable;

/**
 * Model of the connection (offline) bar: whether it shows, whether it is expanded, whether it can be
 * expanded (it offers an action) and its text. Observers are told through notifyChange().
 */
public class ConnectionBarData extends BaseObservable {

    private boolean visible;
    private boolean expanded;
    private boolean expandable;
    private String text;

    /**
     * Starts hidden, collapsed, not expandable and without text.
     */
    public ConnectionBarData() {
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The setters do not notify observers; call notifyChange() after changing fields so bound
     * views update.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
