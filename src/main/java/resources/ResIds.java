package resources;

import com.lanmetra.thechurchapp.R;

/**
 * View ids of the PDF screen.
 */
public class ResIds {
    public static int pdf_downloading = R.id.pdf_downloading;
    public static int pdf_launch = R.id.pdf_launch;
}
