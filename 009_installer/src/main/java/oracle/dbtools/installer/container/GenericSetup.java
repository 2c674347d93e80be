/*
 * Collects and checks the database parameters for installing, repairing or uninstalling a schema
 * across the containers of an Oracle database. processParameters picks a gathering path from the
 * bequeath-connect flag. On the getParameters path, a CDB$ROOT connection is refused unless root
 * handling is enabled. retrieveParameters then checks the release, lists the containers, and has
 * containersSchemaVersion run one subclass-supplied query in each container.
 * schemaDetailParameters dispatches on the install type to install/upgrade, repair or uninstall
 * handling. When nothing can be processed, the returned configuration carries installer=skip
 * rather than raising an error.
 */
package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Subclasses supply the per-container query through getSql and handleCallableStmt, while the
 * install type and root flag fixed at construction steer every later decision.
 */
public abstract class GenericSetup extends CdbPdbInfo {
    /**
     * Used for the uninstall summary, the confirmation prompt and the list of application
     * containers.
     */
    private final CommandConsole console;
    private final boolean enableCDBRoot;
    /**
     * Selects both the process type used to list CDB containers and the branch taken in
     * schemaDetailParameters.
     */
    private final InstallType installType;
    public final Log log;

    /**
     * Only this prompt answer means go ahead; any other answer declines the uninstall.
     */
    private static final String CHOICE_CONTINUE = "1";
    
    protected GenericSetup(CommandConsole console, Log log, InstallType installType, boolean enableRootHandling) {
        this.console = console;
        this.log = log;
        this.installType = installType;
        this.enableCDBRoot = enableRootHandling;
    }

    public SecureConfiguration processParameters(SecureConfiguration installParams) throws InstallerException {
        try {
            // Boolean.parseBoolean treats a missing or non-"true" value as false, so only an
            // explicit true takes the automatic path.
            boolean bequeathConnect = Boolean.parseBoolean(installParams.get("bequeath-connect"));
            if (bequeathConnect){
                return autoInstallGetParameters(console, log, installParams);
            }
            else {
                return adminGetParameters(console,installParams,null);
            }
        }
        catch (Exception e) {
            // Callers only ever see InstallerException: other failures are wrapped, and
            // InstallerException itself is rethrown as is.
            if (e instanceof InstallerException) {
                throw (InstallerException)e;
            }
            else {
                throw new InstallerException(e);
            }
        }
    }

    /**
     * Gather the install parameters. A CDB$ROOT connection is only accepted
     * when root handling is enabled.
     *
     * @param conn
     * @param installParams
     * @return a populated configuration map with the install properties
     * @throws Exception
     */
    @Override 
    protected SecureConfiguration getParameters(Connection conn, SecureConfiguration installParams) throws Exception {
            // A missing key.isRoot parses as false, so only a root connection with enableCDBRoot
            // false is refused; every other case reaches retrieveParameters.
            boolean isRoot = Boolean.parseBoolean(installParams.get("key.isRoot"));
            if (isRoot) {
                if (enableCDBRoot) {
                    return retrieveParameters(conn, installParams);
                }
                else {
                    throw new InstallerException("The container is CDB$ROOT and is not allowed for installation.");
                }
            }
            return retrieveParameters(conn, installParams);
    }

