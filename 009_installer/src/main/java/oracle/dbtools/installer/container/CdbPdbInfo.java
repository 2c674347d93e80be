/*
 * Gathers container and ORDS schema information from an Oracle database for the installer, and
 * packs the results into SecureConfiguration maps keyed by the string constants declared here. The
 * entry points adminGetParameters, bequeathAdminGetParameters and autoInstallGetParameters each
 * open a connection, run verifyDbInfo first (which may move the session into a PDB), and then pass
 * the still-open connection to getParameters, which subclasses supply. getContainersToProcess
 * lists containers from v$containers and filters them by open mode and the pdb.* options.
 * containersORDSVersion then visits each container with "alter session set container" and runs one
 * PL/SQL probe per container to classify the ORDS install. The remaining helpers format
 * caret-separated rows, build messages and compare schema and product versions.
 */
package oracle.dbtools.installer.container;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.config.db.OCIConnectionFactory;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.AutoInstallException;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.install.VersionNumber;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.install.InteractiveConnectionDetails;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.conn.BequeathConnect;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.jdbc.OracleConnection;

/**
 * Abstract base whose getParameters returns an empty map, so a subclass must override it to do any
 * real work with the connection. All connection and probing helpers here assume an Oracle session
 * able to run anonymous PL/SQL blocks with positional out binds. Where a session is moved between
 * containers, the helpers move it back to CDB$ROOT or to the original PDB afterwards.
 */
public abstract class CdbPdbInfo {

    /**
     * Callers append either CDB_ROOT as it stands or a container name passed through
     * InstallUtils.enquote, for example "alter session set container = CDB$ROOT".
     */
    protected static final String ALTER_SET_CONTAINER_SQL = "alter session set container = ";
    /**
     * Value stored under CON_DB_TYPE for the root row in getContainersInfo; every other
     * v$containers row, including PDB$SEED, gets PDB.
     */
    protected static final String CDB = "CDB";

    /**
     * Root container name as reported by v$containers and sys_context CON_NAME. getContainersInfo
     * and containersORDSVersion compare it case-sensitively, while verifyDbInfo compares it
     * ignoring case.
     */
    protected static final String CDB_ROOT = "CDB$ROOT";

    /**
     * Install type recorded when only ORDS_PUBLIC_USER exists, it is a common user, and the probe
     * ran in the root container.
     */
    protected static final String COMMON_USER = "COMMON_USER";

    /**
     * Install type recorded when both ORDS_METADATA and ORDS_PUBLIC_USER are common users and the
     * ORDS_VERSION view exists.
     */
    protected static final String COMMON_USER_COMMON_SCHEMA = "commonUser.commonSchema";

    /**
     * Install type recorded when ORDS_PUBLIC_USER is common but ORDS_METADATA is local to the
     * probed container.
     */
    protected static final String COMMON_USER_LOCAL_SCHEMA = "commonUser.localSchema";

    /**
     * Holds APEX_PUBLIC_USER when that account exists in the probed container, otherwise an empty
     * string.
     */
    protected static final String CON_APEX_PUBLIC_USER = "container.apex.user.public";

    /**
     * Holds version_no from apex_release; the probe ignores any error reading it, so this is empty
     * when APEX is absent or unreadable.
     */
    protected static final String CON_APEX_RELEASE = "container.apex.release";

    /**
     * Application name found in dba_applications; this is filled only by the SYS_FOR_LOOP variant
     * of the probe on releases after 12.1.
     */
    protected static final String CON_APP_NAME = "container.application.name";
    /**
     * Application-container flags copied from v$containers columns; isApplicationContainer treats
     * a YES in any of the three flags as an application container.
     */
    protected static final String CON_APP_PDB = "container.application.pdb";

    /**
     * Set only for releases newer than 12.1, because the 12.1 container query has no application
     * columns.
     */
    protected static final String CON_APP_ROOT = "container.application.root";

    /**
     * Read by isApplicationContainer together with CON_APP_ROOT and CON_APP_PDB.
     */
    protected static final String CON_APP_SEED = "container.application.seed";

    /**
     * Count of rows in ords_metadata.dba_ords_schemas, stored as a decimal string. It stays "0"
     * when that view does not exist or cannot be read.
     */
    protected static final String CON_COUNT_SCHEMAS = "container.count.schemas";

    /**
     * Database-wide DEFAULT_PERMANENT_TABLESPACE property as read from database_properties inside
     * the probed container.
     */
    protected static final String CON_DB_DEF_PERM_TBS_KEY = "perm.tablespace.default";

    /**
     * Database-wide DEFAULT_TEMP_TABLESPACE property, read in the same loop as the permanent
     * default.
     */
    protected static final String CON_DB_DEF_TEMP_TBS_KEY = "temp.tablespace.default";

    /**
     * Holds the literal SYSAUX tablespace name when a SYSAUX tablespace is visible in
     * dba_tablespaces, otherwise an empty string.
     */
    protected static final String CON_DEF_PERM_TBS_KEY = "container.def.perm.tbs";
    /**
     * Value of the db_domain parameter. The ORDS probe reads it only when the session is in
     * CDB$ROOT, and verifyDbInfo stores it only for auto install, where it feeds the hostname
     * check.
     */
    protected static final String CON_DB_DOMAIN = "cdb.db.domain";

    /**
     * Product text from product_component_version, such as a row whose upper-cased product matches
     * "ORACLE %DATABASE%".
     */
    protected static final String CON_DB_PRODUCT = "container.db.product";

    /**
     * Full version string: version_full on release 18 and later, the plain version column before
     * that.
     */
    protected static final String CON_DB_VERSION = "container.db.version";
    /**
     * CDB, PDB or NON_CDB, set by getContainersInfo or getNonCdbInfo.
     */
    protected static final String CON_DB_TYPE = "container.db.type";

    /**
     * Error text for one container, already wrapped with the container name by
     * containersORDSVersion unless the name is ORDS_PUBLIC_USER or NON_CDB.
     */
    protected static final String CON_ERROR_MSG = "container.error.msg";

    /**
     * Container id from v$containers, kept as the text returned by the result set.
     */
    protected static final String CON_ID = "container.id";

    /**
     * Written only by getDbinfo(Connection); the cached path of getDbinfo(Connection,
     * SecureConfiguration) does not carry it.
     */
    protected static final String CON_ID_KEY = "key.conID";
    /**
     * Current container name, or the PDB the session was switched into when verifyDbInfo found one
     * for the service name.
     */
    protected static final String CON_NAME_KEY = "key.conName";

    /**
     * Up to ten parsing schema names joined with "|" in name order, such as "HR|SCOTT".
     */
    protected static final String CON_LIST_SCHEMAS = "container.list.schemas";

    /**
     * Open mode text from v$containers; the code reacts to READ WRITE, READ ONLY, MOUNTED and
     * MIGRATE.
     */
    protected static final String CON_MODE = "container.mode";

    /**
     * One of NONE, the three commonUser/localUser constants, COMMON_USER or UNKNOWN, as decided in
     * containersORDSVersion.
     */
    protected static final String CON_ORDS_INSTALL_TYPE = "container.install.type";

    /**
     * ORDS schema version read from ords_metadata.ords_version, or an empty string when no version
     * was read.
     */
    protected static final String CON_ORDS_VERSION = "container.schema.version";

    protected static final String CON_PROCESS_TYPE = "container.process.type";

    /**
     * plsql_gateway_user from ords_metadata.plsql_gateway_config for the runtime user passed to
     * the probe, or empty when there is no matching row.
     */
    protected static final String CON_PROXIED_GATEWAY_USER = "container.gateway.user";

    /**
     * Default and temporary tablespaces of ORDS_PUBLIC_USER; these are filled only by
     * SYS_FOR_LOOP, which reads dba_users.
     */
    protected static final String CON_PUB_USER_DEF_TBS = "container.tablespace.public.default";

    /**
     * Temporary tablespace counterpart of CON_PUB_USER_DEF_TBS, with the same dba_users
     * requirement.
     */
    protected static final String CON_PUB_USER_TMP_TBS = "container.tablespace.public.temporary";

    /**
     * Restricted flag from v$containers; getContainerModeMsg treats the text YES as restricted.
     */
    protected static final String CON_RESTRICTED = "container.restricted";

    /**
     * Runtime user echoed back from plsql_gateway_config when a match was found.
     */
    protected static final String CON_RUNTIME_USER = "container.runtime.user";

    /**
     * ORDS_METADATA default and temporary tablespaces, also filled only by SYS_FOR_LOOP.
     */
    protected static final String CON_SCHEMA_DEF_TBS = "container.tablespace.schema.default";

    protected static final String CON_SCHEMA_TMP_TBS = "container.tablespace.schema.temporary";

    /**
     * Major database version from dbms_db_version.version, stored as text and parsed back to an
     * int by getDBVersion.
     */
    protected static final String DB_VERSION_KEY = "key.dbVersion";

    /**
     * Text "true" or "false", derived from a container id greater than zero.
     */
    protected static final String IS_CDB_KEY = "key.isCDB";

    /**
     * Text "true" when the reporting container is CDB$ROOT; after a PDB switch, verifyDbInfo
     * recomputes it from the PDB name.
     */
    protected static final String IS_ROOT_KEY = "key.isRoot";

    /**
     * Install type recorded when both ORDS users are local (common = NO) and the ORDS_VERSION view
     * exists.
     */
    protected static final String LOCAL_USER_LOCAL_SCHEMA = "localUser.localSchema";

    /**
     * Used both as the single key in the map from getNonCdbInfo and as that entry's CON_DB_TYPE
     * value.
     */
    protected static final String NON_CDB = "NON_CDB";

    /**
     * Placeholder written into caret-separated rows in place of a null or empty field.
     */
    protected static final String NULL_STR = "null";
    /**
     * Install type value indicating that ORDS is not installed
     */
    protected static final String ORDS_NOT_INSTALLED = "NONE";
    /**
     * Container type stored for every v$containers row other than CDB$ROOT.
     */
    protected static final String PDB = "PDB";
    /**
     * getPdbsOpenReadWrite adds this name to every open-read-write set, so the seed is always
     * eligible for processing when it is read-only or mounted.
     */
    protected static final String PDB_SEED = "PDB$SEED";

    /**
     * Session user from sys_context SESSION_USER. autoInstallGetParameters uses it as the admin
     * user name in the connecting message.
     */
    protected static final String SESSION_USER_KEY = "container.sessionUser";
    /**
     * Install type recorded when the ORDS accounts are in an inconsistent state. The same text is
     * also treated as "no version" by getContainerMsg, isUpgrade and isInvalidProductVersion.
     */
    protected static final String UNKNOWN = "UNKNOWN";

    /**
     * Get all containers information including the application container columns. Not used for 12.1
     */
    private static final String ALL_CONTAINERS_INFO_SQL = "select con_id, name, open_mode, restricted, application_root, application_pdb, application_seed " + "from v$containers order by con_id";
    /**
     * Release 12.1 variant of the container query: the same rows without the application_root,
     * application_pdb and application_seed columns, which getContainersInfo skips for versions
     * starting "12.1.".
     */
    private static final String ALL_CONTAINERS_REL12_1_SQL = "select con_id, name, open_mode, restricted " + "from v$containers order by con_id";
    /**
     * Prefix for opening or closing a PDB; the container name is enquoted and followed by
     * OPEN_READ_WRITE_RESTRICTED or CLOSE_FORCE.
     */
    protected static final String ALTER_PLUGGABLE_DATABASE = "alter pluggable database ";
    /**
     * Appended after probing a PDB that was opened only for the probe, so the PDB returns to a
     * closed state on all instances.
     */
    protected static final String CLOSE_FORCE = " close force instances=all";

    /**
     * Server host and IP keys; verifyDbInfo fills them only for auto install. The IP is empty
     * unless the session user is SYS, because only then does the probe call utl_inaddr.
     */
    private static final String SERVER_HOST = "database.host";
    private static final String SERVER_IP_ADDRESS = "database.ip_address";

    /**
     * Get the database container info
     */
    private static final String GET_DB_INFO = "declare \n" + "  l_con_id    PLS_INTEGER   := 0; \n" + "  l_con_name  VARCHAR2(200) := ''; \n" + "  l_is_root   VARCHAR2(10)  := 'false'; \n" +
            "  l_db_product varchar2(255) := null; \n" + "  l_db_version varchar2(255) := null; \n" + "begin \n" + "  $IF SYS.DBMS_DB_VERSION.VERSION >= 12 $THEN \n" +
            "    l_con_id := sys_context('USERENV','CON_ID'); \n" + "    l_con_name := sys_context('USERENV','CON_NAME'); \n" + "    if l_con_name = 'CDB$ROOT' then \n" +
            "      l_is_root := 'true'; \n" + "    end if; \n" + "  $END \n" + "  $IF SYS.DBMS_DB_VERSION.VERSION >= 18 $THEN \n" +
            "    select product, version_full into l_db_product, l_db_version from sys.product_component_version where upper(product) like 'ORACLE %DATABASE%' fetch first 1 rows only;  \n" +
            "  $ELSE \n" +
            "    select product, version into l_db_product, l_db_version from sys.product_component_version where upper(product) like 'ORACLE %DATABASE%' fetch first 1 rows only;  \n" +
            "  $END \n" + "  ? := l_con_id; \n" + "  ? := l_con_name; \n" + "  ? := l_is_root;  \n" + "  ? := sys_context('USERENV','SESSION_USER'); \n" + "  ? := sys.dbms_db_version.version; \n" +
            "  ? := l_db_product; \n" + "  ? := l_db_version; \n" + "end; \n";

