package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import beldetia.jchem.cartridge.sharedorajcsrv.SharedTableTypeConstants;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Layout of index tables and JChem structure tables (besides cd_id, rid, cd_fp1..N and user columns).
 * The internal structure is cd_smiles (cd_smarts for query tables); cd_structure_ext holds it when it
 * does not fit there. JChem tables keep the original structure in cd_structure.
 */
public class IndexTableStruct {

    private static final String STRUCTURE_EXT = "cd_structure_ext";
    private static final String STRUCTURE = "cd_structure";

    private IndexTableStruct() {
    }

    public static ColumnDescriptor getPrimaryStructureColumnDef(int tableType, int structureColumnType, boolean isJChemTable) {
        return new ColumnDescriptor(SharedTableTypeConstants.isQuery(tableType) ? "cd_smarts" : "cd_smiles", Types.VARCHAR);
    }

    public static ColumnDescriptor getSecondaryStructureColumnDef(int tableType, int structureColumnType, boolean isJChemTable) {
        return new ColumnDescriptor(STRUCTURE_EXT, Types.BLOB);
    }

    public static ColumnDescriptor[] getMiscColumnDefs(int tableType, int structureColumnType, boolean isJChemTable) {
        List<ColumnDescriptor> cols = new ArrayList<ColumnDescriptor>();
        cols.add(getPrimaryStructureColumnDef(tableType, structureColumnType, isJChemTable));
        cols.add(getSecondaryStructureColumnDef(tableType, structureColumnType, isJChemTable));
        if (isJChemTable) {
            cols.add(new ColumnDescriptor(STRUCTURE, Types.BLOB));
        } else {
            cols.add(new ColumnDescriptor("cd_invalid", Types.INTEGER));
        }
        cols.add(new ColumnDescriptor("cd_hash", Types.INTEGER));
        cols.add(new ColumnDescriptor("cd_flags", Types.VARCHAR));
        cols.add(new ColumnDescriptor("cd_timestamp", Types.TIMESTAMP));
        if (!SharedTableTypeConstants.isQuery(tableType)) {
            cols.add(new ColumnDescriptor("cd_taut_hash", Types.INTEGER));
            cols.add(new ColumnDescriptor("cd_taut_frag_hash", Types.INTEGER));
            cols.add(new ColumnDescriptor("cd_screen_descriptor", Types.VARCHAR));
            cols.add(new ColumnDescriptor("cd_formula", Types.VARCHAR));
            cols.add(new ColumnDescriptor("cd_sortable_formula", Types.VARCHAR));
            cols.add(new ColumnDescriptor("cd_molweight", Types.NUMERIC));
            cols.add(new ColumnDescriptor("cd_pre_calculated", Types.INTEGER));
        }
        if (SharedTableTypeConstants.isMarkush(tableType)) {
            cols.add(new ColumnDescriptor("cd_markush", Types.BLOB));
        }
        return cols.toArray(new ColumnDescriptor[cols.size()]);
    }

    /** The column holding the structure as given: cd_structure of JChem tables, cd_structure_ext of index tables. */
    public static String getStructureColumnName(boolean isJChemTable) {
        return isJChemTable ? STRUCTURE : STRUCTURE_EXT;
    }
}
