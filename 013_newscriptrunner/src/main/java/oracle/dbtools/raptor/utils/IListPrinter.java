package oracle.dbtools.raptor.utils;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Prints rows as a table.
 */
public interface IListPrinter {
    /** @param rows the column names, then the rows */
    void printListofList(ScriptRunnerContext ctx, List<List<?>> rows);
}
