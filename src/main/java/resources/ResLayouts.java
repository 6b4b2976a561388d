package resources;

import com.lanmetra.thechurchapp.R;

/**
 * Layouts of the handler screens.
 */
public class ResLayouts {
    public static int pdf = R.layout.pdf;
}
