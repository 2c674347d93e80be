-- Stand-in for the ORDS_METADATA key tables (workspace_identifier = schema) until the installer
-- makes them, and for the Oracle functions the key queries call.
-- Runs once per database, in schema SYS; every object may already exist (another module may ship it).
CREATE SCHEMA IF NOT EXISTS ORDS_METADATA;
CREATE TABLE IF NOT EXISTS ORDS_METADATA.UNIFIED_POOL_CONFIG(WORKSPACE_IDENTIFIER VARCHAR2(128), SCHEMA_TYPE VARCHAR2(30),
    ENC_KEY RAW(2000), MAC_KEY RAW(2000));
CREATE TABLE IF NOT EXISTS ORDS_METADATA.POOL_CONFIG(WORKSPACE_IDENTIFIER VARCHAR2(128), ENC_KEY RAW(2000), MAC_KEY RAW(2000));
CREATE ALIAS IF NOT EXISTS SYS_CONTEXT FOR "oracle.jdbc.standin.SqlFunctions.sysContext";
CREATE ALIAS IF NOT EXISTS CON_ID_TO_DBID FOR "oracle.jdbc.standin.SqlFunctions.conIdToDbid";
