/*
 * Holds launcher entry activities. Each one applies the saved appearance as its theme, brings
 * MainActivity's task forward and closes itself without animation.
 */
package org.mivelio.evangelion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Distinct launcher front doors that resolve their theme before presentation. */
public final class ThemeActivities {
    private ThemeActivities() {}

    /** Finishes a themed launch activity quietly and opens the shared reader task. */
    public static abstract class Launcher extends Activity {
        @Override protected void onCreate(Bundle instance) {
            // setTheme must come before super.onCreate so the window is built with the chosen
            // theme rather than the declared one.
            setTheme(new AppearanceManager(this).themeResource());
            super.onCreate(instance);
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            // Called both before and after finish to suppress the opening and the closing
            // transition.
            overridePendingTransition(0, 0);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Each subclass adds no behavior; only its class name differs, so each can be declared as a
     * separate entry point.
     */
    public static final class Auto extends Launcher {}
    public static final class Light extends Launcher {}
    public static final class Sepia extends Launcher {}
    public static final class Rose extends Launcher {}
    public static final class Mist extends Launcher {}
    public static final class Burgundy extends Launcher {}
    public static final class Ivory extends Launcher {}
    public static final class Plum extends Launcher {}
    public static final class Dark extends Launcher {}
    public static final class Slate extends Launcher {}
    public static final class Midnight extends Launcher {}
    public static final class Ocean extends Launcher {}
    public static final class Black extends Launcher {}
}
