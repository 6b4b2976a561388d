package resources;

import com.lanmetra.thechurchapp.R;

/**
 * Error messages shown when navigation to a handler fails.
 */
public class ResStrings {
    public static int error_content_is_unavailable = R.string.error_content_is_unavailable;
    public static int error_handler_content = R.string.error_handler_content;
    public static int error_cannot_handle_pdf = R.string.error_cannot_handle_pdf;
}
