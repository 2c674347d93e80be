package oracle.apexlang.core;

import java.util.Collection;

/**
 *  Holds the output from compilation.
 */
public class APEXLangCompilationResult
{
    private final String plsqlOutput;
    private final APEXLangSyntaxError[] errors;
    private final APEXLangWarning[] warnings;
    private final Collection<Component> componentsParameters;

    /**
     * Creates an APEXLangCompilationResult.
     * @param plsqlOuput plsql output.
     * @param errors errors.
     * @param warnings warnings.
     * @param componentsParameters componentsParameters.
     */
    public APEXLangCompilationResult(String plsqlOuput, APEXLangSyntaxError[] errors, APEXLangWarning[] warnings, Collection<Component> componentsParameters)
    {
        this.plsqlOutput = plsqlOuput;
        this.errors = errors;
        this.componentsParameters = componentsParameters;
        this.warnings = warnings;
    }

    /**
     * Creates an APEXLangCompilationResult.
     * @param plsqlOutput plsqlOutput.
     */    
    public APEXLangCompilationResult(String plsqlOutput)
    {
        // Holds the output only: no errors, while warnings and components stay null.
        this(plsqlOutput, new APEXLangSyntaxError[0], null, null);
    }

    /**
     * Gets the errors.
     * @return errors.
     */
    public APEXLangSyntaxError[] getErrors()
    {
  		return this.errors;
    }

    /**
     * Gets the plsqlOutput.
     * @return plsqlOutput.
     */
    public String getPlsqlOutput()
    {
  		return this.plsqlOutput;
    }

    /**
     * Gets the componentsParameters.
     * @return componentsParameters.
     */
  public Collection<Component> getComponentsParameters()
  {
    return this.componentsParameters;
  }

    /**
     * Gets the warnings.
     * @return warnings.
     */
    public APEXLangWarning[] getWarnings()
    {
      return this.warnings;
    }
}
