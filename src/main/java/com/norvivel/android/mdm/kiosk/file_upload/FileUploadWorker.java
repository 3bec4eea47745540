/*
 * Runs as a WorkManager background job that uploads the app's log file. It parses the JSON string
 * stored under "json" in the worker's input data and takes the server URL, identifiers and
 * credentials from it. These go to FileUploader together with the log file's absolute path. The
 * job reports success once upload() returns and failure when an exception is thrown, which
 * WorkManager treats as final and does not retry.
 */
package com.norvivel.android.mdm.kiosk.file_upload;

import common.AppLog;
import common.JsonUtil;
import upload.FileUploader;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

import org.json.JSONObject;

public class FileUploadWorker extends Worker {
    public FileUploadWorker(
            Context context,
            WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        String data = getInputData().getString("json");
        JSONObject o =
                JsonUtil.parse(data);
        // Only the keys are logged; the payload carries credentials
        AppLog.debug(
                "7PK-FUW",
                "data:" + (o == null ? null : o.names()));
        try {
            // An exception while locating the log file also lands in the catch and yields failure.
            File file = AppLog.getLogFile();
            String pathToLogFile = file.getAbsolutePath();
            AppLog.debug(
                    "7PK-FUW",
                    "background job:" +
                            pathToLogFile);

            FileUploader fileUploader = new FileUploader(
                    pathToLogFile,
                    JsonUtil.getString(o, "serverURL"),
                    JsonUtil.getString(o, "fcid"),
                    JsonUtil.getString(o, "imei"),
                    JsonUtil.getString(o, "originalFile"),
                    JsonUtil.getString(o, "auth"),
                    JsonUtil.getString(o, "pwd")
            );
            fileUploader.upload();
            // Success is returned only after upload() has finished without throwing.
            return Result.success();
        } catch (Exception e) {
            Log.d("7PK-FUW", "File Upload Failed: "
                    + e.getMessage());
            return Result.failure();
        }
    }
}
