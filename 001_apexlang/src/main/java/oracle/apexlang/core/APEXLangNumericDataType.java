/*
 * Lets callers read a data type's parsed numeric value without knowing its concrete class.
 */
package oracle.apexlang.core;

public interface APEXLangNumericDataType {
    Number getNumber();
}
