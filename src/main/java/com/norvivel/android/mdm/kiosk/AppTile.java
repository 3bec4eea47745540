/*
 * Represents one app entry on the kiosk grid: its label, package, launch intent, two icon variants
 * and its JSON config. createIconDrawable stores the size and text size that createView later uses
 * to build the icon-and-label view. createView also records that view's parts so refreshIcons can
 * swap between the active and inactive icon as NotificationListener reports notifications. Taps on
 * icon or label go to launchApp, which shows an export-options dialog or launches the app, with
 * special cases and an optional lock code. Grid placement is derived from order or landscapeOrder
 * by getPage, getRow and getColumn.
 */
package com.norvivel.android.mdm.kiosk;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import org.json.JSONObject;

import app.util.AppLogger;
import app.util.TextBadgeRenderer;

public class AppTile {
    CharSequence label;
    String packageName;
    /**
     * May be null; launchApp treats a null intent as unlaunchable except for the phone package.
     */
    Intent launchIntent;
    static Random random = new Random();
    /**
     * Icon edge length in pixels, set by createIconDrawable; createView must run after it, or the
     * image view is laid out at 0×0.
     */
    private int size;
    private boolean showOptions;
    /**
     * Shown while NotificationListener reports a notification for the package; inactiveIcon is
     * shown otherwise.
     */
    private BitmapDrawable activeIcon;
    private Drawable icon;
    private BitmapDrawable inactiveIcon;
    private boolean dynamic;
    /**
     * Must be set before isEmpty or the normal launch path is used, since both read it without a
     * null check.
     */
    private JSONObject config;
    private TextView primaryLabel;
    private TextView secondaryLabel;
    private ImageView primaryIconView;
    private ImageView secondaryIconView;
    private View rootView;

    public void setShowOptions(boolean showOptions) {
        this.showOptions = showOptions;
    }

    public void setActiveIcon(BitmapDrawable icon) {
        this.activeIcon = icon;
    }

    private String tag;

    /**
     * Converts a pixel size to sp by dividing by scaledDensity, so TextView.setTextSize, which
     * takes sp, renders it at the original pixel size: 48 px with scaledDensity 3 gives 16 sp.
     */
    public static float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    private float textSize;

    /**
     * Launches only when the typed text exactly equals the config's lockCode string; a wrong code
     * shows a toast and closes the dialog.
     */
    private void promptLockCode(Context context) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

