/*
 * Contract for writing a structure's index-table row: insert returns the new cd_id, while updates
 * find the row by base-table rowid or by cd_id.
 */
package beldetia.jchem.cartridge.oraresident.dml;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;

public interface IndexTableDml {
    
    public int insert(InsertRespData responseData, String rowid) throws Exception;
    
    public void update(InsertRespData responseData, String rowid) throws Exception;
    
    public void update(InsertRespData responseData, int cdId) throws Exception;

}
