package com.lanmetra.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.util.InstanceRegistry;
import com.lanmetra.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import network.RequestCallback;
import network.RequestOptions;

/**
 * The on-disk cache, in the "local_cache" folder of the app's cache directory: one file per cache
 * key (a feed's cacheFile name, or a URL), holding the bytes last downloaded for it.
 *
 * Each app instance has a LocalCache for its app key that keeps the app's offline assets current:
 * the setup feed's "cache_manifest" {url, hash} names a manifest, {"files": ["url", ...], "feeds":
 * {"cache key": "url", ...}}, whose files are downloaded and stored under their URLs and its feeds
 * under their cache keys (such as "app_shortcuts", which ActionHandler.loadData reads). A manifest
 * is downloaded again only when its hash changes. The stored files are read on the next load (the
 * delegate is not called back then: a re-render would drop the tab a deep link selected).
 */
public class LocalCache {

    private static final String TAG = "LocalCache";
    private static final String DIRECTORY = "local_cache";
    private static final String KEY_FILES = "files";
    private static final String KEY_FEEDS = "feeds";
    private static final String MANIFEST_HASH_KEY_PREFIX = "manifest-hash:";

    private static final Object LOCK = new Object();
    // The caches created in this process, by app key, for the debug info.
    private static final Map<String, LocalCache> caches = new LinkedHashMap<>();

    private final String appKey;
    private volatile AppLoadListener delegate;

    // The manifest download in progress (main thread only).
    private boolean downloading;
    private String downloadingHash;

    /**
     * A later LocalCache for the same app key replaces this one in caches.
     */
    public LocalCache(String appKey) {
        this.appKey = appKey;
        synchronized (caches) {
            caches.put(appKey, this);
        }
    }

    /** The listener told when the cached assets of this app change. */
    public void setDelegate(AppLoadListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Brings the app's assets up to date with the manifest at url whose content hash is hash. Does
     * nothing without a url, when the stored manifest has the same hash, or while the same manifest
     * is being downloaded. A manifest without a hash is downloaded every time.
     */
    public void initializePendingManifest(String url, final String hash) {
        if (url == null || url.isEmpty()) {
            return;
        }
        // Compared with the hash that finish stores, which it writes only after every file
        // succeeded.
        if (hash != null && hash.equals(getManifestHash())) {
            Log.d(TAG, appKey + ": cache manifest " + hash + " is current");
            return;
        }
        // A repeat call for the manifest already being fetched is ignored. A different hash starts
        // a second download alongside the first, and whichever finishes first clears the flag.
        if (downloading && (hash == null ? downloadingHash == null : hash.equals(downloadingHash))) {
            return;
        }
        downloading = true;
        downloadingHash = hash;

        RequestOptions options = new RequestOptions();
        options.noCacheOnFailure = true;
        InstanceRegistry.createRequest(new RequestCallback() {
            @Override
            public void onResponse(byte[] data, int statusCode, Map headers, boolean fromCache, boolean stale) {
                if (NetworkUtil.isErrorCode(statusCode) || data == null) {
                    // A failed manifest counts as one failure, so its hash is not stored and the
                    // next call tries again.
                    finish(hash, 0, 1);
                    return;
                }
                // Keyed by cache key: a file uses its URL as its key, and a feed uses its name. A
                // feed whose name equals a file URL replaces that file.
                Map<String, String> files = new LinkedHashMap<>(); // cache key to url
                try {
                    JSONObject manifest = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    JSONArray array = manifest.optJSONArray(KEY_FILES);
                    for (int i = 0; array != null && i < array.length(); i++) {
                        String file = array.optString(i, null);
                        if (file != null && !file.isEmpty()) {
                            files.put(file, file);
                        }
                    }
                    JSONObject feeds = manifest.optJSONObject(KEY_FEEDS);
                    // A manifest without feeds iterates nothing instead of failing.
                    Iterator<String> keys = feeds != null ? feeds.keys() : Collections.<String>emptyIterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String url = feeds.optString(key, null);
                        if (url != null && !url.isEmpty()) {
                            files.put(key, url);
                        }
                    }
                } catch (Exception e) {
                    // Any parse failure, including data that is not a JSON object, ends the update
                    // as one failure.
                    Log.w(TAG, appKey + ": invalid cache manifest: " + e);
                    finish(hash, 0, 1);
                    return;
                }
                downloadFiles(files, hash);
            }

            @Override
            public void onError(Exception error) {
                Log.w(TAG, appKey + ": cache manifest download failed: " + error);
                finish(hash, 0, 1);
            }
        }).execute(url, null, options);
    }

    /**
     * Downloads each entry under its cache key, then calls finish once with the totals.
     */
    private void downloadFiles(final Map<String, String> files, final String hash) {
        // An empty manifest counts as fully successful, so its hash is stored at once.
        if (files.isEmpty()) {
            finish(hash, 0, 0);
            return;
        }
        // Callbacks arrive on the main thread, one at a time.
        final int[] counts = new int[]{files.size(), 0, 0}; // remaining, stored, failed
        // The shared array lets the anonymous callbacks update the counts.
        for (Map.Entry<String, String> file : files.entrySet()) {
            RequestOptions options = new RequestOptions();
            // The response is stored under the file URL or feed name, which later reads look up.
            options.cacheFile = file.getKey();
            options.noCacheOnFailure = true;
            InstanceRegistry.createRequest(new RequestCallback() {
                @Override
                public void onResponse(byte[] data, int statusCode, Map headers, boolean fromCache, boolean stale) {
                    if (NetworkUtil.isErrorCode(statusCode) || data == null) {
                        counts[2]++;
                    } else {
                        counts[1]++;
                    }
                    done();
                }

                @Override
                public void onError(Exception error) {
                    counts[2]++;
                    done();
                }

                private void done() {
                    // Only the last callback calls finish. With 3 entries and one error it reports
                    // 2 stored and 1 failed.
                    if (--counts[0] == 0) {
                        finish(hash, counts[1], counts[2]);
                    }
                }
            }).execute(file.getValue(), null, options);
        }
    }

