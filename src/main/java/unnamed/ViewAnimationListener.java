/*
 * Callbacks for a view's animation start, end and cancel, each given the animated view; there is
 * no repeat callback.
 */
package unnamed;

import android.view.View;

/** Hears the animation events of a view animated through ViewAnimatorWrapper. */
public interface ViewAnimationListener {
    void onAnimationStart(View view);

    void onAnimationEnd(View view);

    void onAnimationCancel(View view);
}
