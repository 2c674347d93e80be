package oracle.dbtools.rest.resource.generator.error;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Turns what fails while a resource is generated into the exception the server answers with:
 * request errors (400, 404) as they are, database errors as {@link ResourceGeneratorErrors} says,
 * any other as a server error.
 */
@Provides
public class AutoRestGeneratorErrors {
    private static final AutoRestGeneratorErrors INSTANCE = new AutoRestGeneratorErrors();

    public static AutoRestGeneratorErrors getInstance() {
        return INSTANCE;
    }

    /**
     * @return the exception to throw for the failure
     */
    public RuntimeException handle(Throwable t) {
        // Runtime exceptions, among them the 400 and 404 request errors, are returned unchanged.
        if (t instanceof RuntimeException e) {
            return e;
        } else if (t instanceof SQLException e) {
            return ResourceGeneratorErrors.getInstance().handle(e);
        } else if (t instanceof IOException e) {
            return new UncheckedIOException(e);
        } else if (t instanceof Error e) {
            // Errors are rethrown here rather than returned, so the caller's throw is never
            // reached for them.
            throw e;
        }
        // Any other checked exception keeps its message and cause.
        return new IllegalStateException(t.getMessage(), t);
    }
}
