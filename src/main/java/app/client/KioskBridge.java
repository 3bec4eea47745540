/*
 * Sends text requests by broadcast to the first installed client package that meets a minimum
 * version, then matches each reply to its request by the request text. sendRequest adds a
 * PendingRequest to a shared list, broadcasts it and starts a thread that enforces a timeout.
 * completeRequest is reached either from the response receiver or from that thread. It removes the
 * matching entry, marks it done and dispatches the response by its prefix. registerReceiver must
 * run before any reply can arrive. The list is locked because broadcast callbacks and timeout
 * threads both change it.
 */
package app.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

import org.json.JSONObject;

import app.util.ReceiverRegistrar;
import app.util.AppLogger;

public class KioskBridge
{
    private BroadcastReceiver responseReceiver;
    private final ArrayList<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();

    private final Context context;

    public KioskBridge(Context context)
    {
        this.context = context;
    }

    /**
     * Checks the packages in array order on every send and returns the first one whose installed
     * versionCode is at least 50801. It returns null when none qualifies.
     */
    private String findKioskPackage(){
        String[] kioskPackages = {
                "com.norvivel.mdm.android.client",
                "com.telenor.mdm.android.client",
                "com.ikarus.mdm.android.client",
                "com.o2omdm.mdm.android.client",
                "com.blueconnect.mdm.android.client",
                "com.norvivel.android.mdm.safeclient",
                "com.norvivel.android.mdm.htcclient",
                "com.norvivel.android.mdm.safeclient",
        };
        int minVersion = 50801;

        for(int i = 0; i < kioskPackages.length; i++){
            String packageName = kioskPackages[i];
            if ( PackageChecker.isPackageVersionAtLeast(minVersion, packageName, context) ) {
                AppLogger.info("7PK", "found as:" + packageName );
                return packageName;
            }
        }
        return null;
    }

    /**
     * The prefixes are tested in this order, so "success:" wins over "success". For example,
     * "error:busy" calls onFailure("busy"), "success:42" calls onSuccess("42"), "successful" calls
     * onSuccess(null), and "ok" calls onFailure("Invalid library response"). A null response
     * throws inside the try, so it is only logged and neither callback runs.
     */
    private void handleResponse(PendingRequest request, String response)
    {
        try
        {
            String errorMessage;

            if ( response.startsWith("error:") )
            {
                errorMessage = response.substring(6);
            }
            else if ( response.startsWith("success:") )
            {
                request.onSuccess(response.substring(8));
                return;
            }
            else if ( response.startsWith("success") )
            {
                request.onSuccess(null);
                return;
            }
            else
            {
                errorMessage = "Invalid library response";
            }

            request.onFailure(errorMessage);
        }
        catch (Throwable e)
        {
            AppLogger.errorWithThrowable("7PK", e.getMessage(), e);
        }
    }

    /**
     * Takes the first queued request whose text equals requestAsked, ignoring case. Two pending
     * requests with the same text are therefore completed in queue order. The entry is removed
     * under the lock, so only one of the receiver and the timeout thread gets it; the other finds
     * nothing and does nothing. A null requestAsked matches no entry.
     */
    private void completeRequest(String requestAsked, String response)
    {
        PendingRequest request = null;

        synchronized(pendingRequests)
        {
            for ( int i = 0; i < pendingRequests.size(); i ++ )
            {
                PendingRequest anotherRequest = pendingRequests.get(i);
                if ( anotherRequest.getRequest().equalsIgnoreCase(requestAsked) )
                {
                    pendingRequests.remove(i);
                    request = anotherRequest;
                    break;
                }
            }
        }

        if (request != null ) {
            // Marking the request done before the callbacks lets the timeout thread exit at its
            // next poll.
            request.setDone(true);
            handleResponse(request, response);
        }
    }

    /**
     * The request is queued before the broadcast, so a fast reply can already find it.
     */
    private void sendRequest(final PendingRequest request)
    {
        String kiosk = findKioskPackage();
        System.out.println("====================================");
        AppLogger.warn("7PK", "sending command");
        Intent jsonIntent = new Intent();
        jsonIntent.setAction("com.norvivel.android.mdm.integration.kiosk.REQUEST");
        jsonIntent.setPackage(kiosk);
        jsonIntent.putExtra("request", request.getRequest());
        synchronized(pendingRequests)
        {
            pendingRequests.add(request);
        }
        // Sent only to a supported client; without one the request times out.
        if ( kiosk != null )
        {
            context.sendBroadcast(jsonIntent);
        }

        // Timeout
        Thread timeOut = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // Polls every 100 ms. If 16000 ms pass without the request being done, it
                    // completes the request with "error:timeout", which reaches onFailure as
                    // "timeout".
                    long now = System.currentTimeMillis();
                    long end = now + 16000;

                    while (true)
                    {
                        sleep(100);
                        if (request.isDone())
                        {
                            return;
                        }
                        now = System.currentTimeMillis();
                        if (now > end)
                        {
                            AppLogger.warn("7PK", "timeout!!!");
                            completeRequest(request.getRequest(), "error:timeout");
                            break;
                        }
                    }

                }
                catch (InterruptedException e)
                {
                    AppLogger.warn("7PK", e.getMessage());
                }
            }
        };

        timeOut.start();
    }

    /**
     * The reply is matched against this exact text, ignoring case.
     */
    public void requestConfiguration(PendingRequest request)
    {
        request.setRequest("receiveConfiguration");
        sendRequest(request);
    }
    public void sendJson(JSONObject json, PendingRequest request)
    {
        // The whole JSON text becomes part of the request key, so the reply must carry the same
        // string back.
        request.setRequest("executeJson:" + json.toString());
        sendRequest(request);
    }

    public void registerReceiver()
    {
        // Only the first call creates and registers a receiver. Later calls only log while one is
        // held.
        if (responseReceiver == null)
        {
            AppLogger.info("7PK", "registering...");
            responseReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String response = intent.getStringExtra("response");
                    String requestAsked = intent.getStringExtra("request");

                    AppLogger.info("7PK", "request=" + requestAsked + ",response=" + response);
                    completeRequest(requestAsked, response);
                }
            };

            IntentFilter filter = new IntentFilter("com.norvivel.android.mdm.integration.kiosk.RESPONSE");
            ReceiverRegistrar.register(context, responseReceiver, filter);
            AppLogger.info("7PK", "receiver registered");
        }
        else
        {
            AppLogger.warn("7PK", "service not started");
        }
    }

    /**
     * Clears responseReceiver only when unregistering succeeds or the "Receiver not registered"
     * error is swallowed. Any other IllegalArgumentException is rethrown and leaves the field set.
     */
    public void unregisterReceiver()
    {
        if ( responseReceiver == null ) {
            AppLogger.warn("7PK", "service not started");
        }
        else
        {
            try {
                AppLogger.warn("7PK", "unregistering service");
                context.unregisterReceiver(responseReceiver);
            }
            catch(IllegalArgumentException ex)
            {
                if ( ex.getMessage().contains("Receiver not registered"))
                {
                    AppLogger.warn("7PK", "Tried to unregister the reciver when it's not registered");
                }
                else {
                    throw ex;
                }
            }
            // Resetting the field lets a later registerReceiver create a new receiver.
            responseReceiver = null;
        }
    }
}
