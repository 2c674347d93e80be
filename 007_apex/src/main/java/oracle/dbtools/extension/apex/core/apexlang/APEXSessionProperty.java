package oracle.dbtools.extension.apex.core.apexlang;

import java.util.List;
import java.util.Set;

import oracle.apexlang.core.DeploymentFileProperty;
import oracle.dbtools.extension.apex.command.ApexOptions;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * A component property a deployment can change: the APEX command option that gives its value (the
 * option named as the property's compiler parameter, if any), its path in a deployment file
 * ({@code <component type>.<property>}, e.g. application.schema) and its key in the compiler's
 * deployment values ({@code <component type id>:<property id>}).
 */
public class APEXSessionProperty {
    /**
     * Only these options can give a property's value. Matching one to a compiler parameter ignores
     * case.
     */
    private static final Set<ApexOptions.Symbol> OPTIONS = Set.of(ApexOptions.Symbol.NAME, ApexOptions.Symbol.ALIAS,
            ApexOptions.Symbol.SCHEMA);
    private final DeploymentFileProperty property;

    private APEXSessionProperty(DeploymentFileProperty property) {
        this.property = property;
    }

    public static List<APEXSessionProperty> getAPEXSessionProperties(List<DeploymentFileProperty> properties) {
        return properties.stream().map(APEXSessionProperty::new).toList();
    }

    /** The option, or null when no option gives this property. */
    public Id getCommandOptionId() {
        return OPTIONS.stream().filter(o -> o.name().equalsIgnoreCase(property.getCompilerParameter())).findFirst()
                .orElse(null);
    }

    public String getDeploymentInfoMapKey() {
        // The key has the form typeId:propertyId, the form of the compiler's deployment values.
        return property.getComponentTypeId() + ":" + property.getPropertyId();
    }

    public String getJsonPropertyPath() {
        return property.getComponentTypeName() + "." + property.getPropertyName();
    }

    /** The name of the function that answers the value set in the database session, or null. */
    public String getPlsqlGetterApi() {
        return property.getPlsqlGetterApi();
    }
}
