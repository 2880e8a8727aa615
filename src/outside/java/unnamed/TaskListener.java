/*
 * Marker interface that extends BaseCallback without adding methods.
 */
package unnamed;

public interface TaskListener extends BaseCallback
{
}
