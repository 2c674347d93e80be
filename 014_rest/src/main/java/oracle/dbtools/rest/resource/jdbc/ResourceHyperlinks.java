package oracle.dbtools.rest.resource.jdbc;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.rest.resource.ResourceIdentifiersProvider;

/**
 * The links of a resource and of its rows.
 */
final class ResourceHyperlinks {
    private final UriRequest uri;
    private final ResourceIdentifiersProvider ids;
    private final FieldMetadata fields;
    private final String describedBy;

    ResourceHyperlinks(UriRequest uri, ResourceIdentifiersProvider ids, FieldMetadata fields, APIDescription api,
            String describedBy) {
        this.uri = uri;
        this.ids = ids;
        this.fields = fields;
        this.describedBy = describedBy;
    }

    /**
     * @return the URL of the row, below the collection's; null when the rows have no key
     */
    String itemSelfLink(ResultSet rs) throws SQLException {
        if (!fields.hasKeys()) {
            return null;
        }
        List<Object> values = new ArrayList<>();
        for (String key : fields.keys()) {
            values.add(rs.getObject(key));
        }
        for (int index : fields.keyIndices()) {
            values.add(rs.getObject(index));
        }
        return collection() + ids.identifier(values);
    }

    /** The URL of the request, without its query */
    String self() {
        URI base = uri.getContextPathURI();
        String path = base.getPath() + (uri.getPathInfo() == null ? "" : uri.getPathInfo());
        try {
            return new URI(base.getScheme(), base.getAuthority(), path, null, null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The URL of the collection the request's resource is in: the request's up to its last slash */
    String collection() {
        String self = self();
        return self.substring(0, self.lastIndexOf('/') + 1);
    }

    /** The URL of the resource's description, or null */
    String metadata() {
        return describedBy;
    }
}
