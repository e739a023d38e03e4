/*
 * Each letter gets a random start point fixed at construction, and an animator drives progress
 * from 0 to 1. Every frame rebuilds the captured text as a spannable with one color span per
 * character, and each span's alpha comes from that letter's start point. The text is read once in
 * the constructor, so show() draws that text even if the view's text changed afterwards.
 */
package vallatra.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.Random;

/**
 * Reveals a TextView's text letter by letter: each letter fades in at its own random moment
 * within the given duration. The listener is told when the reveal is over.
 */
public class SecretTextView {

    public interface OnShowingAnimationEndListener {
        void onShowingAnimationEnd();
    }

    private final TextView view;
    private final int duration;
    private final CharSequence text;
    private final float[] delays;
    private OnShowingAnimationEndListener listener;

    public SecretTextView(TextView view, int duration) {
        this.view = view;
        this.duration = duration;
        this.text = view.getText();
        this.delays = new float[text.length()];
        Random random = new Random();
        for (int i = 0; i < delays.length; i++) {
            // Start points lie in [0, 0.6). With the 0.4 fade window in render, even the latest
            // letter reaches full opacity at progress 1.0.
            delays[i] = random.nextFloat() * 0.6f;
        }
    }

    public void setOnShowingAnimationEndListener(OnShowingAnimationEndListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Hides every letter before the first animation frame, so the full text does not flash up.
        render(0f);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                render((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Forces the final state, because the last update frame may stop short of progress
                // 1.
                render(1f);
                if (listener != null) {
                    listener.onShowingAnimationEnd();
                }
            }
        });
        animator.start();
    }

    /** Draws the text with every letter at its alpha for the given progress (0..1). */
    private void render(float progress) {
        int color = view.getCurrentTextColor();
        SpannableString spannable = new SpannableString(text);
        for (int i = 0; i < delays.length; i++) {
            // Example: delay 0.3 at progress 0.5 gives (0.5 − 0.3) / 0.4 = 0.5, so the letter is
            // half visible; before its delay the value clamps to 0.
            float alpha = Math.max(0f, Math.min(1f, (progress - delays[i]) / 0.4f));
            int argb = ((int) (alpha * Color.alpha(color)) << 24) | (color & 0x00FFFFFF);
            spannable.setSpan(new ForegroundColorSpan(argb), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(spannable);
    }
}
