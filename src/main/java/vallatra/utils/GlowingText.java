/*
 * A main-looper Handler drives the frame Runnable every 40 ms while glowing is set. Each frame
 * applies the current radius as a centred shadow, then moves the radius by one step and reverses
 * direction at either bound. startGlowing and stopGlowing only switch the flag and queue or cancel
 * that Runnable.
 */
package vallatra.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * Makes a TextView glow: its shadow radius swings between a minimum and a maximum.
 */
public class GlowingText {

    /**
     * About 25 frames per second.
     */
    private static final int FRAME_MS = 40;

    private final Activity activity;
    private final TextView view;
    private final float minRadius;
    private final float maxRadius;
    private final float step;
    private final int glowColor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float radius;
    private boolean growing = true;
    private boolean glowing;

    /**
     * @param startRadius radius of the first frame
     * @param speed       radius change per frame
     * @param start       whether to start glowing at once
     * @param textColor   text colour while glowing
     */
    public GlowingText(Activity activity, Context context, TextView view, float minRadius, float maxRadius,
                       float startRadius, int glowColor, int speed, boolean start, int textColor) {
        this.activity = activity;
        this.view = view;
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        // The start radius is clamped into range, e.g. min 2, max 10 and start 15 give 10.
        this.radius = Math.max(minRadius, Math.min(maxRadius, startRadius));
        this.glowColor = glowColor;
        this.step = speed;
        view.setTextColor(textColor);
        if (start) {
            startGlowing();
        }
    }

    public void startGlowing() {
        // The guard keeps a second call from queuing a second frame loop, which would double the
        // speed.
        if (!glowing) {
            glowing = true;
            handler.post(frame);
        }
    }

    public void stopGlowing() {
        glowing = false;
        handler.removeCallbacks(frame);
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // A finishing activity ends the loop and clears glowing, so startGlowing can run again
            // later.
            if (!glowing || activity.isFinishing()) {
                glowing = false;
                return;
            }
            view.setShadowLayer(radius, 0, 0, glowColor);
            // E.g. min 2, max 10, step 3: frames show 2, 5, 8, 10, 7, 4, 2, because 11 and 1 are
            // clamped to the bounds and flip the direction.
            radius += growing ? step : -step;
            if (radius >= maxRadius) {
                radius = maxRadius;
                growing = false;
            } else if (radius <= minRadius) {
                radius = minRadius;
                growing = true;
            }
            handler.postDelayed(this, FRAME_MS);
        }
    };
}
