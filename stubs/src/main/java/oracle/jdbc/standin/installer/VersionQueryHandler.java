// Stand-in for the PL/SQL blocks in which the installer reads a schema's version view.
package oracle.jdbc.standin.installer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.standin.PlsqlHandler;

/**
 * Answers blocks made of sections
 * {@code begin execute immediate 'select c from t' into v; exception when others then v := null; end; ? := v;}:
 * each query runs on H2 and its first value (null when it fails, as when the schema is missing)
 * is the next OUT value.
 */
public class VersionQueryHandler implements PlsqlHandler {
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final String SECTION = "begin\\s+execute\\s+immediate\\s+'(?<query>[^']+)'\\s+into\\s+(?<var>\\w+)\\s*;\\s*exception\\s+when"
            + "\\s+others\\s+then\\s+\\k<var>\\s*:=\\s*null\\s*;\\s*end\\s*;\\s*\\?\\s*:=\\s*\\k<var>\\s*;\\s*";
    private static final Pattern BLOCK = Pattern.compile("\\s*declare\\s+[^;]*;\\s*begin\\s+(" + SECTION + ")+end\\s*;\\s*", FLAGS);
    private static final Pattern SECTIONS = Pattern.compile(SECTION, FLAGS);

    @Override
    public boolean handles(String sql) {
        return BLOCK.matcher(sql).matches();
    }

    @Override
    public void call(String sql, Connection h2, String user, Map<Integer, Object> in, Map<Integer, Object> out)
            throws SQLException {
        Matcher section = SECTIONS.matcher(sql);
        for (int position = 1; section.find(); position++) {
            out.put(position, Dictionary.one(h2, true, section.group("query")));
        }
    }
}
