// Stand-in for Oracle's VECTOR type and its SQL functions TO_VECTOR and VECTOR_DISTANCE: a VECTOR column is an H2 array of doubles.
package oracle.jdbc.standin;

import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * The Java bodies of TO_VECTOR and VECTOR_DISTANCE, which {@code oracle/jdbc/standin/rest.sql}
 * declares in schema SYS, and the rewriting of the SQL that uses vectors into SQL H2 runs: the
 * type VECTOR[(...)] of CREATE and ALTER TABLE becomes DOUBLE PRECISION ARRAY, the metric keyword
 * of VECTOR_DISTANCE a string.
 */
public final class Vectors {
    private static final Pattern TABLE = Pattern.compile("\\s*(CREATE|ALTER)\\s+TABLE\\b.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TYPE = Pattern.compile("\\bVECTOR\\b(\\s*\\([^)]*\\))?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DISTANCE = Pattern.compile("\\bVECTOR_DISTANCE\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern METRIC = Pattern.compile(
            "(,\\s*)(COSINE|DOT|EUCLIDEAN_SQUARED|EUCLIDEAN|MANHATTAN|HAMMING)(\\s*\\))", Pattern.CASE_INSENSITIVE);

    private Vectors() {
    }

    /** The statement as H2 runs it */
    static String h2(String sql) {
        String h2 = TABLE.matcher(sql).matches() ? TYPE.matcher(sql).replaceAll("DOUBLE PRECISION ARRAY") : sql;
        return DISTANCE.matcher(h2).find() ? METRIC.matcher(h2).replaceAll("$1'$2'$3") : h2;
    }

    /** TO_VECTOR(text): the numbers of a JSON array such as [1, 2.5, 3] */
    public static Double[] toVector(String text) throws SQLException {
        if (text == null) {
            return null;
        }
        String numbers = text.strip();
        if (!numbers.startsWith("[") || !numbers.endsWith("]")) {
            throw new SQLException("ORA-51805: Vector is not properly formatted", "22000", 51805);
        }
        String[] parts = numbers.substring(1, numbers.length() - 1).split(",");
        Double[] vector = new Double[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                vector[i] = Double.valueOf(parts[i].strip());
            }
        } catch (NumberFormatException e) {
            throw new SQLException("ORA-51805: Vector is not properly formatted", "22000", 51805);
        }
        return vector;
    }

    /** VECTOR_DISTANCE(a, b, metric): the distance of the vectors by the metric */
    public static Double vectorDistance(Double[] a, Double[] b, String metric) throws SQLException {
        if (a == null || b == null) {
            return null;
        }
        if (a.length != b.length) {
            throw new SQLException("ORA-51803: Vector dimension count must match", "22000", 51803);
        }
        double dot = 0;
        double normA = 0;
        double normB = 0;
        double squares = 0;
        double manhattan = 0;
        double hamming = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
            squares += (a[i] - b[i]) * (a[i] - b[i]);
            manhattan += Math.abs(a[i] - b[i]);
            hamming += a[i].equals(b[i]) ? 0 : 1;
        }
        return switch (metric.toUpperCase()) {
            case "COSINE" -> 1 - dot / Math.sqrt(normA * normB);
            case "DOT" -> -dot;
            case "EUCLIDEAN" -> Math.sqrt(squares);
            case "EUCLIDEAN_SQUARED" -> squares;
            case "MANHATTAN" -> manhattan;
            case "HAMMING" -> hamming;
            default -> throw new SQLException("ORA-51802: unknown distance metric " + metric, "22000", 51802);
        };
    }
}
