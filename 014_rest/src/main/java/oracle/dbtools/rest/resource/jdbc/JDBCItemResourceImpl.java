/*
 * Turns the first row of a result set into one JSON object. generate reads the column metadata,
 * moves to the row, builds the row's links, and passes the columns and links to JSONItemWriter on
 * the response's writer. The Builder gathers settings, and build() turns its field sets into
 * immutable sets for a new resource. The shared Dependencies supply the identifiers, the JSON
 * writer factory and the column access. Any SQLException is rethrown as the error
 * ResourceGeneratorErrors maps it to.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

/**
 * Writes the first row as a JSON object with its links: self (the row's URL), and for an editable
 * resource edit and collection.
 */
class JDBCItemResourceImpl extends JDBCResourceImpl implements JDBCItemResource {
    private final Dependencies deps;

    JDBCItemResourceImpl(Dependencies deps, boolean editable, boolean hasMetadata, boolean includeKeyFields,
            Set<String> ignoreFields, Set<String> keyFields, String resourceBundle, boolean mapItemToRootObject) {
        // An item has no item filter and no parent path, and it passes true for includeLinks. The
        // base constructor takes keyFields before ignoreFields, which is the reverse of this
        // constructor's order.
        super(editable, hasMetadata, includeKeyFields, keyFields, ignoreFields, null, true, null, resourceBundle,
                mapItemToRootObject);
        this.deps = deps;
    }

    @Override
    public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {
        UriRequest uri = UriRequest.uriRequest(request);
        try {
            // Read before next(), so an empty result set still yields metadata before it ends in
            // NotFoundException.
            FieldMetadata fields = fieldMetadata(rs);
            if (!rs.next()) {
                throw new NotFoundException();
            }
            // When itemSelfLink returns null, both self and edit fall back to hyperlinks.self().
            ResourceHyperlinks hyperlinks = new ResourceHyperlinks(uri, deps.ids, fields, null, null);
            String self = hyperlinks.itemSelfLink(rs);
            HyperlinkSet.Builder links = Hyperlinks.setBuilder().add("self", self != null ? self : hyperlinks.self());
            // Only an editable resource gets the edit link, which points at the same URL as self,
            // plus a collection link.
            if (editable()) {
                links.add("edit", self != null ? self : hyperlinks.self()).add("collection", hyperlinks.collection());
            }
            // Set before response.getWriter() is called below, because the servlet API fixes the
            // response's character encoding once the writer is taken.
            response.setContentType(ContentTypes.JSON.mediaType());
            // The bundle follows the locale Localization picks for the request, and it is null
            // when none is configured or none is found. The written columns leave out the fields
            // that FieldMetadata marks ignored.
            new JSONItemWriter(deps, uri, deps.json.jsonWriter(response.getWriter()),
                    resourceBundle(Localization.choose(request).locale())).writeItem(
                            deps.resultSets.columns(rs, fields.ignored(), false), links.build(),
                            JSONItemWriter.Options.builder().mapItemToRootObject(mapItemToRootObject()).build());
        } catch (SQLException e) {
            // handle returns the exception to throw, so this line always ends the method with an
            // exception.
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }

    /**
     * Each setter overwrites its value, except that ignoreFields and keyFields add to the fields
     * given by earlier calls.
     */
    static class Builder implements JDBCItemResource.Builder {
        private final Dependencies deps;
        private boolean editable;
        private boolean hasMetadata;
        private final ImmutableSet.Builder<String> ignoreFields = Immutables.sets().builder();
        /**
         * Key fields are included unless this is turned off. The other flags default to false and
         * resourceBundle defaults to null.
         */
        private boolean includeKeyFields = true;
        private final ImmutableSet.Builder<String> keyFields = Immutables.sets().builder();
        private String resourceBundle;
        private boolean mapItemToRootObject;

        Builder(Dependencies deps) {
            this.deps = deps;
        }

        @Override
        public JDBCItemResource build() {
            return new JDBCItemResourceImpl(deps, editable, hasMetadata, includeKeyFields, ignoreFields.build(),
                    keyFields.build(), resourceBundle, mapItemToRootObject);
        }

        @Override
        public Builder editable(boolean editable) {
            this.editable = editable;
            return this;
        }

        @Override
        public Builder resourceBundle(String resourceBundle) {
            this.resourceBundle = resourceBundle;
            return this;
        }

        @Override
        public Builder hasMetadata(boolean hasMetadata) {
            this.hasMetadata = hasMetadata;
            return this;
        }

        @Override
        public Builder ignoreFields(Iterable<String> fields) {
            this.ignoreFields.add(fields);
            return this;
        }

        @Override
        public Builder includeKeyFields(boolean includeKeyFields) {
            this.includeKeyFields = includeKeyFields;
            return this;
        }

        @Override
        public Builder keyFields(Iterable<String> fields) {
            this.keyFields.add(fields);
            return this;
        }

        @Override
        public Builder mapItemToRootObject(boolean mapItemToRootObject) {
            this.mapItemToRootObject = mapItemToRootObject;
            return this;
        }
    }
}
