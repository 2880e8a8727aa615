/*
 * Abstract subtype of NavigatorBase that adds no members of its own.
 */
package unnamed;

public abstract class BaseNavigator extends NavigatorBase {
}
