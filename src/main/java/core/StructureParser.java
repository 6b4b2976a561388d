/*
 * Parses the XML string with a pull parser, building one NavigationItem per item tag and adding
 * image tags nested in the open item to that item's ImageSet. The item being filled is shared
 * between the start-tag and end-tag branches, so an image tag outside an item is ignored. The
 * finished list replaces the structure's items in one call at the end.
 */
package core;

import android.util.Xml;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an XML app structure into an ApplicationStructure's navigation items:
 * <pre>
 * &lt;structure&gt;
 *   &lt;item title="Home" handler="list" url="https://..."&gt;
 *     &lt;image url="https://..." width="96" style="icon_circle"/&gt;
 *   &lt;/item&gt;
 * &lt;/structure&gt;
 * </pre>
 * Each item becomes a NavigationItem whose handler is created from its handler name and url.
 */
public class StructureParser {

    public void parse(String xml, ApplicationStructure structure) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));

        List<NavigationItem> items = new ArrayList<>();
        NavigationItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if ("item".equals(parser.getName())) {
                    item = new NavigationItem();
                    item.title = parser.getAttributeValue(null, "title");
                    item.navigationHandler = NavigationHandler.CreateHandler(
                            parser.getAttributeValue(null, "handler"), parser.getAttributeValue(null, "url"));
                    // The item is listed as soon as its tag opens, so images read later still
                    // reach the listed object.
                    items.add(item);
                } else if ("image".equals(parser.getName()) && item != null) {
                    if (item.images == null) {
                        item.images = new ImageSet();
                    }
                    // A missing width becomes 0; a non-numeric one throws NumberFormatException
                    // out of parse.
                    String width = parser.getAttributeValue(null, "width");
                    item.images.addItem(new URL(parser.getAttributeValue(null, "url")),
                            width != null ? Integer.parseInt(width) : 0, parser.getAttributeValue(null, "style"));
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                // Clearing the item stops a later image tag from attaching to a closed item.
                item = null;
            }
        }
        // Reached only when the whole document parsed, so any exception leaves the earlier items
        // in place.
        structure.setNavigationItems(items);
    }
}
