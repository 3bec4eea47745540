/*
 * Stores placed tiles for two orientations as page/row/column arrays and keeps a flat list of the
 * tiles from the latest addPage call for icon refresh. addPage also counts the non-null tiles on
 * each page. Those counters are not reset between calls, so they add up over every orientation
 * added to the same instance, and getPageCount reads them to report how many pages to show.
 */
package com.norvivel.android.mdm.kiosk;

import java.util.ArrayList;

import app.util.AppLogger;

class AppPageGrid {


    /**
     * Indexed by page, so addPage expects at most four pages in the first dimension of the array
     * it gets.
     */
    private final int[] pageCounts = new int[4];

    private final AppTile[][][][] pages = new AppTile[2][][][];
    ArrayList<AppTile> apps = new ArrayList<AppTile>();

    public AppTile[][][] getPage(int orientation) {
        return pages[orientation];
    }

    /**
     * Counts up to the highest page holding any tile, so empty pages below it still count: counts
     * {5, 0, 2, 0} give 3. A grid with no tiles still reports 1.
     */
    public int getPageCount() {
        if (pageCounts[3] > 0) {
            return 4;
        }
        if (pageCounts[2] > 0) {
            return 3;
        }
        if (pageCounts[1] > 0) {
            return 2;
        }
        return 1;
    }

    public void addPage(int orientation, AppTile[][][] apps) {
        // Only the tiles of the orientation just added stay in this list, so refreshApps touches
        // only that orientation's tiles.
        this.apps.clear();
        this.pages[orientation] = apps;

        for (int i = 0; i < apps.length; i++) {
            for (int j = 0; j < apps[i].length; j++) {
                for (int k = 0; k < apps[i][j].length; k++) {
                    AppTile app = apps[i][j][k];
                    if (app != null) {
                        this.apps.add(app);
                        this.pageCounts[i]++;
                    }
                }
            }
        }

        for (int i = 0; i < this.pageCounts.length; i++) {
            AppLogger.info("7PK-LG", "apps per page: #" + i + ":" + this.pageCounts[i]);
        }
    }

    public void refreshApps() {
        for (AppTile a : this.apps) {
            a.refreshIcons();
        }
    }
}
