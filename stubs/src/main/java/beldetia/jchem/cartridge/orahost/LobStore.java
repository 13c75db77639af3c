// Stands in for the Oracle host's LOB storage: oracle.sql.BlobDBAccess and ClobDBAccess over an in-memory store.
// Temporary LOBs live here until freed; LOBs read from a result set keep a write-back to their row.
package beldetia.jchem.cartridge.orahost;

import java.io.*;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import oracle.jdbc.OracleConnection;
import oracle.sql.BLOB;
import oracle.sql.BlobDBAccess;
import oracle.sql.CLOB;
import oracle.sql.ClobDBAccess;

final class LobStore implements InvocationHandler {

    /** One LOB: a BLOB keeps one char (0..255) per byte. */
    static final class Lob {
        final StringBuilder data = new StringBuilder();
        final boolean blob, temp;
        boolean dirty;
        String update;          // write-back: UPDATE ... SET col = ? WHERE ..., then params
        Object[] params;
        Lob(boolean blob, boolean temp) { this.blob = blob; this.temp = temp; }
    }

    private final Map<Long, Lob> lobs = new HashMap<>();
    private long nextId;
    private final OracleConnection conn;
    private final Connection h2;
    final Object access;

    LobStore(OracleConnection conn, Connection h2) {
        this.conn = conn;
        this.h2 = h2;
        access = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {BlobDBAccess.class, ClobDBAccess.class}, this);
    }

    synchronized Object create(boolean blob, boolean temp, String content) throws SQLException {
        byte[] loc = ByteBuffer.allocate(16).putLong(8, ++nextId).array();
        Lob lob = new Lob(blob, temp);
        lob.data.append(content);
        lobs.put(nextId, lob);
        return blob ? new BLOB(conn, loc) : new CLOB(conn, loc);
    }

    synchronized Lob lob(Object o) throws SQLException {
        byte[] loc = o instanceof oracle.jdbc.internal.OracleBlob ? ((oracle.jdbc.internal.OracleBlob) o).getLocator()
            : ((oracle.jdbc.internal.OracleClob) o).getLocator();
        Lob lob = lobs.get(ByteBuffer.wrap(loc).getLong(8));
        if (lob == null) {
            throw new SQLException("ORA-22922: nonexistent LOB value", "99999", 22922);
        }
        return lob;
    }

    private void writeBack(Lob lob) throws SQLException {
        if (lob.update == null || !lob.dirty) {
            return;
        }
        lob.dirty = false;
        try (PreparedStatement ps = h2.prepareStatement(lob.update)) {
            if (lob.blob) {
                ps.setBytes(1, lob.data.toString().getBytes(StandardCharsets.ISO_8859_1));
            } else {
                ps.setString(1, lob.data.toString());
            }
            for (int i = 0; i < lob.params.length; i++) {
                ps.setObject(i + 2, lob.params[i]);
            }
            ps.executeUpdate();
        }
    }

    private static void put(Lob lob, long pos, String s) {
        lob.dirty = true;
        int p = (int) Math.max(pos, 1) - 1;
        while (lob.data.length() < p) {
            lob.data.append('\0');
        }
        lob.data.replace(p, Math.min(p + s.length(), lob.data.length()), s);
    }

    private static String get(Lob lob, long pos, long len) {
        int p = (int) Math.min(Math.max(pos, 1) - 1, lob.data.length());
        return lob.data.substring(p, (int) Math.min(p + len, lob.data.length()));
    }

    @Override
    public synchronized Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
        switch (m.getName()) {
        case "createTemporaryBlob":
            return create(true, true, "");
        case "createTemporaryClob":
            return create(false, true, "");
        case "getCharBufferSync":
            return new char[(Integer) a[0]];
        case "cacheBufferSync":
        case "incrementTempLobReferenceCount":
        case "open":
            return null;
        case "decrementTempLobReferenceCount":
            return 0;
        default:
        }
        Lob lob = lob(a[0]);
        long pos = a.length > 1 && a[1] instanceof Long ? (Long) a[1] : 1;   // getBytes, putChars ... (lob, position, ...)
        switch (m.getName()) {
        case "length":
            return (long) lob.data.length();
        case "getBytes":
        case "getChars": {
            String s = get(lob, pos, (Integer) a[2]);
            for (int i = 0; i < s.length(); i++) {
                if (lob.blob) {
                    ((byte[]) a[3])[i] = (byte) s.charAt(i);
                } else {
                    ((char[]) a[3])[i] = s.charAt(i);
                }
            }
            return s.length();
        }
        case "putBytes":
            put(lob, pos, new String((byte[]) a[2], (Integer) a[3], (Integer) a[4], StandardCharsets.ISO_8859_1));
            writeBack(lob);
            return a[4];
        case "putChars":
            put(lob, pos, new String((char[]) a[2], (Integer) a[3], (Integer) a[4]));
            writeBack(lob);
            return a[4];
        case "trim":
            lob.data.setLength((int) pos);
            lob.dirty = true;
            writeBack(lob);
            return null;
        case "getChunkSize":
            return 32528;
        case "freeTemporary":
            lobs.values().remove(lob);
            return null;
        case "isTemporary":
            return lob.temp;
        case "close":
            writeBack(lob);
            return null;
        case "newInputStream":                 // (lob, chunk size, position, ...): the rest of the LOB
            String s = get(lob, (Long) a[2], Long.MAX_VALUE);
            return new ByteArrayInputStream(s.getBytes(lob.blob ? StandardCharsets.ISO_8859_1 : StandardCharsets.US_ASCII));
        case "newReader":
            return new StringReader(get(lob, (Long) a[2], Long.MAX_VALUE));
        case "newOutputStream":
        case "newWriter":
            return writer(lob, (Long) a[2], m.getName().equals("newWriter"));
        default:
            throw new SQLException("Unsupported LOB operation: " + m.getName());
        }
    }

    private Object writer(Lob lob, long pos, boolean chars) {
        long[] at = {Math.max(pos, 1)};
        Writer w = new Writer() {
            @Override
            public void write(char[] c, int off, int len) {
                synchronized (LobStore.this) {
                    put(lob, at[0], new String(c, off, len));
                    at[0] += len;
                }
            }
            @Override
            public void flush() throws IOException {
                synchronized (LobStore.this) {
                    try {
                        writeBack(lob);
                    } catch (SQLException e) {
                        throw new IOException(e);
                    }
                }
            }
            @Override
            public void close() throws IOException {
                flush();
            }
        };
        if (chars) {
            return w;
        }
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                w.write(b & 0xff);
            }
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                w.write(new String(b, off, len, StandardCharsets.ISO_8859_1));
            }
            @Override
            public void close() throws IOException {
                w.close();
            }
        };
    }
}
