/*
 * Base for building Typefaces through the hidden android.graphics.FontFamily class. The
 * constructor loads that class by name and asks the subclass to find its create-from-families
 * Method. If either lookup fails it throws IllegalStateException at once. Subclasses then turn a
 * family object into a Typeface with createFromFamily.
 */
package unnamed;

import android.graphics.Typeface;

import java.lang.reflect.Method;

/** Builds a Typeface from a framework FontFamily through reflection. */
public abstract class ReflectTypefaceBase {
    public final Class fontFamilyClass;
    public final Method createFromFamiliesMethod;

    public ReflectTypefaceBase() {
        try {
            this.fontFamilyClass = Class.forName("android.graphics.FontFamily");
            this.createFromFamiliesMethod = findCreateFromFamiliesMethod(this.fontFamilyClass);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // Without the hidden framework API no typeface can be built this way.
            throw new IllegalStateException(e);
        }
    }

    public abstract Typeface createFromFamily(Object family);

    /**
     * Called from the base constructor, so it runs before the subclass's own field initializers.
     */
    public abstract Method findCreateFromFamiliesMethod(Class familyClass) throws NoSuchMethodException;
}
