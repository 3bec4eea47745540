/*
 * Builds each pager page on demand from the grid's rows for orientation index 1 (landscape) or 0
 * (anything else). Each row becomes a horizontal layout of equal-width cells, and the rows share
 * the page height equally. Until setAppGrid is called, getCount is 0, so no page is requested.
 * Each page view is its own key, so isViewFromObject is an identity check and destroyItem removes
 * that same view.
 */
package com.norvivel.android.mdm.kiosk;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

/**
 * One page per grid page, laid out for the current orientation; a cell with no tile, or an empty
 * one, stays blank.
 */
public class KioskPagerAdapter extends PagerAdapter {
    private final MainActivity activity;
    private AppPageGrid appGrid;

    public KioskPagerAdapter(MainActivity activity) {
        this.activity = activity;
    }

    public void setAppGrid(AppPageGrid appGrid) {
        this.appGrid = appGrid;
        // Makes the pager read getCount again and rebuild its pages for the new grid.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return appGrid == null ? 0 : appGrid.getPageCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int orientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        // The grid for the orientation is indexed by page, then row, then column; position must be
        // below getCount.
        for (AppTile[] tiles : appGrid.getPage(orientation)[position]) {
            LinearLayout row = new LinearLayout(activity);
            for (AppTile tile : tiles) {
                // The blank View still takes its share of the row, so empty cells keep the
                // following tiles in their columns.
                View cell = tile == null || tile.isEmpty() ? new View(activity) : tile.createView(activity, orientation, tile.packageName);
                // Zero width with weight 1 splits the row width evenly; for example, 4 cells each
                // get a quarter.
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            // Zero height with weight 1 gives each row an equal share of the page height.
            page.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
