/*
 * Rewrites BLOB data through a scratch table whose rows hold an id and a blob_loc column. recode
 * replaces a stored BLOB with every second byte of its old content. encode decodes an incoming
 * BLOB to text, re-encodes it, stores the result in a new row and returns that row's id. Every
 * table or sequence name passes through qualifiedSqlName before it is concatenated into SQL, and
 * each statement is closed through the session in a finally block.
 */
package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogFunctions;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

public class JcAspFunctions {
    /**
     * Recodes a blob in a local temporary table, keeping every other byte.
    **/
    public static void recode(String tmpBlobTblName, long blobId) throws Exception {
        trace("JcAspFunctions.recode BEGIN");

        PreparedStatement psSelectBlob = null;
        byte[] bytes;

        // The name is validated before use because it is spliced into the statement text rather
        // than bound.
        tmpBlobTblName = qualifiedSqlName(tmpBlobTblName);

        psSelectBlob = JavaStoredProcSession.instance()
                .prepareStatement("SELECT blob_loc FROM " + tmpBlobTblName
                        + " WHERE id = ?");
        try {
            psSelectBlob.setLong(1, blobId);

            ResultSet rs = psSelectBlob.executeQuery();

            try {
                rs.next();
                 //reading the source blob
                bytes = JCartBasicSqlFunctions.readInputData(rs, 1).getAsByteArray();

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                // Keeps bytes at even indices only: five bytes a b c d e become a c e, and an
                // empty BLOB stays empty.
                for (int ix = 0; ix < bytes.length; ix += 2) {
                    bout.write(bytes[ix]);
                }
                bytes = bout.toByteArray();

            } finally {
                rs.close();
            }

            // The whole content is already in memory at this point, so the column can be reset to
            // an empty BLOB without losing the source.
            PreparedStatement ps = JavaStoredProcSession.instance()
                    .prepareStatement("UPDATE " + tmpBlobTblName
                            + " SET blob_loc = empty_blob() WHERE id = ?");

            try {
                //truncating the blob
                ps.setLong(1, blobId);
                ps.execute();
            } finally {
                JavaStoredProcSession.instance().close(ps);
            }

            // The same select is run again to obtain a locator for the newly emptied BLOB, which
            // is then written through.
            ResultSet rsBlob = psSelectBlob.executeQuery();
            try {
                rsBlob.next();
                //getting the blob, that shall house the recoded content
                oracle.sql.BLOB oraBlob = (oracle.sql.BLOB)rsBlob.getBlob(1);
                // The BLOB is opened read-write for the stream; the nested finally blocks close
                // the stream, then the BLOB, then the result set.
                oraBlob.open(BLOB.MODE_READWRITE);
                try {
                    OutputStream outstream = oraBlob.getBinaryOutputStream();
                    try {                                         
                        //writing out recoded bytes
                        outstream.write(bytes);
                    } finally {
                        outstream.close();
                    }
                } finally {
                    oraBlob.close();
                }                    
            } finally {
                rsBlob.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(psSelectBlob);
        }
    }

    /** Encodes data using a local temporary table.
    **/
    public static long encode(BLOB blob, String encoding, String tmpBlobTblName, String tmpBlobSeqName) throws Exception {
        // The whole BLOB is read into memory, with its length cast to int for getBytes.
        byte[] bytes = blob.getBytes(1, (int)blob.length());
        trace("length of \"raw\" bytes: " + bytes.length);

        String str = ByteArrayConverterUtil.convertToString(bytes);
        trace("length of decoded string: " + str.length());

        // With no encoding, the text goes back through ByteArrayConverterUtil; otherwise it is
        // encoded with the named charset, which throws for an unknown name.
        if(encoding == null) {
            bytes = ByteArrayConverterUtil.convertToByteArray(str);
        } else {
            bytes = str.getBytes(encoding);
        }                    

        trace("length of " + encoding + " encoded bytes: " + bytes.length);

        long blobId = -1;

        tmpBlobTblName = qualifiedSqlName(tmpBlobTblName);
        tmpBlobSeqName = qualifiedSqlName(tmpBlobSeqName);

        // A fresh sequence value becomes the id of the new row and the method's return value.
        PreparedStatement ps = JavaStoredProcSession.instance()
                .prepareStatement("SELECT " + tmpBlobSeqName
                        + ".nextval FROM dual");

        try {
            ResultSet rs = ps.executeQuery();
            try{
                rs.next();
                blobId = rs.getLong(1);
            } finally {
                rs.close();
            }            
        } finally {
            JavaStoredProcSession.instance().close(ps);
        }

        ps = null;

        // The VALUES list is positional, so the table's first column receives the id and the
        // second receives an empty BLOB to be filled below.
        ps = JavaStoredProcSession.instance()
                .prepareStatement("INSERT INTO " + tmpBlobTblName
                        + " VALUES(?, empty_blob())");
        try {
            ps.setLong(1, blobId);
            ps.execute();
        } finally {
            JavaStoredProcSession.instance().close(ps);
        }

        ps = null;

        PreparedStatement psSelectBlob = JavaStoredProcSession.instance()
                .prepareStatement("SELECT blob_loc FROM " + tmpBlobTblName
                        + " WHERE id = ?");

        try {
            psSelectBlob.setLong(1, blobId);
            ResultSet rs = psSelectBlob.executeQuery();
            try{
                rs.next();
                //getting the blob, that shall house the encoded content
                oracle.sql.BLOB oraBlob = (oracle.sql.BLOB)rs.getBlob(1);
                oraBlob.open(BLOB.MODE_READWRITE);
                try {
                    OutputStream outstream = oraBlob.getBinaryOutputStream();
                    try {
                        //writing out encoded bytes
                        outstream.write(bytes);
                    } finally {
                        outstream.close();
                    }

                    // Returning from inside the try still runs the finally blocks, so the BLOB,
                    // result set and statement are closed before the caller gets the id.
                    return blobId;
                } finally {
                    oraBlob.close();
                }
            } finally {
                rs.close();
            }            
        } finally {
            JavaStoredProcSession.instance().close(psSelectBlob);
        }
    }

    /**
     * Asks the database's dbms_assert.qualified_sql_name to check the name. It returns the name
     * when valid and raises an error otherwise, so a bad name fails before any SQL is built from
     * it.
     */
    private static String qualifiedSqlName(String name) throws Exception {
        PreparedStatement ps = JavaStoredProcSession.instance()
                .prepareStatement("SELECT sys.dbms_assert.qualified_sql_name(?) FROM dual");
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            try {
                rs.next();
                return rs.getString(1);
            } finally {
                rs.close();
            }
        } finally {
            JavaStoredProcSession.instance().close(ps);
        }
    }

    public static void close(ResultSet rs, PreparedStatement ps) throws Exception {
        JavaStoredProcSession.instance().close(ps);
    }

    public static void trace(String msg) throws SQLException {
        JCartLogFunctions.trace(msg);
    }    
}
