/*
 * Closeable database handle that toggles write-ahead logging and hands out a connection.
 */
package unnamed;

import java.io.Closeable;

public interface DatabaseHandle extends Closeable {
    void setWriteAheadLoggingEnabled(boolean enabled);

    DatabaseConnection getConnection();

}
