package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class ReceiverRegistrar {
    /**
     * Registers the receiver, exported where the API level asks for a flag, and returns the
     * filter's sticky intent, if any.
     */
    public static Intent register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a receiver for broadcasts of other apps must be registered with an explicit
        // export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }
}
