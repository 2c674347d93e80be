/*
 * A syntax error that also carries the required property found missing and its id, both exposed
 * through two getters. Every other argument goes unchanged to the base error's constructor, in the
 * same order.
 */
package oracle.apexlang.core;

import java.util.List;

import oracle.apexlang.metametadata.Property;

public class APEXLangMissingRequiredPropertyError extends APEXLangSyntaxError
{
    private Property missingProperty;
    private String missingPropertyId;
    
    public APEXLangMissingRequiredPropertyError(int line, int charInLine, String msg, int start, String offendingSymbol, int startCharIndex, int stopCharIndex, String filename, APEXLangSyntaxError.ErrorType errorType, List<APEXLangSuggestion> suggestions, Property property, String propertyId)
    {
        super(line, charInLine, msg, start, offendingSymbol, startCharIndex, stopCharIndex, filename, errorType, suggestions);
        this.missingProperty = property;
        this.missingPropertyId = propertyId;
    }

    public Property getMissingProperty()
    {
        return this.missingProperty;
    }

    public String getMissingPropertyId()
    {
        return this.missingPropertyId;
    }
}
