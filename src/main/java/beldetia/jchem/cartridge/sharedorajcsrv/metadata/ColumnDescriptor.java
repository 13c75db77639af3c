package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

/**
 * A column of an index table or JChem table: name and java.sql.Types store type.
 */
public class ColumnDescriptor {

    public final String colName;
    public final int colType;

    public ColumnDescriptor(String colName, int colType) {
        this.colName = colName;
        this.colType = colType;
    }

    @Override
    public String toString() {
        return colName + "(" + colType + ")";
    }
}
