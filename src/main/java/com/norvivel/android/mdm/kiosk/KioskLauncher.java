/*
 * Builds the kiosk home screen from a JSON configuration. start asks the MDM client for the
 * config, then applyConfig runs on a worker thread. It records the launcher entries and sizes the
 * grid and icons from the layout and screen. It then loads the icon mask, matches entries to
 * installed packages, loads wallpapers and places tiles into an AppPageGrid for both orientations,
 * and finally hands itself to the activity on the UI thread. gridRows and gridCols are shared
 * state that setOrientation rewrites during placement. A fetched config is saved to launcher.json
 * once applied, and that copy is used when fetching or applying fails.
 */
package com.norvivel.android.mdm.kiosk;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.PendingRequest;
import app.util.AppLogger;
import app.util.JsonPreprocessor;
import app.util.JsonUtils;
import app.util.Limits;

public class KioskLauncher {

    public static String sTag;
    /**
     * Dimensions for orientation 0, set from the layout name; setOrientation swaps them for
     * orientation 1.
     */
    private int baseRows;
    private int baseCols;

    private int screenWidth;
    private int screenHeight;
    public Drawable portraitWallpaper;
    public Drawable landscapeWallpaper;
    private String backgroundUrl;
    private String landscapeBackgroundUrl;

    /**
     * Computed once per config in configureGrid from the portrait screen size, so both
     * orientations share it; it also keys the cached icon mask.
     */
    private int iconSize;
    /**
     * Hold the dimensions of the orientation being processed; after placeApps they are left at
     * orientation 1's values.
     */
    private int gridRows;
    private int gridCols;

    private String iconMaskUrl;
    private String layoutName;
    private String orientationName;
    private DisplayMetrics metrics;

    /**
     * One tile per matched launcher entry, in config order; loadInstalledApps rebuilds it and
     * placeApps reads it for each orientation.
     */
    public ArrayList<AppTile> apps = new ArrayList<>();
    private JSONObject launcherConfig;
    private String launcherName;
    private MainActivity mainActivity;
    /**
     * Pixels taken off the screen height before dividing by rows, and passed on to icon creation.
     */
    private float labelHeight;

    /**
     * Replaced with a new grid on every placeApps call rather than updated in place.
     */
    public AppPageGrid appGrid;

    /**
     * For each orientation, fills a 4 × rows × columns array in three passes. Tiles with a
     * non-negative order take their computed cell if it is in range and still free. Non-dynamic
     * leftovers then fill empty cells in page, row, column order, and dynamic leftovers fill
     * whatever remains. Tiles that don't fit in four pages are not placed. With layout 4x2,
     * orientation 1 gives 2 rows × 4 columns, so 32 cells in all.
     */
    private void placeApps() {
        AppPageGrid grid = new AppPageGrid();
        int N = 2;
        for (int o = 0; o < N; o++) {
            AppLogger.info("7PK-LC","Placing apps with defined position in grid (orientation " + o + ")... rows:"+ gridRows +" cols:"+ gridCols + " invert "+ inverted);

            // Apply the grid dimensions for this orientation
            setOrientation(o);
            // This local array shadows the apps field, which remains the source list read below.
            AppTile[][][] apps = new AppTile[4][gridRows][gridCols];

            ArrayList<AppTile> pending = new ArrayList<>();
            ArrayList<AppTile> autoPlacing = new ArrayList<>();

            for (int i = 0; i < this.apps.size(); i++) {
                AppTile a = this.apps.get(i);
                if (a.getOrder(o) >= 0) {
                    int p = a.getPage(o, gridRows, gridCols);
                    int r = a.getRow(o, gridRows, gridCols);
                    int c = a.getColumn(o, gridRows, gridCols);
                    AppLogger.info("7PK-LC","Layout o:" + o + " order:" + a.getDefaultOrder() + " p:" + p + " r:" + r + "<" + gridRows + " c:" + c + "<" + gridCols);
                    // A cell already claimed sends the later tile to a queue, so the first tile in
                    // list order wins a contested cell.
                    if (r >= 0 && c >= 0 && r < gridRows && c < gridCols &&  p < 4 && apps[p][r][c] == null) {
                        apps[p][r][c] = a;
                        AppLogger.info("7PK-LC",a.packageName + " " + a.getDefaultOrder() + "=>" + p + ":" + r+":"+c);
                        continue;
                    }
                }
                if (a.isDynamic()) {
                    autoPlacing.add(a);
                } else {
                    pending.add(a);
                }
            }
            AppLogger.info("7PK-LC","Distributing pending apps...");
            boolean go = true;
            // Once the queue is empty the outer loops stop after the current row, so the dynamic
            // pass starts again from page 0 and fills the remaining holes.
            for (int p = 0; p < 4 && go; p++) {
                for (int r = 0; r < gridRows && go; r++) {
                    for (int c = 0; c < gridCols; c++) {
                        if (apps[p][r][c] == null) {
                            if (pending.size() > 0) {
                                apps[p][r][c] = pending.remove(0);
                            } else {
                                go = false;
                            }
                        }
                    }
                }
            }

            AppLogger.info("7PK-LC","Distributing dynamic apps...");
            go = true;
            for (int p = 0; p < 4 && go; p++) {
                for (int r = 0; r < gridRows && go; r++) {
                    for (int c = 0; c < gridCols; c++) {
                        if (apps[p][r][c] == null) {
                            if (autoPlacing.size() > 0) {
                                AppTile a = autoPlacing.remove(0);
                                AppLogger.info("7PK-LC","Placing dynamic app:" + a.packageName + " " + p + ":" + r + ":" + c);
                                apps[p][r][c] = a;
                            } else {
                                go = false;
                            }
                        }
                    }
                }
            }
            loadIcons(grid, o, apps);
        }

        this.appGrid = grid;
    }

