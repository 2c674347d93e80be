package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Set;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.RESTfulServicesMessages;

/**
 * Turns the database's errors into the responses of a resource: values that do not fit the table
 * (a data or constraint error) are the request's fault, a 400; any other is the server's, a 500.
 */
@Provides
public class ResourceGeneratorErrors {
    private static final ResourceGeneratorErrors INSTANCE = new ResourceGeneratorErrors();
    /** ORA- codes of values that do not fit: unique key, null, invalid number, too large, parent key, dates */
    private static final Set<Integer> VALUE_ERRORS = Set.of(1, 1400, 1407, 1722, 12899, 2290, 2291, 2292, 1438, 1830,
            1840, 1841, 1843, 1847, 1858, 1861);

    public static ResourceGeneratorErrors getInstance() {
        return INSTANCE;
    }

    /**
     * @return the exception to throw for the error
     */
    public RuntimeException handle(SQLException e) {
        // A null state becomes "" so the prefix tests below are false instead of throwing.
        String state = e.getSQLState() == null ? "" : e.getSQLState();
        // SQL states of class 22 are data exceptions and class 23 integrity violations;
        // getErrorCode gives the ORA number, e.g. 1400 for ORA-01400. Any one test makes a 400.
        if (e instanceof SQLDataException || e instanceof SQLIntegrityConstraintViolationException
                || state.startsWith("22") || state.startsWith("23") || VALUE_ERRORS.contains(e.getErrorCode())) {
            // Only the message's first line is reported, under body; an empty message gives "".
            return new BadRequestException(new Reason[] {
                    Reason.reason("body", RESTfulServicesMessages.from("INVALID_VALUES", e.getMessage().lines().findFirst().orElse("")))});
        }
        // Every other database error keeps its message and cause.
        return new IllegalStateException(e.getMessage(), e);
    }
}