    protected SecureConfiguration retrieveParameters(Connection conn, SecureConfiguration installParams) throws InstallerException {
        try {
            SecureConfiguration dbInfo = getDbinfo(conn, installParams);

            int dbVersion = getDBVersion(dbInfo);
            // Releases below 11 are rejected before any container is queried; for example, version
            // 10 throws ERR_GENERIC_INVALID_DB_RELEASE with the product name.
            if(dbVersion< 11){
                throw new InstallerException(SetupMessages.format("ERR_GENERIC_INVALID_DB_RELEASE",
                                        installParams.get("product.name")));
            }
            boolean isCDB = Boolean.parseBoolean(dbInfo.get("key.isCDB"));
            // On a CDB, the containers are chosen by the process type from containerProcessType,
            // for example "validate" for a repair; a non-CDB uses the map from getNonCdbInfo.
            Map<String, SecureConfiguration> containerInfoMap = isCDB ? getContainersToProcess(conn,
                                                                                               installParams,
                                                                                               containerProcessType()) : getNonCdbInfo();
            if (!NullOrEmpty.nullOrEmpty(containerInfoMap)) {
                // Only the two PDB opening options are passed to the per-container scan.
                SecureConfiguration pdbOptions =
                    ConfigurationMap.builder().add("pdb.open.asneeded", installParams.get("pdb.open.asneeded")).add("pdb.open.readwrite",
                                                                                                                    installParams.get("pdb.open.readwrite")).build();
                String schemaName= installParams.get("schema.name");
                Map<String,SecureConfiguration> containers = containersSchemaVersion(conn, containerInfoMap, pdbOptions, schemaName);
                // key.isRoot is taken from what the database reports and added after the install
                // parameters.
                SecureConfiguration reqParams =
                    ConfigurationMap.builder().add(installParams).add("key.isRoot", dbInfo.get("key.isRoot")).build();
                return schemaDetailParameters(conn, reqParams, containers);
            } else {
                // An empty container list is logged and turned into installer=skip instead of an
                // exception.
                log.severe(InstallCommandLineMessages.getString("ERR_CON_LIST_EMPTY_INSTALL"));
                return ConfigurationMap.builder().add(installParams).add("installer","skip").build();
            }
        }
        catch (Exception e) {
            if (e instanceof InstallerException) {
                throw (InstallerException)e;
            }
            else {
                throw new InstallerException(e);
            }
        }
    }

    protected Map<String, SecureConfiguration> containersSchemaVersion(Connection conn,
                                                             Map<String,SecureConfiguration> containers,
                                                             SecureConfiguration pdbOptions,
                                                             String schemaName
                                                             ) throws InstallerException{
        // pdb.open.asneeded lets any mounted PDB be opened for the scan; otherwise only names
        // listed in pdb.open.readwrite qualify, and those are compared in upper case.
        boolean pdbOpenAsNeeded = Boolean.parseBoolean(pdbOptions.get("pdb.open.asneeded"));
        Set<String> pdbsOpenReadWrite = getPdbsOpenReadWrite(pdbOptions.get("pdb.open.readwrite"));
        // Session switching is used only when more than one container is listed. With a single
        // container, the query runs in whichever container the connection is already in, and no
        // PDB is opened or closed.
        boolean useAlterStmt =  containers.size() > 1;

        Console regConsole = Console.instance();
        if (regConsole != null) {
            // show progress while retrieving container information
            regConsole.format("%n%s", SetupMessages.getString("RETRIEVE_INFO"));
        }
        ImmutableMap.Builder<String, SecureConfiguration> processContainers = Immutables.maps().builder();
        // alterStmt is null in the single-container case, which try-with-resources accepts and
        // skips on close. The callable statement is prepared once and reused for every container.
        try (Statement alterStmt = useAlterStmt ? conn.createStatement() : null;
             CallableStatement callStmt = conn.prepareCall(getSql(schemaName));) {
            for (String containerName : containers.keySet()) {
                if (regConsole != null) {
                    regConsole.format(".");
                }
              ConfigurationMap.Builder values = ConfigurationMap.builder();
              SecureConfiguration params = containers.get(containerName);

              // Null entries and application containers get no entry in the returned map.
              if(params == null || isApplicationContainer(params)){
                continue;
              }

              values.add(params);
              String mode= params.get("container.mode");
              // Example: with PDB1 MOUNTED, asneeded false and pdb.open.readwrite naming pdb1, the
              // upper-cased name PDB1 matches and PDB1 is processed. A mounted PDB2 not in that
              // set fails the next check and leaves no entry.
              boolean processClosedPdb = !NullOrEmpty.nullOrEmpty(mode) &&
                                          mode.equals("MOUNTED") &&
                                          (pdbOpenAsNeeded ||
                                           pdbsOpenReadWrite.contains(containerName.toUpperCase()));

              if(!NullOrEmpty.nullOrEmpty(mode) &&  mode.equals("MOUNTED") && !processClosedPdb ) {
                continue;
              }
              // The open is issued from CDB$ROOT, in restricted read-write mode with force on all
              // instances, so a PDB that was only mounted can be queried.
              if (useAlterStmt && processClosedPdb) {
                alterStmt.executeUpdate("alter session set container = CDB$ROOT");
                alterStmt.executeUpdate("alter pluggable database " + InstallUtils.enquote(containerName) +
                                        " open read write restricted force instances=all");
              }

              // Switching into each container before the call makes the same prepared query report
              // that container's schema state.
              if (useAlterStmt) {
                alterStmt.executeUpdate("alter session set container = " + InstallUtils.enquote(containerName));
              }

              SecureConfiguration results = handleCallableStmt(callStmt);
              // The query results are layered over the container's own parameters and stored under
              // the container name.
              values.add(results);

              processContainers.add(containerName, values.build());
              // A PDB opened above is force-closed again from CDB$ROOT once its query is done.
              if (useAlterStmt && processClosedPdb) {
                alterStmt.executeUpdate("alter session set container = CDB$ROOT");
                alterStmt.executeUpdate("alter pluggable database " + InstallUtils.enquote(containerName) +
                                        " close force instances=all");
              }
            }

            // After the loop the session returns to CDB$ROOT, so later steps on the same
            // connection start from the root.
            if (useAlterStmt) {
              alterStmt.executeUpdate("alter session set container = CDB$ROOT");
            }
            if (regConsole != null) {
                regConsole.format("%n");
            }
        }catch (SQLException e) {
            throw new InstallerException(e);
        }

        return processContainers.build();
    }