        builder.setTitle(R.string.enterLockCode);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.lockcode_popup, null);

        EditText pinInput = dialogView.findViewById(R.id.editTextLockCode);

        builder.setView(dialogView);

        builder.setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String enteredPin = pinInput.getText().toString();
                String correctPin = config.optString("lockCode");

                if (enteredPin.equals(correctPin)) {
                    startLaunchIntent(context);
                } else {
                    Toast.makeText(context, "Wrong lock code", Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void setOrder(int order) {
        this.order = order;
    }

    private void launchFromMenu(MainActivity mainActivity) {
        launchApp(mainActivity);
    }

    private View.OnClickListener onLabelClick(MainActivity mainActivity) {
        return view -> {
            launchFromMenu(mainActivity);
        };
    }

    private BitmapDrawable getActiveIcon() {
        return activeIcon;
    }

    private View.OnClickListener onIconClick(MainActivity mainActivity) {
        return view -> {
            launchFromMenu(mainActivity);
        };
    }

    /**
     * The dialog item index maps directly to AppLogger.exportMode, following the order Share, SD
     * card, ADB. Storage permission is requested only after a mode was set; any other index
     * returns early.
     */
    private static void onOptionSelected(MainActivity mainActivity, DialogInterface dialog, int which) {
        Log.i("7P-KIOSK-AI", "selecting option:" + which);
        switch (which) {
            case 0: {
                try {
                    AppLogger.exportMode = 0;
                } catch (Throwable th) {
                    Log.e("7P-KIOSK-AI", th.getMessage(), th);
                    return;
                }
                break;
            }
            case 1: {
                try {
                    AppLogger.exportMode = 1;
                } catch (Throwable th) {
                    Log.e("7P-KIOSK-AI", th.getMessage(), th);
                    return;
                }
                break;
            }
            case 2: {
                try {
                    AppLogger.exportMode = 2;
                } catch (Throwable th) {
                    Log.e("7P-KIOSK-AI", th.getMessage(), th);
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
        try {
            AppLogger.requestStoragePermission(mainActivity);
        } catch (Throwable th) {
            Log.e("7P-KIOSK-AI", th.getMessage(), th);
        }
    }

    /**
     * Tiles flagged for options open the export menu instead of launching. Otherwise
     * NotificationListener is told of the launch first, before any of the branches below, even
     * those that end in a toast.
     */
    private void launchApp(MainActivity mainActivity) {
        if (hasOptions()) {
            CharSequence[] items = {"Share", "Store in SD Card", "Print on ADB..."};
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle("Make your selection");
            builder.setItems(items, (dialog, which) -> {
                onOptionSelected(mainActivity, dialog, which);
            });
            builder.create().show();
        } else {
            NotificationListener.onAppLaunched(packageName);

            try {
                Intent intent;
                if (launchIntent == null) {
                    // With no launch intent, only the phone package still opens something: the
                    // dialer via ACTION_DIAL.
                    if (packageName.equals("com.android.phone")) {
                        intent = new Intent(Intent.ACTION_DIAL, null);
                    } else {
                        Toast.makeText(mainActivity, "Invalid package name", Toast.LENGTH_LONG).show();
                        return;
                    }
                } else if (packageName.equals("com.android.contacts")) {
                    Intent showContacts = new Intent();
                    showContacts.setComponent(new ComponentName("com.android.contacts", "com.android.contacts.DialtactsContactsEntryActivity"));
                    showContacts.setAction(Intent.ACTION_MAIN);
                    showContacts.addCategory(Intent.CATEGORY_LAUNCHER);
                    showContacts.addCategory(Intent.CATEGORY_DEFAULT);
                    mainActivity.startActivity(showContacts);
                    return;
                } else {
                    // optString returns an empty string for a missing key, so a config without
                    // lockCode launches directly.
                    if (!config.optString("lockCode").isEmpty()) {
                        promptLockCode(mainActivity);
                        return;
                    }
                    intent = launchIntent;
                }
                mainActivity.startActivity(intent);
            } catch (Exception e) {
                AppLogger.warn("7P-KIOSK-AI", e.getMessage());
            }
        }
    }

    private void startLaunchIntent(Context context) {
        context.startActivity(launchIntent);
    }

    public void setDynamic(boolean isDynamic) {
        this.dynamic = isDynamic;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setPrimaryIconView(ImageView primaryIconView) {
        this.primaryIconView = primaryIconView;
    }

    public void setSecondaryIconView(ImageView secondaryIconView) {
        this.secondaryIconView = secondaryIconView;
    }

    public void setLandscapeOrder(int landscapeOrder) {
        this.landscapeOrder = landscapeOrder;
    }

    public void setInactiveIcon(BitmapDrawable inactiveIcon) {
        this.inactiveIcon = inactiveIcon;
    }

    public void setTag(String appTag) {
        this.tag = appTag;
    }

    public void setPrimaryLabel(TextView primaryLabel) {
        this.primaryLabel = primaryLabel;
    }

    public void setSecondaryLabel(TextView secondaryLabel) {
        this.secondaryLabel = secondaryLabel;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Both views receive the same drawable instance, chosen by this tile's packageName; views not
     * created yet are skipped.
     */
    public void refreshIcons() {
        boolean active = NotificationListener.hasNotification(packageName);
        if (this.secondaryIconView != null) {
            this.secondaryIconView.invalidate();
            this.secondaryIconView.setImageDrawable(active ? getActiveIcon() : getInactiveIcon());
        }

        if (this.primaryIconView != null) {
            this.primaryIconView.invalidate();
            this.primaryIconView.setImageDrawable(active ? getActiveIcon() : getInactiveIcon());
        }

        if (this.rootView != null) {
            this.rootView.invalidate();
        }
    }

    /**
     * Two tiles are equal when their labels match and either both launch intents are null or their
     * components have the same class name; the component's package is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof AppTile))
            return false;

        AppTile appTile = (AppTile) obj;
        if (!this.label.equals(appTile.label))
            return false;

        if (this.launchIntent == null || appTile.launchIntent == null)
            return this.launchIntent == appTile.launchIntent;

        if (!this.launchIntent.getComponent().getClassName().equals(appTile.launchIntent.getComponent().getClassName()))
            return false;

        return true;
    }

    private int order;
    private int landscapeOrder;

    public void reset() {
    }

    /**
     * Orientation 0 registers the new label and image as the primary views, and any other value as
     * the secondary ones, for refreshIcons. The initial icon is chosen by pkg rather than
     * packageName. The returned vertical container holds a row with the centered size×size icon
     * above a full-width single-line label.
     */
    public View createView(MainActivity mainActivity, int orientation, String pkg) {
        TextView textView = new TextView(mainActivity);
        textView.setText(label);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(pixelsToSp(mainActivity, textSize));
        textView.setMaxLines(1);
        textView.setOnClickListener(onLabelClick(mainActivity));

        if (orientation == 0) {
            setPrimaryLabel(textView);
        } else {
            setSecondaryLabel(textView);
        }

        LinearLayout parent = new LinearLayout(mainActivity);
        parent.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        parent.setOrientation(LinearLayout.VERTICAL);

        LinearLayout row = new LinearLayout(mainActivity);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        row.setOrientation(LinearLayout.VERTICAL);

        ImageView imageView = new ImageView(mainActivity);
        imageView.setOnClickListener(onIconClick(mainActivity));

        Drawable icon = NotificationListener.hasNotification(pkg) ? getActiveIcon() : getInactiveIcon();
        imageView.setImageDrawable(icon);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        if (orientation == 0) {
            setPrimaryIconView(imageView);
        } else {
            setSecondaryIconView(imageView);
        }

        row.addView(imageView);

        // These size×size parameters replace the MATCH_PARENT ones set earlier, so the icon keeps
        // the size stored by createIconDrawable.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                this.size,
                this.size);
        imageParams.gravity = Gravity.CENTER;

        imageView.setLayoutParams(imageParams);
        row.addView(textView);

        textView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(row);
        return parent;
    }

    /**
     * Hashes the same two values that equals compares, so equal tiles hash alike; a null label
     * counts as 0.
     */
    @Override
    public int hashCode() {
        int result = label != null ? label.hashCode() : 0;
        String className = launchIntent != null ? launchIntent.getComponent().getClassName() : null;
        result = 31 * result + (className != null ? className.hashCode() : 0);
        return result;
    }

    /**
     * Position within the page: with rows 4 and columns 5, order 23 leaves 23 % 20 = 3, so column
     * 3. The default order -1 gives column -1, because Java's % keeps the sign. rows × columns of
     * 0 throws ArithmeticException.
     */
    public int getColumn(int orientation, int rows, int columns) {
        return (getOrder(orientation) % (rows * columns)) % columns;
    }

    public boolean isDynamic() {
        return this.dynamic;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public BitmapDrawable getInactiveIcon() {
        return this.inactiveIcon;
    }

    public int getOrder(int orientation) {
        return orientation == 0 ? this.order : this.landscapeOrder;
    }

    public int getDefaultOrder() {
        return this.order;
    }

    /**
     * With rows 4 and columns 5, 20 tiles fit per page: order 23 is on page 1 and order -1 on page
     * 0, as integer division truncates toward zero.
     */
    public int getPage(int orientation, int rows, int columns) {
        return getOrder(orientation) / (rows * columns);
    }

    /**
     * With rows 4 and columns 5, order 23 leaves 3 on its page, and 3 / 5 puts it on row 0.
     */
    public int getRow(int orientation, int rows, int columns) {
        return (getOrder(orientation) % (rows * columns)) / columns;
    }

    public boolean hasOptions() {
        return showOptions;
    }

    public boolean isEmpty() {
        return this.config.optBoolean("isEmpty", false);
    }

    /**
     * The stored icon must be a BitmapDrawable or the cast throws. It also stores size and
     * textSize for createView. With showSequence, the fixed badge text "1" is drawn onto the
     * bitmap before it is wrapped in a new drawable.
     */
    public BitmapDrawable createIconDrawable(Context context, int size, int orientation, boolean showSequence, float textSize) {
        this.textSize = textSize;
        this.size = size;
        BitmapDrawable iconDrawable = (BitmapDrawable)this.getIcon();
        Bitmap bitmap = iconDrawable.getBitmap();

        if (showSequence) {
            TextBadgeRenderer renderer = new TextBadgeRenderer(context);
            bitmap = renderer.drawBadgeText(bitmap, "1", 10);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * The order is set before landscapeOrder, so a missing landscapeOrder falls back to the new
     * order: {"order":7} yields 7 for both. A missing order becomes -1, and a null json changes
     * nothing.
     */
    public void applyConfig(JSONObject json) {
        if (json != null) {
            setDynamic(json.optBoolean("dynamic"));
            setOrder(json.optInt("order", -1));
            setLandscapeOrder(json.optInt("landscapeOrder", getDefaultOrder()));
        }
    }
}
