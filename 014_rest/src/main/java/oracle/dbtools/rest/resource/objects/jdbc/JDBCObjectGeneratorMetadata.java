package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Objects;

import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.object.ObjectStatementGenerator;

/**
 * The metadata of a database object served over HTTP, with the generator of its statements.
 */
public abstract class JDBCObjectGeneratorMetadata extends JDBCResourceGeneratorMetadata {

    /**
     * T is the concrete builder, so chained setters keep returning the subclass's type.
     */
    public abstract static class Builder<T extends Builder<T>> extends JDBCResourceGeneratorMetadata.Builder<T> {
        private ObjectStatementGenerator objectStatementGenerator;

        protected Builder() {
        }

        /**
         * Copies the generator too, so a modified copy keeps it.
         */
        protected Builder(JDBCObjectGeneratorMetadata metadata) {
            super(metadata);
            this.objectStatementGenerator = metadata.objectStatementGenerator;
        }

        @Override
        public abstract JDBCObjectGeneratorMetadata build();

        @SuppressWarnings("unchecked")
        public T objectStatementGenerator(ObjectStatementGenerator objectStatementGenerator) {
            this.objectStatementGenerator = objectStatementGenerator;
            // The cast holds only when T is the builder's own class.
            return (T) this;
        }
    }

    private final ObjectStatementGenerator objectStatementGenerator;

    protected JDBCObjectGeneratorMetadata(Builder<?> builder) {
        super(builder);
        this.objectStatementGenerator = builder.objectStatementGenerator;
    }

    /** The generator of the object's statements in its database's dialect */
    public ObjectStatementGenerator objectStatementGenerator() {
        return objectStatementGenerator;
    }

    @Override
    public abstract Builder<?> modify();

    @Override
    public boolean equals(Object obj) {
        // The cast needs super.equals to be true only for objects of this class.
        return super.equals(obj)
                && Objects.equals(objectStatementGenerator, ((JDBCObjectGeneratorMetadata) obj).objectStatementGenerator);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return 31 * super.hashCode() + Objects.hashCode(objectStatementGenerator);
    }
}
