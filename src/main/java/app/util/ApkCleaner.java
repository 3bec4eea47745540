package app.util;

import java.io.File;
import java.util.Date;

/**
 * Provides static method to remove the temporary APKs from the storage folder
 */
public class ApkCleaner {

    /**
     * Clean old temporary APKs from the storage folder
     * Do not remove the file, when the file is too young (newer than maxAge)
     */
    public static void cleanOldApks(final int maxAgeInSeconds) {
        try {
            Date now = new Date();

            File folder = StorageUtils.getStorageDir();

            // If the folder cannot be listed, the resulting exception is swallowed by the outer
            // catch and nothing is deleted.
            for (final File fileEntry : new File(folder.getAbsolutePath()).listFiles()) {
                if (fileEntry.getName().endsWith("private_file.apk")) {

                    long ageInMilliseconds = now.getTime() - fileEntry.lastModified();
                    // Compared in milliseconds: a maxAgeInSeconds of 60 removes files older than
                    // 60000 ms. The 1000L keeps the product in long.
                    if (ageInMilliseconds > (maxAgeInSeconds * 1000L)) {
                        // Per-file errors are logged so that one failure does not stop the loop.
                        try {
                            boolean deleted = fileEntry.delete();

                            AppLogger.warn("7PK-LFL", "Deleting file " + fileEntry.getAbsolutePath() + " " + ageInMilliseconds + " => " + deleted);
                        } catch(Throwable e) {
                            AppLogger.warn("7PK-LFL", e.getMessage());
                        }
                    }
                }
            }
        }catch (Throwable e){
        }
    }
}
