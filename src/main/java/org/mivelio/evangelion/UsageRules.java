/*
 * Decides when a usage report is due. day formats a timestamp as a UTC ISO date, and shouldReport
 * requires consent, a validated network, a new UTC day and at least an hour since the last
 * attempt.
 */
package org.mivelio.evangelion;

import java.time.Instant;
import java.time.ZoneOffset;

/** Pure scheduling rules kept separate from Android I/O. */
final class UsageRules {
    static final long RETRY = 60L * 60L * 1_000L;

    static String day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString();
    }

    static boolean shouldReport(boolean enabled, boolean online, String lastDay,
            long lastAttempt, long now) {
        return enabled && online && !day(now).equals(lastDay)
                && (lastAttempt == 0 || now - lastAttempt >= RETRY);
    }
}