    /**
     * Ends the current download and stores the hash only when nothing failed.
     */
    private void finish(String hash, int stored, int failed) {
        // Cleared first so a later call with any hash can start a new download.
        downloading = false;
        downloadingHash = null;
        Log.d(TAG, String.format(Locale.US, "%s: cache manifest %s: %d stored, %d failed", appKey, hash, stored, failed));
        // A manifest with failures is tried again next time.
        if (failed == 0 && hash != null) {
            // The hash is kept as an ordinary cache entry under "manifest-hash:" plus the app key,
            // so emptying the cache directory forces a full refresh.
            storeFile(MANIFEST_HASH_KEY_PREFIX + appKey, hash.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The hash of the last manifest applied without failures, or null when none is stored.
     */
    private String getManifestHash() {
        byte[] data = getCachedFile(MANIFEST_HASH_KEY_PREFIX + appKey);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    // region Files

    private static File getDirectory() {
        Context context = TheChurchApp.getAppContext();
        // Null before the application context exists. Reads then find nothing and writes are
        // dropped.
        return context == null ? null : new File(context.getCacheDir(), DIRECTORY);
    }

    private static File getFile(String key) {
        File directory = getDirectory();
        // Keys are hashed so any URL maps to a fixed-length file name that is valid on disk.
        return (directory == null || key == null) ? null : new File(directory, hashKey(key));
    }

    private static String hashKey(String key) {
        try {
            // SHA-1 gives 20 bytes, written as 40 lowercase hex digits.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte d : digest) {
                // %02x prints a byte as unsigned, so -1 gives "ff" and 10 gives "0a".
                b.append(String.format(Locale.US, "%02x", d));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** The bytes stored under the key, or null when there are none. */
    public static byte[] getCachedFile(String key) {
        // All entry files are accessed under LOCK, so within this process reads and writes never
        // interleave.
        synchronized (LOCK) {
            File file = getFile(key);
            if (file == null || !file.isFile()) {
                return null;
            }
            try (InputStream in = new FileInputStream(file)) {
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                // read may return fewer bytes than asked, so this loops until the array is full or
                // the stream ends.
                for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0; ) {
                    read += n;
                }
                return data;
            } catch (IOException e) {
                Log.w(TAG, "Cannot read cache entry " + key + ": " + e);
                return null;
            }
        }
    }

    /** Stores the bytes under the key, replacing what was there. */
    public static void storeFile(String key, byte[] data) {
        if (key == null || data == null) {
            return;
        }
        synchronized (LOCK) {
            File file = getFile(key);
            if (file == null) {
                return;
            }
            File directory = file.getParentFile();
            // Created on first write; the system may have cleared the cache directory since.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                Log.w(TAG, "Cannot create " + directory);
                return;
            }
            // Written beside the entry and renamed, so a reader never sees half a file.
            File temp = new File(directory, file.getName() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(data);
            } catch (IOException e) {
                Log.w(TAG, "Cannot write cache entry " + key + ": " + e);
                temp.delete();
                return;
            }
            // On failure the temp file is removed and any previous entry is left as it was.
            if (!temp.renameTo(file)) {
                Log.w(TAG, "Cannot store cache entry " + key);
                temp.delete();
            }
        }
    }

    /**
     * The image stored under the key, scaled so its larger side is size pixels (unscaled when size
     * is not positive), or null when there is none or it is not an image.
     */
    public static Bitmap getCachedBitmap(String key, int size) {
        byte[] data = getCachedFile(key);
        if (data == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // A non-positive size, or an image with no width or height, returns the decoded bitmap
        // unscaled.
        if (bitmap == null || size <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return bitmap;
        }
        // For example, 400x200 with size 100 gives scale 0.25 and a 100x50 bitmap. A size larger
        // than the image scales it up.
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // At least 1 pixel: a 1000x1 image at size 100 becomes 100x1, not 100x0.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Adds the cache's entry count and size, and the manifest hash of each app, to the debug info. */
    public static void debugAppendCacheData(List<Pair<String, String>> pairs) {
        int count = 0;
        long size = 0;
        // Holding LOCK means no temp file is mid-write while counting. The stored manifest hashes
        // count as entries too.
        synchronized (LOCK) {
            File directory = getDirectory();
            File[] files = directory == null ? null : directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        count++;
                        size += file.length();
                    }
                }
            }
        }
        pairs.add(Pair.create("cache entries", String.valueOf(count)));
        pairs.add(Pair.create("cache size", size + " bytes"));
        List<LocalCache> known;
        synchronized (caches) {
            // Copied under the caches lock and read outside it, so getManifestHash takes LOCK
            // without holding both locks.
            known = new ArrayList<>(caches.values());
        }
        for (LocalCache cache : known) {
            String hash = cache.getManifestHash();
            pairs.add(Pair.create("cache manifest " + cache.appKey, hash != null ? hash : "none"));
        }
    }

    // endregion
}
