/*
 * Builds a Typeface from one font family object through a Typeface method found by reflection,
 * whose array parameter type depends on the family class given at lookup.
 */
package unnamed;

import android.graphics.Typeface;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectTypefaceBuilder extends ReflectTypefaceBase {
    @Override
    public final Typeface createFromFamily(Object family) {
        try {
            // The reflected method takes an array of families, so the single family is wrapped in
            // a one-element array of the family class. It is called with "sans-serif" as the
            // default and -1 for both int arguments. Reflection failures are rethrown unchecked.
            Object families = Array.newInstance(this.fontFamilyClass, 1);
            Array.set(families, 0, family);
            return (Typeface) this.createFromFamiliesMethod.invoke(null, families, "sans-serif", -1, -1);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final Method findCreateFromFamiliesMethod(Class familyClass) throws NoSuchMethodException {
        Method declaredMethod = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", Array.newInstance(familyClass, 1).getClass(), String.class, Integer.TYPE, Integer.TYPE);
        // setAccessible keeps Java access checks from blocking the later invoke.
        declaredMethod.setAccessible(true);
        return declaredMethod;
    }
}
