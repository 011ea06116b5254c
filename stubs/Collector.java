// Stand-in for an OpenTelemetry collector, which no registry here serves. It takes OTLP/HTTP
// protobuf POSTs on /v1/traces, /v1/metrics and /v1/logs and prints the caller's headers and what
// the body decodes to. Run: java -cp "$(cat target/classpath)" stubs/Collector.java [port]
import com.google.protobuf.Parser;
import com.sun.net.httpserver.HttpServer;
import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceRequest;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class Collector {

    private static final Map<String, Parser<?>> PARSERS = Map.of(
            "/v1/traces", ExportTraceServiceRequest.parser(),
            "/v1/metrics", ExportMetricsServiceRequest.parser(),
            "/v1/logs", ExportLogsServiceRequest.parser());

    // Set by HTTP or the exporter itself; other headers come from the exporter settings.
    private static final Set<String> STANDARD = Set.of("Host", "Connection", "User-agent",
            "Content-type", "Content-length", "Content-encoding", "Accept-encoding", "Transfer-encoding");

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 4318;
        final var server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final Parser<?> parser = PARSERS.get(path);
            int status = 404;
            if (parser != null && "POST".equals(exchange.getRequestMethod())) {
                try {
                    InputStream body = exchange.getRequestBody();
                    if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
                        body = new GZIPInputStream(body);
                    // The body is always parsed as protobuf, whatever its Content-Type. A real
                    // OTLP/HTTP collector also accepts JSON bodies.
                    final Object request = parser.parseFrom(body);
                    System.out.println("POST " + path);
                    exchange.getRequestHeaders().forEach((name, values) -> {
                        if (!STANDARD.contains(name))
                            System.out.println(name + ": " + String.join(", ", values));
                    });
                    System.out.println(request);
                    status = 200;
                } catch (IOException e) {
                    System.out.println("POST " + path + ": body does not decode: " + e.getMessage());
                    status = 400;
                }
            }
            // Success is answered with no body. A real OTLP/HTTP collector returns an encoded
            // Export*ServiceResponse instead.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Collector stand-in listening on http://localhost:" + port);
    }
}