    /**
     * Reset by configureGrid and read only by the placement log line.
     */
    private boolean inverted = false;

    /**
     * Known layout names are matched case-insensitively: "3x1", "4x2" and "6x4" set the base grid
     * and Limits.limit to 1, 2 and 4. A null or unknown name keeps 6 × 4 with Limits.limit 1. The
     * icon size is then fitted to the portrait screen.
     */
    private void configureGrid() {

        baseRows = 6;
        baseCols = 4;
        inverted = false;
        Limits.limit = 1;

        if (this.layoutName != null) {
            if (this.layoutName.equalsIgnoreCase("3x1")) {
                baseRows = 3;
                baseCols = 1;
                Limits.limit = 1;
            }

            if (this.layoutName.equalsIgnoreCase("4x2")) {
                baseRows = 4;
                baseCols = 2;
                Limits.limit = 2;
            }

            if (this.layoutName.equalsIgnoreCase("6x4")) {
                baseRows = 6;
                baseCols = 4;
                Limits.limit = 4;
            }
        }

        gridRows = baseRows;
        gridCols = baseCols;


        // The decor view measures 0 before its first layout pass, so the screen size is used
        // instead.
        int h = this.getActivity().getWindow().getDecorView().getHeight();
        int w = this.getActivity().getWindow().getDecorView().getWidth();
        if (h == 0 || w == 0) {
            DisplayMetrics screen = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(screen);
            h = screen.heightPixels;
            w = screen.widthPixels;
        }
        // Set h>w
        if (h < w) {
            int t = w;
            w = h;
            h = t;
        }

        this.labelHeight = 32;
        double R = 0.7;

        // The smaller grid side picks the label height and icon ratio: 2 gives 36 px and 0.5, 1
        // gives 68 px and 0.6, and anything else keeps 32 px and 0.7.
        int baseDim = Math.min(gridRows, gridCols);

        if (baseDim == 2) {
            this.labelHeight = 36;
            R = 0.5;
        } else if (baseDim == 1) {
            this.labelHeight = 68;
            R = 0.6;
        }

        // For 1080 × 1920 with 6 × 4: 1080 / 4 = 270 (integer division) and (1920 − 32) / 6 ≈
        // 314.7. The smaller value, 270, times 0.7 gives an icon size of 189.
        this.iconSize = (int) ((int) Math.min(w / this.gridCols, (h - this.labelHeight) / this.gridRows) * R);
        AppLogger.info("7PK-LC","Icon size: " + this.iconSize);
    }

