/*
 * Exposes the license list held by the remote admin server to SQL callers as an array of
 * LICENSE_RECORD structs. getLicenses first checks that the session's real user is the cartridge
 * owner. It then fetches the license maps through getLicensesByType, turns each map into a
 * LicenseType and then into a struct, and wraps the structs in a LICENSE_TABLE array. The readSQL
 * and writeSQL methods let the JDBC driver map the same record type to this class, reading and
 * writing its eight string attributes in one fixed order.
 */
package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Admin;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.List;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

public class LicenseType implements SQLData{

    private static final String LICENSETYPE_TYPE_NAME = "LICENSE_RECORD";

    private static final String LICENSETYPE_TABLE_TYPE_NAME = "LICENSE_TABLE";

    private String software;

    private String license_term;

    private String licensee;

    private String licensed_unit_count;

    private String expiration_date;

    private String support_expiration_date;

    private String license_comment;

    private String restrictions;

    /**
     * Holds the SQL type name given to readSQL; it stays null for records built by
     * convertFromHandler.
     */
    private String sql_type;

    /**
     * The eight values are passed by position, so their order must match the attribute order of
     * the LICENSE_RECORD type, which readSQL and writeSQL also assume.
     */
    private static STRUCT convertToStruct(LicenseType lt) throws Exception{
        return JFunctions.createSqlStruct(
            LICENSETYPE_TYPE_NAME,
            new Object[] {
                lt.software,
                lt.license_term,
                lt.licensee,
                lt.licensed_unit_count,
                lt.expiration_date,
                lt.support_expiration_date,
                lt.license_comment,
                lt.restrictions});
    }

    /**
     * Each map is one license row keyed by a display label; a label absent from a row leaves that
     * field null, and an empty list gives an empty array.
     */
    private static LicenseType[] convertFromHandler(List<Map<String,String>> licenses) {
        if (licenses == null) return null;
        LicenseType[] licenseType = new LicenseType[licenses.size()];
        for (int i = 0; i < licenses.size(); i++) {
            Map<String,String> licenseRow = licenses.get(i);
            licenseType[i] = new LicenseType();
            licenseType[i].software = licenseRow.get("Software");
            licenseType[i].license_term = licenseRow.get("License Term");
            licenseType[i].licensee = licenseRow.get("Licensee");
            licenseType[i].licensed_unit_count = licenseRow.get("Number of users");
            licenseType[i].expiration_date = licenseRow.get("Expiration Date");
            licenseType[i].support_expiration_date = licenseRow.get("Support Expiration Date");
            licenseType[i].license_comment = licenseRow.get("Comment");
            licenseType[i].restrictions = licenseRow.get("Restrictions");
        }
        return licenseType;
    }

    public static LicenseType[] getLicensesByType() throws Exception {
        // The admin server is looked up by its registered name on every call, with no caching
        // here.
        Admin admin = (Admin)RmiDirectory.instance().getServer(
            "AdminServer");
        return convertFromHandler(admin.getLicenses().licenseMapList);
    }

    public static ARRAY getLicenses() throws Exception{
        // Compares the cartridge owner with the real user of the current stored-procedure session;
        // any other user gets an exception before any license is read.
        if (!(JavaStoredProcSession.getCurrent().getJccOwner().equals(JavaStoredProcSession
                            .getCurrent().getRealUser()))){
            throw new Exception("Only the JChem Cartridge owner will be allowed to use this function.");
        }
        LicenseType[] lt = getLicensesByType();
        STRUCT[] structArray = new STRUCT[lt.length];
        for (int i = 0; i < lt.length; i++){
            structArray[i] = convertToStruct(lt[i]);
        }

        return JFunctions.convertToARRAY(structArray,LICENSETYPE_TABLE_TYPE_NAME);
     }


  public String getSQLTypeName() throws SQLException{
      return sql_type;
  }

  /**
   * Reads the attributes in the same order writeSQL writes them; changing one without the other
   * would shift values between fields.
   */
  public void readSQL(SQLInput stream, String typeName) throws SQLException{
      sql_type = typeName;
      software = stream.readString();
      license_term = stream.readString();
      licensee = stream.readString();
      licensed_unit_count = stream.readString();
      expiration_date = stream.readString();
      support_expiration_date = stream.readString();
      license_comment = stream.readString();
      restrictions = stream.readString();
  }

  public void writeSQL(SQLOutput stream) throws SQLException{
      stream.writeString(software);
      stream.writeString(license_term);
      stream.writeString(licensee);
      stream.writeString(licensed_unit_count);
      stream.writeString(expiration_date);
      stream.writeString(support_expiration_date);
      stream.writeString(license_comment);
      stream.writeString(restrictions);
   }

}
