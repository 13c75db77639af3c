// Replaces the JChem server's "JchemSearchServer": structure (substructure, exact, perfect, duplicate,
// superstructure), match-count and similarity searches over an index, screened with the index's fingerprints
// and decided with CDK on the base-table structures (see Chemistry); hit counts, screening figures, hit colouring.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.DissimilaritySearchInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchExecInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.smarts.SmartsPattern;

/**
 * The operator and option t choose the search: JC_CONTAINS substructure, JC_EQUALS t (default d), JC_MATCHCOUNT
 * the number of matches, JC_COMPARE t: s / na substructure, f, ff / ef, d, p, e exact kinds, r superstructure,
 * t similarity, 1 when the dissimilarity is at most dissimilarityThreshold (or 1 - simThreshold). A similarity
 * search (DissimilaritySearchInfo) gives the similarity, or the dissimilarity for a DISSIMILARITY operator, by
 * dissimilarityMetric (TVERSKY operators: tversky). Hit colouring options: coloring:y|n (matched atoms get the
 * query atom's number as atom map), alignmentMode:rotate|off (the query's layout), outFormat (default mol).
 */
public class JChemSearchService implements JChemSearch {

    private final JcServerMain server;
    private final AtomicLong lastId = new AtomicLong();
    private final Map<Long, ServerTableScan> searches = new ConcurrentHashMap<>();
    /** Screening figures of the recent searches, also after they are disposed. */
    private final Map<Long, SearchExecInfo> execInfos = Collections.synchronizedMap(new LinkedHashMap<Long, SearchExecInfo>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, SearchExecInfo> e) {
            return size() > 1000;
        }
    });

    public JChemSearchService(JcServerMain server) {
        this.server = server;
    }

    private ServerTableScan scan(SearchInfo info, boolean early) throws RemoteException {
        try {
            int chunk = new CxOptions(info.getOptions()).getIntValue("earlyResults", 100);
            ServerTableScan s = new ServerTableScan(server, lastId.incrementAndGet(), info,
                early && chunk > 0 ? chunk : Integer.MAX_VALUE, rowValue(info));
            execInfos.put(s.id, s.execInfo);
            return s;
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }

    private static ServerTableScan.RowValue rowValue(SearchInfo info) throws Exception {
        JccIndexDescriptor idx = info.idxDesc;
        CxOptions o = new CxOptions(info.getOptions());
        String op = info.jccOperator == null ? "JC_COMPARE" : info.jccOperator.toUpperCase();
        String cfg = ServerTableScan.stdrConfig(idx);
        IAtomContainer q = Chemistry.mol(info.getQuery(), null, cfg);
        if (q == null) {
            return (scan, row) -> null;
        }
        int n = idx.getFingerPrintLength();
        String t = op.startsWith("JC_EQUALS") ? o.getStringValue("t", "d").toLowerCase()
            : op.startsWith("JC_COMPARE") ? o.getStringValue("t", "s").toLowerCase() : "s";
        if (info instanceof DissimilaritySearchInfo || t.equals("t")) {
            int[] qfp = Chemistry.fingerprint(q, idx.getFingerPrintProps());
            String metric = o.getStringValue("dissimilarityMetric", op.contains("TVERSKY") ? "tversky" : null);
            Double threshold = info instanceof DissimilaritySearchInfo ? null : dissimThreshold(o);
            boolean diss = op.contains("DISSIM");
            return (scan, row) -> {
                if (ServerTableScan.target(row) == null) {
                    return null;
                }
                scan.screened(row);
                double d = Chemistry.dissimilarity(qfp, ServerTableScan.fingerprint(row, n), metric);
                return threshold != null ? (d <= threshold ? 1.0 : 0.0) : diss ? d : 1 - d;
            };
        }
        int[] qfp = q instanceof IQueryAtomContainer || idx.isQueryIndex() ? null : Chemistry.fingerprint(q, idx.getFingerPrintProps());
        String type = t.equals("na") ? "s" : t.equals("ef") ? "ff" : t;
        boolean count = op.startsWith("JC_MATCHCOUNT");
        return (scan, row) -> {
            if (ServerTableScan.target(row) == null) {
                return null;
            }
            int[] fp = qfp == null ? null : ServerTableScan.fingerprint(row, n);
            if (qfp != null && !(type.equals("r") ? subset(fp, qfp) : subset(qfp, fp))) {
                return 0.0;
            }
            scan.screened(row);
            IAtomContainer m = ServerTableScan.mol(row, cfg);
            if (m == null) {
                return null;
            } else if (idx.isQueryIndex()) { // the stored queries that match the query molecule
                return Chemistry.matches(m, q, "s") ? 1.0 : 0.0;
            }
            return count ? Chemistry.matchCount(q, m) : Chemistry.matches(q, m, type) ? 1.0 : 0.0;
        };
    }

    private static double dissimThreshold(CxOptions o) {
        String d = o.getStringValue("dissimilarityThreshold"), s = o.getStringValue("simThreshold");
        if (d == null && s == null) {
            throw new IllegalArgumentException("'t:t' option requires either the 'simThreshold' or the 'dissimilarityThreshold' option");
        }
        return d != null ? Double.parseDouble(d) : 1 - Double.parseDouble(s);
    }

    private static boolean subset(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) {
            if ((a[i] & ~b[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public TableScan search(SearchInfo info) throws RemoteException {
        return scan(info, info.isEarlyResults()).export();
    }

    @Override
    public long searchReturnSearchId(SearchInfo info) throws RemoteException {
        ServerTableScan s = scan(info, info.isEarlyResults());
        searches.put(s.id, s);
        return s.id;
    }

    @Override
    public byte[][] getNextHits(long searchId) throws RemoteException {
        ServerTableScan s = searches.get(searchId);
        if (s == null) {
            throw new NoSuchObjectException("No such search: " + searchId);
        }
        return s.getNextHits();
    }

    @Override
    public void disposeSearch(long searchId) throws RemoteException {
        ServerTableScan s = searches.remove(searchId);
        if (s != null) {
            s.dispose();
        }
    }

    @Override
    public SearchExecInfo getSearchExecInfo(long searchId) {
        return execInfos.get(searchId);
    }

    @Override
    public int getHitCount(SearchInfo info) throws RemoteException {
        return scan(info, false).count();
    }

    /** The structures of the rows (rowids separated by commas, semicolons or blanks); null for a missing row. */
    @Override
    public String[] hitColorAndAlign(SearchInfo info, String rowids, String hitColorAlignOptions) throws RemoteException {
        try {
            JccIndexDescriptor idx = info.idxDesc;
            String cfg = ServerTableScan.stdrConfig(idx);
            CxOptions h = new CxOptions(hitColorAlignOptions);
            IAtomContainer q = Chemistry.mol(info.getQuery(), null, cfg);
            Pattern p = q == null ? null : Chemistry.pattern(q);
            boolean align = p != null && !(q instanceof IQueryAtomContainer)
                && !"off".equalsIgnoreCase(h.getStringValue("alignmentMode", "rotate"));
            if (align) {
                new StructureDiagramGenerator().generateCoordinates(q);
            }
            String[] ids = rowids == null || rowids.trim().isEmpty() ? new String[0] : rowids.trim().split("[\\s,;]+");
            String[] out = new String[ids.length];
            try (PreparedStatement ps = server.session.getConnection().prepareStatement(idx.isJChemTable()
                    ? "SELECT " + idx.getStructureColumnName() + " JC_TARGET FROM " + idx.getIdxTableQName() + " WHERE cd_id = ?"
                    : "SELECT b." + idx.getColName() + " JC_TARGET FROM " + idx.getBaseTableSchema() + "." + idx.getBaseTableName()
                        + " b WHERE _ROWID_ = ?")) {
                for (int i = 0; i < ids.length; i++) {
                    ps.setLong(1, Long.parseLong(ids[i]));
                    try (ResultSet rs = ps.executeQuery()) {
                        IAtomContainer m = rs.next() ? ServerTableScan.mol(rs, cfg) : null;
                        if (m == null) {
                            continue;
                        }
                        SmartsPattern.prepare(m);
                        int[] map = p == null ? new int[0] : p.match(m);
                        if (map.length > 0 && h.getBoolValue("coloring", true)) {
                            for (int a = 0; a < map.length; a++) {
                                m.getAtom(map[a]).setProperty(CDKConstants.ATOM_ATOM_MAPPING, a + 1);
                            }
                        }
                        if (align && map.length > 0) {
                            new StructureDiagramGenerator().generateAlignedCoordinates(m, q, p);
                        }
                        out[i] = Chemistry.write(m, h.getStringValue("outFormat", "mol"));
                    }
                }
            }
            return out;
        } catch (Exception e) {
            throw Chemistry.remote(e);
        }
    }
}
