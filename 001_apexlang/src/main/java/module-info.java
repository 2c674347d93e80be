/**
 * Exports three packages, opens two for reflection, and passes logging, ANTLR and Jackson on to
 * modules that read this one.
 */
module oracle.dbtools.apexlang.compiler {
  requires transitive java.logging;
  requires transitive org.antlr.antlr4.runtime;
  requires transitive com.fasterxml.jackson.databind;
  requires static lombok;

  exports oracle.apexlang;
  exports oracle.apexlang.core;
  exports oracle.apexlang.metametadata;
  opens oracle.apexlang;
  opens oracle.apexlang.metametadata;
}