    /**
     * Get the database information, including the PDB resolved from the service name for bequeath connections
     */
    private static final String GET_DB_INFO_2 = "declare \n" + "  c_in_serviceName  constant varchar2(255) := ?; \n" +
            "  c_select_ip_addr constant varchar2(255) := 'select sys.utl_inaddr.get_host_address from dual'; \n" + "  l_con_id      pls_integer   := 0; \n" +
            "  l_con_name    varchar2(255) := ''; \n" + "  l_is_root     varchar2(10)  := 'false'; \n" + "  l_is_sysdba   varchar2(10)  := 'false'; \n" +
            "  l_pdb_name    varchar2(255) := ''; \n" + "  l_check_name  varchar2(255); \n" + "  l_open_mode   varchar2(255); \n" + "  l_sess_user   varchar2(255) := ''; \n" +
            "  l_ip_address  varchar2(255) := ''; \n" + "  l_db_domain   varchar2(255); \n" + "  l_tmp_pdb     varchar2(255); \n" + "  l_db_product varchar2(255) := null; \n" +
            "  l_db_version varchar2(255) := null; \n" + "  l_tmp_pdb_domain varchar2(255); \n" + "  l_count       number := 0; \n" + "  l_ndx         number := 0; \n" + "begin \n" + "  l_sess_user := sys_context('USERENV','SESSION_USER'); \n" +
            "  $IF SYS.DBMS_DB_VERSION.VERSION >= 12 $THEN \n" + "    l_con_id   := sys_context('USERENV','CON_ID'); \n" + "    l_con_name := sys_context('USERENV','CON_NAME'); \n" +
            "    select count(*) into l_count from sys.session_privs where privilege = 'SYSDBA';\n" + "    if (l_count > 0) then \n" + "      l_is_sysdba := 'true';\n" + "    end if;\n" +
            "    if l_con_name = 'CDB$ROOT' then \n" + "      l_is_root := 'true'; \n" + "      /* Get information for Bequeath */  \n" +
            "      if (c_in_serviceName is not null) and (length(c_in_serviceName) > 0) then \n" +
            "         l_ndx := instr(c_in_serviceName, '.'); \n" + "         if l_ndx = 0 then \n" + "           l_check_name := dbms_assert.simple_sql_name(c_in_serviceName); \n" + "         else \n" +
            "           l_check_name := dbms_assert.qualified_sql_name(c_in_serviceName); \n" + "         end if; \n" +
            "         for c1 in (select pdb, network_name from sys.cdb_services where upper(network_name) = upper(l_check_name)) \n" + "         loop \n" + "           l_pdb_name := c1.pdb; \n" + "         end loop; \n" +
            "         for r in (select value from v$parameter where lower(name) = 'db_domain') \n" + "         loop \n" + "           l_db_domain := r.value; \n" + "         end loop; \n" +
            "         if l_pdb_name is null then \n" + "           if (l_db_domain is not null) and (l_ndx > 1) then \n" +
            "             l_tmp_pdb := substr(l_check_name, 1, l_ndx-1); \n" + "             if (length(l_tmp_pdb) > 0) then \n" + "               -- Check if the pdb exist \n" +
            "               for c3 in (select name from v$containers where upper(name) = upper(l_tmp_pdb)) \n" + "               loop \n" +
            "                 l_tmp_pdb_domain := c3.name || '.' || l_db_domain; \n" + "                 l_tmp_pdb_domain := lower(l_tmp_pdb_domain); \n" +
            "                 if l_tmp_pdb_domain = lower(l_check_name) then \n" + "                   l_pdb_name := c3.name; \n" + "                 end if; \n" + "               end loop; \n" +
            "             end if; \n" + "           end if; \n" + "           if l_pdb_name is null then \n" + "             /* Check if the PDB is closed or if it exists */  \n" +
            "             for c2 in (select name, open_mode from v$containers where upper(name) = upper(l_check_name)) \n" + "             loop \n" + "               l_open_mode := c2.open_mode; \n" +
            "             end loop; \n" + "           end if; \n" + "         end if; \n" + "      end if; \n" + "    end if; \n" + "  $END \n" +
            "  $IF SYS.DBMS_DB_VERSION.VERSION >= 18 $THEN \n" +
            "    select product, version_full into l_db_product, l_db_version from sys.product_component_version where upper(product) like 'ORACLE %DATABASE%' fetch first 1 rows only;  \n" +
            "  $ELSE \n" +
            "    select product, version into l_db_product, l_db_version from sys.product_component_version where upper(product) like 'ORACLE %DATABASE%' fetch first 1 rows only;  \n" +
            "  $END \n" + "  if l_sess_user = 'SYS' then \n" + "     execute immediate c_select_ip_addr into l_ip_address; \n" + "  end if; \n" + "  ? := l_con_id; \n" + "  ? := l_con_name; \n" +
            "  ? := l_is_root;  \n" + "  ? := l_sess_user; \n" + "  ? := sys.dbms_db_version.version; \n" + "  ? := l_is_sysdba;  \n" +
            "  /* Use for bequeath */  ? := sys_context('USERENV','DB_NAME'); \n" + "  ? := l_pdb_name; \n" + "  ? := l_open_mode; \n" + "  ? := sys_context('USERENV','SERVER_HOST'); \n" +
            "  ? := l_ip_address; \n" + "  ? := l_db_domain; \n" + "  ? := l_db_product; \n" + "  ? := l_db_version; \n" + "end; \n";

    /**
     * Two out binds, product then full version; conditional compilation picks version_full from
     * release 18 on. getFullDBVersion reads these into CON_DB_PRODUCT and CON_DB_VERSION.
     */
    private static final String GET_FULL_DB_VERSION = "declare \n" + "l_db_product varchar2(255) := null; \n" + "l_db_version varchar2(255) := null; \n" + "begin \n" +
            "$IF SYS.DBMS_DB_VERSION.VERSION >= 18 $THEN \n" +
            "  select product, version_full into l_db_product, l_db_version from sys.product_component_version where upper(product) like 'ORACLE %DATABASE%' fetch first 1 rows only;  \n" +
            "$ELSE \n" + "  select product, version into l_db_product, l_db_version from sys.product_component_version where upper(product) like 'ORACLE %DATABASE%' fetch first 1 rows only;  \n" +
            "$END \n" + "? := l_db_product; \n" + "? := l_db_version; \n" + "end; \n";

    /**
     * Five out binds in this order: schema version, public user name, ORDS schema name, public
     * user common flag, ORDS schema common flag. The version stays 'UNKNOWN' when ORDS_METADATA is
     * absent, and both common flags default to 'NO' when the matching user is absent.
     */
    private static final String GET_ORDS_USER_INFO = "declare \n" + "  l_version varchar2(30) := 'UNKNOWN'; \n" + "  l_public_user varchar2(255) := null; \n" +
            "  l_ords_schema varchar2(255) := null; \n" + "  l_common_pub_user varchar2(30) := 'NO'; \n" + "  l_common_ords_schema varchar2(30) := 'NO'; \n" + "begin \n" +
            " for c1 in (select username, common from sys.all_users \n" + "            where username in ('ORDS_METADATA','ORDS_PUBLIC_USER')) \n" + " loop \n" +
            "  if (c1.username = 'ORDS_METADATA') then \n" + "    execute immediate 'select version from ords_metadata.ords_version' into l_version;  \n" +
            "    l_ords_schema := c1.username;  \n" + "    l_common_ords_schema := c1.common; \n" + "  elsif (c1.username = 'ORDS_PUBLIC_USER') then  \n" +
            "    l_public_user := c1.username;  \n" + "    l_common_pub_user := c1.common; \n" + "  end if; \n" + " end loop;  \n" + " ? := l_version; \n" + " ? := l_public_user; \n" +
            " ? := l_ords_schema; \n" + " ? := l_common_pub_user; \n" + " ? := l_common_ords_schema; \n" + "end;  \n";

    /**
     * Marker inside GET_ORDS_VERSION_SQL, inside the release 12 and later branch, that
     * getSqlOrdsVersion replaces with a user loop matching the session user.
     */
    private static final String REPLACE_FOR_LOOP = "<<REPLACE_FOR_LOOP>>";

    /**
     * Get the ORDS version, ORDS_METADATA and ORDS_PUBLIC_USER tablespaces and other database information
     */
    @SuppressWarnings("squid:S1192")
    private static final String GET_ORDS_VERSION_SQL =
            "declare \n" + "   c_runtime_user constant varchar2(200) := ?;  \n" +
            "   c_query_gateway_config constant varchar2(500) := 'select plsql_gateway_user, runtime_user from ords_metadata.plsql_gateway_config where runtime_user = :a';  \n" +
            "   c_select_prod constant varchar2(50) := 'select product, ';  \n" + "   c_from_prod_comp_ver   constant varchar2(100) := ' from sys.product_component_version where upper(product) like ''ORACLE %DATABASE%'' '; \n" +
            "   c_fetch_row constant varchar2(50) := 'fetch first 1 rows only'; \n" + "   c_row_num constant varchar2(50) := 'and rownum = 1'; \n" +
            "   c_select_ver_query constant varchar2(200)  := case when SYS.DBMS_DB_VERSION.VERSION >= 18 then  \n" + "                                                   c_select_prod || 'version_full' || c_from_prod_comp_ver || c_fetch_row  \n" +
            "                                                 else  \n" + "                                                   c_select_prod || 'version' || c_from_prod_comp_ver || c_row_num \n" +
            "                                                 end;  \n" + "   l_db_product varchar2(100);  \n" + "   l_db_version varchar2(50);   \n" + "   l_db_name varchar2(255);     \n" +
            "   l_version varchar2(30) := 'UNKNOWN';  \n" + "   l_ords_schema varchar2(255) := null; \n" + "   l_public_user varchar2(255) := null; \n" + "   l_apex_public_user varchar2(255) := null; \n" +
            "   l_common_pub_user varchar2(30) := 'NO'; \n" + "   l_common_ords_schema varchar2(30) := 'NO'; \n" + "   l_schema_name varchar2(255) := null; \n" +
            "   l_gateway_user varchar2(255) := null; \n" + "   l_runtime_user varchar2(255) := null; \n" + "   l_tbs_def_ords_schema varchar2(255) := ''; \n" +
            "   l_tbs_tmp_ords_schema varchar2(255) := ''; \n" + "   l_tbs_def_pub_user varchar2(255) := ''; \n" + "   l_tbs_tmp_pub_user varchar2(255) := ''; \n" +
            "   l_appl_name varchar2(255) := ''; \n" + "   l_is_root varchar2(30) := 'NO'; \n" + "   l_db_domain varchar2(4000) := ''; \n" +
            "   l_apex_version varchar2(100) := ''; \n" + "   l_err number := 0; \n" + "   l_total_users number := 0; \n" +
            "   l_version_view_exists number := 0; \n" + "   l_version_origin_con_id number := 0; \n" + "   l_view_exist number := 0; \n" +
            "   def_perm_tbs sys.database_properties.property_value%TYPE; \n" + "   def_temp_tbs sys.database_properties.property_value%TYPE; \n" +
            "   def_perm_sysaux sys.dba_tablespaces.tablespace_name%TYPE; \n" + "   c_list_schemas constant varchar2(500) := 'select listagg(parsing_schema,''|'') within group (order by parsing_schema) from ords_metadata.dba_ords_schemas \n" +
            "                                             where rownum <= 10 order by parsing_schema';  \n" + "   c_count_schemas constant varchar2(200) := 'select count(*) from ords_metadata.dba_ords_schemas'; \n" +
            "   l_list_schemas varchar2(4000); \n" + "   l_count_schemas number := 0; \n" + "begin \n" + "   $IF SYS.DBMS_DB_VERSION.VERSION >= 12 $THEN \n" +
            "      if (sys_context('USERENV','CON_NAME') = 'CDB$ROOT') then \n" + "         l_is_root := 'YES'; \n" + "         for r in (select value from v$parameter where lower(name) = 'db_domain') \n" +
            "         loop \n" + "           l_db_domain := r.value; \n" + "         end loop; \n" + "      end if; \n" + "      l_db_name := sys_context('USERENV','CON_NAME'); \n" +
            "      -- Check if the ords schema and ords public user are common users \n" + REPLACE_FOR_LOOP + "    $ELSE \n"
                    + "      -- DB version 11g \n" + "      l_db_name := sys_context('USERENV','DB_NAME'); \n" + "      -- check if ORDS_METADATA and ORDS_PUBLIC_USER exists; \n" +
            "      for c1 in (select username from sys.all_users \n" + "                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER')) \n" +
            "      loop \n" + "        if (c1.username = 'ORDS_METADATA') then \n" + "          l_ords_schema := c1.username; \n" + "          l_total_users := l_total_users + 1; \n" +
            "        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n" + "          l_public_user := c1.username; \n" + "          l_total_users := l_total_users + 1; \n" +
            "        elsif (c1.username = 'APEX_PUBLIC_USER') then \n" + "          l_apex_public_user := c1.username; \n" + "        end if; \n" + "      end loop; \n" + "   $END \n" +
            "   if (l_total_users = 0) then \n" + "      l_version := ''; \n" + "   elsif (l_total_users=2) then \n" +
            "      select count(*) into l_version_view_exists from all_views where owner='ORDS_METADATA' and view_name='ORDS_VERSION'; \n" + "      if l_version_view_exists >= 1 then \n" +
            "       begin \n" + "        if sys.dbms_db_version.VERSION >= 12 then \n" + "          if l_version_view_exists = 1 then \n" +
            "            execute immediate 'select origin_con_id from all_views where owner=''ORDS_METADATA'' and view_name=''ORDS_VERSION'' ' \n" +
            "               into l_version_origin_con_id; \n" + "          elsif l_version_view_exists > 1 then \n" +
            "              execute immediate 'select origin_con_id from all_views where owner=''ORDS_METADATA'' and view_name=''ORDS_VERSION'' ' \n" +
            "                              || ' and origin_con_id = 1' \n" + "                into l_version_origin_con_id; \n" + "          end if; \n" + "        end if; \n" +
            "        execute immediate 'select version from ords_metadata.ords_version' into l_version; \n" + "       exception \n" + "          when others then \n" + "            null; \n" +
            "       end; \n" + "      else \n" + "        if l_is_root = 'NO' then \n" + "          l_err := 100; \n" + "        end if; \n" + "      end if; \n" +
            "   elsif (l_total_users = 1) then \n" + "      if (l_ords_schema is null and l_public_user is not null) then \n" + "         l_err := 101; \n" +
            "      elsif (l_public_user is null and l_ords_schema is not null) then \n" + "         l_err := 102; \n" + "      end if; \n" + "   end if; \n" + "  \n" + "   begin \n" +
            "   -- Get the APEX Release \n" + "   execute immediate 'select version_no from apex_release' into l_apex_version; \n" + "   exception \n" + "     when others then \n" +
            "      null; \n" + "   end; \n" + "   -- PL/SQL Gateway user \n" + "   if (c_runtime_user is not null) and (length(c_runtime_user) > 0) then \n" +
            "     begin  \n" + "       l_schema_name := dbms_assert.schema_name(c_runtime_user);  \n" +
            "       select count(*) into l_view_exist from sys.all_objects where object_name = 'PLSQL_GATEWAY_CONFIG' and owner = 'ORDS_METADATA' and object_type='VIEW'; \n" +
            "       if l_view_exist > 0 then \n" + "           execute immediate c_query_gateway_config into l_gateway_user, l_runtime_user using c_runtime_user; \n" +
            "           dbms_output.put_line('Found PLSQL Gateway User = ' || l_gateway_user || ' l_runtime_user=' || l_runtime_user); \n" + "       end if; \n" +
            "     exception \n" + "       when no_data_found then \n" + "         null; \n" + "       when others then \n" +
            "         dbms_output.put_line('Checking ORDS_METDATA.PLSQL_GATEWAY_CONFIG, ' || sqlerrm); \n" + "     end; \n" + "   end if; \n" +
            "   execute immediate c_select_ver_query into l_db_product, l_db_version;  \n" + "   for row in (select property_name, property_value from database_properties where upper(property_name) \n" +
            "       in ('DEFAULT_PERMANENT_TABLESPACE', 'DEFAULT_TEMP_TABLESPACE')) \n" + "   loop \n" + "     if row.property_name = 'DEFAULT_PERMANENT_TABLESPACE' then \n" +
            "       def_perm_tbs := row.property_value; \n" + "     elsif row.property_name = 'DEFAULT_TEMP_TABLESPACE' then \n" + "       def_temp_tbs := row.property_value; \n" + "      end if; \n" + "   end loop; \n" + "   for row in (select tablespace_name from dba_tablespaces where tablespace_name = 'SYSAUX')  \n" + "   loop \n" +
            "     def_perm_sysaux := row.tablespace_name; \n" + "   end loop; \n" +
            "   select count(*) into l_view_exist from sys.all_objects where object_name = 'DBA_ORDS_SCHEMAS' and owner = 'ORDS_METADATA' and object_type='VIEW';  \n" +
            "   if l_view_exist > 0  then  \n" + "     begin  \n" + "       execute immediate c_list_schemas into l_list_schemas;  \n" +
            "       execute immediate c_count_schemas into l_count_schemas;  \n" + "     exception   \n" + "     when no_data_found then  \n" + "       null;  \n" +
            "     when others then  \n" + "       dbms_output.put_line('Checking ORDS_METDATA.ORDS_SCHEMAS, ' || sqlerrm);  \n" + "     end;  \n" + "   end if;  \n" + "   ? := l_version; \n" +
            "   ? := l_err; \n" + "   ? := l_total_users; \n" + "   ? := l_version_view_exists; \n" + "   ? := l_version_origin_con_id; \n" + "   ? := l_ords_schema; \n" + "   ? := l_public_user; \n" +
            "   ? := l_common_ords_schema; \n" + "   ? := l_common_pub_user; \n" + "   ? := l_tbs_def_ords_schema; \n" + "   ? := l_tbs_tmp_ords_schema; \n" + "   ? := l_tbs_def_pub_user; \n" +
            "   ? := l_tbs_tmp_pub_user; \n" + "   ? := l_is_root; \n" + "   ? := l_appl_name; \n" + "   ? := l_apex_version; \n" + "   ? := l_apex_public_user; \n" + "   ? := l_gateway_user; \n" +
            "   ? := l_runtime_user; \n" + "   ? := l_db_product; \n" + "   ? := l_db_version; \n" + "   ? := l_db_name; \n" + "   ? := def_perm_tbs; \n" + "   ? := def_temp_tbs; \n" +
            "   ? := def_perm_sysaux; \n" + "   ? := l_list_schemas; \n" + "   ? := l_count_schemas; \n" + "   ? := l_db_domain; \n" + " end; \n";


