/*
 * Seven constants naming install, repair, status and uninstall operation kinds.
 */
package oracle.dbtools.installer.api;

public enum InstallType {
	 INSTALL, INSTALL_ADB, INSTALL_REPAIR,INSTALL_STATUS, UNINSTALL,INSTALL_BAAS,UNINSTALL_BAAS;
}
