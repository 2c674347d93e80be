/*
 * Abstract base for generators that run a query built from resource metadata and render the rows
 * as a JSON collection or a single item. service first turns XML script content into derived
 * metadata, then opens the query through the shared JDBCResources. It takes the collection or item
 * path from the ResourceType fixed at construction. collectionResource and itemResource turn
 * metadata settings into resource builders, adding JDBC-specific settings and duality-view root
 * mapping when the metadata has those types; subclasses can call them directly. Failures during
 * querying and rendering go to AutoRestGeneratorErrors, and the exception it returns is thrown.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.XMLResourceUtility;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCItemResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCDualityViewGeneratorMetadata;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.XMLDocumentProvider;

public abstract class JSONResourceGeneratorBase implements ResourceGenerator {
	/**
	 * Protected so that subclasses can open their own queries with other bind sources.
	 */
	protected final JDBCResources jdbc;
	private final JDBCCollectionResources resources;
	private final Pagination pagination;
	private final ResourceType resourceType;
	private final SQLDependencies sqlDeps;
	private final XMLDocumentProvider xmlDocumentProvider;

	protected JSONResourceGeneratorBase(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
			ResourceType resourceType, SQLDependencies sqlDeps, XMLDocumentProvider xmlDocumentProvider) {
		this.jdbc = jdbc;
		this.resources = resources;
		this.pagination = pagination;
		this.resourceType = resourceType;
		this.sqlDeps = sqlDeps;
		this.xmlDocumentProvider = xmlDocumentProvider;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		ResourceGeneratorMetadata specificMetadata = metadata;
		// XML content is resolved first, so the query and the resource builders below see the
		// metadata derived from the script, not the original.
		if (specificMetadata.content().contentKind() == ResourceHandlerContent.ContentKind.XML) {
			specificMetadata = XMLResourceUtility.createMetadataFromScriptXML(specificMetadata, sqlDeps, request,
					xmlDocumentProvider);
		}
		try {
			try (BindableQuery stmt = jdbc.query(specificMetadata, request)) {
				// Types other than COLLECTION and ITEM fall through: the statement is opened and
				// closed without being executed, and nothing is written.
				switch (resourceType) {
				case COLLECTION:
					// Pagination state is read from the request before the query runs, so the
					// collection renderer receives this page's state along with the rows.
					PaginationState state = pagination.startPagination(request, specificMetadata.pagination());
					try (ResultSet rs = stmt.executeQuery()) {
						collectionResource(specificMetadata).generate(request, response, rs, state);
					}
					break;
				case ITEM:
					try (ResultSet rs = stmt.executeQuery()) {
						itemResource(specificMetadata).generate(request, response, rs);
					}
					break;
				default:
					break;
				}
			}
		} catch (Throwable t) {
			// Catches Throwable, including ServletException and IOException from rendering, and
			// lets the error handler decide what is thrown.
			throw AutoRestGeneratorErrors.getInstance().handle(t);
		}
	}

	protected JDBCCollectionResource collectionResource(ResourceGeneratorMetadata metadata) {
		JDBCCollectionResource.Builder collection = resources.collection();
		collection.editable(metadata.editable())
				.pageSize(metadata.pagination().limit())
				.describedBy(metadata.describedBy())
				.resourceBundle(metadata.resourceBundle());
		// Plain base metadata leaves the JDBC settings at the builder's defaults.
		if (metadata instanceof JDBCResourceGeneratorMetadata jdbcMetadata) {
			collection.hasMetadata(jdbcMetadata.hasMetadata());
			collection.ignoreFields(jdbcMetadata.ignoredFields());
			collection.includeKeyFields(jdbcMetadata.includeKeyFields());
			collection.keyFields(jdbcMetadata.keyFields());
		}

		// Duality-view metadata also maps each item to the root object; this check is separate
		// from the one above, so both can apply.
		if (metadata instanceof JDBCDualityViewGeneratorMetadata)
			collection.mapItemToRootObject(true);

		return collection.build();
	}

	protected JDBCItemResource itemResource(ResourceGeneratorMetadata metadata) {
		JDBCItemResource.Builder item = resources.item();
		item.editable(metadata.editable());
		item.resourceBundle(metadata.resourceBundle());
		if (metadata instanceof JDBCResourceGeneratorMetadata jdbcMetadata) {
			item.hasMetadata(jdbcMetadata.hasMetadata());
			item.ignoreFields(jdbcMetadata.ignoredFields());
			item.includeKeyFields(jdbcMetadata.includeKeyFields());
			item.keyFields(jdbcMetadata.keyFields());
		}
		// Items follow the same JDBC and duality-view rules as collections but set no page size or
		// describedBy.
		if (metadata instanceof JDBCDualityViewGeneratorMetadata)
			item.mapItemToRootObject(true);

		return item.build();
	}
}
