/*
 * Checks a global configuration and collects all failures into one list. It checks that ports are
 * non-negative and that the pool routing header is valid, but only under header routing. It checks
 * the certificate, key and document-root path syntax and the refresh-interval format. Advanced
 * properties go to the inherited list-of-values check.
 */
package oracle.dbtools.ocs.configuration.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.ocs.configuration.CertificateBundle;
import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.ocs.configuration.GlobalConfig;

public class GlobalConfigValidator extends BaseConfigValidator<GlobalConfig> implements ConfigValidator<GlobalConfig> {

    @Override
    public List<String> validate(GlobalConfig config){
        List<String> errors = new ArrayList<>();
        // The config is dereferenced without a null check, so the caller must pass a non-null
        // config.
        CommonValidationHelper.checkGreaterThanOrEqualToZero(errors, "httpPort", config.getHttpPort());
        CommonValidationHelper.checkGreaterThanOrEqualToZero(errors, "httpsPort", config.getHttpsPort());
        // Under other routing modes the header value is not inspected at all.
        if(config.getPoolRoute() == ConfigEnums.PoolRoute.HEADER){
            checkValidPoolRoutingHeader(config.getPoolRoutingHeader(), errors);
        }
        CertificateBundle certificateBundle = config.getCertificateBundle();
        if(certificateBundle != null){
            // Each part of the bundle is optional, and only the parts that are present have their
            // path checked.
            if(certificateBundle.getCertificatePublic() != null) {
                CommonValidationHelper.checkFilePath(errors, "certificatePublicPath", certificateBundle.getCertificatePublic().getPath());
            }
            if(certificateBundle.getCertificateKey() != null) {
                CommonValidationHelper.checkFilePath(errors, "keyPath", certificateBundle.getCertificateKey().getPath());
            }
        }
        CommonValidationHelper.checkFilePath(errors, "documentRoot", config.getDocumentRoot());
        CommonValidationHelper.checkCorrectRefreshDuration(errors, "configRefreshInterval", config.getConfigRefreshInterval());
        validateAdvancedPropertiesListOfValues(config.getAdvancedProperties(), errors);
        return errors;
    }

    private  void checkValidPoolRoutingHeader(String poolRoutingHeader, List<String> errors) {
        if (poolRoutingHeader == null) {
            errors.add(String.format("The poolRoutingHeader cannot be null"));
            return;
        }
        // There is no return after the length error. An empty string therefore also fails the
        // pattern, which needs at least one character, and yields two messages. A 300-character
        // valid name yields only the length message.
        if (poolRoutingHeader.length() < 1 || poolRoutingHeader.length() > 255) {
            errors.add(String.format("The poolRoutingHeader has to be between 1 and 255 characters long"));
        }
        Matcher matcher = TCHAR_PATTERN.matcher(poolRoutingHeader);
        if (!matcher.matches()) {
            errors.add(String.format("The poolRoutingHeader is not valid: %s", poolRoutingHeader));
        }
    }

    /**
     * These are the token characters HTTP allows in header field names, with the hyphen and caret
     * escaped so they are treated literally.
     */
    private static final Pattern TCHAR_PATTERN = Pattern.compile("^[!#$%&'*+\\-.\\^_`|~a-zA-Z0-9]+$");
}
