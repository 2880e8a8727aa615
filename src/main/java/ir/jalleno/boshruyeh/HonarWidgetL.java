/*
 * Adds nothing to HonarWidget; a distinct provider class listed in widgetClasses.
 */
package ir.jalleno.boshruyeh;

public final class HonarWidgetL extends HonarWidget {
}