    /**
     * handleCallableStmt is called once per processed container with the same statement built from
     * getSql, and its result is merged into that container's entry.
     */
    protected abstract String getSql(String schemaName);
    protected abstract SecureConfiguration handleCallableStmt(CallableStatement callStmt);


    /**
     * Returns the parameters for the configured install type.
     * @param conn
     * @param installParams
     * @param containers
     * @throws Exception
     */
    protected SecureConfiguration schemaDetailParameters(Connection conn,
                                                                SecureConfiguration installParams,
                                                                Map<String,SecureConfiguration> containers) throws Exception {
        SecureConfiguration schemaParams;
        // Any install type other than these five, including null, ends in the Bad InstallType
        // exception.
        if (installType == InstallType.INSTALL || installType == InstallType.INSTALL_BAAS) {
            schemaParams = GenericInstallSetup.builder(console, log).build().installOrUpgrade(conn, installParams, containers);
        }
        else if (installType == InstallType.INSTALL_REPAIR) {
            schemaParams = repair(conn, installParams, containers);
        }
        else if (installType == InstallType.UNINSTALL || installType == InstallType.UNINSTALL_BAAS) {
            schemaParams = uninstall(conn, installParams, containers);
        } else {
            throw new InstallerException("Bad InstallType.  The value is "+installType);
        }
        return schemaParams;
    }

    /**
     * Repair hook; the default implementation returns null.
     * @param conn 
     * @param installParams 
     * @param containers 
     * @return null by default
     */
    protected SecureConfiguration repair(Connection conn, SecureConfiguration installParams, Map<String, SecureConfiguration> containers) {
        return null;
    }

