package oracle.apexlang.core;

/**
 * DeploymentFileProperty is a simple immutable class describing a component type property
 * that can be supplied through a deployment file.
 */
public class DeploymentFileProperty {

  /**
   * All fields are final and set only in the constructor. Nothing is checked, so any of them may
   * be null.
   */
  private final String componentTypeId;
  private final String componentTypeName;
  private final String propertyId;
  private final String propertyName;
  private final String propertyGroupName;
  private final String compilerParameter;
  private final String plsqlGetterApi;
  private final String propertyType;
  private final String apiParameterDataType;

  /**
   * Standard constructor for DeploymentFileProperty, allowing immutable instantiation.
   *
   * @param componentTypeId      Id of the component type.
   * @param componentTypeName    Name of the component type.
   * @param propertyId           The component type property id.
   * @param propertyName         The component type property name.
   * @param propertyGroupName    The component type property group name.
   * @param compilerParameter    The compiler parameter.
   * @param plsqlGetterApi       The PL/SQL getter property API.
   * @param propertyType         The property type.
   * @param apiParameterDataType The api parameter data type.
   */
  public DeploymentFileProperty(
      String componentTypeId,
      String componentTypeName,
      String propertyId,
      String propertyName,
      String propertyGroupName,
      String compilerParameter,
      String plsqlGetterApi,
      String propertyType,
      String apiParameterDataType) {
    // The arguments are stored in the same order as the parameters. All nine are strings, so
    // swapped arguments compile without error.
    this.componentTypeId = componentTypeId;
    this.componentTypeName = componentTypeName;
    this.propertyId = propertyId;
    this.propertyName = propertyName;
    this.propertyGroupName = propertyGroupName;
    this.compilerParameter = compilerParameter;
    this.plsqlGetterApi = plsqlGetterApi;
    this.propertyType = propertyType;
    this.apiParameterDataType = apiParameterDataType;
  }

  /**
   * @return the component type id.
   */
  public String getComponentTypeId() {
    return this.componentTypeId;
  }

  public String getComponentTypeName() {
    return this.componentTypeName;
  }

  public String getPropertyId() {
    return this.propertyId;
  }

  public String getPropertyName() {
    return this.propertyName;
  }

  public String getPropertyGroupName() {
    return this.propertyGroupName;
  }

  public String getCompilerParameter() {
    return this.compilerParameter;
  }

  public String getPlsqlGetterApi() {
    return this.plsqlGetterApi;
  }

  public String getPropertyType() {
    return this.propertyType;
  }

  public String getApiParameterDataType() {
    return this.apiParameterDataType;
  }

}