    /**
     * Get container information using the admin connection
     *
     * @param console CommandConsole
     * @param installParams parameters
     * @param conf configuration
     * @return SecureConfiguration
     */
    protected SecureConfiguration adminGetParameters(final CommandConsole console, final SecureConfiguration installParams, final SecureConfiguration conf) throws Exception {
        // Shows the connecting message and runs as a normal, non-auto install, so the first pass
        // uses the configured sys.user and sys.password before any prompt.
        return adminGetParameters(console, installParams, conf, true, false);
    }

    /**
     * Get container information using the admin connection
     *
     * @param console CommandConsole
     * @param installParams parameters
     * @param conf configuration
     * @param showConnectMsg show the connecting message
     * @param isAutoInstall auto install process
     * @return SecureConfiguration
     * @throws Exception exception
     */
    protected SecureConfiguration adminGetParameters(final CommandConsole console, final SecureConfiguration installParams, final SecureConfiguration conf, boolean showConnectMsg,
                                                     boolean isAutoInstall) throws Exception {
        // Resolves the JDBC URL and connection factory type once, so every retry of the login loop
        // connects with the same target.
        final String dbUrl = UserConnect.getDBUrl(conf, installParams);
        final String moniker = UserConnect.getConnectionFactoryType(conf, installParams).moniker();
        // connParams layers db.url and conn.factory.type on top of installParams; these two keys
        // are the ones used in later error messages.
        final SecureConfiguration connParams = ConfigurationMap.builder().add(installParams).add("db.url", dbUrl).add("conn.factory.type", moniker).build();


        SecureConfiguration schemaParams = null;
        int totalInvalidPwd = 0;
        boolean connected = false;
        // Interactive mode decides both whether the user is prompted and whether an invalid
        // password may be retried.
        boolean interactive = InstallUtils.isInteractiveMode(connParams);
        Prompt adminUserPrompt = Prompt.builder().headingInstruction(InstallCommandLineMessages.from("INFO_ADMIN_LOGIN")).instruction(InstallCommandLineMessages.from("PROMPT_ADMIN_USER")).build();
        String username = null;
        TextSecret password = null;
        // For a normal run the first pass uses configured credentials and prompts only after a
        // failure. For auto install this starts false, so an interactive session prompts right
        // away because the bequeath path has already failed.
        boolean firstTimePrompt = !isAutoInstall;

        try {
            // The loop ends only on success or by an exception: a retry is granted at most twice
            // (totalInvalidPwd 0 to 1, then 1 to 2), and the third failure throws.
            while (!connected && totalInvalidPwd <= 2) {

                // Prompt for connection parameters in interactive mode
                if (interactive && !firstTimePrompt) {
                    TextOrTextSecret adminUserPromptResult = adminUserPrompt.prompt(console);
                    username = (adminUserPromptResult != null) ? adminUserPromptResult.getText() : null;
                    // Username is normalised by UserConnect.checkUsername both after prompting and
                    // when read from configuration, so both paths pass the same form to the
                    // connection.
                    username = UserConnect.checkUsername(username);

                    // The password prompt names the user just entered and uses the transient
                    // password type.
                    Prompt adminPasswordPrompt = Prompt.builder().instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", username), Prompt.Type.TRANSIENT_PASSWORD).build();
                    TextOrTextSecret adminPasswordPromptResult = adminPasswordPrompt.prompt(console);
                    password = (adminPasswordPromptResult != null) ? adminPasswordPromptResult.getSecret() : null;
                } else {
                    // Configured path: it reads sys.user and sys.password, then clears
                    // firstTimePrompt so that a retried pass prompts interactively.
                    username = connParams.get("sys.user");
                    username = UserConnect.checkUsername(username);

                    password = (connParams.getTextOrTextSecret("sys.password") != null) ? connParams.getTextOrTextSecret("sys.password").getSecret() : null;
                    firstTimePrompt = false;
                }

                // Check the connection type
                final String connType = installParams.get("db.connectionType");

                // The connection is closed when this block ends, so getParameters must finish all
                // its database work before returning.
                try (Connection conn = ("databaseToolsConnection".equals(connType))
                        ? new OCIConnectionFactory.Builder().properties(installParams).isDirect(Boolean.TRUE).username(username).password(SecretsUtil.decryptSecret(password)).build().getConnection()
                        : UserConnect.getConnection(console, conf, connParams, username, password, showConnectMsg)) {
                    // A null connection is reported as an InstallerException; it is not a
                    // SQLException, so it skips the retry handling and leaves the method.
                    if (conn == null) {
                        final String errMsg = SetupMessages.format("ERR_CONN_FAILED", username, connParams.get("db.url"), "");
                        LOG.warning(errMsg);
                        throw new InstallerException(errMsg);
                    }

                    // Marked connected before verifyDbInfo runs, so a later SQLException no longer
                    // counts as a connection failure in the error test below.
                    connected = true;
                    // verifyDbInfo may switch the session into a PDB; getParameters then runs
                    // against that container with the credentials added to its parameters.
                    final SecureConfiguration dbInfoMap = verifyDbInfo(conn, connParams);
                    final SecureConfiguration userInfoParams = ConfigurationMap.builder().add(connParams).add(dbInfoMap).add("sys.user", username)
                            .add("sys.password", password).build();
                    schemaParams = getParameters(conn, userInfoParams);

                } catch (SQLException se) {
                    // ORA-1017: invalid username/password and ORA-12514: no service
                    boolean tryAgain = false;
                    String errMsg = null;
                    SQLException sqlEx = se;
                    int errCode = 0;

                    // Walks the chained SQLExceptions and stops at the first ORA-1017, ORA-1031 or
                    // ORA-1403. If none matches, errCode ends as the code of the last exception in
                    // the chain.
                    while (sqlEx != null) {
                        errCode = sqlEx.getErrorCode();
                        if (errCode == 1017 || errCode == 1031 || errCode == 1403)
                            break;
                        sqlEx = sqlEx.getNextException();
                    }

                    // Only an invalid username or password in interactive mode earns a retry. The
                    // message is printed and the loop prompts again.
                    if (interactive && errCode == 1017) {
                        // Invalid username and/or password
                        if (totalInvalidPwd < 2) {
                            errMsg = se.getMessage() + SetupMessages.getString("TRY_AGAIN");
                            console.println(Translatables.notTranslatable(errMsg));
                            totalInvalidPwd = totalInvalidPwd + 1;
                            tryAgain = true;
                        }
                    }

                    if (!tryAgain) {
                        // ERR_CONN_FAILED is logged for a bad login, an unknown service
                        // (ORA-12514) or any failure before connecting. The exception is rethrown
                        // wrapped in either case.
                        if (errCode == 1017 || errCode == 12514 || !connected) {
                            errMsg = SetupMessages.format("ERR_CONN_FAILED", username, connParams.get("db.url"), se.getMessage());
                            LOG.severe(errMsg);
                        }
                        throw new InstallerException(se);
                    }
                } catch (IllegalAccessError | NoSuchFieldError e) {
                    if (Boolean.getBoolean("useOracleHome")) {
                        throw new InstallerException(InstallCommandLineMessages.get("ERR_USE_ORACLE_HOME_NO_REL"));
                    }
                    throw e;
                }

            }
        } finally {
            // clear password
            password = null;
        }
        // This is null only when the loop exits without getParameters producing a result.
        return schemaParams;
    }

    /**
     * Get container information to process using a bequeath connection.
     *
     * @param log application log
     * @param installParams parameters
     * @return SecureConfiguration
     * @throws Exception exception
     */
    protected SecureConfiguration bequeathAdminGetParameters(final oracle.dbtools.plugin.api.logging.Log log, final SecureConfiguration installParams) throws Exception {
        SecureConfiguration schemaParams = null;

        try {
            // The bequeath connection is closed when the block ends. Whether the session moves
            // into a PDB depends on the bequeath-connect flag that verifyDbInfo reads from
            // installParams.
            try (Connection conn = BequeathConnect.builder(log).connectionParameters(installParams).build().getBequeathConnection()) {
                if (conn == null) {
                    throw new InstallerException(SetupMessages.format("ERR_BEQUEATH_CONN_FAILED", "The connection is null"));
                }

                // Uses the non-auto-install verification, so host, IP and domain are not added to
                // the parameters passed on.
                final SecureConfiguration dbInfoMap = verifyDbInfo(conn, installParams);
                final SecureConfiguration userInfoParams = ConfigurationMap.builder().add(installParams).add(dbInfoMap).build();
                schemaParams = getParameters(conn, userInfoParams);
            }
        } catch (Exception e) {
            throw e;
        }
        return schemaParams;
    }

