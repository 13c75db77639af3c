// Replaces the JChem server's "IndexServer": builds and maintains the index table of a JChem domain index
// (cd_id, rid = the base row's rowid, the row DmlService computes), its sequences, update log and error
// table, and records the index in the master and JChemProperties tables. Molecular descriptors are not
// supported. Indexing runs in the call, or in a thread the Oracle side polls when the master property
// beldetia.jchem.cartridge.indexingIsAsynch is true.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.IndexingSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.ErrorTableSupport;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.IndexingErrorHandlingOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.ColumnDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.IndexTableStruct;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccDefaultProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Index;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.FetchIndexStats;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.AlterIndexInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexRebuildInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingTask;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IndexService implements Index {

    /** The data version this server writes (jchem_core_pkg.getTableVersion of the cartridge schema answers the same). */
    static final String TABLE_VERSION = "1";
    /** Fingerprint {bits, bits per pattern, pattern length} when neither the index nor the defaults give one. */
    private static final int[] DEFAULT_FP = {512, 2, 5};
    private static final String[] TABLE_TYPES = {"molecules", "reactions", "anyStructures", "queryStructures", "markush"};

    private final JcServerMain server;
    private final Map<Long, Task> tasks = new ConcurrentHashMap<>();
    /** The last operation of each user-assigned operation id, for fetchIndexStats. */
    private final Map<String, Task> byUsrOpId = new ConcurrentHashMap<>();

    /** An indexing operation: what the Oracle side polls and what the server's task list shows. */
    private static final class Task {
        final IndexingTask task = new IndexingTask();
        final TaskInfo info;
        final int refreshPeriod;
        volatile int sofar;
        volatile int errors;
        volatile boolean ended;
        volatile Exception error;

        Task(TaskInfo info, int totalWork, int refreshPeriod) {
            this.info = info;
            this.refreshPeriod = refreshPeriod;
            task.taskId = info.id;
            task.taskName = info.description;
            task.totalWork = totalWork;
        }
    }

    /** A unit of indexing work reporting to its task. */
    private interface Work {
        void run(Task t) throws Exception;
    }

    public IndexService(JcServerMain server) {
        this.server = server;
    }

    public IndexingTask createIndex(IndexCreateInfo info) throws RemoteException {
        try {
            JcMetaDataFunctions md = new JcMetaDataFunctions(server.session);
            String schema = info.idxSchema.toUpperCase(), name = info.idxName.toUpperCase();
            String table = schema + "." + name + (info.idxPartition == null ? "" : "_" + info.idxPartition.toUpperCase()) + "_JCX";
            String mode = IndexingErrorHandlingOptions.userOption2IndexingOperationBehaviour(info.haltOnError);
            String errTable = info.errorTableName != null ? info.errorTableName.toUpperCase() : mode.equals("y") ? null
                    : IndexingInfo.getDefaultIdxErrorTableName(server.session, schema, name, info.idxPartition);
            Map<String, String> p = new LinkedHashMap<>();
            p.put("tableType", String.valueOf(tableType(info.tableTypeString)));
            p.put("structureColumnType", String.valueOf(info.structureColumnType));
            p.put("idxSubType", String.valueOf(info.idxSubType));
            p.put("duplicateFiltering", String.valueOf(info.duplicateFiltering));
            p.put("exclusiveDF", String.valueOf(info.exclusiveDuplicateFiltering));
            p.put("tdf", String.valueOf(info.duplicateSearchTautomer));
            p.put("absoluteStereo", String.valueOf(info.absoluteStereo));
            p.put("indexErrorHandling", mode);
            putNotNull(p, "errorTableName", errTable);
            putNotNull(p, "standardizerConfig", info.stdConfig);
            putNotNull(p, "tautomerEqualityMode", info.tautomerEqualityMode);
            putFpProps(server.session, p, info.fpProps);
            List<String[]> cts = new ArrayList<>();
            for (String[] specs : new String[][] {info.ctArray, info.ctWcnArray}) {
                for (int i = 0; specs != null && i < specs.length; i++) {
                    cts.add(chemTermSpec(specs[i], cts.size() + 1));
                }
            }
            putChemTerms(p, cts);
            createTables(md, table, false, p, null);
            if (errTable != null) {
                createErrorTableMaybe(md, errTable);
            }
            createPropertyTableMaybe(md, info.jcptName);
            for (Map.Entry<String, String> e : p.entrySet()) {
                md.setJChemPropertyForIndex(info.jcptName, table, false, e.getKey(), e.getValue());
            }
            String idxQName = md.getIdxQName(schema, name, info.idxPartition);
            md.setMasterProperty(schema, idxQName + ".JChemProperties", info.jcptName);
            md.setMasterProperty(schema, idxQName + ".idxTable", table);
            md.setMasterProperty(schema, idxQName + ".debuglevel", "0");
            server.admin.registerCacheIds(info.sessionInfo, server.session.getJccOwner(), info.jcptName);
            String base = info.tblSchema + "." + info.tblName;
            return run(info.sessionInfo, info.usrOpId, "CREATE INDEX " + idxQName, count(base), info.refreshPeriod,
                    t -> fill(t, table, base, info.colName, p, mode, errTable, schema + "." + name, true));
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    // adds and drops chemical-terms columns (a drop names the column, the expression or the whole spec),
    // then computes the added columns; changes the error handling and the error table
    public IndexingTask alterIndex(AlterIndexInfo info) throws RemoteException {
        try {
            if (info.mdOps != null && !info.mdOps.mdOps.isEmpty()) {
                throw new UnsupportedOperationException("Molecular descriptors are not supported by this JChem server");
            }
            JccIndexDescriptor d = info.idxDesc;
            JcMetaDataFunctions md = new JcMetaDataFunctions(server.session);
            String table = d.getIdxTableQName(), prefix = "idxtable." + table + ".";
            Map<String, String> p = props(server.session.getConnection(), d.getJcptName(), prefix);
            List<String[]> cts = chemTerms(p), added = new ArrayList<>();
            for (String[] dels : new String[][] {info.delCts, info.delCtsWcn}) {
                for (int i = 0; dels != null && i < dels.length; i++) {
                    String[] ct = findChemTerm(cts, dels[i]);
                    md.execDDLStatement("ALTER TABLE " + table + " DROP COLUMN " + ct[0]);
                    cts.remove(ct);
                }
            }
            for (String[] adds : new String[][] {info.addCts, info.addCtsWcn}) {
                for (int i = 0; adds != null && i < adds.length; i++) {
                    String[] ct = chemTermSpec(adds[i], cts.size() + 1);
                    while (findColumn(cts, ct[0]) != null) {
                        ct[0] = ct[0] + "_";
                    }
                    md.execDDLStatement("ALTER TABLE " + table + " ADD " + ct[0] + " " + ct[1]);
                    cts.add(ct);
                    added.add(ct);
                }
            }
            deleteProps(server.session.getConnection(), d.getJcptName(), prefix + "ct.");
            putChemTerms(p, cts);
            for (int i = 1; i <= cts.size(); i++) {
                for (String k : new String[] {".column", ".type", ".expression"}) {
                    md.setJChemPropertyForIndex(d.getJcptName(), table, false, "ct." + i + k, p.get("ct." + i + k));
                }
            }
            if (info.haltOnError != null) {
                md.setJChemPropertyForIndex(d.getJcptName(), table, false, "indexErrorHandling",
                        IndexingErrorHandlingOptions.userOption2IndexingOperationBehaviour(info.haltOnError));
            }
            if (info.errorTableName != null) {
                setErrorTable(md, d, info.errorTableName);
            }
            return run(info.sessionInfo, info.usrOpId, "ALTER INDEX " + indexName(d), added.isEmpty() ? 0 : count(base(d)),
                    1000, t -> {
                        if (!added.isEmpty()) {
                            computeChemTerms(t, d, added, p);
                        }
                    });
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    // recomputes every row (in place, keyed by rid), indexes base rows missing from the index table and
    // removes rows of deleted base rows; skipRecalc leaves the index as it is (null: nothing to do)
    public IndexingTask rebuildIndex(IndexRebuildInfo info) throws RemoteException {
        try {
            if (info.skipRecalc) {
                return null;
            }
            JccIndexDescriptor d = info.idxDesc;
            JcMetaDataFunctions md = new JcMetaDataFunctions(server.session);
            String table = d.getIdxTableQName();
            if (info.stdConfig != null) {
                md.setJChemPropertyForIndex(d.getJcptName(), table, false, "standardizerConfig", info.stdConfig);
            }
            Map<String, String> p = props(server.session.getConnection(), d.getJcptName(), "idxtable." + table + ".");
            String mode = IndexingErrorHandlingOptions.userOption2IndexingOperationBehaviour(
                    info.haltOnError != null ? info.haltOnError : d.getIndexErrorHandlingMode());
            String errTable = info.errorTableName != null ? info.errorTableName : d.getErrorTableName();
            if (errTable == null && !"y".equals(mode)) {
                errTable = IndexingInfo.getDefaultIdxErrorTableName(server.session, d.getIndexSchemaName(), d.getIndexName(), null);
            }
            if (errTable != null) {
                setErrorTable(md, d, errTable);
                execUpdate("DELETE FROM " + errTable + " WHERE index_name = '" + indexName(d) + "'");
            }
            String err = errTable == null ? null : errTable.toUpperCase();
            return run(info.sessionInfo, info.usrOpId, "REBUILD INDEX " + indexName(d), count(base(d)), 1000, t -> {
                fill(t, table, base(d), d.getColName(), p, mode, err, indexName(d), !info.skipAutoCalcCt);
                execUpdate("DELETE FROM " + table + " WHERE rid NOT IN (SELECT CAST(_ROWID_ AS VARCHAR2(4000)) FROM "
                        + base(d) + ")");
            });
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    public void truncateIndex(IndexingInfo info) throws RemoteException {
        try {
            JccIndexDescriptor d = info.idxDesc;
            execUpdate("DELETE FROM " + d.getIdxTableQName());
            String err = d.getErrorTableName();
            if (err != null && new JcMetaDataFunctions(server.session).tableExists(err)) {
                execUpdate("DELETE FROM " + err + " WHERE index_name = '" + indexName(d) + "'");
            }
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    public void truncateUpdateLogTable(IndexingInfo info) throws RemoteException {
        try {
            execUpdate("DELETE FROM " + info.idxDesc.getUpdateLogTableName());
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    // the molecular descriptor tables of the index (this server makes none)
    public void deleteAllMolDesc(TableOpInfo op) throws RemoteException {
        try {
            for (MdMetaData m : op.idxDesc.getAllMdMetaData()) {
                execUpdate("DROP TABLE IF EXISTS " + m.tableName);
            }
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    public String fetchIndexStats(FetchIndexStats info) throws RemoteException {
        try {
            JccIndexDescriptor d = info.idxDesc;
            String table = d.getIdxTableQName();
            int[] fp = d.getFingerPrintProps();
            StringBuilder b = new StringBuilder("Index ").append(indexName(d)).append(" on ").append(base(d))
                    .append('(').append(d.getColName()).append(")\nIndex table: ").append(table)
                    .append("\nRows: ").append(count(table))
                    .append("\nInvalid rows: ").append(count(table + " WHERE cd_invalid = 1"))
                    .append("\nFingerprint: ").append(fp[0]).append(" bits, ").append(fp[1]).append(" bits per pattern, ")
                    .append(fp[2]).append(" bonds per pattern")
                    .append("\nChemical terms columns: ").append(String.join(", ", d.getChemTermColumns()))
                    .append("\nUpdate log rows: ").append(count(d.getUpdateLogTableName()));
            Task t = info.usrOpId == null ? null : byUsrOpId.get(info.usrOpId);
            if (t != null) {
                b.append("\nOperation ").append(info.usrOpId).append(": ").append(t.task.taskName).append(", ")
                        .append(t.sofar).append(" of ").append(t.task.totalWork).append(" rows, ").append(t.errors)
                        .append(" errors, ").append(t.error != null ? "failed: " + t.error.getMessage() : t.ended ? "ended" : "running");
            }
            return b.toString();
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    // waits up to the refresh period for the end of the task; a failed task throws its error
    public boolean waitForProgressRefresh(long taskId) throws RemoteException {
        Task t = task(taskId);
        synchronized (t) {
            if (!t.ended) {
                try {
                    t.wait(t.refreshPeriod);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (t.error != null) {
            throw Chemistry.remote(t.error);
        }
        return t.ended;
    }

    public int getLongopStatusSofar(long taskId) throws RemoteException {
        return task(taskId).sofar;
    }

    public void disposeLongop(long taskId) throws RemoteException {
        tasks.remove(taskId);
    }

    private Task task(long taskId) throws RemoteException {
        Task t = tasks.get(taskId);
        if (t == null) {
            throw new RemoteException("No indexing task " + taskId);
        }
        return t;
    }

    /** Runs the work in this call, or in a thread when indexing is asynchronous (the task then stays until disposed). */
    private IndexingTask run(SessionInfo session, String usrOpId, String name, int totalWork, int refreshPeriod, Work work)
            throws Exception {
        Task t = new Task(server.tasks.start(session, usrOpId, name), totalWork, refreshPeriod);
        if (usrOpId != null) {
            byUsrOpId.put(usrOpId, t);
        }
        boolean async = Boolean.parseBoolean(new JcMetaDataFunctions(server.session)
                .getMasterProperty(null, "beldetia.jchem.cartridge.indexingIsAsynch"));
        Runnable body = () -> {
            try {
                work.run(t);
            } catch (Exception e) {
                t.error = e;
            } finally {
                server.tasks.end(t.info);
                synchronized (t) {
                    t.ended = true;
                    t.notifyAll();
                }
            }
        };
        if (async) {
            tasks.put(t.task.taskId, t);
            new Thread(body, name).start();
        } else {
            body.run();
            if (t.error != null) {
                throw t.error;
            }
        }
        return t.task;
    }

    /**
     * Computes the row of every base-table row into the index table (update by rid, else insert). Bad structures
     * stop it in error mode y, else go to the error table: marked invalid in mode n, with zero fingerprints in nfp.
     */
    private void fill(Task t, String table, String base, String col, Map<String, String> p, String mode, String errTable,
            String idxName, boolean withChemTerms) throws Exception {
        Connection c = server.session.getConnection();
        Map<String, String> rowProps = new LinkedHashMap<>(p);
        if (!withChemTerms) {
            rowProps.keySet().removeIf(k -> k.startsWith("ct."));
        }
        boolean fpIndex = intProp(p, "idxSubType", 0) == 1;
        boolean dupFilter = Boolean.parseBoolean(p.get("duplicateFiltering")), tdf = Boolean.parseBoolean(p.get("tdf"));
        List<String> cols = new ArrayList<>(values(new InsertRespData(), rowProps, false).keySet());
        String set = String.join(" = ?, ", cols) + " = ?", ins = ", ?".repeat(cols.size());
        Set<String> seen = new HashSet<>();
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT _ROWID_, " + col + " FROM " + base);
             PreparedStatement upd = c.prepareStatement("UPDATE " + table + " SET cd_timestamp = SYSDATE, " + set + " WHERE rid = ?");
             PreparedStatement insert = c.prepareStatement("INSERT INTO " + table + " (cd_id, rid, cd_timestamp, "
                     + String.join(", ", cols) + ") VALUES (" + table + "_SQ.nextval, ?, SYSDATE" + ins + ")")) {
            while (rs.next()) {
                server.tasks.checkKilled(t.info);
                String rid = rs.getString(1);
                InputData in = JCartBasicSqlFunctions.readInputData(rs, 2);
                InsertRespData r = new InsertRespData();
                if (fpIndex) {
                    r.fps = in.isNull() ? null : Chemistry.bits(in.getAsString());
                } else {
                    try {
                        r = DmlService.row(in, rowProps, mode.equals("y"), null);
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Row " + rid + " of " + base + ": " + e.getMessage(), e);
                    }
                    r.invalid = r.errors != null && mode.equals("n") ? 1 : 0;
                    String key = r.smilesOrSmarts == null ? null : tdf ? r.tautomerHashCode + "" : r.smilesOrSmarts;
                    if (dupFilter && key != null && !seen.add(key)) {
                        r.invalid = 1;
                        r.errors = new String[] {"Duplicate structure"};
                    }
                }
                if (r.errors != null) {
                    t.errors++;
                    for (int i = 0; errTable != null && i < r.errors.length; i++) {
                        ErrorTableSupport.insertErrorLog(c, idxName, rid, r.errors[i], errTable);
                    }
                }
                Map<String, Object> v = values(r, rowProps, false);
                int i = 1;
                for (String k : cols) {
                    upd.setObject(i++, v.get(k));
                }
                upd.setString(i, rid);
                if (upd.executeUpdate() == 0) {
                    insert.setString(1, rid);
                    i = 2;
                    for (String k : cols) {
                        insert.setObject(i++, v.get(k));
                    }
                    insert.executeUpdate();
                }
                progress(t);
            }
        }
    }

    /** Computes the chemical-terms columns added by ALTER INDEX for every indexed row. */
    private void computeChemTerms(Task t, JccIndexDescriptor d, List<String[]> added, Map<String, String> p)
            throws Exception {
        Connection c = server.session.getConnection();
        StringBuilder set = new StringBuilder();
        for (String[] ct : added) {
            set.append(set.length() == 0 ? "" : ", ").append(ct[0]).append(" = ?");
        }
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT _ROWID_, " + d.getColName() + " FROM " + base(d));
             PreparedStatement upd = c.prepareStatement("UPDATE " + d.getIdxTableQName() + " SET " + set + " WHERE rid = ?")) {
            while (rs.next()) {
                server.tasks.checkKilled(t.info);
                org.openscience.cdk.interfaces.IAtomContainer m = null;
                try {
                    m = Chemistry.mol(JCartBasicSqlFunctions.readInputData(rs, 2), null, p.get("standardizerConfig"));
                } catch (Exception e) {
                    t.errors++;
                }
                int i = 1;
                for (String[] ct : added) {
                    upd.setString(i++, m == null ? null : DmlService.chemTerm(m, ct[2]));
                }
                upd.setString(i, rs.getString(1));
                upd.executeUpdate();
                progress(t);
            }
        }
    }

    private static void progress(Task t) {
        synchronized (t) {
            t.sofar++;
            t.notifyAll();
        }
    }

    /** Column values of an index-table row (besides cd_id, rid, cd_timestamp), as IndexDml writes them. */
    static Map<String, Object> values(InsertRespData r, Map<String, String> p, boolean jchemTable) throws Exception {
        int type = intProp(p, "tableType", 0);
        Map<String, Object> v = new LinkedHashMap<>();
        String smiles = r.smilesOrSmarts != null && r.smilesOrSmarts.length() <= 4000 ? r.smilesOrSmarts : null;
        for (ColumnDescriptor cd : IndexTableStruct.getMiscColumnDefs(type, Types.VARCHAR, jchemTable)) {
            switch (cd.colName) {
                case "cd_smiles": case "cd_smarts": v.put(cd.colName, smiles); break;
                case "cd_structure_ext": v.put(cd.colName, smiles == null && r.structure != null ? r.structure.getAsByteArray() : null); break;
                case "cd_invalid": v.put(cd.colName, r.invalid); break;
                case "cd_hash": v.put(cd.colName, r.hashCode); break;
                case "cd_flags": v.put(cd.colName, r.flags); break;
                case "cd_taut_hash": v.put(cd.colName, r.tautomerHashCode); break;
                case "cd_taut_frag_hash": v.put(cd.colName, r.tautomerFragmentHashCode); break;
                case "cd_formula": v.put(cd.colName, r.formula); break;
                case "cd_sortable_formula": v.put(cd.colName, r.sortableFormula); break;
                case "cd_molweight": v.put(cd.colName, r.mass); break;
                case "cd_pre_calculated": v.put(cd.colName, 0); break;
                default: // cd_structure (kept), cd_timestamp (set by the statement), cd_screen_descriptor, cd_markush
                    break;
            }
        }
        int words = intProp(p, "fingerprint.numberOfBits", DEFAULT_FP[0]) / Integer.SIZE;
        for (int i = 0; i < words; i++) {
            v.put("cd_fp" + (i + 1), r.fps != null && i < r.fps.length ? r.fps[i] : 0);
        }
        for (String[] ct : chemTerms(p)) {
            v.put(ct[0], null);
        }
        for (int i = 0; r.ctColNamesAndValues != null && i < r.ctColNamesAndValues.length; i++) {
            v.put(r.ctColNamesAndValues[i][0], r.ctColNamesAndValues[i][1]);
        }
        return v;
    }

    /**
     * Creates the table (index table, or JChem table with its colDefs) with the columns its properties p give,
     * its sequences _SQ (cd_id), _USQ (update counter), _ULS and update log table _UL.
     */
    static void createTables(JcMetaDataFunctions md, String table, boolean jchemTable, Map<String, String> p,
            String colDefs) throws SQLException {
        StringBuilder b = new StringBuilder("CREATE TABLE ").append(table).append(" (cd_id NUMBER(10) PRIMARY KEY");
        if (!jchemTable) {
            b.append(", rid VARCHAR2(4000) NOT NULL");
        }
        for (ColumnDescriptor cd : IndexTableStruct.getMiscColumnDefs(intProp(p, "tableType", 0), Types.VARCHAR, jchemTable)) {
            b.append(", ").append(cd.colName).append(cd.colType == Types.VARCHAR ? " VARCHAR2(4000)"
                    : cd.colType == Types.BLOB ? " BLOB" : cd.colType == Types.TIMESTAMP ? " TIMESTAMP"
                    : cd.colType == Types.INTEGER ? " NUMBER(10)" : " NUMBER");
        }
        for (int i = 1; i <= intProp(p, "fingerprint.numberOfBits", DEFAULT_FP[0]) / Integer.SIZE; i++) {
            b.append(", cd_fp").append(i).append(" NUMBER(10)");
        }
        for (String[] ct : chemTerms(p)) {
            b.append(", ").append(ct[0]).append(' ').append(ct[1]);
        }
        if (colDefs != null && !colDefs.trim().isEmpty()) {
            b.append(", ").append(colDefs);
        }
        md.execDDLStatement(b.append(')').toString());
        if (!jchemTable) {
            md.execDDLStatement("CREATE UNIQUE INDEX " + table + "_RX ON " + table + " (rid)");
        }
        md.execDDLStatement("CREATE SEQUENCE " + table + "_SQ");
        md.execDDLStatement("DROP SEQUENCE IF EXISTS " + table + "_USQ");
        md.execDDLStatement("CREATE SEQUENCE " + table + "_USQ");
        IndexingSqlFunctions.createUpdateLogSequence(md, table);
        md.execDDLStatement("CREATE TABLE " + IndexingSqlFunctions.generateUpdateLogTableName(table)
                + " (update_id NUMBER PRIMARY KEY, update_info VARCHAR2(4000), cache_id VARCHAR2(4000))");
        p.put("tableVersion", TABLE_VERSION);
        p.put("updateCounter", "0");
    }

    static void createPropertyTableMaybe(JcMetaDataFunctions md, String jcpt) throws SQLException {
        if (!md.tableExists(jcpt)) {
            md.execDDLStatement("CREATE TABLE " + jcpt + " (prop_name VARCHAR2(4000) PRIMARY KEY, prop_value VARCHAR2(4000))");
        }
    }

    /** The properties of the JChemProperties table whose names start with prefix (name without prefix to value). */
    static Map<String, String> props(Connection c, String jcpt, String prefix) throws SQLException {
        Map<String, String> p = new LinkedHashMap<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT prop_name, prop_value FROM " + jcpt
                + " WHERE SUBSTR(prop_name, 1, " + prefix.length() + ") = ? ORDER BY prop_name")) {
            ps.setString(1, prefix);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    p.put(rs.getString(1).substring(prefix.length()), rs.getString(2));
                }
            }
        }
        return p;
    }

    static void deleteProps(Connection c, String jcpt, String prefix) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + jcpt + " WHERE SUBSTR(prop_name, 1, "
                + prefix.length() + ") = ?")) {
            ps.setString(1, prefix);
            ps.executeUpdate();
        }
    }

    static int intProp(Map<String, String> p, String name, int defaultValue) {
        String v = p.get(name);
        return v == null ? defaultValue : Integer.parseInt(v.trim());
    }

    static int[] fpProps(Map<String, String> p) {
        return new int[] {intProp(p, "fingerprint.numberOfBits", DEFAULT_FP[0]),
                intProp(p, "fingerprint.numberOfOnes", DEFAULT_FP[1]), intProp(p, "fingerprint.numberOfEdges", DEFAULT_FP[2])};
    }

    /** Fingerprint properties given (values -1 taking the default), else the cartridge defaults, else DEFAULT_FP. */
    static void putFpProps(DbSession session, Map<String, String> p, int[] given) throws SQLException {
        JccDefaultProperties defaults = JccDefaultProperties.getInstance(session);
        defaults.reset();                   // read as they stand now: the Oracle side may have changed them
        int[] dflt = defaults.getFingerPrintProps();
        String[] names = {"numberOfBits", "numberOfOnes", "numberOfEdges"};
        for (int i = 0; i < 3; i++) {
            int v = given != null && given[i] > 0 ? given[i] : dflt != null && dflt[i] > 0 ? dflt[i] : DEFAULT_FP[i];
            p.put("fingerprint." + names[i], String.valueOf(i == 0 ? (v + 31) / 32 * 32 : v));
        }
    }

    /** {column, SQL type, expression} of each chemical-terms column, from the ct.<n>.* properties. */
    static List<String[]> chemTerms(Map<String, String> p) {
        List<String[]> cts = new ArrayList<>();
        for (int i = 1; p.containsKey("ct." + i + ".column"); i++) {
            cts.add(new String[] {p.get("ct." + i + ".column"), p.get("ct." + i + ".type"), p.get("ct." + i + ".expression")});
        }
        return cts;
    }

    private static void putChemTerms(Map<String, String> p, List<String[]> cts) {
        p.keySet().removeIf(k -> k.startsWith("ct."));
        for (int i = 0; i < cts.size(); i++) {
            p.put("ct." + (i + 1) + ".column", cts.get(i)[0]);
            p.put("ct." + (i + 1) + ".type", cts.get(i)[1]);
            p.put("ct." + (i + 1) + ".expression", cts.get(i)[2]);
        }
    }

    /** An AUTOCALCCT spec "type;expression" (column CT_<n>) or "column;type;expression" as {column, type, expression}. */
    private static String[] chemTermSpec(String spec, int n) {
        String[] s = spec.split(";", 3);
        if (s.length < 2 || s[s.length - 1].trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid chemical terms column specification (type;expression): " + spec);
        }
        String type = s[s.length - 2].trim().replaceFirst("(?i)^numeric", "NUMBER");
        return new String[] {s.length == 3 ? s[0].trim().toUpperCase() : "CT_" + n, type, s[s.length - 1].trim()};
    }

    private static String[] findChemTerm(List<String[]> cts, String spec) {
        String[] ct = findColumn(cts, spec.trim());
        for (int i = 0; ct == null && i < cts.size(); i++) {
            String expr = spec.substring(spec.lastIndexOf(';') + 1).trim();
            ct = cts.get(i)[2].equals(expr) ? cts.get(i) : null;
        }
        if (ct == null) {
            throw new IllegalArgumentException("No chemical terms column " + spec);
        }
        return ct;
    }

    private static String[] findColumn(List<String[]> cts, String column) {
        for (String[] ct : cts) {
            if (ct[0].equalsIgnoreCase(column)) {
                return ct;
            }
        }
        return null;
    }

    private static void putNotNull(Map<String, String> p, String name, String value) {
        if (value != null) {
            p.put(name, value);
        }
    }

    /** The table type of a tableType / structureType option (a prefix of the type name suffices), default molecules. */
    static int tableType(String s) {
        for (int i = 0; s != null && i < TABLE_TYPES.length; i++) {
            if (!s.trim().isEmpty() && TABLE_TYPES[i].toLowerCase().startsWith(s.trim().toLowerCase())) {
                return i;
            }
        }
        if (s != null) {
            throw new IllegalArgumentException("Unknown table type: " + s + " (one of " + String.join(", ", TABLE_TYPES) + ")");
        }
        return 0;
    }

    private static void createErrorTableMaybe(JcMetaDataFunctions md, String errTable) throws SQLException {
        if (!md.tableExists(errTable)) {
            md.execDDLStatement("CREATE TABLE " + errTable
                    + " (index_name VARCHAR2(4000), rid VARCHAR2(4000), error_message VARCHAR2(4000))");
        }
    }

    private static void setErrorTable(JcMetaDataFunctions md, JccIndexDescriptor d, String errTable) throws SQLException {
        createErrorTableMaybe(md, errTable);
        md.setJChemPropertyForIndex(d.getJcptName(), d.getIdxTableQName(), false, "errorTableName", errTable.toUpperCase());
    }

    private static String indexName(JccIndexDescriptor d) {
        return d.getIndexSchemaName() + "." + d.getIndexName();
    }

    private static String base(JccIndexDescriptor d) {
        return d.getBaseTableSchema() + "." + d.getBaseTableName();
    }

    private int count(String tableAndCondition) throws SQLException {
        try (Statement s = server.session.getConnection().createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + tableAndCondition)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private void execUpdate(String sql) throws SQLException {
        try (Statement s = server.session.getConnection().createStatement()) {
            s.executeUpdate(sql);
        }
    }
}
