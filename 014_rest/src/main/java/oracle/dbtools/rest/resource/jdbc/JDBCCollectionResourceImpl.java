/*
 * Writes a JDBC result set as a JSON collection: an object with an optional "metadata" column
 * array, an "items" array, then hasMore, limit and offset when paging, count and optional links.
 * The servlet entry points set the JSON content type, pick the API description and locale, and
 * hand off to the core generate, which runs inside a tracing span. FieldMetadata decides which
 * columns are hidden and which identify an item, and ResourceHyperlinks builds self links from it.
 * PaginationState says which rows belong to the page, and the nested Builder gathers settings for
 * a new instance.
 */
package oracle.dbtools.rest.resource.jdbc;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

class JDBCCollectionResourceImpl extends JDBCResourceImpl implements JDBCCollectionResource {

	JDBCCollectionResourceImpl(Dependencies deps, boolean editable, boolean hasMetadata, boolean includeKeyFields,
			Set<String> ignoreFields, Set<String> keyFields, long pageSize, ItemFilter itemFilter, boolean includeLinks,
			String parent, boolean createHyperLinks, boolean includeResultSetMetaData, String describedBy,
			String resourceBundle, boolean mapItemToRootObject, boolean numberAsString) {
		super(editable, hasMetadata, includeKeyFields, keyFields, ignoreFields, itemFilter, includeLinks, parent,
				resourceBundle, mapItemToRootObject);
		this.deps = deps;
		this.pageSize = pageSize;
		this.createHyperLinks = createHyperLinks;
		this.includeResultSetMetaData = includeResultSetMetaData;
		this.describedBy = describedBy;
		this.numberAsString = numberAsString;
	}

	public String describedBy() {
		return describedBy;
	}

