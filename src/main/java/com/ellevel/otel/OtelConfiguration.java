package com.ellevel.otel;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OtelConfiguration {

    private Exporter traceExporter;
    private Exporter meterExporter;
    private Exporter loggerExporter;

    private boolean disableTrace;
    private boolean disableMeter;
    private boolean disableLogger;

    private String clusterId;
    private String nodeId;

    // Falls back to the trace exporter settings when not set
    public Exporter getMeterExporter() {
        // The same Exporter instance is returned, so a change made through one getter shows in the
        // other.
        return meterExporter == null ? traceExporter : meterExporter;
    }

    // Falls back to the trace exporter settings when not set
    public Exporter getLoggerExporter() {
        return loggerExporter == null ? traceExporter : loggerExporter;
    }

    @Data
    public static class Exporter {
        private String endpoint;
        /**
         * In milliseconds; set it to null to keep the exporter builder's own default.
         */
        private Integer timeout = 10000; // 10 seconds
        private String compressionMethod;
        private byte[] trustedCertificatesPem;
        private Map<String, String> headers;
    }
}
