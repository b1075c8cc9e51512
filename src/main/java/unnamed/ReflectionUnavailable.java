/*
 * Marker type for when Kotlin reflection is not available: all instances are equal, and hash code
 * and text come from one fixed class.
 */
package unnamed;

public final class ReflectionUnavailable implements ReflectedType {
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ReflectionUnavailable;
    }

    @Override
    public int hashCode() {
        return androidx.activity.b.class.hashCode();
    }

    @Override
    public String toString() {
        return androidx.activity.b.class + " (Kotlin reflection is not available)";
    }
}
