/*
 * Describes a long-running operation: its progress counts, name, target, id and connection are
 * read when a status update is reported, and dispose releases it.
 */
package beldetia.jchem.cartridge.oraresident.longop;

import java.sql.Connection;

public interface LongOp  {

    public int getTotalWork() throws Exception;

    public int getSofar() throws Exception;

    public String getTarget() throws Exception;

    public String getOpName() throws Exception;

    public boolean waitForRefresh() throws Exception;

    public long getId() throws Exception;

    public Connection getConnection() throws Exception;

    public void dispose() throws Exception;
}