    /**
     * Perform validation on uninstall
     *
     * @param conn
     * @param installParams
     * @param containers
     * @return SecureConfiguration with individual property details
     */
    protected SecureConfiguration uninstall(Connection conn, SecureConfiguration installParams, Map<String, SecureConfiguration> containers) throws Exception {
        // The release and container checks run again here. The freshly fetched list only decides
        // whether anything remains; verifyUninstall walks the containers map that was passed in.
        SecureConfiguration dbInfo = getDbinfo(conn, installParams);

        int dbVersion = getDBVersion(dbInfo);
        if(dbVersion<11){
            throw new InstallerException(SetupMessages.getString("ERR_INVALID_DB_RELEASE"));
        }
        // Boolean.valueOf yields false for a missing value.
        boolean isCDB = Boolean.valueOf(dbInfo.get("key.isCDB"));
        boolean isRoot = Boolean.valueOf(dbInfo.get("key.isRoot"));
        Map<String, SecureConfiguration> containerInfoMap = isCDB ? getContainersToProcess(conn, installParams, "uninstall") : getNonCdbInfo();
        if (!NullOrEmpty.nullOrEmpty(containerInfoMap)) {
            return verifyUninstall(conn, installParams, containers,  isRoot);
        } else {
            log.severe(InstallCommandLineMessages.getString("ERR_CON_LIST_EMPTY_UNINSTALL"));
            return ConfigurationMap.builder().add(installParams).add("installer", "skip").build();
        }
    }

    private SecureConfiguration verifyUninstall(Connection conn, SecureConfiguration installParams, Map<String, SecureConfiguration> containers,  boolean isRoot) throws Exception {
        // The keys added below are layered on top of the install parameters.
        ConfigurationMap.Builder conMap = ConfigurationMap.builder().add(installParams);
        StringBuilder uninstallMsg = new StringBuilder();
        StringBuilder conInfo = new StringBuilder();
        List<String> appContainers = new ArrayList<String>();
        String dbName=null;
        for (String containerName : containers.keySet()) {
            SecureConfiguration values = containers.get(containerName);
            String mode = values.get("container.mode");
            String restricted = values.get("container.restricted");
            String version = values.get("schema.version");

            // dbName ends up as the last container visited, application containers included.
            dbName = containerName;
            if(isApplicationContainer(values)){
              appContainers.add(containerName);
              continue;
            }

            // Entries are joined with "|", so two PDBs give their two formatted entries separated
            // by one bar.
            if(!conInfo.isEmpty()){
                conInfo.append("|");
            }
            conInfo.append(formatContainerInfo(containerName, "uninstall", version));
            // With a root connection, each non-root container gets a summary line with the product
            // abbreviation, version and container mode; CDB$ROOT appears only in conInfo.
            if(isRoot){
                if(!"CDB$ROOT".equals(containerName)){
                    uninstallMsg.append(containerName).append(": ")
                        .append(SetupMessages.format("GENERIC_CON_UNINSTALL",installParams.get("product.abbreviation"),installParams.get("product.version")))
                        .append(" ")
                        .append(getContainerModeMsg(mode, restricted))
                        .append("\n");
                }

            }else {
                // For a non-root connection, container names are appended with no separator.
                uninstallMsg.append(containerName);
                dbName = containerName;
            }

        }

        if (!conInfo.isEmpty()) {
            boolean uninstall = true;
            log.fine("conInfo :" + conInfo);
            // Only root connections print the summary, and only interactive mode asks for
            // confirmation; otherwise uninstall stays true.
            if(isRoot) {
                console.println(SetupMessages.from("GENERIC_UNINSTALL_LOCAL", uninstallMsg.toString()));
                if (InstallUtils.isInteractiveMode(installParams)) {
                    uninstall = requestToContinue(installParams.get("product.name"));
                }
            }
            // Application containers are checked whether or not the user confirmed.
            checkAppContainers(appContainers,"uninstall");
            if(uninstall){
                // A root connection is marked cdb.uninstall; otherwise it is marked uninstall,
                // with db.name set to the container name.
                if(isRoot){
                    conMap.add("installer","cdb.uninstall");
                }else {
                    conMap.add("installer","uninstall");
                    conMap.add("db.name",dbName);
                }
                // Get tablespace parameters
                TablespaceSetup tsSetup = TablespaceSetup.builder(console, log).
                    containersInfo(conInfo.toString()).
                    containers(containers).build();

                SecureConfiguration tablespaceMap = tsSetup.retrieveTablespaceParameters(conn,installParams);
                conMap.add(tablespaceMap);

                conMap.add("containers.info",conInfo.toString());
                // schema.version is set to empty for the uninstall.
                conMap.add("schema.version","");
            }else {
                conMap.add("installer","skip");
            }
        } else {
            // If every container was an application container, they are listed and the uninstall
            // fails; with no containers at all, the result is installer=skip.
            if(!appContainers.isEmpty()){
                listAppContainers(appContainers);
                throw new InstallerException(SetupMessages.format("ERR_GENERIC_APP_CON_UNINSTALL",installParams.get("product.name")));
            }
            conMap.add("installer","skip");
        }
        return conMap.build();
    }

