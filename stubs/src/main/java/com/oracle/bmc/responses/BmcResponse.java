// Stand-in for the cloud SDK's base of the responses.
package com.oracle.bmc.responses;

public abstract class BmcResponse {
}
