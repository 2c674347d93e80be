/*
 * Identifies the tenant a request maps to by host name, by host plus a resource id, or by a full
 * URI. Identifiers compare by value, so they can serve as map keys. modify copies a host-based
 * identity into a RequestMapper, while a URI-based identity leaves the mapper unchanged.
 */
package oracle.dbtools.url.mapping.tenant;

import java.net.URI;
import java.util.Objects;

import oracle.dbtools.url.mapping.RequestMapper;

public abstract class TenantMappingIdentifier {

  protected TenantMappingIdentifier() {}

  @Override
  public abstract boolean equals(Object obj);

  @Override
  public abstract int hashCode();

  public abstract RequestMapper modify(RequestMapper existing);

  @Override
  public abstract String toString();

  public static URI uri(TenantMappingIdentifier id) {
    // Host-based identifiers have no URI, so this yields null for them.
    return (id instanceof URLIdentifier) ? ((URLIdentifier) id).uri : null;
  }

  public static String host(TenantMappingIdentifier id) {
    // This also matches a ResourceIdentifier, because that type extends HostIdentifier, so its
    // host is returned too.
    if (id instanceof HostIdentifier) {
      return ((HostIdentifier) id).host;
    } else {
      return null;
    }
  }

  public static TenantMappingIdentifier ofHost(String host) {
    Objects.requireNonNull(host);
    // Lowercasing makes matching case-insensitive: "Example.COM" and "example.com" give equal
    // identifiers.
    return new HostIdentifier(host.toLowerCase());
  }

  public static TenantMappingIdentifier ofURI(URI uri) {
    Objects.requireNonNull(uri);
    return new URLIdentifier(uri);
  }
  
  public static TenantMappingIdentifier ofResource(String host,String resourceIdentifier) {
	    Objects.requireNonNull(host);
	    // Only the host is null-checked; a null resource id still compares and hashes through
	    // Objects.equals and Objects.hash.
	    return new ResourceIdentifier(host.toLowerCase(),resourceIdentifier);
	  
  }
  public static String resourceId(TenantMappingIdentifier id) {
	    if (id instanceof ResourceIdentifier) {
	      return ((ResourceIdentifier) id).resourceIdentifier;
	    } else {
	      return null;
	    }
	  
  }
  
// logical tenant name
  private static class ResourceIdentifier extends HostIdentifier {
    /**
     * modify and toString are inherited, so only the host is applied to a mapper or printed; the
     * resource id matters only to equality, hashing and resourceId.
     */
    private final String resourceIdentifier; // resource id may be a tenant name, or mapping to a tenant name
    ResourceIdentifier(String host,String resourceId) {
        super(host);
    	this.resourceIdentifier=resourceId;
    
    }

    @Override
    public boolean equals(Object obj) {
      // The cast is reached only after super.equals has confirmed that both objects have the same
      // runtime class.
      return super.equals(obj) && Objects.equals(resourceIdentifier, ((ResourceIdentifier) obj).resourceIdentifier);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), resourceIdentifier);
    }
  }
  
  // Host only defines tenant
  public static class HostIdentifier extends TenantMappingIdentifier {
    private final String host;

    HostIdentifier(String host) {
      super();
      this.host = host;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      // Requiring an exact class match keeps a plain host from equaling a resource identifier with
      // the same host, which keeps equals symmetric.
      if (obj == null || obj.getClass() != getClass()) return false;
      HostIdentifier other = (HostIdentifier) obj;
      return Objects.equals(this.host, other.host);
    }

    @Override
    public int hashCode() {
      return Objects.hash(host);
    }

    @Override
    public RequestMapper modify(RequestMapper existing) {
      return existing.modify().host(host).build();
    }

    @Override
    public String toString() {
      return host;
    }
  }

  // URL defines tenant
  public static class URLIdentifier extends TenantMappingIdentifier {
    private final URI uri;

    URLIdentifier(URI uri) {
      super();
      this.uri = uri;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof URLIdentifier)) return false;
      URLIdentifier other = (URLIdentifier) obj;
      return Objects.equals(this.uri, other.uri);
    }

    @Override
    public int hashCode() {
      return Objects.hash(uri);
    }

    @Override
    public RequestMapper modify(RequestMapper existing) {
      // A URI supplies no host to rewrite, so the existing mapper is returned as is.
      return existing;
    }

    @Override
    public String toString() {
      return uri.toString();
    }

	public URI getUri() {
		return uri;
	}
  }
}
