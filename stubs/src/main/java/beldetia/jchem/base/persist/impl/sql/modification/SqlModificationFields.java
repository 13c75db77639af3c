// Replaces SqlModificationFields of the JChem base library (not available here), written from its callers.
package beldetia.jchem.base.persist.impl.sql.modification;

import java.util.List;

/** The columns a {@link SqlModificationStatement} writes. */
public interface SqlModificationFields {
    /** Key column of UPDATE and of the LOB writes. */
    String getIdFieldName();

    /** {@link SqlCollectionFieldType} elements. */
    List getFieldList();

    /** Descriptor column: written like a LOB when large. */
    String getDescriptorFieldName();

    /** Column set to the database's current time. */
    String getDateFieldName();
}
