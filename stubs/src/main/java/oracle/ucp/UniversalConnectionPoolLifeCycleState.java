// Stand-in for UCP's oracle.ucp.UniversalConnectionPoolLifeCycleState.
package oracle.ucp;

public enum UniversalConnectionPoolLifeCycleState {
    LIFE_CYCLE_RUNNING, LIFE_CYCLE_STARTING, LIFE_CYCLE_STOPPED
}
