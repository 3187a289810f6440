package org.mivelio.evangelion;

import java.util.Arrays;
import java.util.List;

/** Pure appearance rules kept separate from Android I/O. */
final class AppearanceRules {
    static final List<String> THEMES = Arrays.asList("auto", "light", "sepia", "rose", "mist", "dark",
            "black", "ocean", "burgundy", "ivory", "plum", "slate", "midnight");

    private AppearanceRules() {}

    /** Only the page's {"theme":"<one of the 13>"} is accepted. */
    static boolean accepted(String payload) {
        return payload != null && payload.length() <= 64
                && payload.matches("\\{\\s*\"theme\"\\s*:\\s*\"(" + String.join("|", THEMES) + ")\"\\s*\\}");
    }
}
