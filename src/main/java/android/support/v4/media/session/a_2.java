package android.support.v4.media.session;

import java.io.Closeable;
import java.io.IOException;

public final class a_2 {
    private a_2() {
    }

    /** Closes closeable; when cause is given, a failure while closing is added to it instead of thrown. */
    public static void l(Closeable closeable, Throwable cause) throws IOException {
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
