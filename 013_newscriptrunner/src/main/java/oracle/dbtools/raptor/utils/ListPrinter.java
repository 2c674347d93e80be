/*
 * Sizes the columns in a first pass over every row, the header included, then writes each row
 * padded to those widths with one space between columns.
 */
package oracle.dbtools.raptor.utils;

import java.util.List;
import java.util.Objects;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Prints the column names over a line of dashes, then the rows, each column as wide as its widest value.
 */
public class ListPrinter implements IListPrinter {
    @Override
    public void printListofList(ScriptRunnerContext ctx, List<List<?>> rows) {
        // The header row sets the column count. An empty list fails here, and a row shorter than
        // the header fails in the loops below.
        int[] widths = new int[rows.get(0).size()];
        rows.forEach(row -> {
            for (int i = 0; i < widths.length; i++) {
                widths[i] = Math.max(widths[i], Objects.toString(row.get(i), "").length());
            }
        });
        for (int r = 0; r < rows.size(); r++) {
            StringBuilder line = new StringBuilder();
            StringBuilder dashes = new StringBuilder();
            for (int i = 0; i < widths.length; i++) {
                line.append(String.format("%-" + widths[i] + "s ", Objects.toString(rows.get(r).get(i), "")));
                dashes.append("-".repeat(widths[i])).append(' ');
            }
            // Trailing padding is stripped. For ID and TEXT over 1 and one, the widths are 2 and
            // 4, so the lines read "ID TEXT" and "1  one".
            ctx.writeln(line.toString().stripTrailing());
            if (r == 0) {
                ctx.writeln(dashes.toString().stripTrailing());
            }
        }
    }
}
