package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

public class SearchStandardizationParams implements Serializable {
    public final String standardizerConfig;
    public final boolean queryStandardizationNeeded;
    public final boolean targetStandardizationNeeded;

    public SearchStandardizationParams(String standardizerConfig, boolean queryStandardizationNeeded,
            boolean targetStandardizationNeeded) {
        this.standardizerConfig = standardizerConfig;
        this.queryStandardizationNeeded = queryStandardizationNeeded;
        this.targetStandardizationNeeded = targetStandardizationNeeded;
    }
}
