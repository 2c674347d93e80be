/*
 * Checks that ApexApplicationRequest binds a snake_case JSON body and rejects a non-numeric
 * application id, and that SubscriptionMode parses mode names. The shared mapper uses snake_case
 * names, so application_id maps to getApplicationId.
 */
package oracle.dbtools.dbapi.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import oracle.dbtools.http.errors.BadRequestException;

import org.junit.jupiter.api.Test;

class ApexApplicationRequestTest {
    static final ObjectMapper MAPPER = new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);

    @Test
    void readsARequestBody() throws Exception {
        ApexApplicationRequest request = MAPPER.readValue(
                "{\"application_id\":\"150\",\"workspace_name\":\"SALES\",\"subscription_mode\":3}", ApexApplicationRequest.class);

        assertEquals("150", request.getApplicationId());
        assertEquals("SALES", request.getWorkspaceName());
        // The JSON number 3 is read back as the text "3".
        assertEquals("3", request.getSubscriptionMode());

        // The BadRequestException raised while binding reaches the caller wrapped in a
        // JsonMappingException, so the test checks the cause.
        JsonMappingException failure = assertThrows(JsonMappingException.class,
                () -> MAPPER.readValue("{\"application_id\":\"abc\"}", ApexApplicationRequest.class));
        assertTrue(failure.getCause() instanceof BadRequestException);
        assertEquals("Invalid request parameter: application_id", failure.getCause().getMessage());
    }

    @Test
    void readsASubscriptionModeInAnyCase() {
        // Case is ignored: IGNORE_errors yields the mode numbered 2.
        assertEquals(2, SubscriptionMode.fromParam("IGNORE_errors").getNumber());
        // An unknown name gives a BadRequestException whose first reason is named request.
        BadRequestException failure = assertThrows(BadRequestException.class, () -> SubscriptionMode.fromParam("keep"));
        assertEquals("request", failure.reasons()[0].name());
        assertTrue(failure.getMessage().startsWith("The subscription mode is not valid"));
    }
}
