/*
 * Resolves molecular descriptor metadata and screening configurations from an array of MdMetaData
 * entries that is matched by descriptor name. The lookups scan the array linearly and throw
 * IllegalArgumentException instead of returning null when nothing matches. getMdScreenParams ties
 * them together: it reads the descriptor and screen-config names from the options, fetches all
 * metadata from the index descriptor, and then either looks the config up by name or runs it as a
 * SQL query.
 */
package beldetia.jchem.cartridge.oraresident.util;

import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.MdScreenParams;

/**
 * Auxilliary functions for handling MolDescriptor meta-data.
 */

public class MdMetaDataSupport
{


    private MdMetaDataSupport () {}

    

    public static String getMdTableNameByMdName
                            (
                             MdMetaData[]  mdmda
                             ,String  mdName
                            )
    {
        // Linear scan using exact, case-sensitive equals; if several entries share a name, the
        // first one wins.
        for (int i = 0;  i < mdmda.length;  i++) {
            MdMetaData  mdmd = mdmda[i];
            if (mdmd.name.equals (mdName)) {
                return mdmd.tableName;
            }
        }
        // Reached when no entry matches, including when the array is empty.
        throw new IllegalArgumentException ("No such MD name found: " + mdName);
    }



    /**
     * Same lookup as above, but returns the whole entry; getScreenConfig and getMdScreenParams
     * rely on it to fail fast on an unknown name.
     */
    public static MdMetaData getMdMetaDataByMdName
                            (
                             MdMetaData[]  mdmda
                             ,String  mdName
                            )
    {
        for (int i = 0;  i < mdmda.length;  i++) {
            MdMetaData  mdmd = mdmda[i];
            if (mdmd.name.equals (mdName)) {
                return mdmd;
            }
        }
        throw new IllegalArgumentException ("No such MD name found: " + mdName);
    }




    public static String getScreenConfig
                            (
                             MdMetaData[]  mdmda
                             ,String  mdName
                             ,String  screenConfigName
                            )
    {
        MdMetaData  mdmd = getMdMetaDataByMdName (mdmda, mdName);
        // Each configs row is a name/value pair: index 0 holds the config name and index 1 holds
        // its text.
        for (int i = 0;  i < mdmd.configs.length;  i++) {
            String configName = mdmd.configs[i][0];
            if (configName.equals (screenConfigName)) {
                return mdmd.configs[i][1];
            }
        }
        throw new IllegalArgumentException
                    (
                     "No such config found for '"
                     + mdName
                     + "': "
                     + screenConfigName
                    );
    }



    public static MdScreenParams getMdScreenParams
                                    (
                                     JccIndexDescriptor  idxDescriptor
                                     ,CxOptions  cxOptions
                                    )
      throws
          Exception
    {
            // ??? can be optimized not to fetch & keep all meta-data
        MdMetaData[] allMdMetaData = idxDescriptor.getAllMdMetaData();

        String molDescName = cxOptions.getStringValue ("descriptorName");
        String screenConfigName = cxOptions.getStringValue ("screenConfig");

        // This runs before the config branch, so an unknown descriptor name throws even when no
        // screen config was requested.
        MdMetaData mdMetaData = getMdMetaDataByMdName (allMdMetaData, molDescName);
        String mdScreenConfig = null;
        // With no screenConfig option, the config stays null and only the metadata is passed on.
        if (screenConfigName != null) {
            // a config starting with "select " is a query returning the config itself
            if (screenConfigName.toLowerCase().startsWith ("select ")) {
                // The prefix check is case-insensitive, so "SELECT cfg FROM t" is also run on the
                // index's session connection, and its string result becomes the config.
                mdScreenConfig = JCartBasicSqlFunctions.getStringResult
                                        (idxDescriptor.getDbSession().getConnection(),
                                                    screenConfigName);
            }
            else {
                mdScreenConfig =
                    getScreenConfig (allMdMetaData, molDescName, screenConfigName);
            }
        }

        return new MdScreenParams (mdMetaData, mdScreenConfig);
    }



}
