package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

// The licences the JChem server holds (Admin.getLicenses()): one map per licence,
// keys "Software", "License Term", "Licensee", "Number of users", "Expiration Date",
// "Support Expiration Date", "Comment", "Restrictions".
public class LicenseList implements Serializable {
    public List<Map<String, String>> licenseMapList;

    public LicenseList(List<Map<String, String>> licenseMapList) {
        this.licenseMapList = licenseMapList;
    }
}
