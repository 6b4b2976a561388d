package com.lanmetra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.ArrayList;

import diagnostics.Diagnostics;

/**
 * One-time, process-wide initialisation of the app: crash diagnostics and this installation's id
 * (which requests send as "suiid"). Safe to call from every entry screen; only the first call does
 * the work.
 */
public class AppInitializer {

    /**
     * Read and written only inside start(), under the class lock.
     */
    private static boolean started = false;

    public static synchronized void start() {
        if (started) {
            return;
        }
        Context context = TheChurchApp.getAppContext();
        Diagnostics.init(context);
        ActiveInstanceHelper.getSuiid();
        // Set only after both calls return, so if one of them throws, a later call runs the whole
        // initialisation again.
        started = true;
        Logger.log("AppInitializer", "App initialized");
    }

    /** Told when an image requested with loadImage has loaded or failed; no view is involved. */
    public interface ImageCallback {
        void onImageLoaded(ImageView imageView, boolean isAlreadyLoaded);

        void onImageFailed(ImageView imageView);
    }

    /**
     * Loads the image at url (a web address or a local path) as a bitmap, adds it to out and tells
     * the callback, on the main thread. Without useCache the memory cache is skipped.
     */
    public static void loadImage(final ArrayList out, String url, boolean useCache, final ImageCallback callback) {
        // Bound to the application context rather than a screen, so the load is not cancelled when
        // an activity stops.
        RequestBuilder<Bitmap> request = Glide.with(TheChurchApp.getAppContext()).asBitmap().load(url)
                .skipMemoryCache(!useCache);
        request.into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // out is filled on the main thread, where Glide delivers results; read it there.
                out.add(resource);
                // No view is involved, so the callback always gets a null view and isAlreadyLoaded
                // false.
                callback.onImageLoaded(null, false);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                callback.onImageFailed(null);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }
}