    private void listAppContainers(List<String> appCons) throws IOException {
      if(appCons.isEmpty()) return;
      StringBuilder appConNames = new StringBuilder();
      // Example: ["APP1","APP2"] becomes "APP1,APP2" and uses the plural message key; a single
      // name uses PDB_APP_CON_NAME.
      for(int i=0;i< appCons.size();i++){
        if(i==0){
          appConNames.append(appCons.get(i));
        }else{
          appConNames.append(",").append(appCons.get(i));
        }
      }
      String key = appCons.size() == 1 ? "PDB_APP_CON_NAME" : "PDBS_APP_CON_NAMES";
      console.println(SetupMessages.from(key,appConNames.toString()));
    }

    private boolean requestToContinue(String productName) throws InstallerException {

        // The two options are added in the order yes, then no.
        Prompt continuePrompt = Prompt.builder().
            headingInstruction(InstallCommandLineMessages.from("GENERIC_PROMPT_CON_UNINSTALL",productName)).
            addOption(InstallCommandLineMessages.from("PROMPT_CON_INSTALL_YES"), new String[] {}).
            addOption(InstallCommandLineMessages.from("PROMPT_CON_INSTALL_NO"), new String[] {}).
            build();

                TextOrTextSecret promptResult;
            try {
                promptResult = continuePrompt.prompt(console, "2");
            } catch (IOException e) {
                throw new InstallerException(e);
            }
            // A null prompt result counts as declining.
            String choice = promptResult != null ? promptResult.getText() : null;
                return CHOICE_CONTINUE.equals(choice);

    }


    private String containerProcessType() {
        // INSTALL_BAAS, UNINSTALL_BAAS and any other value fall through to "cdb.upgrade"; only
        // plain UNINSTALL gets "uninstall".
        if (installType == InstallType.INSTALL) {
            return "cdb.upgrade";
        }
        else if (installType == InstallType.INSTALL_REPAIR) {
            return "validate";
        }
        else if (installType == InstallType.UNINSTALL) {
            return "uninstall";
        }
        else {
            return "cdb.upgrade";
        }
    }

    /**
     * T is the concrete builder type returned by the setters for chaining, and C is the type that
     * build() creates. enableCDBRoot starts false and installType stays null until set.
     */
    public static abstract class Builder<T extends Builder, C> {
        protected final CommandConsole console;
        protected final Log log;
        // Default values
        protected boolean enableCDBRoot;
        protected InstallType installType;

        protected Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public T installType(InstallType installType) {
            this.installType = installType;
            // This unchecked cast relies on each subclass passing its own type as T.
            return (T)this;
        }

        public T enableCDBRoot(boolean enableCDBRoot) {
            this.enableCDBRoot = enableCDBRoot;
            return (T)this;
        }

        public abstract C build();
    }
}
