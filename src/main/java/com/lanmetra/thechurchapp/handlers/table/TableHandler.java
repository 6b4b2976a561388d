/*
 * Builds a table screen from a handler's rows. CreateHandler fills a TableHandler from JSON, and
 * getFragment lazily makes one TableFragment per handler, kept until resetFragment drops it. The
 * fragment's createContentView picks the row container (a horizontal line when isHorizontal is
 * overridden to true, a three-column grid for the Grid style, otherwise a vertical column) and
 * wraps it in a scroller. initializeContent must run after that: it fills the container with one
 * tappable TextView per row, and returns early while the container is still null.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtil;

import java.util.ArrayList;

/**
 * A table of rows ("list", "table", "plain", "grouped", or "grid" for the grid style), read from
 * its feed ({"items": [rows]}) or given inline in its JSON. Each row opens its own handler.
 */
public class TableHandler extends NavigationHandler {
    /**
     * Column count of the grid style; for example, 7 rows fill lines of 3, 3 and 1.
     */
    private static final int GRID_COLUMNS = 3;

    /**
     * Stays null until rows are read; clearData sets it back to null, and a null list shows an
     * empty table.
     */
    @Expose
    protected ArrayList<TableRow> items;

    /**
     * Set only by the style constructor, so it is null for the no-argument one, which then gets
     * the vertical column unless isHorizontal is true.
     */
    protected DisplayOptions.Style style;

    /**
     * Cached fragment; getFragment returns the same one until resetFragment clears it.
     */
    private TableFragment fragment;

    public TableHandler() {
        super();
    }

    public TableHandler(DisplayOptions.Style style) {
        super();
        this.style = style;
    }

    /** A "list" handler from its JSON: the feed url, and rows given inline, if any. */
    public static NavigationHandler CreateHandler(JsonObject json) {
        // The name and feed url are read from the object first, then the whole object is passed on
        // as text to safeParseJson.
        TableHandler handler = new TableHandler();
        handler.setHandlerName(StringUtil.getJsonString(json, "handler"));
        handler.setFeedUri(StringUtil.getJsonString(json, "url"));
        handler.safeParseJson(json.toString());
        return handler;
    }

    /** True when the rows run side by side in one scrolling line. */
    protected boolean isHorizontal() {
        return false;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new TableFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    @Override
    public void clearData() {
        super.clearData();
        // After this, the next initializeContent empties the container and adds no rows.
        items = null;
    }

    /** Lists the rows as a column, a grid, or a horizontal line; a tap opens the row's handler. */
    public static class TableFragment extends HandlerFragment {
        private ViewGroup rowContainer;

        /**
         * With a null handler, createContentView builds the vertical column and initializeContent
         * returns without adding rows.
         */
        public TableFragment() {
            super();
        }

        /**
         * Lint's ValidFragment check flags fragment constructors that take arguments; it is
         * silenced for this one.
         */
        @SuppressLint("ValidFragment")
        public TableFragment(TableHandler handler) {
            super(handler);
        }

        @Override
        public int getLayoutResourceId() {
            // No layout resource; this fragment builds its views in code in createContentView.
            return 0;
        }

        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
            Context context = inflater.getContext();
            TableHandler table = (TableHandler) handler;
            ViewGroup scroller;
            // The horizontal check comes first, so a carousel with the Grid style still gets a
            // single line.
            if (table != null && table.isHorizontal()) {
                LinearLayout line = new LinearLayout(context);
                line.setOrientation(LinearLayout.HORIZONTAL);
                rowContainer = line;
                scroller = new HorizontalScrollView(context);
            } else if (table != null && table.style == DisplayOptions.Style.Grid) {
                GridLayout grid = new GridLayout(context);
                grid.setColumnCount(GRID_COLUMNS);
                rowContainer = grid;
                scroller = new ScrollView(context);
            } else {
                LinearLayout column = new LinearLayout(context);
                column.setOrientation(LinearLayout.VERTICAL);
                rowContainer = column;
                scroller = new ScrollView(context);
            }
            // The container is kept in rowContainer for initializeContent to fill, while the
            // scroller is returned as the root view.
            scroller.addView(rowContainer);
            return scroller;
        }

        @Override
        public void initializeContent() {
            TableHandler table = (TableHandler) handler;
            if (rowContainer == null || table == null) {
                return;
            }
            // Clearing first keeps a second call from adding each row twice.
            rowContainer.removeAllViews();
            if (table.items != null) {
                // 16 dp in pixels; at density 1.5 this gives 24, at 2.0 it gives 32, and any
                // fraction is cut off by the cast.
                int padding = (int) (16 * getResources().getDisplayMetrics().density);
                for (final TableRow row : table.items) {
                    TextView rowView = new TextView(rowContainer.getContext());
                    rowView.setText(row.getName());
                    rowView.setPadding(padding, padding, padding, padding);
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row itself is navigated to, with the tapped view's context.
                            NavigationHandler.navigate(row, v.getContext());
                        }
                    });
                    rowContainer.addView(rowView);
                }
            }
            // Reached also when there are no rows, so the empty table is still shown.
            showContent();
        }
    }
}
