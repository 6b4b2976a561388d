/*
 * Converts playlist items between their stored forms and moves old downloaded files into current
 * storage. Legacy XML is split into audioTrack elements, and each element is parsed on its own
 * with android.sax listeners. JSON goes through a Gson builder that reads and writes only @Expose
 * fields and uses the project's type adapter factories; only reading adds the legacy factory. The
 * legacy-file helpers search the old external-storage folders by file name, move any match into
 * media storage, and save the library after each successful move. Failures are logged and returned
 * as null, an empty list or an empty string rather than thrown.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.os.Environment;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaFormat;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapters;
import com.lanmetra.thechurchapp.handlers.common.LegacyTypeAdapters;
import com.lanmetra.thechurchapp.handlers.common.ModelTypeAdapters;
import com.lanmetra.thechurchapp.handlers.common.NestedTypeAdapters;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState;
import com.lanmetra.util.PathUtil;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.XmlUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import storage.MediaStorage;

public class PlaylistUtil {
    public static final String SERIALIZED_ROOT_ELEMENT = "audioTrack";
    private static final String TAG = "PlaylistUtil";

    /**
     * Order matters: the two lists are equal only if each pair at the same index matches. For
     * example, [A, B] against [B, A] is false unless A matches B. The same reference, including
     * two nulls, is true.
     */
    public static boolean comparePlaylist(List<PlaylistItem> list, List<PlaylistItem> list2) {
        if (list == list2) {
            return true;
        }
        if (list == null || list2 == null || list.size() != list2.size()) {
            return false;
        }
        boolean mismatch = false;
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).matches(list2.get(i))) {
                mismatch = true;
                break;
            }
        }
        return !mismatch;
    }

    /**
     * Finds every audioTrack element at any depth and turns each one back into a string to parse
     * it separately. Items that fail to parse are dropped, so the result can hold fewer items than
     * there are elements. A document that fails to parse gives an empty list, never null.
     */
    public static ArrayList<PlaylistItem> deserializePlaylistFromLegacyXML(String xml) {
        ArrayList<PlaylistItem> items = new ArrayList<>();
        Document documentFromXml = getDocumentFromXml(xml);
        if (documentFromXml == null) {
            Log.d(TAG, "There are no audio items to deserialize");
        } else {
            NodeList elementsByTagName = documentFromXml.getElementsByTagName(SERIALIZED_ROOT_ELEMENT);
            for (int i = 0; i < elementsByTagName.getLength(); i++) {
                PlaylistItem item = deserializePlaylistItemFromLegacyXML(XmlUtil.nodeToString(elementsByTagName.item(i)));
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    private static PlaylistItem deserializePlaylistItemFromLegacyXML(String itemXml) {
        if (!StringUtil.isNotEmpty(itemXml)) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Adds a UTF-8 declaration in front of the item markup so that Xml.parse gets a whole
        // document.
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append(itemXml);
        String xml = builder.toString();
        final PlaylistItem item = new PlaylistItem();
        // Collects alternativeRow texts while parsing; they are only assigned to the item once the
        // parse succeeds.
        final ArrayList extraSubtitles = new ArrayList();
        RootElement rootElement = new RootElement(SERIALIZED_ROOT_ELEMENT);
        // requireChild makes android.sax throw when alternativeRows is absent, so an item without
        // that element fails and comes back as null.
        Element alternativeRows = rootElement.requireChild("alternativeRows");
        // Each listener runs at the end of its matching child element, gets that element's text
        // and URL-decodes it before storing it.
        rootElement.getChild("appTitle").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                item.appTitle = URLDecoder.decode(str);
            }
        });
        rootElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                item.title = URLDecoder.decode(str);
            }
        });
        rootElement.getChild("artist").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                item.subtitle = URLDecoder.decode(str);
            }
        });
        rootElement.getChild("albumArtUrl").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                // Errors are swallowed here so that a bad art URL leaves the rest of the item
                // intact.
                try {
                    // Called before every media.get(0) access in these listeners.
                    item.ensureMediaSetHasAtLeastOneItem();
                    if (item.media.get(0).images == null) {
                        item.media.get(0).images = new ImageSet();
                    }
                    item.media.get(0).images.addItem(StringUtil.toValidUrl(PlaylistUtil.TAG, URLDecoder.decode(str)), 0, null);
                } catch (Exception ignored) {
                }
            }
        });
        rootElement.getChild("albumArtFilePath").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                item.ensureMediaSetHasAtLeastOneItem();
                item.media.get(0).imageDownloadPath = StringUtil.toValidPath(PlaylistUtil.TAG, URLDecoder.decode(str));
            }
        });
        // Like the art URL, a failed audio URL is ignored instead of failing the item.
        rootElement.getChild("audioUrl").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                try {
                    item.ensureMediaSetHasAtLeastOneItem();
                    item.media.get(0).url = StringUtil.toValidUrl(PlaylistUtil.TAG, URLDecoder.decode(str));
                    item.media.get(0).format = MediaFormat.AUDIO;
                } catch (Exception ignored) {
                }
            }
        });
        rootElement.getChild("downloadedFilePath").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                item.downloadedFilePath = URLDecoder.decode(str);
            }
        });
        rootElement.getChild("date").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                // The text is epoch milliseconds, and empty text gives a null date. Non-numeric
                // text throws NumberFormatException out of the parse, so the whole item becomes
                // null.
                item.date = StringUtil.isNotEmpty(str) ? new Date(new Long(URLDecoder.decode(str)).longValue()) : null;
            }
        });
        rootElement.getChild("duration").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                item.ensureMediaSetHasAtLeastOneItem();
                // Non-numeric text here, or in lastPlayedPosition below, also ends the parse and
                // drops the item.
                item.media.get(0).duration = new Double(URLDecoder.decode(str));
            }
        });
        rootElement.getChild("lastPlayedPosition").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                item.lastPlayedPosition = new Integer(URLDecoder.decode(str));
            }
        });
        rootElement.getChild("downloadable").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                item.ensureMediaSetHasAtLeastOneItem();
                item.media.get(0).downloadable = Boolean.parseBoolean(URLDecoder.decode(str));
            }
        });
        rootElement.getChild("downloadState").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                // An unknown state name makes valueOf throw, so the item is dropped.
                item.downloadState = DownloadState.valueOf(URLDecoder.decode(str));
            }
        });
        rootElement.getChild("playTrackingData").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                // Unlike the other fields, this text goes to PlayTrackingData.fromJson without
                // URL-decoding.
                item.playTrackingData = PlayTrackingData.fromJson(str);
            }
        });
        rootElement.getChild("sapId").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                item.ensureMediaSetHasAtLeastOneItem();
                item.media.get(0).sapId = URLDecoder.decode(str);
            }
        });
        alternativeRows.getChild("alternativeRow").setEndTextElementListener(new EndTextElementListener() {
            public void end(String str) {
                extraSubtitles.add(URLDecoder.decode(str));
            }
        });
        try {
            Xml.parse(xml, rootElement.getContentHandler());
            item.extraSubtitles = extraSubtitles;
            // a known downloaded file means the download finished
            if (item.downloadState == DownloadState.UNKNOWN && StringUtil.isNotEmpty(item.downloadedFilePath)) {
                item.downloadState = DownloadState.DOWNLOAD_COMPLETE;
            }
            return item;
        } catch (Exception e) {
            Log.d(TAG, "Deserialize Error: " + e);
            return null;
        }
    }

    /**
     * Returns null when parsing fails, which the caller reports as having no items.
     */
    private static Document getDocumentFromXml(String xml) {
        Document document;
        try {
            document = XmlUtil.parseDocument(xml);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            document = null;
        }
        return document;
    }

    /**
     * A new builder is made on each call, so playlistFromJson can add its legacy factory without
     * affecting playlistToJson. The InstanceCreator gives Gson a plain ArrayList to fill for the
     * playlist type.
     */
    public static GsonBuilder getGsonBuilderForPlaylist() {
        Type type = new TypeToken<ArrayList<PlaylistItem>>() {
        }.getType();
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(type, new InstanceCreator<ArrayList<PlaylistItem>>() {
            public ArrayList<PlaylistItem> createInstance(Type type) {
                return new ArrayList<>();
            }
        }).registerTypeAdapterFactory(HandlerTypeAdapters.FACTORY).registerTypeAdapterFactory(ModelTypeAdapters.FACTORY).registerTypeAdapterFactory(NestedTypeAdapters.FACTORY);
    }

    /**
     * Lists the root folder first, then its ChurchMedia subfolder, each only if it exists.
     * getLegacyFilePath searches them in that order, so a match in the root wins.
     */
    public static List<File> getLegacyDirectories() {
        ArrayList directories = new ArrayList();
        File legacyDirectoryRoot = getLegacyDirectoryRoot();
        if (legacyDirectoryRoot != null) {
            directories.add(legacyDirectoryRoot);
        }
        File legacyDirectoryWithFriendlyName = getLegacyDirectoryWithFriendlyName();
        if (legacyDirectoryWithFriendlyName != null) {
            directories.add(legacyDirectoryWithFriendlyName);
        }
        return directories;
    }

    private static File getLegacyDirectoryRoot() {
        // replaceAll keeps the simple class name, giving
        // "/Android/data/lanmetra/media/PlaylistItem/". Renaming PlaylistItem changes this path.
        String path = String.format("%s%s/", "/Android/data/lanmetra/media/", PlaylistItem.class.getName().replaceAll(".*\\.", ""));
        File file = new File(Environment.getExternalStorageDirectory(), path);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * Returns the ChurchMedia folder inside the legacy root only if it exists on disk, otherwise
     * null.
     */
    public static File getLegacyDirectoryWithFriendlyName() {
        File file = new File(getLegacyDirectoryRoot(), "ChurchMedia");
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * Only the last part of the stored path is used. For example, "/x/y/sermon.mp3" gives
     * "sermon.mp3", which is tried as "<root>/sermon.mp3" and then as
     * "<root>/ChurchMedia/sermon.mp3". The first file that exists is returned. A null path or an
     * empty name gives null.
     */
    private static String getLegacyFilePath(String path) {
        String name = path != null ? new File(path).getName() : null;
        if (StringUtil.isEmpty(name)) {
            return null;
        }
        for (File directory : getLegacyDirectories()) {
            String candidatePath = String.format("%s/%s", directory.getAbsolutePath(), name);
            if (PathUtil.fileExists(candidatePath)) {
                return candidatePath;
            }
        }
        return null;
    }

    /**
     * True if either the downloaded audio file or the downloaded image is still in a legacy
     * folder.
     */
    public static boolean hasLegacyFilePaths(PlaylistItem playlistItem) {
        return getLegacyFilePath(playlistItem.downloadedFilePath) != null || getLegacyFilePath(playlistItem.getAudioMediaItemImageDownloadPath()) != null;
    }

    /**
     * Both files go to the "AudioTrack" media storage directory. A path is updated, and the
     * library saved, only when moveFile returns a new path, so the state can be saved twice. The
     * image path is changed only when an audio media item exists.
     */
    public static void migrateLegacyFilePaths(PlaylistItem playlistItem) {
        String targetDirectory = MediaStorage.getDirectoryPath("AudioTrack");
        String legacyFilePath = getLegacyFilePath(playlistItem.downloadedFilePath);
        if (legacyFilePath != null) {
            String movedPath = PathUtil.moveFile(legacyFilePath, targetDirectory);
            if (movedPath != null) {
                playlistItem.downloadedFilePath = movedPath;
                PlaylistLibrary.saveState();
            }
        }
        String legacyImagePath = getLegacyFilePath(playlistItem.getAudioMediaItemImageDownloadPath());
        if (legacyImagePath != null) {
            String movedImagePath = PathUtil.moveFile(legacyImagePath, targetDirectory);
            if (movedImagePath != null && playlistItem.getAudioMediaItem() != null) {
                playlistItem.getAudioMediaItem().imageDownloadPath = movedImagePath;
                PlaylistLibrary.saveState();
            }
        }
    }

    public static ArrayList<PlaylistItem> playlistFromJson(String json) {
        Type type = new TypeToken<ArrayList<PlaylistItem>>() {
        }.getType();
        try {
            // The legacy factory is added only for reading. Any failure returns null, which
            // callers can tell apart from an empty playlist.
            return getGsonBuilderForPlaylist().registerTypeAdapterFactory(LegacyTypeAdapters.FACTORY).create().fromJson(json, type);
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.toString());
            return null;
        }
    }

    /**
     * Writing never returns null: a null Gson result or an exception both become an empty string.
     */
    public static String playlistToJson(List<PlaylistItem> list) {
        GsonBuilder builder = getGsonBuilderForPlaylist();

        String json;
        try {
            json = builder.create().toJson(list);
            if (json == null) {
                json = "";
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.toString());
            json = "";
        }
        return json;
    }
}
