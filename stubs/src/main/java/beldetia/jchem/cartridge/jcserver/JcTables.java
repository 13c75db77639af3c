// Replaces the JChem server's handling of JChem structure tables (what Tunnel.process does with a JcTableInfo):
// creates (with the layout of IndexService.createTables, cd_structure holding the structure), regenerates,
// drops and lists the tables registered in a JChemProperties table under table.<TABLE>.<property>.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.IndexingSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.JcTableInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JcTables {

    private static final String TYPE_SUFFIX = ".tableType";

    private final JcServerMain server;

    public JcTables(JcServerMain server) {
        this.server = server;
    }

    /** Operation 1 create, 2 regenerate, 3 drop: null; 4 list: the table names, each followed by "{sep}". */
    public Object process(JcTableInfo info) throws RemoteException {
        try {
            return run(info);
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    private Object run(JcTableInfo info) throws Exception {
        JcMetaDataFunctions md = new JcMetaDataFunctions(server.session);
        String user = info.sessionInfo != null && info.sessionInfo.getUserName() != null ? info.sessionInfo.getUserName()
                : server.session.getRealUser();
        String jcpt = info.jcPropTableName != null ? info.jcPropTableName : user + ".JChemProperties";
        if (info.operation == 4) {
            StringBuilder b = new StringBuilder();
            if (md.tableExists(jcpt)) {
                try (Statement s = server.session.getConnection().createStatement();
                     ResultSet rs = s.executeQuery("SELECT prop_name FROM " + jcpt + " WHERE prop_name LIKE 'table.%"
                             + TYPE_SUFFIX + "' ORDER BY prop_name")) {
                    while (rs.next()) {
                        String n = rs.getString(1);
                        b.append(n, "table.".length(), n.length() - TYPE_SUFFIX.length()).append("{sep}");
                    }
                }
            }
            return b.toString();
        }
        String table = (info.tableName.indexOf('.') < 0 ? user + "." + info.tableName : info.tableName).toUpperCase();
        boolean registered = md.isJChemTable(jcpt, table);
        if (info.operation == 1) {
            if (registered || md.tableExists(table)) {
                throw new IllegalArgumentException("Table " + table + " already exists");
            }
            create(md, table, jcpt, info);
        } else if (!registered) {
            throw new IllegalArgumentException(table + " is not a JChem table registered in " + jcpt);
        } else if (info.operation == 2) {
            regenerate(md, table, jcpt);
        } else if (info.operation == 3) {
            md.execDDLStatement("DROP TABLE IF EXISTS " + table);
            for (String o : new String[] {"_SQ", "_USQ"}) {
                md.execDDLStatement("DROP SEQUENCE IF EXISTS " + table + o);
            }
            md.execDDLStatement("DROP SEQUENCE IF EXISTS " + IndexingSqlFunctions.generateUpdateLogSeqName(table));
            md.execDDLStatement("DROP TABLE IF EXISTS " + IndexingSqlFunctions.generateUpdateLogTableName(table));
            IndexService.deleteProps(server.session.getConnection(), jcpt, "table." + table + ".");
        } else {
            throw new IllegalArgumentException("Unknown JChem table operation " + info.operation);
        }
        return null;
    }

    // options (space-separated name:value): tableType (or structureType), duplicateFiltering, tdf (y/n)
    private void create(JcMetaDataFunctions md, String table, String jcpt, JcTableInfo info) throws Exception {
        CxOptions o = new CxOptions(new String[] {"tableType", "structureType", "duplicateFiltering", "tdf"}, info.options);
        Map<String, String> p = new LinkedHashMap<>();
        String type = o.getStringValue("tableType");
        p.put("tableType", String.valueOf(IndexService.tableType(type != null ? type : o.getStringValue("structureType"))));
        p.put("structureColumnType", String.valueOf(Types.BLOB));
        p.put("idxSubType", "0");
        p.put("duplicateFiltering", String.valueOf(o.getBoolValue("duplicateFiltering", false)));
        p.put("tdf", String.valueOf(o.getBoolValue("tdf", false)));
        p.put("absoluteStereo", String.valueOf(info.absoluteStereo));
        if (info.standardizerConfig != null) {
            p.put("standardizerConfig", info.standardizerConfig);
        }
        IndexService.putFpProps(server.session, p, info.fpProps);
        IndexService.createTables(md, table, true, p, info.colDefs);
        IndexService.createPropertyTableMaybe(md, jcpt);
        for (Map.Entry<String, String> e : p.entrySet()) {
            md.setJChemPropertyForIndex(jcpt, table, true, e.getKey(), e.getValue());
        }
    }

    /** Recomputes every row from its cd_structure with this server's chemistry and marks it current. */
    private void regenerate(JcMetaDataFunctions md, String table, String jcpt) throws Exception {
        Connection c = server.session.getConnection();
        String prefix = "table." + table + ".";
        Map<String, String> p = IndexService.props(c, jcpt, prefix);
        List<String> cols = new ArrayList<>(IndexService.values(new InsertRespData(), p, true).keySet());
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT cd_id, cd_structure FROM " + table);
             PreparedStatement upd = c.prepareStatement("UPDATE " + table + " SET " + String.join(" = ?, ", cols)
                     + " = ? WHERE cd_id = ?")) {
            while (rs.next()) {
                InputData in = JCartBasicSqlFunctions.readInputData(rs, 2);
                Map<String, Object> v = IndexService.values(DmlService.row(in, p, false, null), p, true);
                int i = 1;
                for (String k : cols) {
                    upd.setObject(i++, v.get(k));
                }
                upd.setLong(i, rs.getLong(1));
                upd.executeUpdate();
            }
        }
        md.setJChemPropertyForIndex(jcpt, table, true, "tableVersion", IndexService.TABLE_VERSION);
    }
}
