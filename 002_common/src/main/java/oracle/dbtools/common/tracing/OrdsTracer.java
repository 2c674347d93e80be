/*
 * Hands out one OpenTelemetry Tracer to all callers and defines the span names and attribute keys
 * that go with it. The tracer is taken from the global tracer provider under the name "ords" and
 * the version reported by Version.INSTANCE. Because this happens once, when the class is
 * initialized, later changes to the global provider do not affect it. recordSpanError marks a span
 * as failed and attaches the throwable.
 */
package oracle.dbtools.common.tracing;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;

import oracle.dbtools.common.version.Version;

/**
 * Utility to work with ORDS specific OpenTelemetry features.
 */
public final class OrdsTracer
{
    /** disallow instantiation */
    private OrdsTracer()
    { }

    /**
     * Retrieve the OpenTelemetry tracer
     * @return the OpenTelemetry tracer
     */
    public static Tracer tracer()
    {
        // Returns the same static final instance on every call, so callers can share it freely.
        return tracer;
    }

    /**
     * The span must not be null. The status is set to ERROR with no description, and the throwable
     * is recorded as an event. The span is not ended here, so the caller still has to end it.
     */
    public static void recordSpanError(Span span, Throwable t)
    {
        span.setStatus(StatusCode.ERROR);
        span.recordException(t);
    }

    /**
     * Span names, one for each stage a request can pass through.
     */
    public static final String SPAN_REQUEST = "request";
    public static final String SPAN_URL_MAPPING = "url-mapping";
    public static final String SPAN_DISPATCH = "dispatch";
    public static final String SPAN_GET_CONNECTION = "get-connection";
    public static final String SPAN_WEB_REQUEST = "web-request";
    public static final String SPAN_POOL_SETUP = "pool-setup";
    public static final String SPAN_GET_SERVICES = "get-services";
    public static final String SPAN_GET_METADATA = "get-metadata";
    public static final String SPAN_SCHEMA_CHECK = "schema-check";
    public static final String SPAN_SQL_EXEC = "sql-exec";
    public static final String SPAN_GEN_RESULT = "gen-result";

    // ORDS trace attributes
    public static final String ECID = "ords.ecid";
    /**
     * These keys carry the "ords." prefix, which keeps them apart from the standard http.* keys
     * below.
     */
    public static final String TENANT_ID = "ords.tenantid";
    public static final String DBPOOL_ID = "ords.poolid";
    public static final String REQUEST_URI = "ords.request-uri";

    // HTTP trace attributes from OpenTelemetry HTTP Spec, used for Instrumentation  

    public static final String HTTP_URL = "http.url";
    /**
     * Both HTTP keys follow the OpenTelemetry HTTP attribute naming.
     */
    public static final String HTTP_METHOD = "http.method";





    /**
     * The tracer instance.
     */
    private static final Tracer tracer = GlobalOpenTelemetry.getTracerProvider()
            .get("ords", Version.INSTANCE.getVersion());
}
