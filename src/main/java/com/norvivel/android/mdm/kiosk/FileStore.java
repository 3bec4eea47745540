/*
 * Keeps small text values in the app's private file storage, one file per name. readFile returns
 * the first line, trimmed, or null when the file is missing, empty or unreadable. writeFile
 * replaces the file with the string's bytes in the platform default charset. Both methods log
 * failures instead of throwing.
 */
package com.norvivel.android.mdm.kiosk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.util.AppLogger;

class FileStore {
    public static String readFile(Context context, String name) {
        InputStream fis = null;
        try {
            fis = context.openFileInput(name);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr, 8192);
            String line = bufferedReader.readLine();
            fis.close();
            // For an empty file readLine returns null and trim throws, so the catch turns an empty
            // file into a null result.
            return line.trim();
        } catch (Exception e) {
            AppLogger.warn("7PK-MA", "loadString:" + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    AppLogger.warn("7PK",e.getMessage());
                }
            }
        }
        return null;
    }

    public static void writeFile(Context context, String name, String data) {
        // MODE_PRIVATE truncates any existing file, so each write replaces the whole stored value.
        try (FileOutputStream fo = context.openFileOutput(name,
                    Context.MODE_PRIVATE)) {
            fo.write(data.getBytes());
        } catch (Exception e) {
            AppLogger.warn("7PK-MA", "save:" + e.getMessage());
        }
    }

}
