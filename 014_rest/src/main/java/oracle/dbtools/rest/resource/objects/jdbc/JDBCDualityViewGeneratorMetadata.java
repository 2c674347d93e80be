package oracle.dbtools.rest.resource.objects.jdbc;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * The metadata of a JSON-relational duality view served over HTTP; none is served yet.
 */
public abstract class JDBCDualityViewGeneratorMetadata extends ResourceGeneratorMetadata {
    /**
     * Built from the general resource builder, not the JDBC one.
     */
    protected JDBCDualityViewGeneratorMetadata(Builder<?> builder) {
        super(builder);
    }
}
