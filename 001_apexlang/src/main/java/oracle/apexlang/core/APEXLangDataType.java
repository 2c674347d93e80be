package oracle.apexlang.core;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * A property value as written in the source, checked against its property and written into the
 * PL/SQL template of its API parameter.
 */
public abstract class APEXLangDataType {
    protected String data;

    /**
     * The text exactly as written; subclasses parse it themselves and keep it even when it is
     * invalid.
     */
    public APEXLangDataType(String data) {
        this.data = data;
    }

    /**
     * @return the template with bindVariable replaced by the value as PL/SQL
     */
    public abstract String toPlSql(String template, String bindVariable);

    /**
     * Subclasses check their value here; callers go through validate.
     */
    protected abstract void validateImpl(Property property, PropertyType propertyType) throws APEXLangValidationException;

    public void validate(Property property, PropertyType propertyType) throws APEXLangValidationException {
        validateImpl(property, propertyType);
    }
}
