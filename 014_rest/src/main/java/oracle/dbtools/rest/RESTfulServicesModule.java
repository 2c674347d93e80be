/*
 * Registers the RESTful services feature with the plugin dependency-injection framework by
 * stating, in code, two things: the other modules it declares as required and the concrete classes
 * it contributes. The class keeps no state, and both methods build their results from class
 * literals through static helpers on DependencyInjectionModule, so the imports above are its only
 * inputs. dependencies() names the prerequisite modules. types() hands over the component classes,
 * which cover the OpenAPI and metadata catalog servlets, the web agent hooks, resource generators
 * and dispatchers, JDBC-backed resources, static XML modules, privileges, roles, pagination and
 * user properties.
 */
package oracle.dbtools.rest;

import jakarta.inject.Named;

import oracle.dbtools.apex.PLSQLGatewayModule;
import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.json.JSONModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.query.filtering.FilteringModule;
import oracle.dbtools.rest.metadata.catalog.MetadataCatalogItemsServlet;
import oracle.dbtools.rest.metadata.catalog.MetadataCatalogServlet;
import oracle.dbtools.rest.metadata.catalog.swagger.BindExtractorImpl;
import oracle.dbtools.rest.metadata.catalog.swagger.OpenAPIModelGeneratorImpl;
import oracle.dbtools.rest.metadata.catalog.swagger.SQLParameters;
import oracle.dbtools.rest.metadata.catalog.swagger.SecurityChecker;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerCatalogItemsServlet;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerCatalogServlet;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerModelGeneratorImpl;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;
import oracle.dbtools.rest.owa.OracleWebAgent;
import oracle.dbtools.rest.owa.OracleWebAgentHooks;
import oracle.dbtools.rest.owa.OracleWebAgentSettings;
import oracle.dbtools.rest.owa.RESTfulServicesPreHooks;
import oracle.dbtools.rest.requests.RequestParametersProvider;
import oracle.dbtools.rest.resource.ResourceIdentifiersProvider;
import oracle.dbtools.rest.resource.cache.CachedResourceDispatcher;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorSQLDependencies;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorTypesServlet;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorsProvider;
import oracle.dbtools.rest.resource.generator.csv.CSVQueryResourceGenerator;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.generator.etag.EntityTagGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONCollectionResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONFeedResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONItemResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONQueryOneRowResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONQueryResourceGenerator;
import oracle.dbtools.rest.resource.generator.media.MediaResourceGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectBatchLoadGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectCollectionGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectExecuteGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectFilterDeleteGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectItemCreateGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectItemDeleteGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectItemGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectItemUpdateGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectStatements;
import oracle.dbtools.rest.resource.generator.object.ObjectVectorSearchGenerator;
import oracle.dbtools.rest.resource.generator.plsql.PLSQLGenerator;
import oracle.dbtools.rest.resource.jdbc.JDBCClientInfoHook;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResourcesProvider;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatchHook;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatcher;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceStatementsProvider;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider;
import oracle.dbtools.rest.resource.jdbc.LegacyFeedResource;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryOneRowResource;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryResource;
import oracle.dbtools.rest.resource.jdbc.LegacyResultSets;
import oracle.dbtools.rest.resource.jdbc.ResultSets;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooksProvider;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCModuleResources;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCModules;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCPrivilegeConstraints;
import oracle.dbtools.rest.resource.modules.xml.BuiltInResourcesProvider;
import oracle.dbtools.rest.resource.modules.xml.StaticAdminModules;
import oracle.dbtools.rest.resource.modules.xml.StaticAdminModulesDispatcher;
import oracle.dbtools.rest.resource.modules.xml.StaticCDBOnlyAdminModules;
import oracle.dbtools.rest.resource.modules.xml.StaticCDBOnlyAdminModulesDispatcher;
import oracle.dbtools.rest.resource.modules.xml.StaticManifests;
import oracle.dbtools.rest.resource.modules.xml.StaticModuleRoutes;
import oracle.dbtools.rest.resource.modules.xml.StaticModules;
import oracle.dbtools.rest.resource.modules.xml.StaticModulesDispatcher;
import oracle.dbtools.rest.resource.modules.xml.StaticPrivileges;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModulesProvider;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularResources;
import oracle.dbtools.rest.resource.pagination.PaginationSettings;
import oracle.dbtools.rest.resource.pagination.impl.PaginationProvider;
import oracle.dbtools.rest.resource.privileges.cache.CachedPrivilegeMappings;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivilegeMappings;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivileges;
import oracle.dbtools.rest.resource.roles.jdbc.JDBCRoles;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.settings.RESTfulServicesSettings;
import oracle.dbtools.rest.userproperties.GlobalPublicProperties;
import oracle.dbtools.rest.userproperties.PublicPropertiesServlet;
import oracle.dbtools.rest.versioning.APIDescriptionConnectionSchemaTypePatterns;
import oracle.dbtools.rest.versioning.APIDescriptionDispatcher;
import oracle.dbtools.rest.versioning.StaticAPIDescriptions;
import oracle.dbtools.url.mapping.URLMappingModule;

