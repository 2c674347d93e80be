/*
 * Describes a non-fatal compiler finding, tagged with a WarningType, with position and suggestion
 * data kept in the APEXLangAlert base class. A factory method builds the deprecated-property
 * warning from a component parameter.
 */
package oracle.apexlang.core;

import java.util.List;

public class APEXLangWarning extends APEXLangAlert {

    public enum WarningType {FILE_IGNORED, FILENAME_MISMATCH, PROPERTY_DEPRECATED, DEPLOYMENT_OVERRIDE_WARNING}
    
    private WarningType warningType;

    public APEXLangWarning(int line, int column, String msg, int startCharIndex, String offendingSymbol, int start,
                           int end, String filename, WarningType warningType, List<APEXLangSuggestion> suggestions) {
        super(line, column, msg, startCharIndex, offendingSymbol, start, end, filename, suggestions);
        this.warningType = warningType;
    }

    public WarningType getWarningType() {
        return warningType;
    }

    /**
     * Takes line, column and range from the parameter and the file name from the component that
     * owns it. The message reads "Property X is deprecated." for a property named X, and the
     * warning carries no suggestions.
     */
    public static APEXLangWarning createPropertyDeprecationWarning(ComponentParameter componentParameter, String propertyName) {
        return new APEXLangWarning(componentParameter.getLine(), componentParameter.getColumn(),
                "Property " + propertyName + " is deprecated.", componentParameter.getColumn(),
                propertyName, componentParameter.getRange().getStart(), componentParameter.getRange().getEnd(),
                componentParameter.getComponent().getFilename(), APEXLangWarning.WarningType.PROPERTY_DEPRECATED, null);
    }
}
