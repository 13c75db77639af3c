// Replaces SqlCollectionFieldType of the JChem base library (not available here), written from its callers.
package beldetia.jchem.base.persist.impl.sql.modification;

/** One column of the field list of a {@link SqlModificationStatement}. */
public class SqlCollectionFieldType {
    boolean autoIncrement;
    String name;
    int storeType;

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStoreType(int storeType) {
        this.storeType = storeType;
    }
}
