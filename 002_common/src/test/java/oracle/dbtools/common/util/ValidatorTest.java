/*
 * Tests Validator on values checked against a setting's type, with normalizing and the messages
 * given, and on the checks of pool names, context paths, URLs, gateway modes, profile names and
 * GraphQL levels.
 */
package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;

import org.junit.jupiter.api.Test;

class ValidatorTest {

    @Test
    void checksValuesAgainstTheSettingsType() {
        ConfigurationSetting flag = ConfigurationSetting.setting(false);
        ConfigurationSetting count = ConfigurationSetting.setting(10);
        // An enum setting accepts the lower-case names of its constants, and its message lists
        // them.
        ConfigurationSetting status = ConfigurationSetting.setting(ConfigurationStatus.class, ConfigurationStatus.DOCUMENTED, null);

        // Upper-case TRUE is accepted and normalizes to true.
        assertTrue(Validator.isValid(flag, "TRUE").isValid());
        assertEquals("true", Validator.normalize(flag, "TRUE"));
        assertEquals("The value must be true or false.", Validator.isValid(flag, "yes").getMessage());
        assertTrue(Validator.isValid(count, "42").isValid());
        assertFalse(Validator.isValid(count, "4.2").isValid());
        assertTrue(Validator.isValid(status, "undocumented").isValid());
        assertEquals("The value must be one of: documented, undocumented", Validator.isValid(status, "hidden").getMessage());
        // An empty value is not a valid integer, while a setting built with no type accepts any
        // text.
        assertFalse(Validator.isValid(count, "").isValid());
        assertTrue(Validator.isValid(ConfigurationSetting.setting().build(), "anything").isValid());
    }

    @Test
    void checksNamesPathsAndAddresses() {
        assertTrue(Validator.isValidDBPool("hr_pool-1.a").isValid());
        // Upper-case letters and the name made of two dots are rejected, while lower case, digits,
        // dot, dash and underscore pass.
        assertFalse(Validator.isValidDBPool("HR").isValid());
        assertFalse(Validator.isValidDBPool("..").isValid());
        assertTrue(Validator.isValidContextPath("/ords").isValid());
        assertFalse(Validator.isValidContextPath("ords").isValid());
        // A context path must begin with a slash and have no empty segment.
        assertFalse(Validator.isValidContextPath("/a//b").isValid());
        assertTrue(Validator.isValidURL("https://example.com/x").isValid());
        assertFalse(Validator.isValidURL("not a url").isValid());
        assertTrue(Validator.isValidGatewayMode("proxied").isValid());
        assertFalse(Validator.isValidOCIProfile("my profile").isValid());
        assertEquals("The value must be one of: disabled, schema, object.",
                Validator.isValidGraphQLConfigurationLevel("all").getMessage());
    }
}
