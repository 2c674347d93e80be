// Stand-in for UCP's oracle.ucp.UniversalConnectionPool: only the life cycle state is asked for.
package oracle.ucp;

public interface UniversalConnectionPool {
    UniversalConnectionPoolLifeCycleState getLifeCycleState();
}
