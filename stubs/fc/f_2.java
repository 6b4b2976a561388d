// Stand-in for ExoPlayer's DefaultTrackSelector (renamed fc.f_2), its Parameters (f_2.d_2) and
// their builder (f_2.e_2): it keeps the preferred text language for the player.
package fc;

import android.content.Context;

public class f_2 {
    private d_2 parameters = new d_2(null);

    public f_2(Context context, a_2.b_2 trackSelectionFactory) {
    }

    /** A builder starting from the current parameters. */
    public e_2 o() {
        return new e_2(parameters.preferredTextLanguage);
    }

    /** Replaces the parameters. */
    public void M(d_2 parameters) {
        this.parameters = parameters;
    }

    public static class d_2 {
        public final String preferredTextLanguage;

        d_2(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
        }
    }

    public static class e_2 {
        private String preferredTextLanguage;

        e_2(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
        }

        /** Sets the preferred text (caption) language. */
        public e_2 j(String language) {
            preferredTextLanguage = language;
            return this;
        }

        public d_2 a() {
            return new d_2(preferredTextLanguage);
        }
    }
}
