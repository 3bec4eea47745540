/*
 * Parses the "request" extra as JSON and answers command "updateConfiguration" by broadcasting a
 * REQUEST intent whose command extra is "update-conf". Other commands are logged as invalid, and a
 * request without an extra is ignored.
 */
package com.norvivel.android.mdm.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import app.util.AppLogger;

public class OnClientReceiver extends BroadcastReceiver {

    private void sendConfigUpdateRequest(Context context) {
        AppLogger.info("7PK-OCR", "Sending message");

        context.sendBroadcast(new Intent("com.norvivel.android.mdm.integration.client.REQUEST").putExtra("command", "update-conf"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Bundle extras = intent.getExtras();

            // Missing extras, unparsable JSON or a request with no command throw inside this try
            // and end in the error log instead of crashing the receiver.
            String contents = extras.getString("request");
            if (contents != null) {
                JSONObject object = new JSONObject(contents);
                if (object.opt("command").equals("updateConfiguration")) {
                    sendConfigUpdateRequest(context);
                } else {
                    AppLogger.warn("7PK-OCR", "invalid command:" + contents);
                }
            }
        } catch (Throwable th) {
            AppLogger.errorWithThrowable("7PK-OCR", th.getMessage(), th);
        }
    }
}
