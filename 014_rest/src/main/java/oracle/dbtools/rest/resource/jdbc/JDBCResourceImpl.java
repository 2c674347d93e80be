package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.versioning.APIDescription;

/**
 * What the JSON writers of result sets share: which columns they write, which are the key, and the
 * links and texts of the items.
 */
abstract class JDBCResourceImpl {
    private final boolean editable;
    private final boolean hasMetadata;
    private final boolean includeKeyFields;
    private final Set<String> keyFields;
    private final Set<String> ignoreFields;
    private final ItemFilter itemFilter;
    private final boolean includeLinks;
    private final String parent;
    private final String resourceBundle;
    private final boolean mapItemToRootObject;

    JDBCResourceImpl(boolean editable, boolean hasMetadata, boolean includeKeyFields, Set<String> keyFields,
            Set<String> ignoreFields, ItemFilter itemFilter, boolean includeLinks, String parent, String resourceBundle,
            boolean mapItemToRootObject) {
        this.editable = editable;
        this.hasMetadata = hasMetadata;
        this.includeKeyFields = includeKeyFields;
        this.keyFields = keyFields;
        this.ignoreFields = ignoreFields;
        this.itemFilter = itemFilter;
        this.includeLinks = includeLinks;
        this.parent = parent;
        this.resourceBundle = resourceBundle;
        this.mapItemToRootObject = mapItemToRootObject;
    }

    boolean editable() {
        return editable;
    }

    boolean hasMetadata() {
        return hasMetadata;
    }

    boolean includeKeyFields() {
        return includeKeyFields;
    }

    Set<String> keyFields() {
        return keyFields;
    }

    Set<String> ignoreFields() {
        return ignoreFields;
    }

    ItemFilter itemFilter() {
        return itemFilter;
    }

    boolean includeLinks() {
        return includeLinks;
    }

    String parent() {
        return parent;
    }

    String resourceBundle() {
        return resourceBundle;
    }

    /**
     * @return the bundle of the resource's texts in the locale, or null when it has none
     */
    ResourceBundle resourceBundle(Locale locale) {
        if (resourceBundle == null) {
            return null;
        }
        try {
            return ResourceBundle.getBundle(resourceBundle, locale);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    boolean mapItemToRootObject() {
        return mapItemToRootObject;
    }

    FieldMetadata fieldMetadata(ResultSet rs) throws SQLException {
        return new FieldMetadata(keyFields, ignoreFields, includeKeyFields, rs);
    }

    /**
     * @return the versioned API the request is to; none of the resources written here is one
     */
    APIDescription apiDescription(HttpServletRequest request) {
        return null;
    }
}
