/*
 * Finds stored structures that duplicate a query structure by reading the index table through the
 * local database session. It selects the rows whose stored hash equals one given hash code, the
 * tautomer hash or the plain one depending on the options. It then accepts each candidate either
 * because its cd_smiles string equals the query SMILES, or because the remote MolSearch server
 * reports a match. getNextHits returns the rowids of matches as byte arrays in chunks limited by
 * chunkSize and maxHitCount, and records each rowid's cd_id for getCdId. The first getNextHits
 * call opens the statement and result set, and dispose closes them.
 */
package beldetia.jchem.cartridge.oraresident.jcservcli;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.JFunctions;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.nonidxscan.NisStructureSearch;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.MolSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.MolSearchParams;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class LocalDuplicateSearchResult implements TableScan {

    private static final JCartLogger logger = JCartLogger.getLogger(
            LocalDuplicateSearchResult.class);
    private final JccIndexDescriptor idxDescriptor;
    private final boolean queryAsCdSmiles;
    private final String queryFlags;
    private final int maxHitCount;
    private final InputData query;
    private final boolean isTautomerSearch;
    private final MolSearch molSearch;
    /**
     * Taken from cdTautomerHashCode for a tautomer duplicate search and from cdHashCode otherwise,
     * matching the column chosen in createPsTargetsByCdHash.
     */
    private final int hashCode;
    private final String tautomerEqualityMode;
    private PreparedStatement psTargetsByCdHash;
    private PreparedStatement psTargetsByCdId;
    private ResultSet rsTargetsByCdHash = null;
    /**
     * Largest number of rowids one getNextHits call returns. An option value of 0 is turned into
     * Integer.MAX_VALUE in the constructor, meaning no limit.
     */
    private int chunkSize = 100;
    private int totalHitCount;
    private boolean done;
    /**
     * This counter and the next two feed only the debug log in dispose: rows with an equal hash,
     * rows accepted by SMILES equality, and rows accepted by the remote search.
     */
    private int hashCodeMatchCount;
    private int uniqueSmilesMatchCount;
    private int abasMatchCount;
    /**
     * Not final, because isMatch puts "t:p" here when it is null, and that value then holds for
     * all later rows.
     */
    private String options;
    /**
     * A HashMap keyed by byte[] compares keys by identity, so a lookup works only with the same
     * array instance that getNextHits returned, not with an equal copy.
     */
    private final Map<byte[], Integer> cdIds = new HashMap<byte[], Integer>();

    public LocalDuplicateSearchResult(JccIndexDescriptor idxDescriptor,
                                      InputData queryStructure, String querySmiles, String queryFlags, int maxHitCount, String options, int cdHashCode, int cdTautomerHashCode)
            throws Exception {
        this.idxDescriptor = idxDescriptor;
        this.options = options;
        CxOptions cxOptions = new CxOptions(options);
        this.isTautomerSearch = JFunctions.isTautomerDuplicateSearch(idxDescriptor, cxOptions);
        this.tautomerEqualityMode = JFunctions.getTautomerEqualityMode(idxDescriptor, cxOptions);
        if (isTautomerSearch) {
            this.hashCode = cdTautomerHashCode;
        } else {
            this.hashCode = cdHashCode;
        }

        // This check runs after the options are parsed, so bad options can fail first even when
        // the structure is null.
        if (queryStructure == null) {
            throw new IllegalArgumentException(
                    "queryStructure should not be null");
        }

        // With a SMILES string, the query is compared as text and queryFlags is kept. Without one,
        // the raw structure is used and the flags are dropped.
        if (querySmiles == null) {
            query = queryStructure;
            queryAsCdSmiles = false;
            this.queryFlags = null;
        } else {
            query = new InputData(querySmiles);
            queryAsCdSmiles = true;
            this.queryFlags = queryFlags;
        }

        // When options are given, the maxHitCount argument is ignored. For example, options with
        // maxResults 5 and no maxHitCount give a limit of 5 even if the argument was 10. With
        // options null, chunkSize stays 100.
        if (options != null) {
            CxOptions jcOptions = new CxOptions(options);
            chunkSize = jcOptions.getIntValue("earlyResults", 100);
            this.maxHitCount = jcOptions.getIntValue("maxHitCount",
                    jcOptions.getIntValue("maxResults", Integer.MAX_VALUE));
        } else {
            this.maxHitCount = maxHitCount;
        }

        if (chunkSize == 0) {
            chunkSize = Integer.MAX_VALUE;
        }

        molSearch = (MolSearch) RmiDirectory.instance()
                .getServer("MolSearchServer");
    }

    private PreparedStatement createPsTargetsByCdHash() throws Exception {
        StringBuffer stmt = new StringBuffer("");
        String hashColumnName;
        if (isTautomerSearch) {
            hashColumnName = "cd_taut_hash";
        } else {
            hashColumnName = "cd_hash";
        }
        String rowidColumn;
        if (idxDescriptor.isJChemTable()) {
            rowidColumn = "rowid";
        } else {
            rowidColumn = "rid";
        }
        // Column order is fixed: isMatch reads cd_id, cd_smiles, the structure, cd_flags and the
        // row id by positions 1 to 5. JChem tables use the rowid pseudo column, while other tables
        // use a stored rid column.
        stmt.append("select cd_id, ");
        stmt.append("cd_smiles, ");
        stmt.append(idxDescriptor.getStructureColumnName() + ", ");
        stmt.append("cd_flags, ");
        stmt.append(rowidColumn);
        stmt.append(" from ");
        stmt.append(idxDescriptor.getIdxTableQName());
        stmt.append(" where " + hashColumnName + " = ?");
        PreparedStatement psTargetsByCdHash = JavaStoredProcSession.instance()
                .prepareStatement(stmt.toString());
        // The hash is bound only once, because the statement is built and executed a single time
        // per object.
        psTargetsByCdHash.setInt(1, hashCode);
        return psTargetsByCdHash;
    }

    /**
     * Reads the current row of rsTargetsByCdHash, so it must be called only after next() has
     * returned true. It returns null when the row is not a duplicate.
     */
    private CdIdAndRowid isMatch() throws Exception {
        hashCodeMatchCount++;

        final int id = rsTargetsByCdHash.getInt(1);
        final String smiles = rsTargetsByCdHash.getString(2);
        final String targetFlags = rsTargetsByCdHash.getString(4);
        final String rowid = rsTargetsByCdHash.getString(5);

        // The text comparison avoids a remote call, and it is possible only when the query was
        // given as SMILES.
        if (queryAsCdSmiles && query.getAsString().equals(smiles)) {
            uniqueSmilesMatchCount++;
            return new CdIdAndRowid() {
                public byte[] getRowid() {
                    return ByteArrayConverterUtil.convertToByteArray(rowid);
                }

                public int getCdId() {
                    return id;
                }
            };
        }

        InputData target;
        boolean targetStdrNeeded;
        // With no stored SMILES, the structure column is read instead and marked as needing
        // standardization before comparison.
        if (smiles == null) {
            target = JCartBasicSqlFunctions.readInputData(rsTargetsByCdHash, 3);
            targetStdrNeeded = true;
        } else {
            target = new InputData(smiles);
            targetStdrNeeded = false;
        }
        if (options == null) {
            options = "t:p";
        }
        CxOptions cxOptions = new CxOptions(options);
        // Decided per row, because it depends on the target's own flags.
        boolean isAbsoluteStereo = NisStructureSearch.isAbsoluteStereo(
                cxOptions, idxDescriptor, targetFlags);

        MolSearchParams molSearchInfo = NisStructureSearch.createMolSearchInfo(null,
                options, !queryAsCdSmiles, isAbsoluteStereo, idxDescriptor.getTableType(),
                query, target, targetStdrNeeded, idxDescriptor, null,
                this.isTautomerSearch, queryFlags, targetFlags, tautomerEqualityMode,
                this.idxDescriptor.getFingerPrintProps());
        // One remote call for each candidate that the SMILES shortcut did not settle.
        boolean isMatching = molSearch.search(molSearchInfo);
        if (isMatching) {
            this.abasMatchCount++;
            return new CdIdAndRowid() {
                public byte[] getRowid() {
                    return ByteArrayConverterUtil.convertToByteArray(rowid);
                }

                public int getCdId() {
                    return id;
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Wraps every checked failure in a RuntimeException and keeps it as the cause.
     */
    public byte[][] getNextHits() throws RemoteException {
        try {
            return getNextHitsUc();
        } catch (Exception exception) {
            throw new RuntimeException(
                    "Error while getting the next hits: "
                            + exception.getMessage(), exception);
        }
    }

    private byte[][] getNextHitsUc() throws Exception {
        if (done) {
            return null;
        }
        if (psTargetsByCdHash == null) {
            this.psTargetsByCdHash = createPsTargetsByCdHash();
            this.rsTargetsByCdHash = psTargetsByCdHash.executeQuery();
        }
        // The array grows by one slot for each hit, so cnt always equals matches.length, and the
        // loop's chunk test really counts hits.
        byte[][] matches = new byte[][]{};
        int cnt = 0;
        // The loop stops when the limit is reached, when the chunk is full, or when there are no
        // more rows.
        while (!done && totalHitCount < this.maxHitCount
                && matches.length < chunkSize && rsTargetsByCdHash.next()) {
            CdIdAndRowid cdIdAndRowid = isMatch();
            if (cdIdAndRowid != null) {
                if (cnt >= matches.length) {
                    byte[][] newMatches = new byte[cnt + 1][];
                    System.arraycopy(matches, 0, newMatches, 0, cnt);
                    matches = newMatches;
                }
                matches[cnt] = cdIdAndRowid.getRowid();
                cdIds.put(matches[cnt], cdIdAndRowid.getCdId());
                cnt++;
                totalHitCount++;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("done=" + done
                    + ", totalHitCount=" + totalHitCount + ", maxHitCount=" + this.maxHitCount);
        }
        // A chunk smaller than requested means the result set is exhausted.
        if (matches.length < this.chunkSize) {
            // This also ends the scan when maxHitCount stopped the loop early. With chunkSize 100
            // and 250 hits, the calls return 100, 100 and 50, and the next call returns null. With
            // exactly 200 hits, the third call finds none and returns null.
            done = true;
            if (matches.length == 0) {
                return null;
            }
        }
        return matches;
    }

    /**
     * Unboxing throws NullPointerException for an array that getNextHits did not return.
     */
    public int getCdId(byte[] rowid) {
        return cdIds.get(rowid);
    }

    /**
     * Closes the result set before its statement. Any Throwable is logged and rethrown with only
     * its message.
     */
    public void dispose() throws RemoteException {
        try {
            if (rsTargetsByCdHash != null) {
                rsTargetsByCdHash.close();
            }
            if (psTargetsByCdHash != null) {
                psTargetsByCdHash.close();
            }
            JavaStoredProcSession.instance().close(psTargetsByCdId);
            if (logger.isDebugEnabled()) {
                logger.debug("hashCodeMatchCount="
                        + hashCodeMatchCount
                        + ", uniqueSmilesMatchCount="
                        + uniqueSmilesMatchCount
                        + ", abasMatchCount="
                        + abasMatchCount);
            }
        } catch (Throwable throwable) {
            logger.error(throwable);
            throw new RuntimeException(throwable.getMessage());
        }
    }

    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    public Long getMemoryUsage() {
        throw new UnsupportedOperationException();
    }

    public long getId() throws RemoteException {
        throw new UnsupportedOperationException();
    }

    /**
     * Pairs a cd_id with its row id. The row id string is converted to bytes each time getRowid is
     * called, not when the pair is made.
     */
    private static interface CdIdAndRowid {
        int getCdId();

        byte[] getRowid();
    }
}
