/*
 * Groups animators to play at the same time, with optional shared delay and duration set through
 * chained calls, and runs an action when the whole set ends.
 */
package dranozo.sdk.utilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

/**
 * Plays animators together and runs an action when they end.
 */
public class ObjectAnimatorSet {
    /**
     * Debug output is on and info is off for this tag.
     */
    private static final Log log = new Log("Animation", true, false, true);
    private final String name;
    private final AnimatorSet set = new AnimatorSet();

    public ObjectAnimatorSet(String name, Animator... animators) {
        this.name = name;
        set.playTogether(animators);
    }

    /**
     * Returns this so the setters can be chained before startThen.
     */
    public ObjectAnimatorSet setStartDelay(long delay) {
        set.setStartDelay(delay);
        return this;
    }

    public ObjectAnimatorSet setDuration(long duration) {
        set.setDuration(duration);
        return this;
    }

    public void startThen(Runnable then) {
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                log.debug(name + " ended");
                // onAnimationEnd also fires when the set is cancelled, so then runs in that case
                // too.
                then.run();
            }
        });
        set.start();
    }
}
