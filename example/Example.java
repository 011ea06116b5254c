// Sends a span, a counter and a log record through the library to a collector on localhost:4318.
import com.ellevel.otel.OpenTelemetryConfiguration;
import com.ellevel.otel.OtelConfiguration;
import io.opentelemetry.sdk.OpenTelemetrySdk;

import java.util.Map;

public class Example {

    public static void main(final String[] args) {
        // No endpoint: each signal keeps its default URL, and meter and logger fall back to this.
        final var exporter = new OtelConfiguration.Exporter();
        exporter.setHeaders(Map.of("x-tenant", "acme"));
        exporter.setCompressionMethod("gzip");
        final var configuration = new OtelConfiguration();
        configuration.setClusterId("orders");
        configuration.setNodeId("orders-1");
        configuration.setTraceExporter(exporter);

        final var openTelemetry =
                (OpenTelemetrySdk) new OpenTelemetryConfiguration().openTelemetry(configuration);
        openTelemetry.getTracer("example").spanBuilder("place-order").startSpan().end();
        openTelemetry.getMeter("example").counterBuilder("orders.placed").build().add(1);
        openTelemetry.getLogsBridge().get("example").logRecordBuilder().setBody("order placed").emit();
        // Closing flushes what the exporters still hold.
        openTelemetry.close();
    }
}
