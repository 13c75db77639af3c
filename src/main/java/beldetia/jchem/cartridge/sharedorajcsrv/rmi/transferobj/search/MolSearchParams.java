package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

import beldetia.jchem.base.persist.impl.InputData;

// One query matched against one target (non-indexed search, duplicate check)
public class MolSearchParams implements Serializable {
    public final int structureType;
    public final InputData query;
    public final InputData target;
    public final String searchType;
    public final String searchOptions;
    public final boolean absoluteStereo;
    public final SearchStandardizationParams standardizationParams;
    public final TautomerSearchParams tautomerParams;
    public final ScreenParams screenParams;
    public final String queryFlags;
    public final String targetFlags;
    public final int[] fingerprintProps;

    public MolSearchParams(int structureType, InputData query, InputData target, String searchType, String searchOptions,
            boolean absoluteStereo, SearchStandardizationParams standardizationParams, TautomerSearchParams tautomerParams,
            ScreenParams screenParams, String queryFlags, String targetFlags, int[] fingerprintProps) {
        this.structureType = structureType;
        this.query = query;
        this.target = target;
        this.searchType = searchType;
        this.searchOptions = searchOptions;
        this.absoluteStereo = absoluteStereo;
        this.standardizationParams = standardizationParams;
        this.tautomerParams = tautomerParams;
        this.screenParams = screenParams;
        this.queryFlags = queryFlags;
        this.targetFlags = targetFlags;
        this.fingerprintProps = fingerprintProps;
    }
}
