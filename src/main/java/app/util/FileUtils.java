/*
 * Builds directory paths one level at a time and writes a string to a file after creating its
 * parent folders. writeFile calls createParentFolders, which calls createFolder. Each layer wraps
 * failures in a plain Exception with its own message prefix.
 */
package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class FileUtils {

    /**
     * shouldFail only matters when the path already exists: true raises an error, and false
     * returns quietly.
     */
    public static void createFolder(String folder, boolean shouldFail) throws Exception {
        if (!folder.endsWith("/")) {
            folder += "/";
        }
        try {
            if ( new File(folder).exists() )
            {
                if ( shouldFail )
                throw new Exception("Folder already exist = '" + folder + "'");
            }
            else
            {
                StringBuilder builder = new StringBuilder();

                // Calls mkdir at each slash in turn. For example, "a/b/c" becomes "a/b/c/", and
                // the loop creates "a/", "a/b/" and "a/b/c/", skipping any that already exist.
                for ( int i = 0; i < folder.length(); i ++ )
                {
                    builder.append(folder.charAt(i));
                    if ( folder.charAt(i) == '/' )
                    {
                        File f = new File(builder.toString());
                        if ( !f.exists() )
                        {
                            if (!f.mkdir())
                            {
                                throw new Exception("Folder '" + f.getAbsolutePath() + "' wasn't created!");
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            // This also wraps the shouldFail error, so callers see "Failed to create folder =
            // Folder already exist = ...".
            throw new Exception("Failed to create folder = " + e.getMessage());
        }
    }

    public static void createParentFolders(String filename) throws Exception {
        File output = new File(filename);
        // Folder creation is skipped when the file already exists, since its parents must then
        // exist.
        if (!output.exists()) {
            createFolder(output.getParent(), false);
        }
    }

    public static void writeFile(String filename, String buffer) throws Exception {
        createParentFolders(filename);

        OutputStreamWriter owriter = null;
        FileOutputStream outputStream = null;

        try {
            // FileOutputStream truncates an existing file, so the buffer replaces its contents.
            outputStream = new FileOutputStream(filename);
        } catch (Exception e) {
            throw new Exception("Failed to create file '" + filename + "' reason = " + e.getMessage());
        }

        try {
            owriter = new OutputStreamWriter(outputStream);
            owriter.write(buffer);
            owriter.flush();
            outputStream.close();
        } catch (Exception e) {
            throw new Exception("Failed to create file '" + filename + "' reason = " + e.getMessage());
        } finally {
            // The finally block closes both streams even after a failed write.
            if (owriter != null) {
                owriter.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }
}
