/*
 * Copies files by streaming their bytes through a 1 KB buffer; copyFile opens both files and
 * passes them to copyStreams, which closes both streams whether or not copying fails.
 */
package org.bitbucket.selmezo.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KLFileUtils {

    static KLLogger logger = new KLLogger(KLFileUtils.class);

    /**
     * Copy file from one place to another.
     *
     * @param source
     * @param target
     * @throws IOException
     */
    public static void copyFile(File source, File target) throws IOException {
        logger.verbose("Copying file %s to %s...", source, target);
        InputStream input = new FileInputStream(source);
        OutputStream output;
        try {
            // If the target can't be opened, the already opened input is closed before the
            // exception is rethrown; after this, copyStreams takes over closing both streams.
            output = new FileOutputStream(target);
        } catch (IOException e) {
            input.close();
            throw e;
        }
        copyStreams(input, output);
    }

    /**
     * Copy input stream to output stream.
     *
     * @param input
     * @param output
     * @throws IOException
     */
    public static void copyStreams(InputStream input,
                                   OutputStream output) throws IOException {

        byte[] buf = new byte[1024];
        int len;
        try {
            // read returns -1 at end of stream, and the loop stops on any count that isn't
            // positive.
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
        } finally {
            // The nested finally closes the output even when closing the input throws.
            try {
                input.close();
            } finally {
                output.close();
            }
        }
    }
}
