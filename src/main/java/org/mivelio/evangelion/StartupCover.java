/*
 * Overlays the activity with themed artwork that pulses on a 1.2 s loop until it is dismissed, at
 * the latest 3.5 s after creation. dismiss acts only once. With animations on, it waits until the
 * cover has been shown for at least 1.2 s, then fades it out over 180 ms and detaches it. dispose
 * cancels the pending fade and every animation.
 */
package org.mivelio.evangelion;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** A local, native loading cover that never leads to an unlimited wait. */
final class StartupCover extends FrameLayout {
    private final long shownAt = SystemClock.uptimeMillis();
    private final ObjectAnimator horizontal;
    private final ObjectAnimator vertical;
    private final ObjectAnimator pulse;
    private boolean dismissed;
    /**
     * After the fade, stops the animators and removes the cover from its parent, if it still has
     * one.
     */
    private final Runnable reveal = () -> animate().alpha(0f).setDuration(180).withEndAction(() -> {
        dispose();
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }).start();

    StartupCover(Activity activity, AppearanceManager appearance) {
        super(activity);
        setBackgroundColor(appearance.startupBackground());
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        ImageView art = new ImageView(activity);
        art.setImageResource(appearance.startupArtwork());
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        float density = getResources().getDisplayMetrics().density;
        addView(art, new LayoutParams(Math.round(190 * density), Math.round(226 * density), Gravity.CENTER));
        horizontal = ObjectAnimator.ofFloat(art, "scaleX", 1f, 1.035f, 1f);
        vertical = ObjectAnimator.ofFloat(art, "scaleY", 1f, 1.035f, 1f);
        pulse = ObjectAnimator.ofFloat(art, "alpha", .88f, 1f, .88f);
        boolean animated = ValueAnimator.areAnimatorsEnabled();
        for (ObjectAnimator animator : new ObjectAnimator[] {horizontal, vertical, pulse}) {
            animator.setDuration(1200);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // With system animations off, the animators are set up but never started, so the
            // artwork stays still.
            if (animated) animator.start();
        }
        postDelayed(this::dismiss, 3500);
    }

    void dismiss() {
        if (dismissed) return;
        dismissed = true;
        // With animations off, skips the minimum display time and the fade and detaches at once.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            dispose();
            if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - shownAt;
        // Example: dismissed 400 ms after creation, the fade starts 800 ms later. Dismissed after
        // 1200 ms or more, it starts at once.
        postDelayed(reveal, Math.max(0, 1200 - elapsed));
    }

    void dispose() {
        removeCallbacks(reveal);
        animate().cancel();
        horizontal.cancel();
        vertical.cancel();
        pulse.cancel();
    }
}
