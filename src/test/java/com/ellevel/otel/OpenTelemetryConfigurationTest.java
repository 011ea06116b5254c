/*
 * Checks that OpenTelemetryConfiguration.openTelemetry turns an OtelConfiguration into an SDK that
 * posts spans, metrics and logs over OTLP/HTTP protobuf to a MockWebServer. The tests cover
 * endpoints, headers, gzip, resource attributes, disable flags, propagators, trusted certificates
 * and timeouts. Each test gets a freshly started server and a reset global instance. Building the
 * SDK also registers it as global, and a second registration throws. So send() resets the global
 * after closing, which lets one test build several SDKs.
 */
package com.ellevel.otel;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.*;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.context.Context;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.QueueDispatcher;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

class OpenTelemetryConfigurationTest {

    private final MockWebServer server = new MockWebServer();

    @BeforeEach
    void start() throws Exception {
        // Without this reset, a registration left by an earlier test would make this test's
        // openTelemetry call throw IllegalStateException.
        GlobalOpenTelemetry.resetForTest();
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse.Builder().build());
        server.start();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * The tenant header set here is the one send() asserts on every request it receives.
     */
    private OtelConfiguration.Exporter exporter(final String path) {
        final var exporter = new OtelConfiguration.Exporter();
        exporter.setEndpoint(server.url(path).toString());
        exporter.setHeaders(Map.of("x-tenant", "tenant-1"));
        return exporter;
    }

    private OtelConfiguration config() {
        final var config = new OtelConfiguration();
        config.setClusterId("cluster-1");
        config.setNodeId("node-1");
        // Only the trace exporter is set, so meter and logger fall back to it unless a test sets
        // their own.
        config.setTraceExporter(exporter("/v1/traces"));
        return config;
    }

    // Sends a span, a counter and a log record, closes the SDK so all are exported, and returns
    // the bodies each path received, as they came.
    private Map<String, String> send(final OtelConfiguration config) throws Exception {
        final var sdk = (OpenTelemetrySdk) new OpenTelemetryConfiguration().openTelemetry(config);
        sdk.getTracer("test").spanBuilder("test-span").startSpan().end();
        sdk.getMeter("test").counterBuilder("test-counter").build().add(3);
        sdk.getLogsBridge().get("test").logRecordBuilder().setBody("test-log").emit();
        // Closing flushes the batched exports, so every request has reached the server before the
        // loop below drains it.
        sdk.close();
        // Resetting here lets a test call send() again with a new configuration.
        GlobalOpenTelemetry.resetForTest();
        final Map<String, String> received = new HashMap<>();
        // Draining stops when no request arrives within 200 ms, because takeRequest then returns
        // null.
        for (RecordedRequest request; (request = server.takeRequest(200, MILLISECONDS)) != null; ) {
            assertEquals("POST", request.getMethod());
            assertEquals("tenant-1", request.getHeaders().get("x-tenant"));
            // ISO_8859_1 maps each byte to one char, so gzip or protobuf bytes survive the round
            // trip back through getBytes. Several requests to one path are concatenated in arrival
            // order.
            received.merge(request.getTarget(), request.getBody().string(ISO_8859_1), String::concat);
        }
        return received;
    }

    @Test
    void spanIsPostedGzippedWithHeadersAndResource() throws Exception {
        final var config = config();
        config.getTraceExporter().setCompressionMethod("gzip");
        config.setMeterExporter(exporter("/v1/metrics"));
        config.setLoggerExporter(exporter("/v1/logs"));
        final var body = send(config).get("/v1/traces").getBytes(ISO_8859_1);

        final var spans = ExportTraceServiceRequest
                .parseFrom(new GZIPInputStream(new ByteArrayInputStream(body))).getResourceSpans(0);
        assertEquals("test-span", spans.getScopeSpans(0).getSpans(0).getName());
        // Cluster id is expected as service.name and node id as service.instance.id.
        assertTrue(spans.getResource().getAttributesList().stream()
                .map(a -> a.getKey() + "=" + a.getValue().getStringValue()).toList()
                .containsAll(List.of("service.name=cluster-1", "service.instance.id=node-1")));
    }