    /**
     * Get container information to process for an auto install. A bequeath connection is tried first; in interactive mode the admin connection is used when the bequeath connection
     * cannot be used.
     *
     * @param console CommandConsole
     * @param log application log
     * @param installParams parameters
     * @return SecureConfiguration
     * @throws Exception exception
     */
    protected SecureConfiguration autoInstallGetParameters(final CommandConsole console, final oracle.dbtools.plugin.api.logging.Log log, final SecureConfiguration installParams) throws Exception {
        // In interactive mode every bequeath problem that is reported as an AutoInstallException,
        // or that occurs outside verifyDbInfo, falls back to an admin login. In non-interactive
        // mode every such problem is thrown.
        final boolean interactive = InstallUtils.isInteractiveMode(installParams);
        SecureConfiguration schemaParams = null;
        // Marks failures raised inside verifyDbInfo, so that the catch below can rethrow the ones
        // that are not AutoInstallException even in interactive mode.
        boolean isDbInfoError = false;

        try {
            // The connecting message is suppressed because MSG_CONNECTING_ADMIN_PDB is logged
            // after verification.
            try (Connection conn = BequeathConnect.builder(log).connectionParameters(installParams).showConnectingMsg(Boolean.FALSE).build().getBequeathConnection()) {
                if (conn != null) {
                    SecureConfiguration dbInfoMap = null;
                    try {
                        // Auto-install verification requires a service name or SID, switches a
                        // root session into the matching PDB, and records the server host, IP and
                        // domain for the hostname check.
                        dbInfoMap = verifyDbInfo(conn, installParams, true);
                        InstallUtils.lookValues(log, dbInfoMap, "autoInstallGetParameters dbInfoMap:");
                    } catch (InstallerException e) {
                        isDbInfoError = true;
                        throw e;
                    }
                    // use.pdbname is present only when verifyDbInfo switched into a PDB, so the
                    // message may show a null PDB name.
                    String usePdbName = dbInfoMap.get("use.pdbname");
                    String sessUser = dbInfoMap.get(CdbPdbInfo.SESSION_USER_KEY);

                    final String adminUser = UserConnect.checkUsername(sessUser);

                    log.info("\n" + InstallCommandLineMessages.format("MSG_CONNECTING_ADMIN_PDB", adminUser, usePdbName));

                    // The bequeath session is used only when the database host matches the host
                    // named in the connection details.
                    if (verifyConnectionDetails(log, installParams, dbInfoMap)) {
                        // Marks the parameters as coming from a bequeath connection for
                        // getParameters.
                        final SecureConfiguration userInfoParams = ConfigurationMap.builder().add(installParams).add(dbInfoMap).add("bequeath-connect", "true")
                                .build();

                        schemaParams = getParameters(conn, userInfoParams);
                        return schemaParams;
                    } else {
                        // A host mismatch is fatal only without interaction; an interactive run
                        // drops to the admin login below.
                        if (interactive == false) {
                            throw new InstallerException(InstallCommandLineMessages.get("ERR_BEQUEATH_CONN_INVALID"));
                        }
                    }
                } else {
                    final String errMsg = SetupMessages.format("ERR_BEQUEATH_CONN_FAILED", "The connection is null");
                    if (interactive == false) {
                        throw new InstallerException(errMsg);
                    } else {
                        log.fine(errMsg);
                    }
                }
            }
        } catch (Exception e) {
            // This also catches the InstallerExceptions thrown inside the try block; they are
            // rethrown when non-interactive and logged at fine level when interactive.
            if (interactive == false) {
                throw e;
            } else {
                if (isDbInfoError == true) {
                    if (!(e instanceof AutoInstallException)) {
                        throw e;
                    }
                }
                log.fine("Cannot do a bequeath connection. Reason: " + e.getLocalizedMessage());
            }
        }

        // Falls back with a null conf, no connecting message and immediate prompting, because
        // isAutoInstall is true.
        if (interactive) {
            schemaParams = adminGetParameters(console, installParams, null, false, true);
        }
        InstallUtils.lookValues(log, schemaParams, "autoInstallGetParameters schemaParams:");
        return schemaParams;
    }

    /**
     * Verify the database server host against the hostname of the connection details
     * 
     * @param log Application log
     * @param installParams Parameters
     * @param dbInfoMap Database information
     * @return true if the hostname is verified
     */
    private boolean verifyConnectionDetails(final oracle.dbtools.plugin.api.logging.Log log, final SecureConfiguration installParams, final SecureConfiguration dbInfoMap) {
        // The IP is present only for a SYS session and the domain only when the session was in the
        // root. InteractiveConnectionDetails.verifyhostname decides how these are matched against
        // db.hostname.
        String dbHostname = dbInfoMap.get(SERVER_HOST);
        String dbIpAddress = dbInfoMap.get(SERVER_IP_ADDRESS);
        String dbDomain = dbInfoMap.get(CON_DB_DOMAIN);
        // db.hostname comes from parsing the install parameters with the same helper verifyDbInfo
        // uses for the service name and SID.
        final SecureConfiguration connMap = getConnDetails(installParams);
        String hostname = connMap.get("db.hostname");
        InstallUtils.lookValues(log, connMap, "verifyConnectionDetails connMap:");
        return InteractiveConnectionDetails.verifyhostname(dbHostname, dbIpAddress, dbDomain, hostname);
    }

    /**
     * Get Application parameters
     *
     * @param conn database connection
     * @param installParams parameters
     * @return SecureConfiguration
     * @throws Exception exception
     */
    protected SecureConfiguration getParameters(Connection conn, final SecureConfiguration installParams) throws Exception {
        // Base implementation returns an empty map; the entry points return whatever a subclass
        // produces here from the open connection.
        return ConfigurationMap.empty();
    }

