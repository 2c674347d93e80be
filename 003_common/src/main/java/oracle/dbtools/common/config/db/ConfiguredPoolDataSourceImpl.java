package oracle.dbtools.common.config.db;

import java.util.Optional;

import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.ucp.jdbc.PoolDataSource;

public class ConfiguredPoolDataSourceImpl extends PoolDataSourceThunk implements ConfiguredPoolDataSource {

    private final DatabasePoolConfiguration conf;
	
	private final ServiceCredentials credentials;
	private final OCIConnectionFactory ociConnectionFactory;
    private final ConnectionDescriptor descriptor;

    private final transient UniversalConnectionPool ucp;
 
    /**
     * Copy constructor: the new object shares every field with the delegate, including the same
     * pool instance, so it does not create another pool.
     */
    protected ConfiguredPoolDataSourceImpl(final ConfiguredPoolDataSourceImpl delegate) {
    	super(delegate);   	
    	this.credentials = delegate.credentials;
        this.descriptor = delegate.descriptor;
        this.conf =  delegate.conf;
        this.ociConnectionFactory =  delegate.ociConnectionFactory;
        this.ucp = delegate.ucp;
    }

	/**
	 * The constructor arguments and the objects in alsoClose go to the superclass, which handles
	 * them on close.
	 */
	ConfiguredPoolDataSourceImpl(Log log, DatabasePoolConfiguration conf, ServiceCredentials credentials, OCIConnectionFactory ociConnectionFactory, ConnectionDescriptor descriptor, PoolDataSource delegate, UniversalConnectionPool ucp, Object ...alsoClose) {
		super(log,delegate,alsoClose); 
		this.credentials = credentials; 
		this.descriptor = descriptor; 
		this.conf = conf;
		this.ociConnectionFactory = ociConnectionFactory;
		this.ucp = ucp;
	}
	
    @Override
    public DatabasePoolConfiguration conf(){
		return conf;
	}
    
    @Override
	public ServiceCredentials credentials() {
		return credentials;
	}
	
	@Override
	public ConnectionDescriptor descriptor(){
		return descriptor;
	}
	
	@Override
	public Optional<OCIConnectionFactory> ociConnectionFactory(){
		// The factory may be null at construction, so it is wrapped here instead of being
		// rejected.
		return Optional.ofNullable(ociConnectionFactory);
	}

	@Override
	public boolean isValid() {
		// The state is read once so both comparisons test the same value; a pool that is stopping
		// or stopped counts as invalid.
		UniversalConnectionPoolLifeCycleState lifeCycleState = ucp.getLifeCycleState();
		boolean isValid = 
		   UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING.equals(lifeCycleState)||
		   UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STARTING.equals(lifeCycleState);
		return  isValid;
	}
	
	/**
	 * Prints the configuration, which relies on its own toString to mask secrets.
	 */
	@Override
	public String toString() {
		return conf.toString();
	}

	@Override
	public UniversalConnectionPool universalConnectionPool() {
		return ucp;
	}

}
