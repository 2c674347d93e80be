package oracle.dbtools.raptor.newscriptrunner.util.container;

/**
 * Makes the service of one type for a script runner context. Implementations are registered for
 * {@link java.util.ServiceLoader}.
 */
public interface ProviderFactory<T> {
    /**
     * getService compares this with the requested class by identity, so it must be exactly that
     * class.
     */
    Class<T> getType();

    Role getRole();

    T create(CreateContext context);

    /** SERVICE: one instance per context. */
    enum Role {
        SERVICE
    }

    /** What a factory is created for: the script runner context. */
    interface CreateContext {
    }
}