@Provides
@Named("oracle.dbtools.rest")
public class RESTfulServicesModule implements DependencyInjectionModule {

  public static final String NAME  ="oracle.dbtools.rest";
  
  /**
   * Returns the modules this one declares as required, built by passing eleven module class
   * literals to DependencyInjectionModule.requires. The list names whole modules, not single
   * services. Because each entry is a class literal, every named module must be importable at
   * compile time, and a renamed or moved module class breaks compilation here rather than failing
   * later.
   */
  @Override
  public ModuleDependencies dependencies() {
    // The empty // after each argument only marks a line end and has no effect on the call. The
    // last argument has no trailing comma because the varargs list closes there.
    return DependencyInjectionModule.requires( //
      CommonModule.class, //
      ConfModule.class, //
      EntryPointModule.class, //
      AuthModule.class, //
      CacheModule.class, //
      JDBCCommonModule.class, //
      HttpModule.class, //
      FilteringModule.class, //
      JSONModule.class, //
      PLSQLGatewayModule.class, //
      URLMappingModule.class //
    );
  }
  
  /**
   * Returns the classes this module contributes, built by DependencyInjectionModule.types from a
   * fixed list of class literals. Nothing is scanned or computed, so a class reaches the framework
   * through this module only if it is written in the list. Adding a new implementation from one of
   * these packages therefore needs both an entry here and an import at the top. A class literal
   * that no longer resolves stops compilation instead of failing when the list is read.
   */
  @Override
  public TypeReflections types() {
    // The trailing // note on each entry gives the package, under oracle.dbtools, that the class
    // is imported from. The heading comments group entries by area. Neither affects the call. The
    // last four entries carry no package note. According to the imports, PublicPropertiesServlet
    // and GlobalPublicProperties come from rest.userproperties, AutoRestGeneratorErrors from
    // rest.resource.generator.error, and ObjectVectorSearchGenerator from
    // rest.resource.generator.object. Some headings, such as OpenAPI and Pagination, appear twice,
    // so the classes of one area are spread across the list.
    return DependencyInjectionModule.types( //
      // OpenAPI                                                            
      BindExtractorImpl.class, //  rest.metadata.catalog.swagger
      ORDSTypes.class, //  rest.metadata.catalog.swagger.types
      SQLParameters.class, //  rest.metadata.catalog.swagger
      SwaggerCatalogItemsServlet.class, //  rest.metadata.catalog.swagger
      SwaggerCatalogServlet.class, //  rest.metadata.catalog.swagger
      SwaggerModelGeneratorImpl.class, //  rest.metadata.catalog.swagger
      // Catalog                                                            
      MetadataCatalogItemsServlet.class, //  rest.metadata.catalog
      MetadataCatalogServlet.class, //  rest.metadata.catalog
      // Oracle Web Agent                                              
      OracleWebAgent.class, // rest.owa
      OracleWebAgentHooks.class, // rest.owa
      OracleWebAgentSettings.class, // rest.owa
      RESTfulServicesPreHooks.class, // rest.owa
      // API                                                                
      RequestParametersProvider.class, //  rest.requests
      CachedResourceDispatcher.class, //  rest.resource.cache
      SchemaCaches.class, //  rest.resource.cache
      CSVQueryResourceGenerator.class, //  rest.resource.generator.csv
      ResourceGeneratorErrors.class, //  rest.resource.generator.error
      EntityTagGenerator.class, //  rest.resource.generator.etag
      JSONCollectionResourceGenerator.class, //  rest.resource.generator.json
      JSONFeedResourceGenerator.class, //  rest.resource.generator.json
      JSONItemResourceGenerator.class, //  rest.resource.generator.json
      JSONQueryOneRowResourceGenerator.class, //  rest.resource.generator.json
      JSONQueryResourceGenerator.class, //  rest.resource.generator.json
      MediaResourceGenerator.class, //  rest.resource.generator.media
      // Object                                                             
      ObjectBatchLoadGenerator.class, //  rest.resource.generator.object
      ObjectCollectionGenerator.class, //  rest.resource.generator.object
      ObjectExecuteGenerator.class, //  rest.resource.generator.object
      ObjectFilterDeleteGenerator.class, //  rest.resource.generator.object
      ObjectItemCreateGenerator.class, //  rest.resource.generator.object
      ObjectItemDeleteGenerator.class, //  rest.resource.generator.object
      ObjectItemGenerator.class, //  rest.resource.generator.object
      ObjectItemUpdateGenerator.class, //  rest.resource.generator.object
      ObjectStatements.class, //  rest.resource.generator.object
      PLSQLGenerator.class, //  rest.resource.generator.plsql
      ResourceGeneratorConnections.class, //  rest.resource.generator
      ResourceGeneratorsProvider.class, //  rest.resource.generator
      ResourceGeneratorSQLDependencies.class, //  rest.resource.generator
      ResourceGeneratorTypesServlet.class, //  rest.resource.generator
      // JDBC Implementation                                                
      JDBCDispatchHooksProvider.class, //  rest.resource.jdbc.hooks
      JDBCClientInfoHook.class, //  rest.resource.jdbc
      JDBCCollectionResourcesProvider.class, //  rest.resource.jdbc
      JDBCResourceDispatcher.class, //  rest.resource.jdbc
      JDBCResourceDispatchHook.class, //  rest.resource.jdbc
      JDBCResourcesProvider.class, //  rest.resource.jdbc
      JDBCResourceStatementsProvider.class, //  rest.resource.jdbc
      LegacyFeedResource.class, //  rest.resource.jdbc
      LegacyQueryOneRowResource.class, //  rest.resource.jdbc
      LegacyQueryResource.class, //  rest.resource.jdbc
      LegacyResultSets.class, //  rest.resource.jdbc
      ResultSets.class, //  rest.resource.jdbc
      JDBCModuleResources.class, //  rest.resource.modules.jdbc
      JDBCModules.class, //  rest.resource.modules.jdbc
      JDBCPrivilegeConstraints.class, //  rest.resource.modules.jdbc
      // Misc                                                               
      StaticAdminModules.class, //  rest.resource.modules.xml
      StaticAdminModulesDispatcher.class, //  rest.resource.modules.xml
      StaticCDBOnlyAdminModules.class, //  rest.resource.modules.xml
      StaticCDBOnlyAdminModulesDispatcher.class, //  rest.resource.modules.xml
      StaticManifests.class, //  rest.resource.modules.xml
      StaticModuleRoutes.class, //  rest.resource.modules.xml
      StaticModules.class, //  rest.resource.modules.xml
      StaticModulesDispatcher.class, //  rest.resource.modules.xml
      StaticPrivileges.class, //  rest.resource.modules.xml
      XMLResourceModulesProvider.class, //  rest.resource.modules.xml
      // Delegates                                                          
      ResourceModuleDelegates.class, //  rest.resource.modules
      ResourceModulePatterns.class, //  rest.resource.modules
      // Callables                                                          
      JDBCCallableResources.class, //  rest.resource.objects.jdbc
      JDBCTabularResources.class, //  rest.resource.objects.jdbc
      // Pagination                                                         
      PaginationProvider.class, //  rest.resource.pagination.impl
      // Privileges                                                         
      CachedPrivilegeMappings.class, //  rest.resource.privileges.cache
      JDBCPrivilegeMappings.class, //  rest.resource.privileges.jdbc
      JDBCPrivileges.class, //  rest.resource.privileges.jdbc
      // Roles                                                              
      JDBCRoles.class, //  rest.resource.roles.jdbc
      // Resource Identifiers                                               
      ResourceIdentifiersProvider.class, //  rest.resource
      // Script Manager                                                     
      SQLDependencies.class, //  rest.script
      // Administration                                                     
      RESTfulServicesSettings.class, //  rest.settings                           
      // API Description                                                      
      APIDescriptionConnectionSchemaTypePatterns.class, //  rest.versioning
      APIDescriptionDispatcher.class, //  rest.versioning
      StaticAPIDescriptions.class, //  rest.versioning
      // OpenAPI                                                              
      OpenAPIModelGeneratorImpl.class, //  rest.metadata.catalog.swagger
      SecurityChecker.class, //  rest.metadata.catalog.swagger
      // Built-in Resources                                             
      BuiltInResourcesProvider.class, //  rest.resource.modules.xml
      // Pagination Settings                                                  
      PaginationSettings.class, //  rest.resource.pagination
      // User Properties                                                      
      PublicPropertiesServlet.class,      
      // Auto REST Enablement                                      
      AutoRestGeneratorErrors.class,
      GlobalPublicProperties.class,
      ObjectVectorSearchGenerator.class
    );

  }

}
