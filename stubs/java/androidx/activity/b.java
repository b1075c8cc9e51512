/*
 * Stand-in: ReflectionUnavailable names androidx.activity.b, a class that only a shrunk build of
 * androidx.activity had. No served androidx.activity has it; this plain class gives the name a class.
 */
package androidx.activity;

public final class b {
}