    @Test
    void meterAndLoggerUseTheTraceExporterUnlessTheirOwnIsSet() throws Exception {
        // The meter falls back to the trace exporter's host but posts to its own /v1/metrics path,
        // while the logger uses the /logs endpoint set here.
        var config = config();
        config.setLoggerExporter(exporter("/logs"));
        var received = send(config);
        assertTrue(received.get("/v1/metrics").contains("test-counter"));
        assertTrue(received.get("/logs").contains("test-log"));

        config = config();
        config.setMeterExporter(exporter("/metrics"));
        received = send(config);
        assertTrue(received.get("/v1/logs").contains("test-log"));
        assertTrue(received.get("/metrics").contains("test-counter"));
    }

    @Test
    void eachDisableFlagSilencesOnlyItsSignal() throws Exception {
        // Flags and names share an index, so for disabled = 1 only "test-counter" must be missing.
        final List<Consumer<OtelConfiguration>> flags = List.of(c -> c.setDisableTrace(true),
                c -> c.setDisableMeter(true), c -> c.setDisableLogger(true));
        final var names = List.of("test-span", "test-counter", "test-log");
        for (int disabled = 0; disabled < 3; disabled++) {
            final var config = config();
            flags.get(disabled).accept(config);
            // The bodies are not gzipped here, and protobuf stores strings as raw bytes, so the
            // ASCII names can be found as text.
            final var sent = String.join("", send(config).values());
            for (int i = 0; i < 3; i++)
                assertEquals(i != disabled, sent.contains(names.get(i)), names.get(i));
        }
    }

    @Test
    void propagatorsWriteTraceparentAndBaggage() {
        try (var sdk = (OpenTelemetrySdk) new OpenTelemetryConfiguration().openTelemetry(config())) {
            final var span = sdk.getTracer("test").spanBuilder("test-span").startSpan();
            final var context = Baggage.builder().put("user", "u1").build()
                    .storeInContext(Context.root().with(span));
            final Map<String, String> headers = new HashMap<>();
            // Map::put acts as the carrier setter, so each injected header lands in the map.
            sdk.getPropagators().getTextMapPropagator().inject(context, headers, Map::put);
            assertTrue(headers.get("traceparent").contains(span.getSpanContext().getTraceId()));
            // This is the W3C baggage form for one entry.
            assertEquals("user=u1", headers.get("baggage"));
        }
    }

    @Test
    void registersAsGlobalOnlyOnce() {
        final var openTelemetry = new OpenTelemetryConfiguration().openTelemetry(config());
        // The propagators are the same instance, which shows that the global now holds this SDK.
        assertSame(openTelemetry.getPropagators(), GlobalOpenTelemetry.getPropagators());
        assertThrows(IllegalStateException.class,
                () -> new OpenTelemetryConfiguration().openTelemetry(config()));
    }

    @Test
    void trustedCertificatesReachAnHttpsReceiver() throws Exception {
        // The certificate is self-signed for the server's host name. Without the PEM set below,
        // the default trust store would reject the handshake.
        final var certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(server.getHostName()).build();
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build().sslSocketFactory());
        final var config = config();
        config.getTraceExporter().setTrustedCertificatesPem(certificate.certificatePem().getBytes());
        assertTrue(send(config).get("/v1/traces").contains("test-span"));
    }

    @Test
    void emptyEndpointKeepsTheDefaultAndTimeoutIsInMilliseconds() {
        final var config = config();
        config.getTraceExporter().setEndpoint("");
        // The value is read as milliseconds: 2500 ms is 2,500,000,000 ns, which toString shows as
        // timeoutNanos.
        config.getTraceExporter().setTimeout(2500);
        try (var sdk = (OpenTelemetrySdk) new OpenTelemetryConfiguration().openTelemetry(config)) {
            assertTrue(sdk.toString().contains(
                    "endpoint=http://localhost:4318/v1/traces, timeoutNanos=2500000000,"));
        }
    }
}