	@Override
	public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet results)
			throws IOException {
		generate(request, response, results, PaginationState.NOT_PAGINATED);
	}

	@Override
	public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs, PaginationState state)
			throws IOException {
		UriRequest uri = UriRequest.uriRequest(request);
		response.setContentType(ContentTypes.JSON.mediaType());
		Appendable out = response.getWriter();
		APIDescription apiDescription = apiDescription(request);
		Locale locale = Localization.choose(request).locale();
		generate(uri, out, state, rs, apiDescription, locale);
	}

	/**
	 * Entry point without a request: no API description is passed and the JVM default locale picks
	 * the resource bundle.
	 */
	void generate(UriRequest uri, Appendable out, PaginationState state, ResultSet rs) {
		generate(uri, out, state, rs, null, Locale.getDefault());
	}

	void generate(UriRequest uri, Appendable out, PaginationState state, ResultSet rs, APIDescription apiDescription,
			Locale locale) {
		// Any throwable, including the converted SQL error, is recorded on the span and rethrown,
		// and the span is ended in every case.
		Span span = OrdsTracer.tracer().spanBuilder("gen-result").startSpan();
		try (Scope scope = span.makeCurrent()) {
			try {
				// Field metadata is computed once per result set, because both the hyperlinks and
				// each item's column read depend on its key and ignored sets.
				FieldMetadata fields = fieldMetadata(rs);
				ResourceHyperlinks hyperlinks = new ResourceHyperlinks(uri, deps.ids, fields, apiDescription,
						describedBy());
				JSONWriter json = deps.json.jsonWriter(out);
				final ItemFilter itemFilter = itemFilter();
				boolean includeLinks = includeLinks();
				json.startObject();
				if (includeResultSetMetaData) {
					resultSetMetaData(json,rs);
				}
				json.propertyName("items");
					json.startArray();
					JSONItemWriter writer = new JSONItemWriter(this.deps, uri, json, resourceBundle(locale));
					// Position starts at the page offset so that state.showItem can test each row
					// against the page range.
					long position = state.offset();
					long count = 0;
					boolean hasMore = false;
					String self;
					// Rows are read until the result set runs out or the state reports it is
					// finished. A row that showItem rejects is not written and only marks that
					// more data exists.
					while (rs.next() && !state.finished()) {
						boolean isItem = state.showItem(position);
						if (isItem) {
							// Ignored columns, including the marker columns and any hidden key
							// columns, are left out of the item map.
							Map<String, Object> item = deps.resultSets.columns(rs, fields.ignored(),numberAsString);
							// Only written items advance count and position; a row dropped by the
							// item filter leaves position where it was, so the next row is tested
							// at the same position.
							if (itemFilter == null || !itemFilter.ignore(item)) {
								HyperlinkSet.Builder links = Hyperlinks.setBuilder();
								// The self link is added only when the hyperlinks helper returns
								// one for this row.
								self = hyperlinks.itemSelfLink(rs);
								if (self != null) {
									links.add("self", self);
								}
								writer.writeItem(item, links.build(), JSONItemWriter.Options.builder()
										.itemFilter(itemFilter)
										.createHyperLinks(createHyperLinks)
										.mapItemToRootObject(mapItemToRootObject())
										.build());
								count++;
								position++;
							}
						}
						else {
							hasMore = true;
						}
					}
					json.endArray();
					json.propertyName("hasMore");
					json.value(hasMore);
					long limit = state.limit();
					// Limit and offset appear only when paging has a positive limit, and the
					// reported limit is one less than the state's, so a state limit of 26 is
					// written as 25.
					if (limit > 0) {
						json.propertyName("limit");
						json.value(state.limit() - 1);
						json.propertyName("offset");
						json.value(state.offset());
					}
					json.propertyName("count");
					json.value(count);
					self = hyperlinks.self();
					// The edit link is the collection's own self link, shown only when the
					// resource is editable; describedby appears only when metadata is enabled.
					String edit = editable() ? self : null;
					String next = state.next();
					String prev = state.previous();
					String describedBy = hasMetadata() ? hyperlinks.metadata() : null;
					String first = state.first();
					if (includeLinks) {
						writeLinks(json, "self", self, "edit", edit, "describedby", describedBy, "first", first, "next",
							next, "prev", prev);
					}
				json.endObject();
			} catch (SQLException e) {
				// SQL failures are turned into the generator's error type here, so callers see no
				// SQLException.
				throw ResourceGeneratorErrors.getInstance().handle(e);
			}
		} catch (Throwable t1) {
			OrdsTracer.recordSpanError(span, t1);
			throw t1;
		} finally {
			span.end();
		}
	}

	/**
	 * Emits one object per column except the two marker columns, giving the database name, a
	 * unique JSON name, type name, Java class name, precision, scale and nullability.
	 */
	private void resultSetMetaData(JSONWriter json,ResultSet rs) throws SQLException {
		json.propertyName("metadata");
		json.startArray();

		ResultSetMetaData metadata = rs.getMetaData();
		int colCount = metadata.getColumnCount();

		AliasingGenerator ag = AliasingGenerator.ALIASINGGENERATOR;
		Map<String, String> names = new HashMap<>();
		// Keys are column names with null values, so duplicate column names collapse into one
		// entry before aliasing.
		for (int i = 1; i <= colCount; i++) {
			names.put(metadata.getColumnName(i), null);
		}

		// Compute "normal" aliases first...
		ImmutableMap<String, String> name2Alias = ag.generateAliasings(AliasingGenerator.NAME2ALIASING, names);

		JDBCDataTypeFactory dtFactory = JDBCDataTypeFactory.getInstance();
		// The connection is needed to look up vendor data type overrides for each column.
		Connection connection = rs.getStatement().getConnection();
		// Compute unique json aliases...
		String[] jsonAliases = AliasUtil.computeJsonAliases(metadata, name2Alias,
			Set.of("RN___", "CURRENT_SCN___"));
		for (int i = 1; i <= colCount; i++) {
			// The marker columns are skipped here just as AliasUtil skipped them, so their null
			// slots in jsonAliases are never read. For two other columns both aliased "id", the
			// names written are "id" and "id_1".
			if (!metadata.getColumnName(i).equals("RN___") && !metadata.getColumnName(i).equals("CURRENT_SCN___")) {
				String jsonName = jsonAliases[i - 1];
				String columnClassName = columnClassName(dtFactory, connection, metadata, i);
				json.startObject();
				json.property("columnName", metadata.getColumnName(i));
				json.property("jsonColumnName", jsonName);
				json.property("columnTypeName", metadata.getColumnTypeName(i));
				json.property("columnClassName", columnClassName);
				json.propertyName("precision");
				json.value(metadata.getPrecision(i));
				json.propertyName("scale");
				json.value(metadata.getScale(i));
				json.propertyName("isNullable");
				json.value(metadata.isNullable(i));
				json.endObject();
			}
		}

		json.endArray();
	}

	/**
	 * Prefers the implementation class name from a data type override and falls back to the JDBC
	 * driver's column class name when there is no override or it names no class.
	 */
	private String columnClassName(JDBCDataTypeFactory dtFactory, Connection connection, ResultSetMetaData metadata,
			int i) throws SQLException {
		oracle.dbtools.raptor.datatypes.DataType dataType = dtFactory.getDataTypeOverride(connection, metadata, i);
		String columnClassName = null;
		if (dataType != null && dataType.getTypeMetadata().get_impl_class_name() != null) {
			columnClassName = dataType.getTypeMetadata().get_impl_class_name();
		} else {
			columnClassName = metadata.getColumnClassName(i);
		}
		return columnClassName;
	}

	@Override
	public JDBCCollectionResourceImpl.Builder modify() {
		return new JDBCCollectionResourceImpl.Builder(deps, this);
	}

	/**
	 * Item-offset paging is used only when pageSize is positive; zero or the builder's default of
	 * -1 gives an unpaginated state.
	 */
	@Override
	public PaginationState startPagination(HttpServletRequest request) {
		PaginationStrategy pagination = PaginationStrategy.NOT_PAGINATED;
		if (pageSize > 0) {
			pagination = PaginationStrategy.ITEM_OFFSET;
		}
		return this.deps.pagination.startPagination(request, new PaginationMetadataImpl(pageSize, pagination));
	}

	/**
	 * Expects rel and href values in alternating order, so the array must have even length; a pair
	 * is skipped when either value is null.
	 */
	private void writeLinks(JSONWriter json, String... linkPairs) {
		json.propertyName("links");
		json.startArray();
		for (int i = 0; i < linkPairs.length; i++) {
			String rel = linkPairs[i];
			i++;
			String href = linkPairs[i];
			if (rel != null && href != null) {
				json.startObject();
				json.property("rel", rel);
				json.property("href", href);
				json.endObject();
			}
		}
		json.endArray();
	}

	/**
	 * Shared services: ids for links, the JSON writer factory, result set column reading and
	 * pagination.
	 */
	private final Dependencies deps;
	private final String describedBy;
	private final long pageSize;
	private final boolean createHyperLinks;
	private final boolean includeResultSetMetaData;
	private final boolean numberAsString;

	/**
	 * Collects settings for a collection resource; field and key names added across calls
	 * accumulate rather than replace earlier ones.
	 */
	static class Builder implements JDBCCollectionResource.Builder {


		// Create resource builder with default values.
		//
		Builder(Dependencies deps) {
			this.deps = deps;
		}
		
		// Create resource builder with values from an existing collection resource.
		//
		Builder(Dependencies deps, JDBCCollectionResource existing) {
			// Copies editable, metadata, ignored and key fields, key inclusion, describedBy,
			// resource bundle and root-object mapping from the existing resource. Page size, item
			// filter, link flags, parent, metadata output and numberAsString keep this builder's
			// defaults.
			this(deps);
			JDBCCollectionResourceImpl impl = (JDBCCollectionResourceImpl)existing;
			this.editable = impl.editable();
			this.hasMetadata = impl.hasMetadata();
			this.ignoreFields.add(impl.ignoreFields());
			this.includeKeyFields = impl.includeKeyFields();
			this.keyFields.add(impl.keyFields());
			this.describedBy = impl.describedBy();
			this.resourceBundle = impl.resourceBundle();
			this.mapItemToRootObject=impl.mapItemToRootObject();
		}
	
		@Override
		public JDBCCollectionResource build() {
			// Ignored and key sets are built into immutable sets at this point, so later builder
			// calls do not change a resource already built.
			return new JDBCCollectionResourceImpl(this.deps, editable, hasMetadata, includeKeyFields, ignoreFields.build(), keyFields.build(),
					pageSize, itemFilter, includeLinks, parent, createHyperLinks, includeResultSetMetaData, describedBy,
					resourceBundle,mapItemToRootObject, numberAsString);
		}

		@Override
		public Builder describedBy(String describedBy) {
			this.describedBy = describedBy;
			return this;
		}

		@Override
		public Builder editable(boolean editable) {
			this.editable = editable;
			return this;
		}

		@Override
		public Builder hasMetadata(boolean hasMetadata) {
			this.hasMetadata = hasMetadata;
			return this;
		}

		@Override
		public Builder ignoreFields(Iterable<String> fields) {
			// Adds to the names already collected; there is no way here to remove one.
			this.ignoreFields.add(fields);
			return this;
		}

		@Override
		public Builder ignoreFields(String... fields) {
			return this.ignoreFields(Iterables.iterable(fields));
		}

		@Override
		public Builder includeKeyFields(boolean includeKeyFields) {
			this.includeKeyFields = includeKeyFields;
			return this;
		}

		@Override
		public Builder itemFilter(ItemFilter itemFilter) {
			this.itemFilter = itemFilter;
			return this;
		}

		@Override
		public Builder keyFields(Iterable<String> fields) {
			this.keyFields.add(fields);
			return this;
		}

		@Override
		public Builder keyFields(String... fields) {
			return this.keyFields(Iterables.iterable(fields));
		}

		@Override
		public Builder pageSize(long pageSize) {
			this.pageSize = pageSize;
			return this;
		}

		@Override
		public Builder parent(String path) {
			this.parent = path;
			return this;
		}

		@Override
		public Builder resourceBundle(String resourceBundle) {
			this.resourceBundle = resourceBundle;
			return this;
		}
		@Override
		public Builder includeLinks(boolean includeLinks) {
			this.includeLinks = includeLinks;
			return this;
		}

		@Override
		public Builder createHyperLinks(boolean createHyperLinks) {
			this.createHyperLinks = createHyperLinks;
			return this;
		}

		@Override
		public Builder includeResultSetMetadata(boolean includeResultSetMetadata) {
			this.includeResultSetMetaData = includeResultSetMetadata;
			return this;
		}

		@Override
		public Builder mapItemToRootObject(boolean mapItemToRootObject) {
			this.mapItemToRootObject=mapItemToRootObject;
			return this;
		}

		@Override
		public Builder numberAsString(boolean numberAsString) {
			this.numberAsString = numberAsString;
			return this;

		}

		@Override
		public String toString() {
			// Shows only the class name with empty brackets and no field values.
			StringBuilder builder = new StringBuilder();
			builder.append("JDBCCollectionResourceImpl [");
			builder.append("]");
			return builder.toString();
		}

		private final Dependencies deps;

		/**
		 * Defaults make a resource that is editable, advertises metadata, includes key fields and
		 * writes links and hyperlinks.
		 */
		private boolean editable = true;
		private boolean hasMetadata = true;
		private final ImmutableSet.Builder<String> ignoreFields = Immutables.sets().builder();
		private boolean includeKeyFields = true;
		private boolean includeLinks = true;
		private boolean createHyperLinks = true;
		private ItemFilter itemFilter;
		private final ImmutableSet.Builder<String> keyFields = Immutables.sets().builder();
		/**
		 * -1 means no paging unless a positive size is set.
		 */
		private long pageSize = -1;
		private String parent;
		private String resourceBundle;
		private boolean mapItemToRootObject;
		/**
		 * Column metadata output and numbers written as strings are both off unless requested.
		 */
		private boolean includeResultSetMetaData = false;
		private boolean numberAsString = false;
		private String describedBy;
	}

}
