/*
 * Exposes one shared DefaultSingleton in INSTANCE; all of its behaviour comes from SingletonBase.
 */
package unnamed;

public final class DefaultSingleton extends SingletonBase {
    public static final DefaultSingleton INSTANCE = new DefaultSingleton();
}
