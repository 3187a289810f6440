package org.mivelio.evangelion;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Locale;

import org.json.JSONObject;

/** The reader's theme: its style, colours, bars, launcher front door and startup art. */
final class AppearanceManager {
    private static final String[] ROLES = {"cover", "spine", "paper", "ink", "muted", "accent",
            "surface", "page", "trim", "icon", "shade", "edge"};
    private final Activity activity;
    private final SharedPreferences prefs;
    private FrameLayout root;
    private WebView web;

    AppearanceManager(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("appearance", Context.MODE_PRIVATE);
    }

    private String theme() {
        String theme = prefs.getString("theme", "auto");
        return AppearanceRules.THEMES.contains(theme) ? theme : "auto";
    }

    private static String title(String theme) {
        return theme.substring(0, 1).toUpperCase(Locale.ROOT) + theme.substring(1);
    }

    private int id(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    /** The theme's colour for a role, resolved for the current night mode. */
    private int color(String role) { return activity.getColor(id("appearance_" + theme() + "_" + role, "color")); }

    private boolean light() { return activity.getResources().getBoolean(id("appearance_" + theme() + "_light", "bool")); }

    int themeResource() { return id("AppTheme" + title(theme()), "style"); }

    int startupBackground() { return color("page"); }

    int startupArtwork() { return id("startup_art_" + theme(), "drawable"); }

    void applyWindow() {
        Window window = activity.getWindow();
        int page = color("page");
        window.setStatusBarColor(page);
        window.setNavigationBarColor(page);
        window.setBackgroundDrawable(new ColorDrawable(page));
    }

    /** Paints the root and the WebView so nothing white shows before the page draws. */
    void attach(FrameLayout root, WebView web) {
        this.root = root;
        this.web = web;
        int page = color("page");
        root.setBackgroundColor(page);
        web.setBackgroundColor(page);
    }

    @SuppressWarnings("deprecation")
    void applyBars() {
        Window window = activity.getWindow();
        boolean light = light();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            if (controller != null) controller.setSystemBarsAppearance(light ? mask : 0, mask);
        } else {
            View decor = window.getDecorView();
            int mask = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~mask | (light ? mask : 0));
        }
    }

    /**
     * Saves the page's choice and switches the launcher front door to it: the chosen one is
     * enabled before the other twelve are disabled, so one always stays.
     */
    void apply(String payload) {
        String theme;
        try { theme = new JSONObject(payload).getString("theme"); } catch (Exception e) { return; }
        prefs.edit().putString("theme", theme).apply();
        PackageManager manager = activity.getPackageManager();
        manager.setComponentEnabledSetting(door(theme), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        for (String other : AppearanceRules.THEMES) {
            if (!other.equals(theme)) manager.setComponentEnabledSetting(door(other),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        applyWindow();
        applyBars();
        if (root != null) attach(root, web);
    }

    private ComponentName door(String theme) {
        return new ComponentName(activity, ThemeActivities.class.getName() + "$" + title(theme));
    }

    /** The theme's name, whether it is light, and its colours as #rrggbb, for the page. */
    String state() {
        JSONObject state = new JSONObject();
        try {
            state.put("theme", theme());
            state.put("light", light());
            for (String role : ROLES) state.put(role, String.format(Locale.ROOT, "#%06x", color(role) & 0xffffff));
        } catch (Exception ignored) {}
        return state.toString();
    }
}
