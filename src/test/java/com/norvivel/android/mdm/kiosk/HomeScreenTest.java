/*
 * Robolectric tests of the home screen, using native graphics so that bitmap pixels can be read.
 * They cover tile placement by order and landscapeOrder, dynamic apps, the default layout and page
 * cap, icon masking and sizing, wallpaper download and retry, and falling back to the stored
 * config when the client errors or stays silent. Also covered are the bridge's client discovery
 * and the switch to landscape. Cells are found by page, row and column, and a null label means a
 * blank cell.
 */
package com.norvivel.android.mdm.kiosk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.client.KioskBridge;
import app.client.PendingRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native mode draws real pixels, which the alpha and colour checks on icons and wallpapers need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest extends KioskTest {
    private static Bitmap background(MainActivity activity) {
        return ((BitmapDrawable) activity.findViewById(R.id.main_layout).getBackground()).getBitmap();
    }

    private Bitmap iconBitmap(int page, int row, int column) {
        return ((BitmapDrawable) icon(device.cell(page, row, column)).getDrawable()).getBitmap();
    }

    @Test
    public void exampleConfigShowsInstalledAppsMaskedOverTheWallpaper() throws Exception {
        device = new SimulatedDevice("stubs/launcher-config.json");
        MainActivity activity = device.start();

        // Four rows of two columns on one page; the two nulls are blank cells.
        String[][] expected = {{"Browser", "Camera"}, {null, "Mail"}, {"Notes", "Kiosk Debug"}, {"Maps", null}};
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 2; c++) {
                assertEquals(expected[r][c], label(0, r, c));
            }
        }
        assertEquals(1, device.pager().getAdapter().getCount());
        // The stored config lists all 8 entries, with maps appended last and flagged dynamic.
        JSONArray stored = new JSONObject(FileStore.readFile(activity, "launcher.json")).getJSONArray("launcher");
        assertEquals(8, stored.length());
        assertEquals("com.example.maps", stored.getJSONObject(7).getString("packageName"));
        assertTrue(stored.getJSONObject(7).getBoolean("dynamic"));
        // The opaque colour the tests expect at the wallpaper's top-left corner.
        assertEquals(0xFF0D47A1, background(activity).getPixel(0, 0));
        Bitmap icon = iconBitmap(0, 0, 0);
        // The mask leaves the icon's corner fully transparent and its centre fully opaque.
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
        assertEquals(255, Color.alpha(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)));
    }

    @Test
    public void placementTakesValidOrdersFirstThenReadingOrderThenDynamicApps() throws Exception {
        // Orders are 0-based slots in a 3-row, 1-column grid. Mail, listed first, takes slot 1,
        // and browser's repeated 1 falls back to reading order and gets slot 0. Camera's 99 is out
        // of range, so it fills slot 2 in reading order. Notes takes slot 5, contacts fills slot
        // 3, dynamic maps fills slot 4, and tv@box gets no cell.
        start("{'layout':'3x1','launcher':["
                + "{'packageName':'com.example.mail','order':1,'landscapeOrder':2},"
                + "{'packageName':'com.example.browser','order':1},"
                + "{'packageName':'com.example.camera','order':99},"
                + "{'packageName':'com.example.notes','order':5},"
                + "{'packageName':'com.android.contacts'},{'packageName':'tv@box'}],"
                + "'dynamicApps':[{'packageName':'com.example.maps'}]}");

        String[][] portrait = {{"Browser", "Mail", "Camera"}, {"Contacts", "Maps", "Notes"}};
        for (int p = 0; p < 2; p++) {
            for (int r = 0; r < 3; r++) {
                assertEquals(portrait[p][r], label(p, r, 0));
            }
        }
        Bitmap icon = iconBitmap(0, 0, 0);
        // This config has no mask, so the icon corner stays opaque, unlike in the first test.
        assertEquals(255, Color.alpha(icon.getPixel(0, 0)));

        RuntimeEnvironment.setQualifiers("+land");
        device.controller.configurationChange();
        // In landscape, the 3x1 grid becomes one row of three columns. Mail's landscapeOrder 2
        // moves it to column 2 and lets camera take column 0, while page 2 keeps its order.
        String[][] landscape = {{"Camera", "Browser", "Mail"}, {"Contacts", "Maps", "Notes"}};
        for (int p = 0; p < 2; p++) {
            for (int c = 0; c < 3; c++) {
                assertEquals(landscape[p][c], label(p, 0, c));
            }
        }
    }

    @Test
    public void iconsAreSizedBeforeTheWindowIsLaidOutAndAnAppWithoutIconKeepsItsTile() throws Exception {
        device = new SimulatedDevice(write("{'launcher':[{'packageName':'com.example.mail'},{'packageName':'com.example.plain'}]}"));
        device.installApp("com.example.plain", "Plain", true);
        // An icon resource of 0 gives the app no icon; the tile must still appear with its label.
        shadowOf(device.context.getPackageManager()).getInternalMutablePackageInfo("com.example.plain").applicationInfo.icon = 0;
        // Starting without waiting and only then making the activity visible means the icons are
        // sized before any window layout.
        device.start(false);
        device.controller.visible();

        assertEquals(189, iconBitmap(0, 0, 0).getWidth());
        assertEquals("Plain", label(0, 0, 1));
    }

    @Test
    public void wallpaperCutOffMidwayIsDownloadedAgainOnTheNextLoad() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("stubs/wallpaper-portrait.png"));
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Only the first request is cut: it sends half the PNG and then throws, so that
            // download fails midway.
            boolean cut = requests.getAndIncrement() == 0;
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(png, 0, cut ? png.length / 2 : png.length);
            exchange.getResponseBody().flush();
            if (cut) {
                throw new IOException("connection dropped");
            }
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = start("{'backgroundUrl':'http://localhost:" + server.getAddress().getPort() + "/w.png','launcher':[]}");
            reload(null);
            // Two requests show that the partial file was not kept as the wallpaper and that the
            // next load fetched it again.
            assertEquals(2, requests.get());
            assertEquals(0xFF0D47A1, background(activity).getPixel(0, 0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingLayoutIsSixByFourOnAtMostFourPages() throws Exception {
        StringBuilder launcher = new StringBuilder();
        // 96 empty entries followed by mail make 97 entries. At 6x4 that is 24 cells a page, so
        // four pages hold slots 0 to 95 and mail, at slot 96, falls past the cap.
        for (int i = 0; i < 97; i++) {
            launcher.append(i == 0 ? "" : ",").append(i == 96 ? "{'packageName':'com.example.mail'}" : "{'isEmpty':true}");
        }
        start("{'launcher':[" + launcher + "]}");

        assertEquals(4, device.pager().getAdapter().getCount());
        assertNull(label(3, 5, 3));
        // The last row of the last page still has its four cells, with a blank one in the final
        // column.
        assertEquals(4, ((android.view.ViewGroup) device.cell(3, 5, 3).getParent()).getChildCount());
    }

    @Test
    public void errorAnswerAppliesStoredConfigAndWithoutOneTheNextResumeTriesAgain() throws Exception {
        device = new SimulatedDevice(folder.getRoot() + "/missing.json");
        MainActivity activity = device.start();
        // With no answer from the client and nothing stored yet, the activity is in the Error
        // state.
        assertEquals(MainActivity.ActivityState.Error, activity.state);

        device.client.configPath = write("{'launcher':[{'packageName':'com.example.mail'}]}");
        // Pausing and resuming after an error asks the client again.
        device.controller.pause().resume();
        assertEquals(MainActivity.ActivityState.Applied, device.waitForLoad());
        assertEquals("Mail", label(0, 0, 0));

        // Now the client errors while a config is stored, so the stored config is applied and mail
        // stays.
        device.client.configPath = folder.getRoot() + "/missing.json";
        reload(null);
        assertEquals(MainActivity.ActivityState.Applied, activity.state);
        assertEquals("Mail", label(0, 0, 0));
    }

    @Test
    public void clientThatDoesNotAnswerTimesOutToTheStoredConfig() throws Exception {
        MainActivity activity = start("{'launcher':[{'packageName':'com.example.mail'}]}");
        // Without its receiver the client never answers; deleting the file rules out reading it
        // directly, so only the timeout path can apply the stored config.
        activity.getApplicationContext().unregisterReceiver(device.client);
        Files.delete(Paths.get(device.client.configPath));

        reload(null);
        assertEquals(MainActivity.ActivityState.Applied, activity.state);
        assertEquals("Mail", label(0, 0, 0));
    }

    @Test
    public void bridgeAsksOnlyAKnownClientAndHearsItAgainAfterUnregistering() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // No client is installed yet, so no broadcast may be sent.
        new KioskBridge(app).requestConfiguration(new PendingRequest());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        new MdmClientStandIn(write("{}")).install(app);
        List<String> answers = new ArrayList<>();
        KioskBridge bridge = new KioskBridge(app);
        // Registering, unregistering and registering again must leave exactly one working
        // receiver: the answer arrives once, giving "[{}]".
        bridge.registerReceiver();
        bridge.unregisterReceiver();
        bridge.registerReceiver();
        bridge.requestConfiguration(new PendingRequest() {
            @Override
            public void onSuccess(String text) {
                answers.add(text);
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals("[{}]", answers.toString());
    }

    @Test
    public void landscapeShowsItsGridAndTheOnlyWallpaperAndKeepsThePage() throws Exception {
        // 3x1 with five apps puts maps, at slot 4, on page 1 in row 1; in landscape's 1x3 it moves
        // to column 1 of the same page.
        MainActivity activity = start("{'layout':'3x1','backgroundUrl':'file:stubs/wallpaper-portrait.png','launcher':["
                + "{'packageName':'com.example.mail'},{'packageName':'com.example.browser'},{'packageName':'com.example.camera'},"
                + "{'packageName':'com.example.notes'},{'packageName':'com.example.maps'}]}");
        assertEquals("Maps", label(1, 1, 0));

        RuntimeEnvironment.setQualifiers("+land");
        device.controller.configurationChange();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertEquals(1, device.pager().getCurrentItem());
        assertEquals("Maps", label(1, 0, 1));
        Bitmap wallpaper = background(activity);
        // Only a portrait wallpaper is configured, yet the landscape background is wider than it
        // is tall.
        assertTrue(wallpaper.getWidth() > wallpaper.getHeight());
        assertEquals(0xFF0D47A1, wallpaper.getPixel(0, 0));
    }
}
