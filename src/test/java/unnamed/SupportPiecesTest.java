/*
 * Exercises small support classes under Robolectric: a keyed route tree, a wrapper over a View's
 * property animator that reports start, end and cancel, a binding that registers a listener when
 * built, a reflective Typeface builder, a marker type's equality and text, and the starting values
 * of alert parameters. Each test builds its own objects and shares no state with the others.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import id.web.smkn1telukkuantan.exam.R;

@RunWith(RobolectricTestRunner.class)
public class SupportPiecesTest {

    @Test
    public void routeNodeAddsOneLevelPerKeyAndReplacesTheRoute() {
        RouteNode root = new RouteNode(2);
        Route first = new Route(4, 7, 9);
        Route shorter = new Route(4, 7);
        Route replacement = new Route(4, 7, 9);
        // With start 0 and end 2, the keys 4, 7 and 9 become three nested levels, and the handler
        // lands on the node for 9, so the end index is inclusive.
        root.addRoute(first, 0, 2);
        // The shorter route reuses the nodes for 4 and 7 and sets its handler on node 7 without
        // disturbing the handler already on 9.
        root.addRoute(shorter, 0, 1);
        RouteNode seven = root.children.get(4).children.get(7);
        assertSame(shorter, seven.handler);
        assertSame(first, seven.children.get(9).handler);
        // Adding the same key path again replaces that node's handler rather than adding a
        // sibling, so the root still has only the child for key 4.
        root.addRoute(replacement, 0, 2);
        assertSame(replacement, seven.children.get(9).handler);
        assertEquals(1, root.children.size());
    }

    @Test
    public void viewAnimatorWrapperDrivesTheViewsAnimatorAndReportsEvents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        List<String> events = new ArrayList<>();
        // A one-element array lets the anonymous listener read a flag that the test changes later,
        // since captured locals must be effectively final.
        boolean[] cancelOnStart = {false};
        ViewAnimatorWrapper wrapper = new ViewAnimatorWrapper(view);
        ViewAnimationListener listener = new ViewAnimationListener() {
            public void onAnimationStart(View v) {
                events.add("start " + (v == view));
                if (cancelOnStart[0]) wrapper.cancel();
            }
            public void onAnimationEnd(View v) { events.add("end " + (v == view)); }
            public void onAnimationCancel(View v) { events.add("cancel " + (v == view)); }
        };
        wrapper.setListener(listener);
        wrapper.setDuration(300);
        wrapper.setAlpha(0.25f);
        wrapper.setTranslationY(40f);
        // The duration is read back from view.animate(), which shows that the wrapper drives the
        // view's own animator.
        assertEquals(300, view.animate().getDuration());
        // Advancing the main looper by 500 ms runs it past the 300 ms duration, so the animation
        // has finished before the values are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0.25f, view.getAlpha(), 0.001f);
        assertEquals(40f, view.getTranslationY(), 0.001f);
        // Exactly one start and one end are expected, so the alpha and translation changes run as
        // a single animation.
        assertEquals(List.of("start true", "end true"), events);

        events.clear();
        cancelOnStart[0] = true;
        wrapper.setAlpha(1f);
        // idle() runs only the tasks that are due without moving the clock forward, so the start
        // callback fires and cancels before any time passes.
        shadowOf(Looper.getMainLooper()).idle();
        // contains is used because the list also holds the start entry and anything reported after
        // the cancel.
        assertTrue(events.contains("cancel true"));
        // Alpha began this run at 0.25, so any value below 1 shows that the cancel stopped the
        // animation short of its target.
        assertTrue(view.getAlpha() < 1f);

        events.clear();
        // With the listener cleared, a full animation run must add no events.
        wrapper.setListener(null);
        wrapper.setAlpha(0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(events.isEmpty());
    }

    @Test
    public void listenerBindingRegistersItsListener() {
        ListenerRegistry registry = new ListenerRegistry();
        RegistryListener listener = new RegistryListener() { };
        // Only the constructor runs here, so the registration checked below comes from building
        // the binding.
        ListenerBinding binding = new ListenerBinding(registry, listener);
        assertEquals(List.of(listener), registry.listeners);
        assertSame(registry, binding.bindingRegistry);
    }

    @Test
    public void reflectTypefaceBuilderCreatesTypefaceFromOneFamily() throws Exception {
        ReflectTypefaceBuilder builder = new ReflectTypefaceBuilder();
        assertEquals("android.graphics.FontFamily", builder.fontFamilyClass.getName());
        // FontFamily is reached only through the Class that the builder resolved, and it is
        // created with its no-argument constructor.
        Object family = builder.fontFamilyClass.getConstructor().newInstance();
        Typeface typeface = builder.createFromFamily(family);
        assertNotNull(typeface);
    }

    @Test
    public void reflectionUnavailableInstancesAreAllEqual() {
        ReflectionUnavailable a = new ReflectionUnavailable();
        ReflectionUnavailable b = new ReflectionUnavailable();
        assertEquals(a, b);
        assertNotEquals(a, new Object());
        assertEquals(a.hashCode(), b.hashCode());
        // The text is the marker class name followed by a fixed note.
        assertEquals("class androidx.activity.b (Kotlin reflection is not available)", a.toString());
    }

    @Test
    public void alertParamsStartCancelableWithThemedInflater() {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        AlertParams params = new AlertParams(themed);
        assertTrue(params.cancelable);
        // The checked item starts at -1, which lies outside every valid list index.
        assertEquals(-1, params.checkedItem);
        // The inflater uses the themed wrapper itself, so inflated views pick up AppTheme rather
        // than the application's base theme.
        assertSame(themed, params.inflater.getContext());
    }
}
