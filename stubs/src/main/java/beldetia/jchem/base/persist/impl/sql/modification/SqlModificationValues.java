// Replaces SqlModificationValues of the JChem base library (not available here), written from its callers.
package beldetia.jchem.base.persist.impl.sql.modification;

import java.util.List;

/** Values and java.sql.Types codes (Integer) of the fields, by upper-case field name. */
public interface SqlModificationValues {
    boolean isUnchanged(String fieldName);

    Object getValue(String fieldName);

    Object getType(String fieldName);

    /** Names of fields that must not be NULL. */
    List getRequiredFieldNameList();
}
