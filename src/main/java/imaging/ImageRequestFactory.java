package imaging;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Builds image requests for URLs.
 */
public class ImageRequestFactory {

    public static RequestBuilder<Drawable> load(String url, RequestManager requestManager) {
        return requestManager.load(url);
    }
}
