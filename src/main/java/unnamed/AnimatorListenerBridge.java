/*
 * Adapts an Animator.AnimatorListener to a ViewAnimationListener. Each start, end or cancel event
 * is passed on with the view fixed at construction instead of the animator, so one listener can
 * tell which view's animation fired.
 */
package unnamed;

import android.animation.Animator;
import android.view.View;

/** Hands each event of a view's animator to a ViewAnimationListener, with the view. */
public final class AnimatorListenerBridge implements Animator.AnimatorListener {
    public final ViewAnimationListener listener;
    public final View view;

    public AnimatorListenerBridge(ViewAnimationListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        this.listener.onAnimationStart(this.view);
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        this.listener.onAnimationEnd(this.view);
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        this.listener.onAnimationCancel(this.view);
    }

    /**
     * Repeat events are dropped because ViewAnimationListener has no callback for them.
     */
    @Override
    public final void onAnimationRepeat(Animator animator) {
    }
}
