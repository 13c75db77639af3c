package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import java.io.Serializable;

// A molecular descriptor of an index: its name, the table holding its data, and its {name, config} screening configs.
public class MdMetaData implements Serializable {
    public String name;
    public String tableName;
    public String[][] configs;
}