    /**
     * Allow to process ORDS in the PDB based on the product version and ORDS version are the same or for new ORDS install in the PDB.
     *
     * @param conn java.sql.Connection
     * @param prodVer ORDS product version
     * @return boolean
     * @throws Exception
     */
    protected boolean allowToProcessORDSInPDB(Connection conn, final String pdbName, final String prodVer, final String installerType) throws Exception {
        // Moves the session to CDB$ROOT, inspects the ORDS users there, and decides whether a PDB
        // may be processed. The finally block returns the session to pdbName whether or not the
        // check succeeds.
        boolean allow = false;

        // Switch to the root container, then switch back to the PDB.
        try (Statement alterStmt = ((OracleConnection) conn).createStatement()) {
            // The root is probed because common ORDS users and their version are defined there.
            alterStmt.executeUpdate(ALTER_SET_CONTAINER_SQL + CDB_ROOT);

            try (CallableStatement callStmt = conn.prepareCall(GET_ORDS_USER_INFO)) {
                callStmt.registerOutParameter(1, Types.VARCHAR);
                callStmt.registerOutParameter(2, Types.VARCHAR);
                callStmt.registerOutParameter(3, Types.VARCHAR);
                callStmt.registerOutParameter(4, Types.VARCHAR);
                callStmt.registerOutParameter(5, Types.VARCHAR);
                callStmt.execute();
                String schemaVersion = callStmt.getString(1);
                String pubUser = callStmt.getString(2);
                String ordsSchema = callStmt.getString(3);

                // Outcomes: no ORDS users in the root allows a new install, and a public user
                // alone allows processing. With both users present, processing is allowed only
                // when product and schema versions match after release formatting. A lone ORDS
                // schema leaves allow false without a warning.
                if (NullOrEmpty.nullOrEmpty(pubUser) && NullOrEmpty.nullOrEmpty(ordsSchema)) {
                    // New ORDS install
                    allow = true;
                } else if (!NullOrEmpty.nullOrEmpty(pubUser) && NullOrEmpty.nullOrEmpty(ordsSchema)) {
                    // Do nothing - public user exists
                    allow = true;
                } else if (!NullOrEmpty.nullOrEmpty(pubUser) && !NullOrEmpty.nullOrEmpty(ordsSchema)) {
                    // If the version exist and the version is the same then process
                    if (!NullOrEmpty.nullOrEmpty(schemaVersion) && sameVersionJuilianDay(prodVer, schemaVersion)) {
                        allow = true;
                    } else {
                        if ("install".equals(installerType)) {
                            LOG.warning(SetupMessages.format("ERR_INSTALL_PDB_VER_DIFFER", pdbName, schemaVersion, prodVer));
                        } else if ("upgrade".equals(installerType)) {
                            LOG.warning(SetupMessages.format("ERR_UPGRADE_PDB_VER_DIFFER", pdbName, schemaVersion, prodVer));
                        }
                    }
                }
                LOG.fine(" ordsSchemaVer=" + schemaVersion + " pubUser=" + pubUser + " ordsSchema=" + ordsSchema + " pdbName=" + pdbName + " prodVer=" + prodVer);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try (Statement revertContainer = ((OracleConnection) conn).createStatement()) {
                // pdbName is enquoted here. A failure to switch back is only logged as a warning,
                // so it cannot replace an exception already leaving the try block.
                revertContainer.executeUpdate(ALTER_SET_CONTAINER_SQL + InstallUtils.enquote(pdbName));
            } catch (Exception e) {
                LOG.warning(e.getLocalizedMessage());
            }
        }

        return allow;
    }

    /**
     * Logs one console notice naming the skipped application containers plus a documentation hint
     * chosen by process type. An empty list logs nothing.
     */
    protected void checkAppContainers(final List<String> appCons, final String processType) {
        if (appCons.size() == 0)
            return;

        StringBuilder appConNames = new StringBuilder();
        // Joins names with commas and no spaces, for example ["APP1","APP2"] becomes "APP1,APP2",
        // which selects the plural message key.
        for (int i = 0; i < appCons.size(); i++) {
            if (i == 0) {
                appConNames.append(appCons.get(i));
            } else {
                appConNames.append(",").append(appCons.get(i));
            }
        }
        String key = (appCons.size() == 1) ? "PDB_APP_CON_NAME" : "PDBS_APP_CON_NAMES";
        String msg = SetupMessages.format(key, appConNames.toString());
        String docMsg = null;
        switch (processType) {
        case  "install":
            docMsg = SetupMessages.get("APP_CON_DOC_INSTALL_UPGRADE");
            break;
        case "uninstall":
            docMsg = SetupMessages.get("APP_CON_DOC_UNINSTALL");
            break;
        case "upgrade":
            docMsg = SetupMessages.get("APP_CON_DOC_INSTALL_UPGRADE");
            break;
        case "validate":
            docMsg = SetupMessages.get("APP_CON_DOC_VALIDATE");
            break;
        // Any process type other than uninstall and validate, including install, upgrade and
        // unknown types, shows the install/upgrade documentation text.
        default:
            docMsg = SetupMessages.get("APP_CON_DOC_INSTALL_UPGRADE");
        }
        msg += "\n" + docMsg + "\n";
        LOG.console(msg);
    }


    /**
     * Get all the containers info including the ORDS version if applicable.
     *
     * @param conn Connection
     * @param containers Map<String, SecureConfiguration>
     * @param pdbOptions SecureConfiguration
     * @param sessUser String
     * @return Map<String, SecureConfiguration>
     * @throws Exception
     */
    protected Map<String, SecureConfiguration> containersORDSVersion(final Connection conn, final Map<String, SecureConfiguration> containers, final SecureConfiguration pdbOptions, final String sessUser)
            throws Exception {
        // A null runtime user becomes an empty bind value in the five-argument overload, so the
        // probe skips the gateway lookup.
        return containersORDSVersion(conn, containers, pdbOptions, sessUser, null);
    }

    /**
     * Get all the containers info including the ORDS version if applicable.
     *
     * @param conn Connection
     * @param containers Map<String, SecureConfiguration>
     * @param pdbOptions SecureConfiguration
     * @param sessUser String
     * @param runtimeUser String
     * @return Map<String, SecureConfiguration>
     * @throws Exception
     */
    @SuppressWarnings("squid:S1192")
    protected Map<String, SecureConfiguration> containersORDSVersion(final Connection conn, final Map<String, SecureConfiguration> containers, final SecureConfiguration pdbOptions, final String sessUser,
                                                                     final String runtimeUser) throws Exception {
        // A missing option parses as false, so closed PDBs are then probed only when they are
        // named in pdb.open.readwrite.
        final boolean pdbOpenAsNeeded = Boolean.parseBoolean(pdbOptions.get("pdb.open.asneeded"));
        // Names are upper-cased and PDB$SEED is always added, for example "pdb1" gives {PDB1,
        // PDB$SEED}.
        final Set<String> pdbsOpenReadWrite = getPdbsOpenReadWrite(pdbOptions.get("pdb.open.readwrite"));

        // With a single container, for example the NON_CDB entry or a session already inside one
        // PDB, the probe runs in the current session without any container switches.
        final boolean useAlterStmt = containers.size() > 1;
        StringBuilder errMsg = new StringBuilder();

        final String userRuntime = (runtimeUser == null) ? "" : runtimeUser;
        final Console console = Console.instance();
        if (console != null) {
            console.format("%n%s", SetupMessages.getString("RETRIEVE_INFO"));
        }

        ImmutableMap.Builder<String, SecureConfiguration> processContainers = Immutables.maps().builder();
        // The ALTER statement is null when switching is not used; try-with-resources skips closing
        // null resources. One callable statement is prepared and re-executed for every container.
        try (Statement alterStmt = (useAlterStmt) ? ((OracleConnection) conn).createStatement() : null; CallableStatement callStmt = conn.prepareCall(getSqlOrdsVersion(sessUser))) {

            // Get the ORDS version, proxied user and runtime user
            LOG.fine("containersORDSVersion, runtimeUser=" + runtimeUser + " sessUser=" + sessUser);
            LOG.fine("\n" + getSqlOrdsVersion(sessUser) + "\n");

            // Each container is visited once; the map order decides the order of progress dots and
            // of switches.
            for (String containerName : containers.keySet()) {
                if (console != null) {
                    console.format(".");
                }
                final ConfigurationMap.Builder values = ConfigurationMap.builder();
                final SecureConfiguration params = containers.get(containerName);

                if (params == null)
                    continue;

                // Application containers are left out of the result entirely, as are the null
                // entries skipped above.
                if (isApplicationContainer(params))
                    continue;

                values.add(params);
                String mode = params.get(CON_MODE);
                // Example: mode MOUNTED, pdb.open.asneeded false, pdb.open.readwrite "pdb1",
                // container "PDB1": the upper-cased name is in {PDB1, PDB$SEED}, so the PDB is
                // opened for the probe.
                boolean processClosedPdb = !NullOrEmpty.nullOrEmpty(mode) && mode.equals(MOUNTED) && (pdbOpenAsNeeded || pdbsOpenReadWrite.contains(containerName.toUpperCase()));


                // Skip closed PDBs If not specified with asneeded argument or open in read-write mode
                if (!NullOrEmpty.nullOrEmpty(mode) && mode.equals(MOUNTED) && !processClosedPdb) {
                    continue;
                }
                // A closed PDB can only be opened from the root, so the session moves there first.
                // It then opens the PDB read-write restricted on all instances and switches into
                // it.
                if (useAlterStmt && processClosedPdb)
                    alterStmt.executeUpdate(ALTER_SET_CONTAINER_SQL + CDB_ROOT);

                 if (useAlterStmt && processClosedPdb) {
                      alterStmt.executeUpdate(ALTER_PLUGGABLE_DATABASE + InstallUtils.enquote(containerName) + OPEN_READ_WRITE_RESTRICTED);
                 }
                if (useAlterStmt)
                    alterStmt.executeUpdate(ALTER_SET_CONTAINER_SQL + InstallUtils.enquote(containerName));

                LOG.fine(" setting runtimeUser: " + userRuntime);
                // Bind 1 is the runtime user. Out binds 2 to 29 follow the "? :=" order at the end
                // of the probe block: version, error number, total users, view count, origin con
                // id, schema, public user, the two common flags, four tablespaces, root flag,
                // application name, APEX release, APEX public user, gateway user, runtime user,
                // product, version, name, three default tablespaces, schema list, schema count and
                // domain.
                callStmt.setString(1, userRuntime);
                callStmt.registerOutParameter(2, Types.VARCHAR);
                callStmt.registerOutParameter(3, Types.INTEGER);
                callStmt.registerOutParameter(4, Types.INTEGER);
                callStmt.registerOutParameter(5, Types.INTEGER);
                callStmt.registerOutParameter(6, Types.INTEGER);
                callStmt.registerOutParameter(7, Types.VARCHAR);
                callStmt.registerOutParameter(8, Types.VARCHAR);
                callStmt.registerOutParameter(9, Types.VARCHAR);
                callStmt.registerOutParameter(10, Types.VARCHAR);
                callStmt.registerOutParameter(11, Types.VARCHAR);
                callStmt.registerOutParameter(12, Types.VARCHAR);
                callStmt.registerOutParameter(13, Types.VARCHAR);
                callStmt.registerOutParameter(14, Types.VARCHAR);
                callStmt.registerOutParameter(15, Types.VARCHAR);
                callStmt.registerOutParameter(16, Types.VARCHAR);
                callStmt.registerOutParameter(17, Types.VARCHAR);
                callStmt.registerOutParameter(18, Types.VARCHAR);
                callStmt.registerOutParameter(19, Types.VARCHAR);
                callStmt.registerOutParameter(20, Types.VARCHAR);
                callStmt.registerOutParameter(21, Types.VARCHAR);
                callStmt.registerOutParameter(22, Types.VARCHAR);
                callStmt.registerOutParameter(23, Types.VARCHAR);
                callStmt.registerOutParameter(24, Types.VARCHAR);
                callStmt.registerOutParameter(25, Types.VARCHAR);
                callStmt.registerOutParameter(26, Types.VARCHAR);
                callStmt.registerOutParameter(27, Types.VARCHAR);
                callStmt.registerOutParameter(28, Types.INTEGER);
                callStmt.registerOutParameter(29, Types.VARCHAR);
                callStmt.execute();

                final String version = callStmt.getString(2);
                final int errNum = callStmt.getInt(3);
                // Greater than zero when ORDS_METADATA owns an ORDS_VERSION view; it is only
                // queried when both ORDS users exist.
                final int versionViewExists = callStmt.getInt(5);
                final String ordsSchema = callStmt.getString(7);
                final String pubUser = callStmt.getString(8);
                final String commonOrdsSchema = callStmt.getString(9);
                final String commonPubUser = callStmt.getString(10);
                final String schemaDefTbs = callStmt.getString(11);
                final String schemaTmpTbs = callStmt.getString(12);
                final String pubUserDefTbs = callStmt.getString(13);
                final String pubUserTmpTbs = callStmt.getString(14);
                final String isRoot = callStmt.getString(15);
                final String appName = callStmt.getString(16);
                final String apexRelease = callStmt.getString(17);
                final String apexPublicUser = callStmt.getString(18);
                final String gatewayUser = callStmt.getString(19);
                final String rtUser = callStmt.getString(20);
                final String dbProduct = callStmt.getString(21);
                final String dbVersion = callStmt.getString(22);
                final String dbName = callStmt.getString(23);
                final String dbDefPermTbs = callStmt.getString(24);
                final String dbDefTempTbs = callStmt.getString(25);
                final String dbSysAuxPermTbs = callStmt.getString(26);
                final String listSchemas = callStmt.getString(27);
                final int countSchemas = callStmt.getInt(28);
                final String dbDomain = callStmt.getString(29);
                LOG.fine("containersORDSVersion(), dbName: " + dbName + " version: " + version + " ordsSchema: " + ordsSchema + " ordsPubUser: " + pubUser + " gatewayUser: " + gatewayUser
                        + " commonSchema: " + commonOrdsSchema + " commonPubUser: " + commonPubUser + " versionViewExists: " + versionViewExists + " appName: " + appName + " errNum:" + errNum + " apexRelease: "
                        + apexRelease + " gotten runtimeUser: " + rtUser + " dbProduct: " + dbProduct + " dbVersion: " + dbVersion + " dbDefPermTbs: " + dbDefPermTbs + " dbDefTempTbs: " + dbDefTempTbs
                        + " dbSysAuxPermTbs:" + dbSysAuxPermTbs + " dbDomain: " + dbDomain);

                // Every key is written, with null or empty results stored as empty strings, so
                // readers can rely on the keys being present.
                values.add(CON_ORDS_VERSION, (NullOrEmpty.nullOrEmpty(version)) ? "" : version);
                values.add(CON_SCHEMA_DEF_TBS, (NullOrEmpty.nullOrEmpty(schemaDefTbs)) ? "" : schemaDefTbs);
                values.add(CON_SCHEMA_TMP_TBS, (NullOrEmpty.nullOrEmpty(schemaTmpTbs)) ? "" : schemaTmpTbs);
                values.add(CON_PUB_USER_DEF_TBS, (NullOrEmpty.nullOrEmpty(pubUserDefTbs)) ? "" : pubUserDefTbs);
                values.add(CON_PUB_USER_TMP_TBS, (NullOrEmpty.nullOrEmpty(pubUserTmpTbs)) ? "" : pubUserTmpTbs);
                values.add(CON_APP_NAME, (NullOrEmpty.nullOrEmpty(appName)) ? "" : appName);
                values.add(CON_APEX_RELEASE, (NullOrEmpty.nullOrEmpty(apexRelease)) ? "" : apexRelease);
                values.add(CON_APEX_PUBLIC_USER, (NullOrEmpty.nullOrEmpty(apexPublicUser)) ? "" : apexPublicUser);
                values.add(CON_PROXIED_GATEWAY_USER, (NullOrEmpty.nullOrEmpty(gatewayUser)) ? "" : gatewayUser);
                values.add(CON_RUNTIME_USER, (NullOrEmpty.nullOrEmpty(rtUser)) ? "" : rtUser);
                values.add(CON_DB_PRODUCT, (NullOrEmpty.nullOrEmpty(dbProduct)) ? "" : dbProduct);
                values.add(CON_DB_VERSION, (NullOrEmpty.nullOrEmpty(dbVersion)) ? "" : dbVersion);
                values.add(CON_NAME_KEY, (NullOrEmpty.nullOrEmpty(dbName)) ? "" : dbName);
                values.add(CON_DB_DEF_PERM_TBS_KEY, (NullOrEmpty.nullOrEmpty(dbDefPermTbs)) ? "" : dbDefPermTbs);
                values.add(CON_DB_DEF_TEMP_TBS_KEY, (NullOrEmpty.nullOrEmpty(dbDefTempTbs)) ? "" : dbDefTempTbs);
                values.add(CON_DEF_PERM_TBS_KEY, (NullOrEmpty.nullOrEmpty(dbSysAuxPermTbs)) ? "" : dbSysAuxPermTbs);
                values.add(CON_LIST_SCHEMAS, (NullOrEmpty.nullOrEmpty(listSchemas)) ? "" : listSchemas);
                // Stored as text, for example 3 becomes "3", and "0" when the schema view is
                // absent.
                values.add(CON_COUNT_SCHEMAS, String.valueOf(countSchemas));
                values.add(CON_DB_DOMAIN, (NullOrEmpty.nullOrEmpty(dbDomain)) ? "" : dbDomain);

                String err1 = null;
                // Classification: no ORDS users gives NONE. Both users with a version view are
                // classified by their common flags (YES/YES, YES/NO, NO/NO), and NO/YES is an
                // error. Both users without a version view get no type here.
                if (NullOrEmpty.nullOrEmpty(pubUser) && NullOrEmpty.nullOrEmpty(ordsSchema)) {
                    values.add(CON_ORDS_INSTALL_TYPE, ORDS_NOT_INSTALLED); // ORDS not installed
                } else {
                    if (!NullOrEmpty.nullOrEmpty(pubUser) && !NullOrEmpty.nullOrEmpty(ordsSchema)) {
                        if (versionViewExists > 0) {
                            if (YES.equals(commonPubUser) && YES.equals(commonOrdsSchema)) {
                                values.add(CON_ORDS_INSTALL_TYPE, COMMON_USER_COMMON_SCHEMA); // both schema and public user installed in CDB$ROOT

                            } else if (YES.equals(commonPubUser) && NO.equals(commonOrdsSchema)) {
                                values.add(CON_ORDS_INSTALL_TYPE, COMMON_USER_LOCAL_SCHEMA); // public user installed in CDB$ROOT, ORDS schema installed in PDB

                            } else if (NO.equals(commonPubUser) && NO.equals(commonOrdsSchema)) {
                                values.add(CON_ORDS_INSTALL_TYPE, LOCAL_USER_LOCAL_SCHEMA); // public user and ORDS schema installed locally in a PDB

                            } else {
                                err1 = SetupMessages.format("ERR_INVALID_ORDS_INSTALL", pubUser, commonPubUser, ordsSchema, commonOrdsSchema);
                            }
                        }
                    } else if (!NullOrEmpty.nullOrEmpty(pubUser) && NullOrEmpty.nullOrEmpty(ordsSchema)) {
                        // A lone public user is valid only when the probe ran in the root and the
                        // user is common; in a PDB it means ORDS_METADATA is missing.
                        if (YES.equals(isRoot) && YES.equals(commonPubUser)) {
                                values.add(CON_ORDS_INSTALL_TYPE, COMMON_USER); // public user installed in CDB$ROOT only
                        } else {
                                err1 = SetupMessages.getString("ERR_MISSING_ORDS_METADATA");
                        }
                    } else if (NullOrEmpty.nullOrEmpty(pubUser) && !NullOrEmpty.nullOrEmpty(ordsSchema)) {
                        err1 = SetupMessages.getString("ERR_MISSING_PUBLIC_USER");
                    }
                }

                // Error 100: the ORDS version view is missing
                if (errNum == 100 && NullOrEmpty.nullOrEmpty(err1)) {
                        StringBuilder sb = new StringBuilder(50);
                        sb.append(InstallCommandLineMessages.get("ERR_SCHEMA_VER_MISSING")).append("\n");
                        if (isSysUser(sessUser)) {
                            sb.append(InstallCommandLineMessages.get("ERR_REINSTALL_ORDS2")).append("\n");
                            sb.append(InstallCommandLineMessages.get("ERR_REINSTALL_DOC")).append("\n");
                        } else {

                            sb.append(InstallCommandLineMessages.format("ERR_ADMIN_PRIV", sessUser)).append("\n");
                            sb.append(InstallCommandLineMessages.get("ERR_REINSTALL_ORDS")).append("\n");
                            sb.append(InstallCommandLineMessages.get("ERR_PRIV_REINSTALL_DOC")).append("\n");
                        }
                        err1 = sb.toString();
                }

                // Every branch that sets err1 leaves the install type unset, so UNKNOWN is the
                // only install type recorded for a container in error.
                if (err1 != null) {
                    final String name = containerName;

                    // Names ORDS_PUBLIC_USER and NON_CDB get the bare message; the root and PDBs
                    // are prefixed through CON_ROOT_MSG or CON_PDB_MSG.
                    if ("ORDS_PUBLIC_USER".equals(name) || NON_CDB.equals(name)) {
                        values.add(CON_ERROR_MSG, err1);
                    } else {
                        if (CDB_ROOT.equals(name)) {
                            values.add(CON_ERROR_MSG, SetupMessages.format("CON_ROOT_MSG", name, err1));
                        } else {
                            values.add(CON_ERROR_MSG, SetupMessages.format("CON_PDB_MSG", name, err1));
                        }
                    }
                    // Errors are collected for one fine-level log entry after the loop; they do
                    // not stop processing of later containers.
                    errMsg.append(values.build().get(CON_ERROR_MSG)).append("\n");
                    values.add(CON_ORDS_INSTALL_TYPE, UNKNOWN); // UNKNOWN ORDS install type
                }

                processContainers.add(containerName, values.build());

                // A PDB opened only for the probe is closed again from the root, with force on all
                // instances.
                if (useAlterStmt && processClosedPdb)
                    alterStmt.executeUpdate(ALTER_SET_CONTAINER_SQL + CDB_ROOT);

                if (useAlterStmt && processClosedPdb) {
                    alterStmt.executeUpdate(ALTER_PLUGGABLE_DATABASE + InstallUtils.enquote(containerName) + CLOSE_FORCE);
                }

            }
            // When switching was used, the session ends in CDB$ROOT rather than in the container
            // it started in.
            if (useAlterStmt)
                alterStmt.executeUpdate(ALTER_SET_CONTAINER_SQL + CDB_ROOT);
            if (errMsg.length() > 0) {
                LOG.fine(errMsg.toString());
            }
            if (console != null) {
                console.format("%n"); // end progress dots
            }
        } catch (SQLException e) {
            // A SQL failure from a non-SYS session is logged with the admin privilege hint before
            // the original exception is rethrown.
            if (!isSysUser(sessUser)) {
                LOG.severe(InstallCommandLineMessages.format("ERR_ADMIN_PRIV", sessUser));
            }
            throw e;
        }
        return processContainers.build();
    }

    /**
     * Format the container info values separated by ^
     *
     * @param containerName String
     * @param msg String
     * @param schemaVersion String
     * @return String
     */
    protected String formatContainerInfo(String containerName, String msg, String schemaVersion) {
        // Example: ("PDB1", "OK", "") gives "PDB1^OK^null"; an empty container name or message is
        // written as it is.
        StringBuilder fmt = new StringBuilder();
        fmt.append(containerName).append("^").append(msg).append("^");
        if (!NullOrEmpty.nullOrEmpty(schemaVersion)) {
            fmt.append(schemaVersion);
        } else {
            fmt.append(NULL_STR);
        }
        return fmt.toString();
    }

    /**
     * Format the container info values separated by ^
     *
     * @param containerName String
     * @param msg String
     * @param schemaVersion String
     * @param pubUserVer String
     * @return String
     */
    protected String formatContainerInfo(String containerName, String msg, String schemaVersion, final String pubUserVer) {
        StringBuilder fmt = new StringBuilder();
        // Four fields; either version slot becomes "null" when missing, for example
        // "PDB1^msg^23.1^null".
        String val2 = (!NullOrEmpty.nullOrEmpty(schemaVersion) ? schemaVersion : NULL_STR);
        String val3 = (!NullOrEmpty.nullOrEmpty(pubUserVer) ? pubUserVer : NULL_STR);
        fmt.append(containerName).append("^").append(msg).append("^").append(val2).append("^").append(val3);
        return fmt.toString();
    }

    /**
     * Format the tablespace info values separated by ^
     *
     * @param containerName String
     * @param values String...
     * @return String
     */
    protected String formatTablespaceInfo(String containerName, String... values) {
        // The container name comes first, then one caret and value per argument, for example
        // ("PDB1", "USERS", null) gives "PDB1^USERS^null"; with no values the result is just the
        // name.
        StringBuilder fmt = new StringBuilder();

        fmt.append(containerName);

        for (String value : values) {
            fmt.append("^");
            String val = (!NullOrEmpty.nullOrEmpty(value) ? value : NULL_STR);
            fmt.append(val);
        }
        return fmt.toString();
    }

    /**
     * Get the container mode message
     *
     * @param mode String
     * @param restricted String
     * @return String
     */
    protected String getContainerModeMsg(final String mode, final String restricted) {
        // Returns an empty string for READ WRITE, MIGRATE, null or empty modes. A message is built
        // only for READ ONLY and MOUNTED.
        String msg = "";

        if (!NullOrEmpty.nullOrEmpty(mode) && (mode.equals(READ_ONLY) || mode.equals(MOUNTED)) ) {
            String conMode = SetupMessages.getString("CON_READONLY");
            String modeKey = "CON_MODE";
            String msgKey = "CON_MODE_OPEN_RW";
            // A read-only container flagged restricted YES switches both the mode key and the
            // message key to their restricted variants.
            if (mode.equals(READ_ONLY)) {
                if (!NullOrEmpty.nullOrEmpty(restricted) && restricted.equals("YES")) {
                    modeKey = "CON_MODE_RESTRICTED";
                    msgKey = "CON_MODE_OPEN_RW_RESTRICTED";
                }
            } else if (mode.equals(MOUNTED)) {
                conMode = SetupMessages.getString("CON_MOUNTED");
                msgKey = "CON_MODE_OPEN_RW_RESTRICTED";
            }
            // The mode text is formatted first and then inserted into the open-read-write message.
            msg = SetupMessages.format(msgKey, SetupMessages.format(modeKey, conMode));
        }
        return msg;
    }

    /**
     * Get the container message to display
     *
     * @param msgKey String
     * @param name String
     * @param schemaVer String
     * @return String
     */
    protected String getContainerMsg(final String msgKey, final String name, final String schemaVer) {
        // Null, empty and UNKNOWN versions become an empty argument. name must be non-null because
        // it is compared with CDB_ROOT.
        String tmpSchemaVer = schemaVer;

        if (NullOrEmpty.nullOrEmpty(tmpSchemaVer) || tmpSchemaVer.equals(UNKNOWN)){
            tmpSchemaVer = "";
        }
        String msg = SetupMessages.format(msgKey, tmpSchemaVer);
        String conKeyMsg = (name.equals(CDB_ROOT)) ? "CON_ROOT_MSG" : "CON_PDB_MSG";
        return SetupMessages.format(conKeyMsg, name, msg);
    }

    /**
     * Get the valid containers to process by checking the open mode and which PDBs to exclude. If a container open mode is mounted then that error is added to the error message. The caller determines if
     * an error can be returned.
     *
     * @param conn Database connection
     * @param installParams Install parameters
     * @param processType The installer process type
     * @return valid containers to upgrade or uninstall
     */
    protected Map<String, SecureConfiguration> getContainersToProcess(final Connection conn, final SecureConfiguration installParams, final String processType) throws Exception {
        // pdb.open.asneeded overrides the other options: when true, read-only and mounted
        // containers are all accepted, and the skip flags and open list are not read.
        boolean pdbOpenAsNeeded = false;
        if (installParams.containsKey("pdb.open.asneeded"))
            pdbOpenAsNeeded = Boolean.valueOf(installParams.get("pdb.open.asneeded"));

        boolean skipReadOnly = false;
        boolean skipClosed = false;
        Set<String> pdbsOpenReadWrite = null;
        if (!pdbOpenAsNeeded) {
            if (installParams.containsKey("pdb.skip.readonly"))
                skipReadOnly = Boolean.valueOf(installParams.get("pdb.skip.readonly")); // do not return read only error if specified
 
            if (installParams.containsKey("pdb.skip.closed"))
                skipClosed = Boolean.valueOf(installParams.get("pdb.skip.closed")); // do not return closed error if specified

            // The open list always contains PDB$SEED, so a read-only or mounted seed is accepted
            // even when the user listed nothing.
            pdbsOpenReadWrite = getPdbsOpenReadWrite(installParams.get("pdb.open.readwrite"));
        }
        // Some PDB is excluded.
        final Set<String> pdbsExclude = extractPdbs(installParams.get("pdb.exclude"));

        // Get containers info
        final Map<String, SecureConfiguration> containers = getContainersInfo(conn, installParams.get("db.version"));
        if (NullOrEmpty.nullOrEmpty(containers)) {
            throw new InstallerException(SetupMessages.getString("ERR_CON_INFO_MISSING"));
        }
        ImmutableMap.Builder<String, SecureConfiguration> processContainers = Immutables.maps().builder();

        // Get valid open modes
        StringBuilder errMsg = new StringBuilder();
        String mode = null;
        for (String name : containers.keySet()) {
            final SecureConfiguration params = containers.get(name);
            mode = params.get(CON_MODE);
            final String conKeyMsg = (name.equals(CDB_ROOT)) ? "CON_ROOT_MSG" : "CON_PDB_MSG";

            // Skip application containers and excluded PDBs
            if (isApplicationContainer(params) || pdbsExclude.contains(name)) {
                continue;
            }
            final ConfigurationMap.Builder values = ConfigurationMap.builder();

            // READ WRITE and MIGRATE are always accepted, READ ONLY and MOUNTED conditionally, and
            // any other mode is silently left out.
            if (mode.equals(READ_WRITE)) {
                processContainers.add(name, values.add(params).build());
            } else if (mode.equals(READ_ONLY)) {
                // Here the open list is matched against the name exactly as v$containers returns
                // it, without upper-casing.
                if (pdbOpenAsNeeded || (!NullOrEmpty.nullOrEmpty(pdbsOpenReadWrite) && pdbsOpenReadWrite.contains(name))) {
                    processContainers.add(name, values.add(params).build());
                } else {
                    if (!skipReadOnly) {
                        // Rejected containers add one line each unless the matching skip option
                        // suppresses that error, in which case they are dropped silently.
                        errMsg.append(SetupMessages.format(conKeyMsg, name, mode)).append("\n");
                    }
                }
            } else if (mode.equals(MOUNTED)) {
                if (pdbOpenAsNeeded || (!NullOrEmpty.nullOrEmpty(pdbsOpenReadWrite) && pdbsOpenReadWrite.contains(name))) {
                    processContainers.add(name, values.add(params).build());
                } else {
                    if (!skipClosed) {
                        errMsg.append(SetupMessages.format(conKeyMsg, name, mode)).append("\n");
                    }
                }
            } else if (mode.equals(MIGRATE)) {
                processContainers.add(name, values.add(params).build());
            }
        }
        // Return read only and mounted errors for closed PDBs.
        if (errMsg.length() != 0) {
            String msgKey = null;
            if ("install".equals(processType)) {
                msgKey = "ERR_CON_REQ_READWRITE_INSTALL";
            } else if ("upgrade".equals(processType)) {
                msgKey = "ERR_CON_REQ_READWRITE_UPGRADE";
            } else if ("cdb.upgrade".equals(processType)) {
                msgKey = "ERR_CON_REQ_READWRITE_CDB_UPGRADE";
            } else if ("validate".equals(processType)) {
                msgKey = "ERR_CON_REQ_READWRITE_VALIDATE";
            } else if ("uninstall".equals(processType)) {
                msgKey = "ERR_CON_REQ_READWRITE_UNINSTALL";
            } else if ("restart.only".equals(processType)) {
                msgKey = "ERR_CON_REQ_READWRITE_RESTART";
            } else if ("cdb.migrate".equals(processType)) {
                msgKey = "ERR_CON_REQ_READWRITE_MIGRATE";
            } else {
                msgKey = "ERR_CON_REQ_READWRITE_UPGRADE";
            }

            throw new InstallerException(SetupMessages.format(msgKey, errMsg.toString()));
        }

        return processContainers.build();
    }

    /**
     * Get the database information and verify the admin connection.
     *
     * @param conn Connection
     * @param connParams SecureConfiguration
     * @return SecureConfiguration
     */
    private SecureConfiguration verifyDbInfo(Connection conn, SecureConfiguration connParams) throws Exception {
        // Non-auto-install verification: a root session is switched into a PDB only when
        // bequeath-connect is true.
        return verifyDbInfo(conn, connParams, false);
    }

    /**
     * Get the database information and verify the admin connection. For bequeath or auto install connections to the root container, switch to the PDB found for the service name.
     *
     * @param conn Connection
     * @param connParams SecureConfiguration
     * @param autoInstall auto install process
     * @return SecureConfiguration
     */
    @SuppressWarnings("squid:S1192")
    private SecureConfiguration verifyDbInfo(Connection conn, SecureConfiguration connParams, boolean autoInstall) throws Exception {

        final ConfigurationMap.Builder dbInfoMap = ConfigurationMap.builder();
        // GET_DB_INFO_2 takes the service name or SID as bind 1 and returns fourteen values. It
        // resolves a PDB only when the session is in CDB$ROOT and that name is non-empty.
        try (CallableStatement callStmt = conn.prepareCall(GET_DB_INFO_2)) {
            final boolean bequeathConnect = Boolean.parseBoolean(connParams.get("bequeath-connect"));
            
            SecureConfiguration connInfoMap = getConnDetails(connParams);
            String dbServiceName = connInfoMap.get("db.servicename");
            String dbSid = connInfoMap.get("db.sid");
            String inNameParameter = null;

            // Service name is preferred over SID; for an ordinary admin login the name stays null,
            // so no PDB lookup happens.
            if (bequeathConnect || autoInstall) {
                inNameParameter = (dbServiceName != null) ? dbServiceName : (dbSid != null) ? dbSid: null;
            }

            // In the block the name is checked with dbms_assert.simple_sql_name, or
            // qualified_sql_name when it contains a dot, then matched case-insensitively against
            // cdb_services network_name. Failing that, with a db_domain set and a dot after the
            // first character, the part before the first dot is tried as a container name plus
            // domain.
            callStmt.setString(1, inNameParameter);
            // Example of the domain fallback: name "PDB1.D" with db_domain "D" takes prefix
            // "PDB1"; container PDB1 gives "pdb1.d", which equals the lower-cased name, so PDB1 is
            // returned.
            callStmt.registerOutParameter(2, Types.INTEGER);
            callStmt.registerOutParameter(3, Types.VARCHAR);
            callStmt.registerOutParameter(4, Types.VARCHAR);
            callStmt.registerOutParameter(5, Types.VARCHAR);
            callStmt.registerOutParameter(6, Types.INTEGER);
            callStmt.registerOutParameter(7, Types.VARCHAR);
            callStmt.registerOutParameter(8, Types.VARCHAR);
            callStmt.registerOutParameter(9, Types.VARCHAR);
            callStmt.registerOutParameter(10, Types.VARCHAR);
            callStmt.registerOutParameter(11, Types.VARCHAR);
            callStmt.registerOutParameter(12, Types.VARCHAR);
            callStmt.registerOutParameter(13, Types.VARCHAR);
            callStmt.registerOutParameter(14, Types.VARCHAR);
            callStmt.registerOutParameter(15, Types.VARCHAR);
            callStmt.execute();

            final int con_id = callStmt.getInt(2);
            final String conName = callStmt.getString(3);
            final String isRootStr = callStmt.getString(4);
            final String sessUser = callStmt.getString(5);
            final int dbVersion = callStmt.getInt(6);
            boolean isSysDba = Boolean.parseBoolean(callStmt.getString(7));
            final String databaseName = callStmt.getString(8);

            // Empty when no PDB was resolved; in that case openMode holds the open mode of a
            // container named exactly like the service name, if one exists.
            String outPdbName = callStmt.getString(9);
            final String openMode = callStmt.getString(10);
            final String hostName = callStmt.getString(11);
            final String ipAddress = callStmt.getString(12);
            final String dbDomain = callStmt.getString(13);
            final String dbProduct = callStmt.getString(14);
            final String dbFullVersion = callStmt.getString(15);

            // Below release 12 the block keeps its initial container id of 0, which is reported
            // here as a non-CDB.
            final boolean isCdb = (con_id > 0);
            LOG.fine("verifyDbInfo(),  cdb=" + isCdb + " isRootStr=" + isRootStr + " conId=" + con_id + " conName=" + conName + " sessUser=" + sessUser + " databaseName=" + databaseName +
                    " bequeath outPdbName =" + outPdbName + " inNameParameter=" + inNameParameter + " hostname=" + hostName + " ipAddress=" + ipAddress + " dbVersion=" + dbVersion + " dbDomain=" + dbDomain
                    + " openMode" + openMode);

            if (dbVersion >= 12) {
                boolean isRoot = Boolean.parseBoolean(isRootStr);
                // A root session must belong to SYS and hold SYSDBA in session_privs; otherwise
                // the CDB login message is thrown before anything else is checked.
                if (isRoot)  {
                    if (!"SYS".equalsIgnoreCase(sessUser.toUpperCase()) || !isSysDba) {
                        String msg = SetupMessages.getString("INFO_CDB_SYS_LOGIN") + "\n";
                        throw new InstallerException(msg);
                    }
                    LOG.fine("Connected to Root: SYS AS SYSDBA");
                    if (bequeathConnect || autoInstall) {
                        // Bequeath or auto-install verification in the root needs a service name
                        // or SID to pick a PDB. AutoInstallException lets autoInstallGetParameters
                        // fall back to an interactive login.
                        if (inNameParameter == null) {
                            throw new AutoInstallException(InstallCommandLineMessages.get("ERR_BEQUEATH_CONN_INVALID"));
                        }   
                        if (!NullOrEmpty.nullOrEmpty(outPdbName)) {
                            // Check the sid name
                            if (dbSid != null && databaseName != null && !dbSid.equalsIgnoreCase(databaseName)) {
                                throw new AutoInstallException(InstallCommandLineMessages.format("ERR_BEQUEATH_SID_MISMATCH", dbSid, databaseName));
                            }
                            // The session moves into the resolved PDB, and getParameters later
                            // runs there. Any failure is wrapped as AutoInstallException.
                            try (Statement stmt = ((OracleConnection) conn).createStatement()) {
                                stmt.executeUpdate("ALTER SESSION SET CONTAINER = " + InstallUtils.enquote(outPdbName));
                                dbInfoMap.add("use.pdbname", outPdbName);
                            } catch (Exception e) {
                                throw new AutoInstallException(e);
                            }
                        } else {
                            // PDB name cannot be found using the service name. This is an error, check if it is bequeath connection using SID is connecting to the CDB$ROOT
                            if (dbSid == null) {
                                if (!NullOrEmpty.nullOrEmpty(openMode)) {
                                    if (MOUNTED.equalsIgnoreCase(openMode)) {
                                        // closed
                                        throw new AutoInstallException(InstallCommandLineMessages.format("ERR_BEQUEATH_CLOSED_SERVICENAME", inNameParameter));
                                    } else {
                                        // invalid open mode
                                        throw new AutoInstallException(InstallCommandLineMessages.format("ERR_BEQUEATH_SERVICENAME", inNameParameter, openMode));
                                    }
                                } else {
                                    // invalid service name
                                    throw new AutoInstallException(InstallCommandLineMessages.format("ERR_BEQUEATH_INVALID_SERVICENAME", inNameParameter));
                                }
                            } else {
                                // Check the sid name, the DB startup has the sid mounted
                                if (databaseName != null && !dbSid.equalsIgnoreCase(databaseName)) {
                                    throw new AutoInstallException(InstallCommandLineMessages.format("ERR_BEQUEATH_SID_MISMATCH", dbSid, databaseName));
                                }
                            }
                        }
                    }
                }
            }
            // After a switch, the name and root flag describe the target PDB, with the root flag
            // true only if the resolved name is CDB$ROOT.
            if (dbInfoMap.build().containsKey("use.pdbname")) {
                dbInfoMap.add(CON_NAME_KEY, outPdbName);
                if (CDB_ROOT.equalsIgnoreCase(outPdbName)) {
                    dbInfoMap.add(IS_ROOT_KEY, "true");
                } else {
                    dbInfoMap.add(IS_ROOT_KEY, "false");
                }
            } else {
                dbInfoMap.add(CON_NAME_KEY, conName).add(IS_ROOT_KEY, isRootStr);
            }
            dbInfoMap.add(SESSION_USER_KEY, sessUser).add(DB_VERSION_KEY, String.valueOf(dbVersion));

            // db.release.year defaults to the major version, for example 19 gives "19", unless the
            // caller already supplied one.
            if (!connParams.containsKey("db.release.year")) {
                dbInfoMap.add("db.release.year", String.valueOf(dbVersion));
            }
            // Host, IP and domain are added only for auto install, where verifyConnectionDetails
            // reads them.
            if (autoInstall) {
                dbInfoMap.add(SERVER_HOST, hostName);
                dbInfoMap.add(SERVER_IP_ADDRESS, ipAddress);
                dbInfoMap.add(CON_DB_DOMAIN, dbDomain);
            }
            dbInfoMap.add(IS_CDB_KEY, String.valueOf(isCdb));
            dbInfoMap.add("db.product", dbProduct);
            dbInfoMap.add("db.version", dbFullVersion);

        } catch (SQLException se) {
            // ORA-00942: Table or view does not exist
            // ORA-06550: PL/SQL compilation error
            int errCode = 0;
            SQLException sqlEx = se;
            // Searches the chain for ORA-00942 or ORA-06550 and stops at the first match.
            while (sqlEx != null) {
                errCode = sqlEx.getErrorCode();
                if (errCode == 942 || errCode == 6550)
                    break;
                sqlEx = sqlEx.getNextException();
            }

            if (errCode == 942 || errCode == 6550) {
                final String adminUser = connParams.get("sys.user");
                final String adminUsername = UserConnect.checkUsername(adminUser);
                // The privilege hint is skipped only when the normalised configured user is
                // exactly "SYS AS SYSDBA" after upper-casing. The SQLException is always rethrown
                // unchanged.
                if (adminUsername != null && !adminUsername.toUpperCase().equals("SYS AS SYSDBA")) {
                    LOG.severe(InstallCommandLineMessages.format("ERR_ADMIN_PRIV", adminUsername));
                }
            }
            throw se;
        }

        return dbInfoMap.build();
    }

    private SecureConfiguration getConnDetails(final SecureConfiguration connParams) {
        // Parses host, port, service name and SID from the connection parameters; both
        // verifyDbInfo and verifyConnectionDetails read their fields from this map.
        return InteractiveConnectionDetails.extractHostPortServicename(connParams);
    }


    // Get the database product information like con_id, cdb, is root, etc.
    protected SecureConfiguration getDbinfo(Connection conn, final SecureConfiguration connParams) throws SQLException {

        // When verifyDbInfo already stored the session user and root flag, the cached values are
        // reused instead of querying again. The cached copy carries no CON_ID_KEY.
        if (connParams.containsKey(SESSION_USER_KEY) && connParams.containsKey(IS_ROOT_KEY)) {
            final ConfigurationMap.Builder dbInfoMap = ConfigurationMap.builder();
            dbInfoMap.add(CON_NAME_KEY, connParams.get(CON_NAME_KEY)).add(IS_ROOT_KEY, connParams.get(IS_ROOT_KEY)).add(SESSION_USER_KEY, connParams.get(SESSION_USER_KEY))
                    .add(DB_VERSION_KEY, connParams.get(DB_VERSION_KEY)).add(IS_CDB_KEY, connParams.get(IS_CDB_KEY)).add("db.product", connParams.get("db.product"))
                    .add("db.version", connParams.get("db.version"));

            final String usePdbName = connParams.get("use.pdbname");
            // use.pdbname is copied only when non-empty, so callers can test for its key to know a
            // PDB switch happened.
            if (!NullOrEmpty.nullOrEmpty(usePdbName)) {
                dbInfoMap.add("use.pdbname", connParams.get("use.pdbname"));
            }
            return dbInfoMap.build();
        } else {
            return getDbinfo(conn);
        }
    }

    protected SecureConfiguration getDbinfo(Connection conn) throws SQLException {

        final ConfigurationMap.Builder dbInfoMap = ConfigurationMap.builder();
        // GET_DB_INFO returns seven values: container id, name, root flag, session user, major
        // version, product and full version.
        try (CallableStatement callStmt = conn.prepareCall(GET_DB_INFO)) {

            callStmt.registerOutParameter(1, Types.INTEGER);
            callStmt.registerOutParameter(2, Types.VARCHAR);
            callStmt.registerOutParameter(3, Types.VARCHAR);
            callStmt.registerOutParameter(4, Types.VARCHAR);
            callStmt.registerOutParameter(5, Types.INTEGER);
            callStmt.registerOutParameter(6, Types.VARCHAR);
            callStmt.registerOutParameter(7, Types.VARCHAR);
            callStmt.execute();

            final int con_id = callStmt.getInt(1);
            final String conName = callStmt.getString(2);
            final String isRootStr = callStmt.getString(3);
            final String sessUser = callStmt.getString(4);
            final int dbVersion = callStmt.getInt(5);
            final String dbProduct = callStmt.getString(6);
            final String dbFullVersion = callStmt.getString(7);

            // String.valueOf turns a null product or version into the text "null", unlike
            // verifyDbInfo, which stores the raw value.
            dbInfoMap.add(CON_ID_KEY, String.valueOf(con_id)).add(CON_NAME_KEY, conName).add(IS_ROOT_KEY, isRootStr).add(SESSION_USER_KEY, sessUser)
                    .add(DB_VERSION_KEY, String.valueOf(dbVersion)).add("db.product", String.valueOf(dbProduct)).add("db.version", String.valueOf(dbFullVersion));

            // Same rule as verifyDbInfo: a container id greater than zero marks a CDB.
            final boolean isCdb = (con_id > 0);
            dbInfoMap.add(IS_CDB_KEY, String.valueOf(isCdb));
            LOG.fine(" cdb=" + isCdb + " isRootStr=" + isRootStr + " conName=" + conName + " sessUser=" + sessUser);
        }
        return dbInfoMap.build();
    }

    /**
     * Get the database version as an int like 12 or 18
     *
     * @param dbInfo SecureConfiguration
     * @return int
     * @throws SQLException
     */
    protected int getDBVersion(SecureConfiguration dbInfo) throws SQLException {
        // Throws NumberFormatException when the key is missing or not numeric.
        return Integer.parseInt(dbInfo.get(DB_VERSION_KEY));
    }

    /**
     * Get the database product and full database version.
     *
     * @param conn Conection
     * @return SecureConfiguration
     * @throws SQLException
     */
    protected SecureConfiguration getFullDBVersion(Connection conn) throws SQLException {
        // Stores results under CON_DB_PRODUCT and CON_DB_VERSION rather than the db.product and
        // db.version keys used by the other info methods.
        final ConfigurationMap.Builder info = ConfigurationMap.builder();
        try (CallableStatement callStmt = conn.prepareCall(GET_FULL_DB_VERSION)) {
            callStmt.registerOutParameter(1, Types.VARCHAR);
            callStmt.registerOutParameter(2, Types.VARCHAR);
            callStmt.execute();

            final String dbProduct = callStmt.getString(1);
            final String dbFullVersion = callStmt.getString(2);

            info.add(CON_DB_PRODUCT, dbProduct);
            info.add(CON_DB_VERSION, dbFullVersion);
        }
        return info.build();
    }

    /**
     * Build the container map with NON_CDB mode
     *
     * @return Map<String, SecureConfiguration>
     * @throws Exception Exception
     */
    protected Map<String, SecureConfiguration> getNonCdbInfo() throws Exception {
        // The entry has no CON_MODE, so containersORDSVersion neither skips nor opens it; as the
        // only container, it is probed without any container switch.
        final SecureConfiguration info = ConfigurationMap.builder().add(CON_DB_TYPE, NON_CDB).build();
        return Immutables.maps().builder().add(NON_CDB, info).build();
    }

    /**
     * Get the install information for CDB$ROOT container
     *
     * @param conn Altered connection
     * @param installParams Parameters
     * @return String
     * @throws Exception Exception
     */
    protected String getRootInstallInfo(Connection conn, Map<String, TextOrTextSecret> installParams) throws Exception {
        // Expects a session already in CDB$ROOT. It returns NONE, COMMON_USER or
        // COMMON_USER_COMMON_SCHEMA, or throws for every other combination.
        String rootInstallType = UNKNOWN;
        try (CallableStatement callStmt = conn.prepareCall(GET_ORDS_USER_INFO)) {
            callStmt.registerOutParameter(1, Types.VARCHAR);
            callStmt.registerOutParameter(2, Types.VARCHAR);
            callStmt.registerOutParameter(3, Types.VARCHAR);
            callStmt.registerOutParameter(4, Types.VARCHAR);
            callStmt.registerOutParameter(5, Types.VARCHAR);
            callStmt.execute();
            String schemaVersion = callStmt.getString(1);
            String pubUser = callStmt.getString(2);
            String ordsSchema = callStmt.getString(3);
            String commonPubUser = callStmt.getString(4);
            String commonOrdsSchema = callStmt.getString(5);

            LOG.fine("Root container ords install info:  schemaVersion=" + schemaVersion + " pubUser=" + pubUser + " commonPubUser=" + commonPubUser + " ordsSchema=" + ordsSchema + " commonOrdsSchema="
                    + commonOrdsSchema);

            if (NullOrEmpty.nullOrEmpty(ordsSchema) && NullOrEmpty.nullOrEmpty(pubUser)) {
                rootInstallType = ORDS_NOT_INSTALLED; // ORDS not installed
            } else if (NullOrEmpty.nullOrEmpty(ordsSchema) && !NullOrEmpty.nullOrEmpty(pubUser) && (YES.equals(commonPubUser))) {
                rootInstallType = COMMON_USER;

            } else if (!NullOrEmpty.nullOrEmpty(ordsSchema) && (YES.equals(commonOrdsSchema)) && !NullOrEmpty.nullOrEmpty(pubUser) && (YES.equals(commonPubUser))) {
                rootInstallType = COMMON_USER_COMMON_SCHEMA;
                // Only the fully common case records schema.version in installParams, which must
                // therefore be a mutable map.
                installParams.put("schema.version", new TextImpl(schemaVersion));
            } else if (!NullOrEmpty.nullOrEmpty(ordsSchema) && (YES.equals(commonOrdsSchema)) && NullOrEmpty.nullOrEmpty(pubUser)) {
                throw new InstallerException(SetupMessages.getString("ERR_MISSING_PUBLIC_USER"));
            } else {
                throw new InstallerException(SetupMessages.getString("ERR_ROOT_INSTALL"));
            }
        }
        return rootInstallType;
    }

    /**
     * Get the runtime user
     *
     * @param installParams SecureConfiguration
     * @return String
     */
    protected String getRuntimeUser(SecureConfiguration installParams) {
        return installParams.get("runtime.user");
    }

    /**
     * Check if the container is an application root, application PDB or application seed.
     *
     * @param values SecureConfiguration
     * @return true if the container is an application container
     */
    protected boolean isApplicationContainer(SecureConfiguration values) {
        // Rows from 12.1 carry none of these keys, so every 12.1 container counts as a regular
        // one.
        return YES.equals(values.get(CON_APP_ROOT)) || YES.equals(values.get(CON_APP_PDB)) || YES.equals(values.get(CON_APP_SEED));
    }

    protected boolean isInstall(final String version, final String ordsInstallType) {
        // True only for an empty version together with the NONE install type; UNKNOWN does not
        // count as an install.
        if (NullOrEmpty.nullOrEmpty(version) && !NullOrEmpty.nullOrEmpty(ordsInstallType) && ordsInstallType.equals(ORDS_NOT_INSTALLED)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the product version is earlier than the schema version
     *
     * @param schemaVersion String
     * @param productVersion String
     * @return boolean
     */
    protected boolean isInvalidProductVersion(String schemaVersion, String productVersion) throws Exception {
        // True when the installer's product is older than the schema already in the database. A
        // missing or UNKNOWN schema version, or a missing product version, gives false.
        if (!NullOrEmpty.nullOrEmpty(schemaVersion) && !UNKNOWN.equals(schemaVersion) && !NullOrEmpty.nullOrEmpty(productVersion) && VersionFormat.isEarlierVersion(productVersion, schemaVersion)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the schema version is earlier than the product version
     *
     * @param schemaVersion String
     * @param productVersion String
     * @return boolean
     */
    protected boolean isUpgrade(String schemaVersion, String productVersion) throws Exception {
        // Mirror of isInvalidProductVersion: true when the schema is older than the product, under
        // the same empty and UNKNOWN rules.
        if (!NullOrEmpty.nullOrEmpty(schemaVersion) && !UNKNOWN.equals(schemaVersion) && !NullOrEmpty.nullOrEmpty(productVersion) && VersionFormat.isEarlierVersion(schemaVersion, productVersion)) {
            return true;
        }
        return false;
    }

    /**
     * Check if same version and Julian day, compared in release format.
     * 
     * @param productVer
     * @param schemaVer
     * @return true if same version
     */
    protected boolean sameVersionJuilianDay(final String productVer, final String schemaVer) {
        // Both strings go through VersionFormat.getReleaseFormat and are compared with equals; a
        // null or empty input gives false.
        if (!NullOrEmpty.nullOrEmpty(productVer) && !NullOrEmpty.nullOrEmpty(schemaVer)) {
            VersionNumber pVer = VersionFormat.getReleaseFormat(productVer);
            VersionNumber sVer = VersionFormat.getReleaseFormat(schemaVer);
            if (pVer.equals(sVer)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Extract the PDB names and add them to the Set
     *
     * @param pdbs String
     * @return Set<String>
     */
    private Set<String> extractPdbs(String pdbs) {
        // Example: "pdb1, Pdb2,pdb1" gives {PDB1, PDB2} in first-seen order, with duplicates
        // collapsed. A null or empty input gives an empty, mutable set.
        Set<String> pdbSet = new LinkedHashSet<>();
        if (!NullOrEmpty.nullOrEmpty(pdbs)) {
            String[] listPdbs = pdbs.split(",");
            if (listPdbs.length > 0) {
                for (String name : listPdbs) {
                    pdbSet.add(name.trim().toUpperCase());
                }
            }
        }
        return pdbSet;
    }

    /**
     * Get all container names and their open mode information
     *
     * @param conn database connection
     * @param dbVersion String
     * @return Map<String, SecureConfiguration>
     * @throws Exception Exception
     */
    private Map<String, SecureConfiguration> getContainersInfo(final Connection conn, final String dbVersion) throws Exception {
        String fullDbVerStr = dbVersion;

        // A missing version cannot choose between the two container queries, so it is reported as
        // ERR_GET_DB_VERSION.
        if (NullOrEmpty.nullOrEmpty(fullDbVerStr)) {
            throw new InstallerException(SetupMessages.get("ERR_GET_DB_VERSION"));
        }
        String sql;
        // The prefix test uses the full version string, so "12.1.0.2.0" selects the query without
        // application columns.
        if (fullDbVerStr.startsWith("12.1.")) {
            sql = ALL_CONTAINERS_REL12_1_SQL;
        } else {
            sql = ALL_CONTAINERS_INFO_SQL;
        }
        ImmutableMap.Builder<String, SecureConfiguration> containers = Immutables.maps().builder();
        try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {
            while (rs.next()) {
                final ConfigurationMap.Builder info = ConfigurationMap.builder();
                info.add(CON_ID, rs.getString("con_id"));
                info.add(CON_MODE, rs.getString("open_mode"));
                info.add(CON_RESTRICTED, rs.getString("restricted"));

                // The same prefix test keeps the column reads in step with the chosen query, since
                // the 12.1 result set has no application columns.
                if (!fullDbVerStr.startsWith("12.1.")) {
                    info.add(CON_APP_ROOT, rs.getString("application_root"));
                    info.add(CON_APP_PDB, rs.getString("application_pdb"));
                    info.add(CON_APP_SEED, rs.getString("application_seed"));
                }
                final String name = rs.getString("name");
                // The name becomes the map key, so later lookups use the v$containers spelling.
                info.add(CON_DB_TYPE, (name.equals(CDB_ROOT)) ? CDB : PDB);
                containers.add(name, info.build());
            }
        }

        return containers.build();
    }

    protected Set<String> getPdbsOpenReadWrite(final String pdbs) {
        // The set is mutable; PDB$SEED is added after parsing, so null input yields {PDB$SEED}.
        final Set<String> pdbsOpenReadWrite = extractPdbs(pdbs);
        pdbsOpenReadWrite.add(PDB_SEED);
        return pdbsOpenReadWrite;
    }
    /**
     * Get SQL for ORDS schema version
     *
     * @param sessionUser String
     * @return String
     */
    @SuppressWarnings("squid:S1192")
    private String getSqlOrdsVersion(String sessionUser) {
        // The session user picks the user loop inserted at REPLACE_FOR_LOOP. The comparison with
        // "ORDS_PUBLIC_USER" is exact and case-sensitive.
        String sql = "";

        // ORDS_PUBLIC_USER proxied user
        if ("ORDS_PUBLIC_USER".equals(sessionUser)) {
            // The ORDS_PUBLIC_USER variant reads all_users, so the four tablespace outputs and the
            // application name stay empty for that session.
            sql = GET_ORDS_VERSION_SQL.replace(REPLACE_FOR_LOOP,
                                               "      for c1 in (select username, common from sys.all_users \n" +
                                                "                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER')) \n" + "      loop \n" +
                                                "        if (c1.username = 'ORDS_METADATA') then \n" + "          l_common_ords_schema := c1.common; \n" +
                                                "          l_ords_schema := c1.username; \n" + "          l_total_users := l_total_users + 1; \n" +
                                                "        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n" + "          l_common_pub_user := c1.common; \n" +
                                                "          l_public_user := c1.username; \n" + "          l_total_users := l_total_users + 1; \n" +
                                                "        elsif (c1.username = 'APEX_PUBLIC_USER') then \n" + "          l_apex_public_user := c1.username; \n" +
                                                "        end if; \n" + "      end loop; \n");
        } else {
            // Every other session user gets SYS_FOR_LOOP, which reads dba_users for tablespaces
            // and looks up the ORDS application.
            sql = GET_ORDS_VERSION_SQL.replace(REPLACE_FOR_LOOP, SYS_FOR_LOOP);

        }
        return sql;
    }

    /**
     * Compare username to SYS
     *
     * @param username String
     * @return boolean
     */
    private boolean isSysUser(String username) {
        // Case-insensitive, so "sys" matches; a null name gives false.
        if (username != null && username.toUpperCase().equals("SYS")) {
            return true;
        }
        return false;
    }

    private static final Log LOG = Log.get(CdbPdbInfo.class);
    /**
     * Open mode accepted as it stands by getContainersToProcess.
     */
    private static final String MIGRATE = "MIGRATE";
    /**
     * Open mode of a closed PDB; it triggers the open-and-close handling in containersORDSVersion
     * and the error paths of the other methods.
     */
    protected static final String MOUNTED = "MOUNTED";
    /**
     * Compared with the common column of all_users or dba_users.
     */
    private static final String NO = "NO";
    /**
     * Follows the enquoted PDB name, giving for example "alter pluggable database "PDB1" open read
     * write restricted force instances=all".
     */
    protected static final String OPEN_READ_WRITE_RESTRICTED = " open read write restricted force instances=all";
    private static final String PUBLIC_USER_FOR_LOOP =
            "      for c1 in (select username, common from sys.all_users \n" + "                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER')) \n" + "      loop \n" +
                    "        if (c1.username = 'ORDS_METADATA') then \n" + "          l_common_ords_schema := c1.common; \n" + "          l_ords_schema := c1.username; \n" +
                    "          l_total_users := l_total_users + 1; \n" + "        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n" +
                    "          l_common_pub_user := c1.common; \n" + "          l_public_user := c1.username; \n" + "          l_total_users := l_total_users + 1; \n" +
                    "        elsif (c1.username = 'APEX_PUBLIC_USER') then \n" + "          l_apex_public_user := c1.username; \n" + "        end if; \n" +
                    "      end loop; \n";
    /**
     * Open mode texts exactly as v$containers reports them, including the space.
     */
    private static final String READ_ONLY = "READ ONLY";
    private static final String READ_WRITE = "READ WRITE";
    /**
     * Loop inserted for sessions other than ORDS_PUBLIC_USER. It reads the common flag and default
     * and temporary tablespaces of both ORDS users from dba_users, counts them in l_total_users,
     * and records APEX_PUBLIC_USER. For releases after 12.1 it also reads the ORDS application
     * name from dba_applications and ignores any error doing so.
     */
    private static final String SYS_FOR_LOOP =
            "      for c1 in (select username, common, default_tablespace, temporary_tablespace from sys.dba_users \n" +
                    "                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER')) \n" + "      loop \n" +
                    "        if (c1.username = 'ORDS_METADATA') then \n" + "          l_common_ords_schema := c1.common; \n" + "          l_ords_schema := c1.username; \n" +
                    "          l_tbs_def_ords_schema := c1.default_tablespace; \n" + "          l_tbs_tmp_ords_schema := c1.temporary_tablespace; \n" +
                    "          l_total_users := l_total_users + 1; \n" + "        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n" +
                    "          l_common_pub_user := c1.common; \n" + "          l_public_user := c1.username; \n" + "          l_tbs_def_pub_user := c1.default_tablespace; \n" +
                    "          l_tbs_tmp_pub_user := c1.temporary_tablespace; \n" + "          l_total_users := l_total_users + 1; \n" +
                    "        elsif (c1.username = 'APEX_PUBLIC_USER') then \n" + "          l_apex_public_user := c1.username; \n" + "        end if; \n" +
                    "      end loop; \n" + "      if (sys.dbms_db_version.version > 12) or (sys.dbms_db_version.version = 12 and sys.dbms_db_version.release > 1) then \n" +
                    "        begin \n" +
                    "          execute immediate 'select app_name from sys.dba_applications where app_name = ''ORDS'' ' into l_appl_name; \n" + "        exception \n" + "          when others then \n" +
                    "            null; \n" + "        end; \n" + "      end if; \n";

    /**
     * Compared with the common flags returned by the probes and with the root flag, which
     * GET_ORDS_VERSION_SQL sets to 'YES' in CDB$ROOT.
     */
    private static final String YES = "YES";

}
