// Stand-in for the cloud SDK's Database Tools connection: the base of its kinds.
package com.oracle.bmc.databasetools.model;

public abstract class DatabaseToolsConnection {
}
