package oracle.dbtools.http.versioning;

import java.util.Map;
import java.util.Set;

/** A description of one or more APIs */
public interface APIDescriptions {
	/** Return an APIDescription instance given the name */
	public APIDescription api(String name);
	
	/** Return the names of the APIs known to this instance */
	public Set<String> names();
	
	/** Return a map of the base paths to APIs. */
	public Map<String, APIDescription> basePathMap();
}
