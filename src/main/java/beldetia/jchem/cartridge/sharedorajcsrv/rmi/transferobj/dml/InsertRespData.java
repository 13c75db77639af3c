package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml;

import java.io.Serializable;

import beldetia.jchem.base.persist.impl.InputData;

// The computed index row column values of a structure; null values are stored as SQL NULL (fps null: zeros)
public class InsertRespData implements Serializable {
    public String smilesOrSmarts;
    public InputData structure;
    public String flags;
    public int hashCode;
    public int tautomerHashCode;
    public Integer tautomerFragmentHashCode;
    public int invalid;
    public String screenDescriptor;
    public byte[] markushData;
    public String formula;
    public String sortableFormula;
    public Double mass;
    public int[] fps;
    public String[][] ctColNamesAndValues;
    public String[][] xColNamesAndValues;
    public byte[][] mdFps;
    public String[] errors;

    public void reset() {
        smilesOrSmarts = null;
        structure = null;
        flags = null;
        hashCode = 0;
        tautomerHashCode = 0;
        tautomerFragmentHashCode = null;
        invalid = 0;
        screenDescriptor = null;
        markushData = null;
        formula = null;
        sortableFormula = null;
        mass = null;
        fps = null;
        ctColNamesAndValues = null;
        xColNamesAndValues = null;
        mdFps = null;
        errors = null;
    }
}
