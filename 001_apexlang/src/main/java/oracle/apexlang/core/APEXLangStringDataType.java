/*
 * Holds a string property value and turns it into a PL/SQL literal inside a template. setData
 * strips one pair of surrounding double quotes and marks unquoted text that contains a newline as
 * multiline, which toPlSql then emits as a joined array of line literals. validateImpl checks the
 * value against the property's length, case, regex and restricted-character rules, throwing on the
 * first failure. Placeholders for central theme, referenced app id, not flag and plugin external
 * identifier are filled after the value itself.
 */
package oracle.apexlang.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangStringDataType extends APEXLangDataType {

    protected String outputType;
    private boolean isCentral;
    private String refAppId;
    protected String pluginExternalIdentifier;
    /**
     * True only for unquoted text containing a newline; set by setData.
     */
    private boolean valueIsMLT;
    protected boolean supportsNotFlag;

    private static final String UPPER_TEXT_CASE_RULE = "UPPER";
    private static final String LOWER_TEXT_CASE_RULE = "LOWER";

    /**
     * Matches a value that is only an empty bracket pair, such as [] or [  ].
     */
    private static final String emptyArrayStr = "\\[\\s*\\]";
    
    /**
     * Each pattern matches one disallowed character, and validation fails if any match is found.
     */
    private static final Map<String, Pattern> restrictedChars = new HashMap<>();
    
    static {
        restrictedChars.put("US_ONLY", Pattern.compile("[^a-zA-Z0-9 ]"));
        restrictedChars.put("US_ONLY_NO_SPACE", Pattern.compile("[^a-zA-Z0-9]"));
        restrictedChars.put("US_ONLY_UNDERSCORE_NO_SPACE", Pattern.compile("[^a-zA-Z0-9_]"));
        restrictedChars.put("WEB_SAFE", Pattern.compile("[<>\"]"));
        restrictedChars.put("SAFE_COMPONENT_NAME", Pattern.compile("[ :&,.+?^'\"\n\r]", Pattern.MULTILINE));
        // Also rejects a line that is a plain number such as 0, -12 or 3.5, since MULTILINE makes
        // ^ and $ apply to each line.
        restrictedChars.put("SAFE_COMPONENT_NAME_NO_NUMBER", Pattern.compile("[ :&,.+?^'\"\n\r]|(^0$|^-?[1-9]\\d*(\\.\\d+)?$)", Pattern.MULTILINE));
    }
    
    public APEXLangStringDataType(String data, String outputType) {
        // Data goes through setData rather than the super constructor, so quote stripping and the
        // multiline flag apply.
        super(null);
        this.setData(data);
        this.outputType = outputType;
        this.refAppId = "";
        this.supportsNotFlag = false;
    }

    @Override
    public String toPlSql(String template, String bindVariable) {
        String result = data;

        // Numeric and blob types are inserted raw; boolean maps Y to true and every other value to
        // false.
        if(outputType!=null && (outputType.equals("integer") || outputType.equals("number") || outputType.equals("blob"))) {
            return Transpiler.replaceAllSafely(template, bindVariable, result);
        }
        else if("boolean".equals(outputType)) {
            result = data.equals("Y") ? "true" : "false"; 
            return Transpiler.replaceAllSafely(template, bindVariable, result);
        }

        if(valueIsMLT) {
            // Appending x stops split from dropping trailing empty lines, and it is cut off the
            // last line afterward, e.g. "a\n" gives ["a", ""].
            final String[] lines = (data+"x").split("\n");
            final String lastLine = lines[lines.length-1];
            lines[lines.length-1] = lastLine.substring(0, lastLine.length()-1);

            // Each line is quoted with its single quotes doubled, and a backslash before three
            // backticks is removed.
            String join = Arrays.stream(lines)
            .map(l -> l.replaceAll("'", "''").replaceAll("\\\\```", "```"))
            .map(l -> APEXLangCompilerUtils.escapeUnicode("'" + l + "'"))
            .collect(Collectors.joining(",\n"));

            // Multiline output returns here, so the is_central, ref_app_id, is_not and plugin
            // identifier placeholders are not filled.
            return Transpiler.replaceAllSafely(
                    template, 
                    bindVariable, 
                    (outputType!=null && outputType.equals("clob") ?
                                "wwv_flow_string.join_clob(wwv_flow_t_varchar2(\n" + join + "))" :
                                "wwv_flow_string.join(wwv_flow_t_varchar2(\n" + join + "))"
                    )
            );
        }
        else {
            // Null data renders as the bare word null.
            result = result == null ? "null" : APEXLangCompilerUtils.escapeUnicode("'" + result.replaceAll("'", "''") + "'");
        }

        result = Transpiler.replaceAllSafely(template, bindVariable, result);
        result = Transpiler.replaceAllSafely(result, ":is_central", isCentral ? "true" : "false");
        result = Transpiler.replaceAllSafely(result, ":ref_app_id", refAppId);
        if (supportsNotFlag) {
            // Plain strings always write false here; the reference subclass supplies its own flag.
            result = Transpiler.replaceAllSafely(result, ":is_not", "false");
        }
        if (pluginExternalIdentifier != null) {
            result = Transpiler.replaceAllSafely(result, ":plugin_external_identifier", "'" + pluginExternalIdentifier + "'");
        }
        return result;
    }

    public String getOutputType() {
        return outputType;
    }

    @Override
    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangValidationException {
        if (data == null || data.isEmpty()) {
            throw new APEXLangValidationException("specified property has to have a value", APEXLangSyntaxError.ErrorType.MISSING_PROPERTY_VALUE);
        }
        // A value that is just an empty array counts as missing, the same as an empty string.
        Pattern emptyArray = Pattern.compile(emptyArrayStr);
        Matcher emptyArrayMatcher = emptyArray.matcher(data);
        boolean isEmptyArray = emptyArrayMatcher.matches();
        if(isEmptyArray) {
            throw new APEXLangValidationException("specified property has to have a value", APEXLangSyntaxError.ErrorType.MISSING_PROPERTY_VALUE);
        }
        // Length is measured in bytes of the platform default charset, so under UTF-8 a maximum of
        // 3 rejects "éé", which is 4 bytes.
        if(property.getMaxLen()!=null && data.getBytes().length > property.getMaxLen()) {
            throw new APEXLangValidationException("String value too large, maximum "+property.getMaxLen()+" bytes");
        }

        if(!propertyType.isMultiLine() && (data.contains("\n") || data.contains("\r")) ) {
            throw new APEXLangValidationException("Multiline text not allowed");
        }

        if(UPPER_TEXT_CASE_RULE.equals(property.getTextCase()) && !data.equals(data.toUpperCase())) {
            throw new APEXLangValidationException("String value must be upper case", APEXLangSyntaxError.ErrorType.VALUE_NOT_UPPERCASE);
        }

        if(LOWER_TEXT_CASE_RULE.equals(property.getTextCase()) && !data.equals(data.toLowerCase())) {
            throw new APEXLangValidationException("String value must be lower case", APEXLangSyntaxError.ErrorType.VALUE_NOT_LOWERCASE);
        }

        // The regex must match the whole value; the English error text is used if present,
        // otherwise a generic message naming the regex.
        if(property.getValidation()!=null) {
            final Property.Validation validation = property.getValidation();
            final String regex = validation.getRegExp();

            if(!data.matches(regex)) {
                Map<String, String> errorMap = validation.getError();
                String error = errorMap==null ? null : errorMap.get("en");
                String message;
                if(error==null) {
                    message = "Property does not match regular expression: " + regex;
                }
                else {
                    message = error;
                }
                throw new APEXLangValidationException(message);
            }
        }
        
        if(property.getRestrictedChars()!=null) {
            Pattern pattern = restrictedChars.get(property.getRestrictedChars());
            // An unknown restricted-chars key has no pattern, so the check is skipped.
            if(pattern!=null) {
                Matcher matcher = pattern.matcher(data);
                if(matcher.find()) {
                    throw new APEXLangValidationException("String contains one or more restricted characters: " + pattern.pattern());
                }
            }
        }

    }

    public void setData(String text) {
        valueIsMLT = false;

        // Quoted text loses its quotes and is never multiline, even with newlines inside; the
        // length check keeps a lone quote character as it is.
        if(text!=null && text.startsWith("\"") && text.endsWith("\"") && text.length()>1) {
            data = text.substring(1, text.length()-1);
        }
        else {
            data = text;
            valueIsMLT = text!=null && text.indexOf("\n")>=0;
        }
    }

    public void setCentral(boolean isCentral) {
        this.isCentral = isCentral;
    }

    protected boolean isCentral() {
        return isCentral;
    }
    
    public String getRefAppId() {
        return refAppId;
    }

    protected void setRefAppId(String refAppId) {
        this.refAppId = refAppId;
    }

    public String getData() {
        return data;
    }

    public void setPluginExternalIdentifier(String pluginExternalIdentifier) {
        this.pluginExternalIdentifier = pluginExternalIdentifier;
    }

    public void setSupportsNotFlag(boolean supportsNotFlag) {
        this.supportsNotFlag = supportsNotFlag;
    }

    @Override
    public String toString() {
        return data;
    }
}
