package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

// An error kept in the server's error cache: the scan, the row (rowid, else cd_id if not 0) and the message
public class ErrorRecord implements Serializable {
    private final long scanId;
    private final String rowid;
    private final int cdId;
    private final String errorMessage;
    private final String note;

    public ErrorRecord(long scanId, String rowid, int cdId, String errorMessage, String note) {
        this.scanId = scanId;
        this.rowid = rowid;
        this.cdId = cdId;
        this.errorMessage = errorMessage;
        this.note = note;
    }

    public long getScanId() {
        return scanId;
    }

    public String getRowid() {
        return rowid;
    }

    public int getCdId() {
        return cdId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getNote() {
        return note;
    }
}
