/*
 * A string value that can point to a resolved component and renders into PL/SQL, using the
 * component's external identifier in place of the literal when one is set.
 */
package oracle.apexlang.core;

public class APEXLangReferenceDataType extends APEXLangStringDataType {
    private boolean notFlag;
    private Component referencedComponent;

    public APEXLangReferenceDataType(String data, Component referencedComponent, String refAppId, APEXLangStringDataType dataType, boolean centralTheme, boolean supportsNotFlag, boolean notFlag) {
        super(data, dataType.getOutputType());
        super.setRefAppId(refAppId);
        super.setCentral(centralTheme);
        this.referencedComponent = referencedComponent;
        // Sets the parent's protected fields directly; the passed dataType contributes only its
        // output type.
        this.supportsNotFlag = supportsNotFlag;
        this.notFlag = notFlag;
    }

    public Component getReferencedComponent() {
        return referencedComponent;
    }

    @Override
    public String toPlSql(String template, String bindVariable) {
        // Fallback literal has its quotes doubled and is then wrapped, e.g. O'Neil becomes
        // 'O''Neil', and then unicode-escaped; there is no output-type or multiline handling here,
        // unlike the parent.
        String result = APEXLangCompilerUtils.escapeUnicode("'" + data.replaceAll("'", "''") + "'");
        if (referencedComponent != null) {
            result = referencedComponent.getExternalIdentifierPLSQL(); 
        }
        result = Transpiler.replaceAllSafely(template, bindVariable, result);
        result = Transpiler.replaceAllSafely(result, ":is_central", super.isCentral() ? "true" : "false");
        result = Transpiler.replaceAllSafely(result, ":ref_app_id", super.getRefAppId());
        // Unlike the parent, which always writes false, :is_not takes this value's own flag.
        if (supportsNotFlag) {
            result = Transpiler.replaceAllSafely(result, ":is_not", notFlag ? "true" : "false");
        }
        if (pluginExternalIdentifier != null) {
            result = Transpiler.replaceAllSafely(result, ":plugin_external_identifier", "'" + pluginExternalIdentifier + "'");
        }
        return result;
    }

    public void setNotFlag(boolean notFlag) {
        this.notFlag = notFlag;
    }

}
