/*
 * Returns the given File unchanged, so the caller gets back the same instance it passed, null
 * included.
 */
package app.util;

import java.io.File;

public class FileIdentity {
    public static File identity(File file) {
        return file;
    }
}
