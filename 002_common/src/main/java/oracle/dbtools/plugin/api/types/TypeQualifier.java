package oracle.dbtools.plugin.api.types;

/**
 * Names one kind of value of the type T, such as one kind of database connection.
 */
public interface TypeQualifier<T> {
}
