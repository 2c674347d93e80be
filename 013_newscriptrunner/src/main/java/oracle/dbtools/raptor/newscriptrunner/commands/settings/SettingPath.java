package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Immutable, validated path to a setting with sequential segments.
 * <p>
 * Paths use single or multi-level dot notation (e.g., "global.feedback", "sql.core.sqlformat").
 * Segments must follow identifier rules: start with a letter, contain only letters, digits, underscores, or hyphens.
 * Factory methods create instances with validation to ensure structural integrity.
 * </p>
 *
 * @see Settings
 */
public final class SettingPath {
    /**
     * A segment starts with a letter, followed by letters, digits, '_' or '-'. "sql-core_2"
     * passes, while "2sql" and "" fail.
     */
    private static final Pattern VALID_SEGMENT_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_-]*$");
    private static final String SEPARATOR = ".";

    private final List<String> segments;
    private final String fullPath;

    /**
     * Creates a SettingPath from normalized segments.
     *
     * @param segs immutable list of path segments
     */
    private SettingPath(List<String> segs) {
        // Every caller in this class passes a newly built list, so the read-only wrapper is not
        // aliased elsewhere.
        this.segments = Collections.unmodifiableList(segs);
        this.fullPath = String.join(SEPARATOR, segs);
    }

    /**
     * Creates a SettingPath by parsing a dotted string representation.
     *
     * @param dottedPath dot-separated path (e.g., "global.feedback")
     * @return a new SettingPath
     * @throws IllegalArgumentException if path is null, blank, or contains invalid segments
     */
    public static SettingPath of(String dottedPath) {
        if (dottedPath == null || dottedPath.isBlank()) {
            throw new IllegalArgumentException("path can not be null or blank");
        }

        // Lower-cased before validation and storage, so "Global.Feedback" equals
        // "global.feedback".
        var norm = dottedPath.toLowerCase();
        // String.split drops trailing empty strings, so "global." yields just "global". A leading
        // or doubled dot leaves an empty segment that fails validation.
        final String[] parts = norm.split("\\.");
        final List<String> segs = new ArrayList<>(parts.length);

        for (final String p : parts) {
            if(isNotValid(p)) {
                throw new IllegalArgumentException("invalid segment '" + p + "' in path: " + dottedPath);
            }

            segs.add(p);
        }

        return new SettingPath(segs);
    }

    /**
     * Creates a SettingPath by joining the first and remaining segments with dots.
     *
     * @param first the first segment
     * @param more additional segments
     * @return a new SettingPath
     * @throws IllegalArgumentException if first segment or any additional segment is null or invalid
     */
    public static SettingPath of(String first, String ... more) {
        if(first == null || first.isBlank()) {
            throw new IllegalArgumentException("first segment can not be null or blank");
        }

        // The first segment is not validated here but goes through of(String) after joining. A
        // dotted first such as "a.b" therefore becomes two segments.
        final StringBuilder sb = new StringBuilder(first.toLowerCase());
        if(more != null) {
            for(String s : more) {
                // A null segment, or one with a dot or any other invalid character, is rejected
                // before joining.
                if(isNotValid(s)){
                    throw new IllegalArgumentException("segment can not be null or blank");
                }
                sb.append(SEPARATOR).append(s.toLowerCase());
            }
        }

        // Re-parsing validates every segment, including the first.
        return of(sb.toString());
    }

    /**
     * Returns the immutable list of path segments.
     *
     * @return list of segments in order
     */
    public List<String> segments(){
        return segments;
    }

    /**
     * Returns the number of segments in this path.
     *
     * @return segment count
     */
    public int size(){
        return segments.size();
    }

    /**
     * Returns the full path as a dot-separated string.
     *
     * @return full path (e.g., "global.feedback")
     */
    public String fullPath(){
        return fullPath;
    }

    /**
     * Returns the last segment of the path.
     *
     * @return the final segment
     */
    public String last() {
        return segments.get(segments.size() - 1);
    }

    /**
     * Creates a new SettingPath with only the first segment.
     *
     * @return a SettingPath containing only the root segment
     */
    public SettingPath root() {
        return SettingPath.of(segments.get(0));
    }

    /**
     * Returns the parent path by removing the last segment.
     *
     * @return optional containing the parent path, or empty if no parent exists
     */
    public Optional<SettingPath> parent() {
        // A single segment has no parent.
        if (segments.size() <= 1) {
            return Optional.empty();
        }

        // Already-validated segments are reused without re-parsing.
        return Optional.of(new SettingPath(new ArrayList<>(segments.subList(0, segments.size() - 1))));
    }

    /**
     * Creates a new path from a subsequence of this path's segments.
     *
     * @param fromIndex inclusive start index
     * @param toIndex exclusive end index
     * @return a new SettingPath containing the subsequence
     */
    public SettingPath sub(int fromIndex, int toIndex) {
        // Indices follow List.subList, so out-of-range values throw IndexOutOfBoundsException.
        return new SettingPath(new ArrayList<>(segments.subList(fromIndex, toIndex)));
    }

    /**
     * Checks if this path starts with the given prefix path.
     *
     * @param other the prefix path to check
     * @return true if this path starts with the other path
     */
    public boolean startsWith(SettingPath other) {
        if (other == null) {
            return false;
        }
        // Segments are compared whole, so "global.feed" is not a prefix of "global.feedback", and
        // every path starts with itself.
        if (other.segments.size() > segments.size()) {
            return false;
        }
        for (int i = 0; i < other.segments.size(); i++) {
            if (!segments.get(i).equals(other.segments.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the namespace identifier if this path has at least two segments.
     *
     * @return optional containing the first segment, or empty if path has fewer than 2 segments
     */
    public Optional<String> namespaceId(){
        // "global.feedback" gives "global", and "sql.core.sqlformat" gives "sql". A bare
        // "feedback" gives empty, which callers in SettingsImpl treat as "global".
        return segments.isEmpty() || segments.size() < 2 ? Optional.empty() : Optional.of(segments.get(0));
    }

    /**
     * Compares this path with another for equality based on full path string.
     *
     * @param o the object to compare
     * @return true if both paths have the same full path string
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SettingPath that = (SettingPath) o;
        // Segments cannot contain the separator, so equal full strings imply equal segment lists.
        return Objects.equals(fullPath, that.fullPath);
    }

    /**
     * Returns the hash code based on the full path string.
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(fullPath);
    }

    /**
     * Returns the full path as a string.
     *
     * @return full path (e.g., "global.feedback")
     */
    @Override
    public String toString() {
        return fullPath;
    }

    /**
     * Returns the path segment separator.
     *
     * @return the separator string
     */
    public static String separator(){
        return SEPARATOR;
    }

    /**
     * Validates that a string segment meets identifier requirements.
     * <p>
     * Valid segments start with a letter and contain only letters, digits, underscores, or hyphens.
     * </p>
     *
     * @param s the segment to validate
     * @return true if the segment is null or invalid
     */
    private static boolean isNotValid(String s){
        return s == null || !VALID_SEGMENT_PATTERN.matcher(s).matches();
    }
}
