/*
 * Stand-in for the MDM client app, which is another app and is not rebuilt here. Installed as
 * com.norvivel.mdm.android.client (versionCode 50801), it answers each kiosk REQUEST broadcast in
 * the same process: receiveConfiguration with "success:" and the config file's text (or
 * "error:" when the file can't be read), executeJson:... by recording and printing the command
 * and answering "success".
 */
package com.norvivel.android.mdm.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.ReceiverRegistrar;

import static org.robolectric.Shadows.shadowOf;

public class MdmClientStandIn extends BroadcastReceiver {
    public static final String PACKAGE = "com.norvivel.mdm.android.client";
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public String configPath;

    public MdmClientStandIn(String configPath) {
        this.configPath = configPath;
    }

    public void install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 50801;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.nonLocalizedLabel = "MDM client";
        shadowOf(context.getPackageManager()).installPackage(info);
        ReceiverRegistrar.register(context, this, new IntentFilter("com.norvivel.android.mdm.integration.kiosk.REQUEST"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String request = intent.getStringExtra("request");
        String response;
        if (request.equals("receiveConfiguration")) {
            try {
                response = "success:" + new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8);
            } catch (IOException e) {
                response = "error:" + e;
            }
        } else if (request.startsWith("executeJson:")) {
            String command = request.substring("executeJson:".length());
            commands.add(command);
            System.out.println("MDM client got command: " + command);
            response = "success";
        } else {
            response = "error:unknown request";
        }
        context.sendBroadcast(new Intent("com.norvivel.android.mdm.integration.kiosk.RESPONSE")
                .putExtra("request", request).putExtra("response", response));
    }
}
