-- JChem Cartridge schema: the objects of the cartridge owner's schema that the
-- Oracle-resident Java code reads, writes or builds. Run as the cartridge owner.

CREATE TABLE JC_IDX_PROPERTY (
    prop_name  VARCHAR2(4000) PRIMARY KEY,
    prop_value VARCHAR2(4000)
);

CREATE TABLE JChemProperties (
    prop_name  VARCHAR2(4000) PRIMARY KEY,
    prop_value VARCHAR2(4000)
);

CREATE TABLE JC_IDX_UDOP (
    op_name    VARCHAR2(128) PRIMARY KEY,
    class_name VARCHAR2(4000),
    delimiter  VARCHAR2(100)
);

CREATE SEQUENCE jchem_sessionid_sq;

CREATE SEQUENCE jchem_scanid_sq;

CREATE TYPE CHAR_ARRAY AS TABLE OF VARCHAR2(32767);
/
CREATE TYPE RIDARRAY AS TABLE OF VARCHAR2(4000);
/
CREATE TYPE CD_ID_ARRAY AS TABLE OF NUMBER;
/
CREATE TYPE BLOB_ARRAY AS TABLE OF BLOB;
/
CREATE TYPE CLOB_ARRAY AS TABLE OF CLOB;
/
CREATE TYPE CHAR_PRODUCT_RECORD AS OBJECT (
    product    VARCHAR2(32767),
    synth_code VARCHAR2(4000)
);
/
CREATE TYPE CHAR_PRODUCT_ARRAY AS TABLE OF CHAR_PRODUCT_RECORD;
/
CREATE TYPE BLOB_PRODUCT_RECORD AS OBJECT (
    product    BLOB,
    synth_code VARCHAR2(4000)
);
/
CREATE TYPE BLOB_PRODUCT_ARRAY AS TABLE OF BLOB_PRODUCT_RECORD;
/
CREATE TYPE CLOB_PRODUCT_RECORD AS OBJECT (
    product    CLOB,
    synth_code VARCHAR2(4000)
);
/
CREATE TYPE CLOB_PRODUCT_ARRAY AS TABLE OF CLOB_PRODUCT_RECORD;
/
CREATE TYPE GMEM_UTIL_RECORD AS OBJECT (
    name  VARCHAR2(4000),
    value NUMBER
);
/
CREATE TYPE GMEM_UTIL_ARRAY AS TABLE OF GMEM_UTIL_RECORD;
/
CREATE TYPE TASKINFO_RECORD AS OBJECT (
    id                 NUMBER,
    user_name          VARCHAR2(128),
    description        VARCHAR2(4000),
    memory_used        NUMBER,
    timeout            NUMBER,
    jcc_session_id     VARCHAR2(128),
    user_assigned_op_id VARCHAR2(4000),
    start_time         TIMESTAMP,
    last_rescheduled   TIMESTAMP
);
/
CREATE TYPE TASKINFO_ARRAY AS TABLE OF TASKINFO_RECORD;
/
CREATE TYPE SCAN_ARGUMENTS AS VARRAY(6) OF VARCHAR2(32767);
/
CREATE TYPE SCAN_CONTEXT AS OBJECT (
    scan_id       NUMBER,
    tbl_schema    VARCHAR2(128),
    tbl_name      VARCHAR2(128),
    col_name      VARCHAR2(128),
    idx_schema    VARCHAR2(128),
    idx_name      VARCHAR2(128),
    usr_op_id     VARCHAR2(4000),
    start_date    DATE,
    operator_name VARCHAR2(128),
    arguments     SCAN_ARGUMENTS,
    note          VARCHAR2(4000)
);
/
CREATE TYPE SCAN_CONTEXT_ARRAY AS TABLE OF SCAN_CONTEXT;
/
CREATE TYPE ERROR_RECORD AS OBJECT (
    scan_id   NUMBER,
    row_id    VARCHAR2(4000),
    error_msg VARCHAR2(32767),
    note      VARCHAR2(32767)
);
/
CREATE TYPE ERROR_RECORD_ARRAY AS TABLE OF ERROR_RECORD;
/
CREATE TYPE LICENSE_RECORD AS OBJECT (
    software                VARCHAR2(4000),
    license_term            VARCHAR2(4000),
    licensee                VARCHAR2(4000),
    licensed_unit_count     VARCHAR2(4000),
    expiration_date         VARCHAR2(4000),
    support_expiration_date VARCHAR2(4000),
    license_comment         VARCHAR2(4000),
    restrictions            VARCHAR2(4000)
);
/
CREATE TYPE LICENSE_TABLE AS TABLE OF LICENSE_RECORD;
/
CREATE TYPE SEARCH_EXEC_INFO AS OBJECT (
    screened_count_unique NUMBER,
    screened_count_total  NUMBER
);
/
CREATE PACKAGE jchem_core_pkg AS
    lastError VARCHAR2(32767);
    FUNCTION getTableVersion RETURN NUMBER;
END jchem_core_pkg;
/
CREATE PACKAGE BODY jchem_core_pkg AS
    FUNCTION getTableVersion RETURN NUMBER IS
    BEGIN
        RETURN 1;
    END getTableVersion;
END jchem_core_pkg;
/
CREATE PACKAGE jchem_defright_pkg AUTHID DEFINER AS
    FUNCTION get_next_scanId RETURN NUMBER;
END jchem_defright_pkg;
/
CREATE PACKAGE BODY jchem_defright_pkg AS
    FUNCTION get_next_scanId RETURN NUMBER IS
    BEGIN
        RETURN jchem_scanid_sq.nextval;
    END get_next_scanId;
END jchem_defright_pkg;
/
