// Stands in for the Oracle data dictionary's type shapes (sys.dbms_pickler, all_types): builds the ojdbc8 21.9
// ArrayDescriptor/StructDescriptor of the schema's CREATE TYPEs offline, by setting ojdbc's internal fields.
package beldetia.jchem.cartridge.orahost;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.oracore.*;
import oracle.sql.ArrayDescriptor;
import oracle.sql.SQLName;
import oracle.sql.StructDescriptor;

final class OraTypes {

    private static final Pattern COLLECTION = Pattern.compile("(?is)(TABLE|VARRAY\\s*\\(\\s*(\\d+)\\s*\\))\\s+OF\\s+(.+?)\\s*");
    private static final Pattern OBJECT = Pattern.compile("(?is)OBJECT\\s*\\((.*)\\)\\s*");

    /** The descriptor of owner type {@code name} ("OWNER.TYPE"), null if the schema has no such type. */
    static Object descriptor(String name, OracleConnection conn) throws SQLException, ReflectiveOperationException {
        String simple = name.substring(name.lastIndexOf('.') + 1);
        String spec = OraSchema.TYPES.get(simple);
        if (spec == null || !name.equals(OraHostDriver.OWNER + "." + simple)) {
            return null;
        }
        SQLName sqlName = new SQLName(OraHostDriver.OWNER, simple, conn);
        Matcher c = COLLECTION.matcher(spec);
        if (c.matches()) {
            OracleTypeCOLLECTION t = new OracleTypeCOLLECTION(name, conn);
            set(t, "elementType", type(c.group(3), conn));
            set(t, "userCode", c.group(2) == null ? ArrayDescriptor.TYPE_NESTED_TABLE : ArrayDescriptor.TYPE_VARRAY);
            set(t, "maxSize", c.group(2) == null ? 0L : Long.parseLong(c.group(2)));
            return new ArrayDescriptor(sqlName, t, conn);
        }
        Matcher o = OBJECT.matcher(spec);
        o.matches();
        String[] attrs = o.group(1).trim().split("\\s*,\\s*(?![^(]*\\))");
        OracleType[] types = new OracleType[attrs.length];
        String[] names = new String[attrs.length];
        for (int i = 0; i < attrs.length; i++) {
            String[] nt = attrs[i].split("\\s+", 2);
            names[i] = nt[0].toUpperCase();
            types[i] = type(nt[1], conn);
        }
        OracleTypeADT t = new OracleTypeADT(name, conn);
        set(t, "attrTypes", types);
        set(t, "attrNames", names);
        set(t, "statusBits", 1 | 32 | 256 | 512);  // top-level, final, metadata present, shape parsed
        StructDescriptor d = new StructDescriptor(sqlName, t, conn);
        set(d, "isInstanciable", Boolean.TRUE);
        set(d, "supertype", "");
        set(d, "numLocalAttrs", attrs.length);
        return d;
    }

    /** The ojdbc type of a SQL type name: a built-in, or another type of the schema. */
    private static OracleType type(String sqlType, OracleConnection conn) throws SQLException, ReflectiveOperationException {
        String base = sqlType.replaceAll("\\(.*", "").trim().toUpperCase();
        switch (base) {
        case "VARCHAR2":
            OracleTypeCHAR ch = new OracleTypeCHAR(conn);
            set(ch, "typeCode", Types.VARCHAR);
            set(ch, "length", Integer.parseInt(sqlType.replaceAll("\\D", "")));
            return ch;
        case "NUMBER":
            Constructor<OracleTypeNUMBER> n = OracleTypeNUMBER.class.getDeclaredConstructor(int.class);
            n.setAccessible(true);
            return n.newInstance(Types.NUMERIC);
        case "DATE":
            return new OracleTypeDATE();
        case "TIMESTAMP":
            return new OracleTypeTIMESTAMP(conn);
        case "BLOB":
            return new OracleTypeBLOB(conn);
        case "CLOB":
            return new OracleTypeCLOB(conn);
        default:
            Object d = conn.getDescriptor(OraHostDriver.OWNER + "." + base);
            return d instanceof ArrayDescriptor ? ((ArrayDescriptor) d).getOracleTypeCOLLECTION()
                : ((StructDescriptor) d).getOracleTypeADT();
        }
    }

    private static void set(Object o, String field, Object value) throws ReflectiveOperationException {
        for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(o, value);
                return;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
