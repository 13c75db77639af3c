// Replaces the JChem server's table scans (the remote TableScan of JChemSearch.search and EvalTableScanner.scan):
// walks the rows of an index table (or JChem table) with their base-table structure, keeps the rows whose
// operator value the predicate (start, stop, opFlag) selects and hands their rowids out chunk by chunk.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchExecInfo;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Options: maxTime (ms; the scan ends with the hits found so far), maxHitCount / maxResults. With no predicate
 * bounds a row is selected when its value is not 0. The scan is a server task: once killed, the next fetch fails.
 */
class ServerTableScan implements TableScan {

    /** The operator's value on the current row (columns JC_RID, JC_TARGET and those of the table); null: NULL. */
    interface RowValue {
        Double of(ServerTableScan scan, ResultSet row) throws Exception;
    }

    final long id;
    final SearchExecInfo execInfo = new SearchExecInfo();
    private final Set<String> screenedUnique = new HashSet<>();
    private final JcServerMain server;
    private final TaskInfo task;
    private final PredicateInfo pred;
    private final RowValue value;
    private final int chunk;
    private final int maxHits;
    private final long termTime;
    private PreparedStatement ps;
    private ResultSet rs;
    private int hits;
    private boolean exported;

    ServerTableScan(JcServerMain server, long id, TableScanInfo info, int chunk, RowValue value) throws SQLException {
        this.server = server;
        this.id = id;
        this.value = value;
        this.chunk = chunk;
        pred = info.predInfo;
        CxOptions o = new CxOptions(info.getOptions());
        maxHits = o.getIntValue("maxHitCount", o.getIntValue("maxResults", Integer.MAX_VALUE));
        long maxTime = Long.parseLong(o.getStringValue("maxTime", "0"));
        termTime = maxTime > 0 ? System.currentTimeMillis() + maxTime : Long.MAX_VALUE;
        JccIndexDescriptor idx = info.idxDesc;
        String t = idx.getIdxTableQName();
        ps = server.session.getConnection().prepareStatement(idx.isJChemTable()
            ? "SELECT t.*, t.cd_id JC_RID, t." + idx.getStructureColumnName() + " JC_TARGET FROM " + t + " t ORDER BY t.cd_id"
            : "SELECT t.*, t.rid JC_RID, b." + idx.getColName() + " JC_TARGET FROM " + t + " t LEFT JOIN "
                + idx.getBaseTableSchema() + "." + idx.getBaseTableName() + " b ON b._ROWID_ = CAST(t.rid AS BIGINT)"
                + " WHERE NVL(t.cd_invalid, 0) = 0 ORDER BY t.cd_id");
        task = server.tasks.start(info.sessionInfo, info.usrOpId, "Scan " + id + " of " + t);
    }

    /** This scan exported for a remote caller. */
    TableScan export() throws RemoteException {
        exported = true;
        return (TableScan) UnicastRemoteObject.exportObject(this, 0, null, JcServerMain.LOCALHOST);
    }

    /** The structure of the row's base-table column (null for NULL or empty). */
    static InputData target(ResultSet row) throws SQLException {
        InputData in = JCartBasicSqlFunctions.readInputData(row, "JC_TARGET");
        return in.isNull() || in.getAsString().trim().isEmpty() ? null : in;
    }

    /** The row's structure read and standardized, null for NULL or an unreadable structure. */
    static IAtomContainer mol(ResultSet row, String stdrConfig) throws Exception {
        InputData in = target(row);
        try {
            return in == null ? null : Chemistry.mol(in, null, stdrConfig);
        } catch (Chemistry.FormatException e) {
            return null;
        }
    }

    /** The index's standardizer configuration, else the default of its table type. */
    static String stdrConfig(JccIndexDescriptor idx) throws SQLException {
        String c = idx.getStandardizerConfig();
        return c != null ? c : idx.isQueryIndex() ? "aromatize" : MiscService.DEFAULT_STDR_CONFIG;
    }

    /** An operator result as a number: booleans 1 / 0, numeric text parsed; null if it is none. */
    static Double number(Object v) {
        if (v == null || v instanceof Number) {
            return v == null ? null : ((Number) v).doubleValue();
        }
        String s = v.toString().trim();
        if (s.matches("(?i)true|false")) {
            return Boolean.parseBoolean(s) ? 1.0 : 0.0;
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The row's fingerprint cd_fp1..n. */
    static int[] fingerprint(ResultSet row, int n) throws SQLException {
        int[] fp = new int[n];
        for (int i = 0; i < n; i++) {
            fp[i] = row.getInt("CD_FP" + (i + 1));
        }
        return fp;
    }

    /** Counts a row that passed screening (unique by its structure's hash). */
    void screened(ResultSet row) throws SQLException {
        execInfo.screenedCountTotal++;
        execInfo.screenedCountUnique += screenedUnique.add(row.getString("CD_HASH")) ? 1 : 0;
    }

    static boolean selects(PredicateInfo p, double v) {
        if (p == null || p.start == null && p.stop == null) {
            return v != 0;
        }
        if ((p.opFlag & 1) != 0 && p.start != null) {
            return v == p.start;
        }
        return (p.start == null || ((p.opFlag & 4) != 0 ? v >= p.start : v > p.start))
            && (p.stop == null || ((p.opFlag & 8) != 0 ? v <= p.stop : v < p.stop));
    }

    @Override
    public synchronized byte[][] getNextHits() throws RemoteException {
        if (rs == null && ps == null) {
            return null;
        }
        List<byte[]> chunkHits = new ArrayList<>();
        try {
            if (rs == null) {
                rs = ps.executeQuery();
            }
            boolean more = true;
            while (chunkHits.size() < chunk && hits < maxHits && System.currentTimeMillis() < termTime
                    && (more = rs.next())) {
                server.tasks.checkKilled(task);
                Double v = value.of(this, rs);
                if (v != null && selects(pred, v)) {
                    chunkHits.add(ByteArrayConverterUtil.convertToByteArray(rs.getString("JC_RID")));
                    hits++;
                }
            }
            if (!more || chunkHits.size() < chunk) {
                close();
            }
        } catch (Exception e) {
            close();
            throw e instanceof RemoteException ? (RemoteException) e : new RemoteException(e.getMessage(), e);
        }
        return chunkHits.isEmpty() ? null : chunkHits.toArray(new byte[0][]);
    }

    /** The number of the remaining hits (the scan ends). */
    int count() throws RemoteException {
        int n = 0;
        for (byte[][] h = getNextHits(); h != null; h = getNextHits()) {
            n += h.length;
        }
        return n;
    }

    private void close() {
        try {
            if (ps != null) {
                ps.close(); // closes rs
            }
        } catch (SQLException e) {
            // nothing more to release
        }
        ps = null;
        rs = null;
        server.tasks.end(task);
    }

    @Override
    public synchronized void dispose() throws RemoteException {
        close();
        if (exported) {
            exported = false;
            UnicastRemoteObject.unexportObject(this, true);
        }
    }

    @Override
    public long getId() {
        return id;
    }
}