    /**
     * Any value other than 1 uses the base dimensions; 1 swaps them, so 6 × 4 becomes 4 rows × 6
     * columns.
     */
    private void setOrientation(int orientation) {
        this.gridRows = this.baseRows;
        this.gridCols = this.baseCols;

        if (orientation == 1) {
            this.gridRows = this.baseCols;
            this.gridCols = this.baseRows;
        }
    }

    /**
     * Static, so the boot-time actions in applyConfig run once per process even when a new
     * launcher instance applies a config.
     */
    static boolean firstLoad = true;

    /**
     * Sends a single "samsung-mdm" command holding one wipe action per enabled package in the
     * list. An exception while building the command is logged and nothing is sent. The empty
     * callback means the result is not acted on.
     */
    private void clearApps(JSONArray list) {
        AppLogger.info("7PK-LC", "clearing apps");
        try {
            JSONObject command = new JSONObject();
            JSONArray actions = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                String packageName = list.getString(i);
                addWipeAction(actions, packageName);
            }
            JSONObject parameters = new JSONObject();
            parameters.put("actions", actions);
            command.put("name", "samsung-mdm");
            command.put("content", parameters);
            AppLogger.info("7PK-LC", "Clearing " + command);
            this.mainActivity.mdmClient.sendJson(command, new PendingRequest() {

            });

        } catch (Throwable t) {
            AppLogger.errorWithThrowable("7PK-LC", "CLEAR APPS:" + t.getMessage(), t);
        }
    }

    /**
     * Disabled or unknown packages add no action, so the command can end up with an empty action
     * list.
     */
    private void addWipeAction(JSONArray actions, String packageName) throws JSONException {
        MainActivity activity = this.mainActivity;

        if (activity.isPackageEnabled(packageName, activity.getPackageManager())) {
            JSONObject data = new JSONObject();
            data.put("ref", "app:" + packageName);

            JSONObject content = new JSONObject();
            data.put("package", "android.app.enterprise.ApplicationPolicy");
            data.put("function", "wipeApplicationData");

            content.put("packageName", packageName);
            data.put("parameters", content);
            actions.put(data);
        }
    }

    /**
     * For each non-empty tile whose inactive icon is still unset, creates inactive and active
     * drawables at iconSize for this orientation. A failure on one tile is logged and the rest
     * continue. gridRows and gridCols must already match this array, which setOrientation ensures
     * in placeApps.
     */
    private void loadIcons(AppPageGrid grid, int o, AppTile[][][] apps) {
        AppLogger.info("7PK-LC", "Loading icons...");
        for (int p = 0; p < 4; p++) {
            for (int r = 0; r < gridRows; r++) {
                for (int c = 0; c < gridCols; c++) {
                    AppTile a = apps[p][r][c];
                    if (a != null) {
                        try {
                            if (!a.isEmpty()) {
                                if (a.getInactiveIcon() == null) {
                                    a.setInactiveIcon(a.createIconDrawable(mainActivity, iconSize, o, false, labelHeight));
                                    a.setActiveIcon(a.createIconDrawable(mainActivity, iconSize, o, true, labelHeight));
                                }
                            }
                        }catch (Throwable t) {
                            AppLogger.warnWithThrowable("7PK-LC", "can't load:" + a.packageName, t);
                        }
                    }
                }
            }
        }
        // The grid gets the array even when some icons failed to load.
        grid.addPage(o, apps);
    }

    /**
     * Returns null for a null or blank URL, or on any failure. The cache key holds the width, the
     * URL's MD5 and the height, so the same image at portrait and landscape sizes is cached
     * separately.
     */
    private Drawable loadWallpaper(String url, int w, int h) {
        try {

            if (url == null) return null;

            if (url.trim().isEmpty()) {
                return null;
            }

            String code = "image_v1_" + w + MainActivity.md5Hex(url) + "_" + h;
            Drawable d = ImageCache.get(code);

            if (d != null) {
                return d;
            }

            AppLogger.info("7PK-LC", "Downloading " + url);

            File targetFile = this.mainActivity.downloadWallpaper(url);

            if (targetFile.exists()) {
                d = this.mainActivity.createScaledDrawable(targetFile.getAbsolutePath(), w, h);
                ImageCache.put(code, d);
                return d;
            } else {
                AppLogger.warn("7PK-LC", "File not found after download");
            }
        } catch (Throwable t) {
            AppLogger.warn("7PK-LC", t.getMessage());
        }
        return null;
    }


    private void refreshUi() {
        this.mainActivity.applyLauncher(this);
    }

    /**
     * Indexes installed packages by package name and by label; when labels repeat, the later
     * package wins. Each launcher entry with "isEmpty" set becomes a placeholder tile carrying
     * only its config. Any other entry becomes a tile for the first of its components whose
     * package is installed. An entry with no installed match gets no tile, so later entries move
     * up in the list.
     */
    private void loadInstalledApps() {
        PackageManager pm = this.mainActivity.getPackageManager();

        if (apps == null) {
            apps = new ArrayList<>();
        }
        apps.clear();
        // A Configuration with only the activity's current locale, applied below to each app's
        // Resources.
        Configuration config = new Configuration();
        config.locale = this.mainActivity.getResources().getConfiguration().locale;
        List<PackageInfo> allApps = pm.getInstalledPackages(0);

        AppLogger.info("7PK-LC","Getting information from installed packages (" + allApps.size() +")");

        int allAppCount = allApps.size();
        HashMap<String, PackageInfo> allLoadedAppsByPackage = new HashMap<String, PackageInfo>();
        HashMap<String, PackageInfo> allLoadedAppsByLabel = new HashMap<String, PackageInfo>();
        for (int i = 0; i < allAppCount; i++) {
            try {

                PackageInfo packageInfo = allApps.get(i);

                String packageName = packageInfo.applicationInfo.packageName;
                String label = packageInfo.applicationInfo.loadLabel(pm).toString();

                // Added before the calls that can throw, so a package whose resources fail to load
                // can still be found by package name but not by label.
                allLoadedAppsByPackage.put(packageName, packageInfo);

                ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);

                Resources resources = pm.getResourcesForApplication(packageName);

                resources.updateConfiguration(config, this.mainActivity.getResources()
                        .getDisplayMetrics());
                allLoadedAppsByLabel.put(label, packageInfo);

            } catch (Throwable t) {
                AppLogger.errorWithThrowable("7PK-LC", t.getMessage(), t);
            }
        }

        // Each entry has its own try, so one failing entry doesn't stop the others.
        for (int i = 0; i < this.launcherItems.size(); i++) {

            LauncherItem launcherItem = this.launcherItems.get(i);

            try {
                String appName = launcherItem.getAppName();
                String[] names = appName.split(",");

                int i2 = 0;

                PackageInfo pInfo = null;

                while (i2 < names.length && pInfo == null) {
                    pInfo = allLoadedAppsByLabel.get(names[i2]);
                    i2++;
                }

                if (!launcherItem.getJson().optBoolean("isEmpty", false)) {

                    for (LaunchTarget componentWithIntent : launcherItem.getComponents()) {
                        pInfo = allLoadedAppsByPackage.get(componentWithIntent.getPackageName());
                        if (pInfo != null) {
                            break;
                        }
                    }

                    if (pInfo == null) {
                        AppLogger.warn("7PK-LC", "Application not found: " + launcherItem.getPackageName());
                    } else {
                        Intent appIntent = pm.getLaunchIntentForPackage(pInfo.packageName);

                        AppTile appTile = new AppTile();
                        appTile.packageName = pInfo.applicationInfo.packageName;
                        appTile.setTag(null);

                        // Only this package gets the options flag.
                        if (pInfo.packageName.equalsIgnoreCase("com.norvivel.android.mdm.kioskdebug")) {
                            appTile.setShowOptions(true);
                        }
                        appTile.setConfig(launcherItem.getJson());
                        appTile.applyConfig(launcherItem.getJson());

                        Resources resources = pm.getResourcesForApplication(appTile.packageName);
                        resources.updateConfiguration(config, this.mainActivity.getResources()
                                .getDisplayMetrics());

                        appTile.label = pInfo.applicationInfo.loadLabel(pm);
                        appTile.packageName = pInfo.applicationInfo.packageName;
                        appTile.launchIntent = appIntent;

                        appTile.setIcon(AppIconLoader.getIconDrawable(this.metrics, pInfo, iconSize, this.mainActivity, pm, appTile.packageName));
                        appTile.reset();

                        apps.add(appTile);
                    }
                } else {
                    AppLogger.debug("7PK-LC", "### loadApplications: " + launcherItem.getJson().optBoolean("isEmpty"));
                    AppTile appTile = new AppTile();
                    appTile.setConfig(launcherItem.getJson());
                    appTile.applyConfig(launcherItem.getJson());
                    apps.add(appTile);
                    AppLogger.debug("7PK-LC", "### loadApplications: Empty application position set");
                }

            } catch (Throwable t) {
                AppLogger.errorWithThrowable("7PK-LC", t.getMessage(), t);
            }
        }
    }

    /**
     * One item per element of the config's "launcher" array, in order.
     */
    private final ArrayList<LauncherItem> launcherItems = new ArrayList<>();

    /**
     * Runs on a worker thread. launcherItems is rebuilt from this config alone. The order of
     * steps matters: the grid must be configured before the mask and app icons are sized.
     */
    private void applyConfig(JSONObject json) throws JSONException {
        this.setConfig(json);
        // The icon mask is kept apart from this cache, and loadIconMask reuses it while its key
        // still matches.
        ImageCache.cache.clear();
        JSONArray entries = JsonUtils.getArray(json, "launcher");
        this.launcherItems.clear();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject jo = entries.getJSONObject(i);
            // optString gives "" when the key is missing, which yields an item with one empty
            // component that matches no package.
            String packageName = jo.optString("packageName");
            String appName = jo.optString("appName", "");
            LauncherItem item = new LauncherItem(packageName, appName, jo);
            this.launcherItems.add(item);
        }

        this.layoutName = JsonUtils.getString(json, "layout");
        this.orientationName = JsonUtils.getString(json, "orientation");

        AppLogger.info("7PK-LC", "Using layout:" + this.layoutName + " with orientation:" + this.orientationName);

        // The "" defaults make loadWallpaper and loadIconMask treat a missing key as not set.
        this.backgroundUrl = json.optString("backgroundUrl", "");
        this.landscapeBackgroundUrl = json.optString("landscapeBackgroundUrl", "");
        this.iconMaskUrl = json.optString("iconMask", "");


        // t1 to t2 covers grid sizing, the mask and app matching; t2 to t3 covers wallpapers; the
        // rest is placement.
        long t1 = System.currentTimeMillis();
        this.configureGrid();
        try {
            AppLogger.info("7PK-LC", "Loading icon mask: " + iconMaskUrl);
            loadIconMask();
        } catch (Exception t) {
            AppLogger.errorWithThrowable("7PK-LC", t.getMessage(), t);
        }
        this.loadInstalledApps();
        long t2 = System.currentTimeMillis();

        this.loadWallpapers();
        long t3 = System.currentTimeMillis();
        this.placeApps();
        AppLogger.info("7PK-LC", "loadApps:" + (t2 - t1) + "ms loadWallpaper:" + (t3 - t2) + "ms  preparingGrid:" + (System.currentTimeMillis() - t3) + "ms");

        // Loaded is set before the boot actions run and before the UI is refreshed.
        this.mainActivity.setState(MainActivity.ActivityState.Loaded);

        // Clearing app data and starting the boot app happen only for the first config applied in
        // this process, whether it was fetched or stored.
        if (firstLoad) {
            if (this.getConfig().optBoolean("shouldClearAppDataOnReboot")) {
                this.clearAppData();
            }

            if (!this.getConfig().optString("bootApp", "").isEmpty()) {
                try {
                    AppLogger.info("7PK-LC", "### Starting the boot app defined in UI" + this.getConfig().optString("bootApp"));
                    Log.d("7PK-LC", "### Starting the boot app defined in UI" + this.getConfig().optString("bootApp"));
                    Intent launchIntent = this.mainActivity.getPackageManager().getLaunchIntentForPackage(this.getConfig().optString("bootApp"));
                    // If the boot app can't be started, the exception is logged and loading
                    // continues.
                    this.mainActivity.startActivity(launchIntent);
                } catch (Exception e1) {
                    AppLogger.info("7PK-LC", "### App not starting. Exceptions found: " + e1.getMessage());
                    Log.d("7PK-LC", "### App not starting. Exceptions found: " + e1.getMessage());
                }
            }

            firstLoad = false;
        }

        // applyConfig runs on a worker thread, so the UI is refreshed on the UI thread.
        this.mainActivity.runOnUiThread(() -> refreshUi());
    }

    /**
     * The mask key combines the URL's MD5 and iconSize. If the file is missing after download, the
     * key and bitmap stay as they were. Download and decode errors propagate to applyConfig, which
     * logs them.
     */
    private void loadIconMask() throws IOException {
        if (this.iconMaskUrl == null) {
            AppLogger.debug("7PK-LC","not defined");
        } else if (this.iconMaskUrl.trim().isEmpty()) {
            AppLogger.debug("7PK-LC", "empty, not defined");
        } else {
            String k = "image_" + MainActivity.md5Hex(this.iconMaskUrl) + "_" + this.iconSize;
            // The mask is reloaded only when its URL hash or the icon size changes.
            if (ImageCache.maskBitmap == null || ImageCache.maskKey == null || !ImageCache.maskKey.equalsIgnoreCase(k)) {
                File targetFile = this.mainActivity.downloadWallpaper(this.iconMaskUrl);
                if (targetFile.exists()) {
                    ImageCache.maskKey = k;
                    BitmapDrawable mask = (BitmapDrawable) Drawable.createFromPath(targetFile.getAbsolutePath());
                    Bitmap b = mask.getBitmap();
                    // The mask is scaled to a square of iconSize on each side.
                    ImageCache.maskBitmap = Bitmap.createScaledBitmap(b, this.iconSize, this.iconSize, true);
                    AppLogger.info("7PK-LC", "Loading icon mask to size:" + this.iconSize + " and bitmap has " + ImageCache.maskBitmap.getWidth());
                }
            } else {
                AppLogger.debug("7PK-LC", "already loaded in memory and unchanged");
            }
        }
    }

    /**
     * Portrait size is the narrow side × the tall side of the real display, and landscape is the
     * reverse: 1080 × 1920 gives portrait 1080 × 1920 and landscape 1920 × 1080. When only one URL
     * yields an image, that URL is loaded again at the other orientation's size.
     */
    private void loadWallpapers() {
        Display display = this.mainActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);

        this.screenWidth = outMetrics.widthPixels;
        this.screenHeight = outMetrics.heightPixels;

        int w = this.screenWidth;
        int h = this.screenHeight;

        if (w > h) {
            h = this.screenWidth;
            w = this.screenHeight;
        }

        this.portraitWallpaper = this.loadWallpaper(this.backgroundUrl, w, h);

        this.landscapeWallpaper = this.loadWallpaper(this.landscapeBackgroundUrl, h, w);

        if (landscapeWallpaper == null && portraitWallpaper != null) {
            AppLogger.info("7PK-LC","Using portrait as default");
            this.landscapeWallpaper = this.loadWallpaper(this.backgroundUrl, h, w);
        }

        if (portraitWallpaper == null && landscapeWallpaper != null) {
            AppLogger.info("7PK-LC","Using landscape as default");
            this.portraitWallpaper = this.loadWallpaper(this.landscapeBackgroundUrl, w, h);
        }

        if (this.portraitWallpaper != null) {
            AppLogger.info("7PK-LC", "Portrait wallpaper available.");
        }
        if (this.landscapeWallpaper != null) {
            AppLogger.info("7PK-LC", "Landscape wallpaper available.");
        }
    }

    /**
     * MD5 over one "package:enabled" line per launcher entry, so the value changes when the list
     * or any package's enabled state changes. Any throwable, such as before a config is set, gives
     * null.
     */
    public String computeChecksum() {
        StringBuilder sb = new StringBuilder();
        try {
            JSONArray entries = JsonUtils.getArray(launcherConfig, "launcher");

            for (int i = 0; i < entries.length(); i++) {
                JSONObject jo = entries.getJSONObject(i);
                String packageName = jo.optString("packageName");
                sb.append(packageName).append(":").append(this.mainActivity.isPackageEnabled(packageName, this.mainActivity.getPackageManager())).append("\n");
            }
            return MainActivity.md5Hex(sb.toString());
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Reads the list from the current config, so a config must already be set; no command is sent
     * for a missing or empty list.
     */
    public void clearAppData() {
        JSONArray clearAppList = this.launcherConfig.optJSONArray("clearAppList");

        if (clearAppList != null && clearAppList.length() > 0) {
            this.clearApps(clearAppList);
        }
    }

    public MainActivity getActivity() {
        return mainActivity;
    }

    public String getLauncherName() {
        return launcherName;
    }

    public JSONObject getConfig() {
        return launcherConfig;
    }

    /**
     * Display metrics are captured before the request and later used for app icons. Both callbacks
     * start a new thread so the config work runs off the callback's thread.
     */
    public void start(MainActivity activity) {
        metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.setActivity(activity);
        activity.mdmClient.requestConfiguration(new PendingRequest() {

            @Override
            public void onSuccess(String response) {
                new Thread(() -> {
                    handleResponse(response, activity);
                }).start();
            }

            @Override
            public void onFailure(String error) {
                new Thread(() -> {
                    fallbackToStored(error, activity);
                }).start();
            }

            // Ends in the Error state when no stored config exists or when applying it throws.
            private void fallbackToStored(String error, MainActivity activity) {
                AppLogger.info("7PK-LC","No response from client:" + error);
                String launcherJson = FileStore.readFile(activity, "launcher.json");
                if (launcherJson != null) {

                    try {
                        applyConfig(new JSONObject(launcherJson));
                        return;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.errorWithThrowable("7PK-LC", e.getMessage(), e);
                    }
                }
                activity.setState(MainActivity.ActivityState.Error);
            }

            // The response is stored only once it has been applied, so a config that fails to
            // apply falls through to the last stored one.
            private void handleResponse(String response, MainActivity activity) {
                AppLogger.info("7PK-LC","Successful response from client (A)");
                try {
                    JSONObject json = JsonPreprocessor.preprocess(response);
                    applyConfig(json);
                    FileStore.writeFile(activity, "launcher.json", json.toString());
                } catch (Exception e) {
                    AppLogger.errorWithThrowable("7PK-LC", e.getMessage(), e);
                    // Leads to the stored config through onFailure, which starts another worker
                    // thread.
                    onFailure(e.getMessage());
                }
            }
        });
    }

    /**
     * Sends a "remove-kiosk-by-admin" command naming this kiosk package. The empty callback means
     * the result is not handled, and exceptions are only logged.
     */
    public void removeKiosk() {//MDM カスタムコマンド
        Log.i("7PK-LC", "### Removing Kiosk");
        try {
            JSONObject command = new JSONObject();
            command.put("name", "remove-kiosk-by-admin");
            JSONObject content = new JSONObject();
            content.put("kioskPackage", "com.norvivel.android.mdm.kiosk");
            command.put("content", content);
            Log.i("7PK-LC", "### Removing Kiosk " + command);
            this.mainActivity.mdmClient.sendJson(command, new PendingRequest() {
            });

        } catch (Throwable t) {
            Log.e("7PK-LC", "### Removing Kiosk Exception:" + t.getMessage(), t);
        }
    }

    public void setActivity(MainActivity activity) {
        this.mainActivity = activity;
    }

    public void setLauncherName(String name) {
        this.launcherName = name;
    }

    public void setConfig(JSONObject launcherConfig) {
        this.launcherConfig = launcherConfig;
    }
}
