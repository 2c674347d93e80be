// Test handler standing in for a PL/SQL function: begin ? := standin_test.add_one(?); end;
package oracle.jdbc.standin;

import java.sql.Connection;
import java.util.Map;

public class AddOneHandler implements PlsqlHandler {
    @Override
    public boolean handles(String sql) {
        return sql.toLowerCase().contains("standin_test.add_one");
    }

    @Override
    public void call(String sql, Connection connection, String user, Map<Integer, Object> in, Map<Integer, Object> out) {
        out.put(1, ((Number) in.get(2)).intValue() + 1);
        out.put(3, user);
    }
}
