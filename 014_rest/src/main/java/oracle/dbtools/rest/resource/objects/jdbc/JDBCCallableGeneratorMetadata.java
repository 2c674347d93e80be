package oracle.dbtools.rest.resource.objects.jdbc;

/**
 * The metadata of a PL/SQL procedure or function served over HTTP; none is served yet.
 */
public abstract class JDBCCallableGeneratorMetadata extends JDBCObjectGeneratorMetadata {
    /**
     * Built by subclasses from the object builder, generator included.
     */
    protected JDBCCallableGeneratorMetadata(Builder<?> builder) {
        super(builder);
    }
}
