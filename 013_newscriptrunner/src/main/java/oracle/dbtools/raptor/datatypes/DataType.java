package oracle.dbtools.raptor.datatypes;

/**
 * A database data type as the tools know it.
 */
public interface DataType {
    TypeMetadata getTypeMetadata();

    /**
     * Details of a type; only its implementing Java class is exposed.
     */
    interface TypeMetadata {
        /** The Java class of the type's values, or null */
        String get_impl_class_name();
    }
}
