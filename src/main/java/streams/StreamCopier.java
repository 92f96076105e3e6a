package streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier {
    private StreamCopier() {
    }

    /** Copies all of in to out, bufferSize bytes at a time; answers the number of bytes copied. */
    public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long copied = 0;
        for (int read; (read = in.read(buffer)) >= 0; copied += read) {
            out.write(buffer, 0, read);
        }
        return copied;
    }
}
