/*
 * Builds one OpenTelemetry SDK instance from an OtelConfiguration and registers it as the
 * process-wide global. A shared resource names the service from the cluster and node ids. Three
 * OTLP-over-HTTP exporter builders are each filled from their own Exporter settings, and each
 * exporter is wrapped in a batching processor or a periodic reader inside its provider. The
 * disable flags then pick which providers the SDK receives, and W3C trace-context and baggage
 * propagation is set before registration.
 */
package com.ellevel.otel;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.api.internal.StringUtils;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter;
import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporterBuilder;
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporter;
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporterBuilder;
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporterBuilder;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.OpenTelemetrySdkBuilder;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.export.BatchLogRecordProcessor;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;

import java.time.Duration;

/**
 * Holds no state; each call builds fresh exporters, processors and providers.
 */
public class OpenTelemetryConfiguration {

    /**
     * Call this at most once per process, because buildAndRegisterGlobal sets GlobalOpenTelemetry,
     * which throws if a global instance is already set.
     */
    public OpenTelemetry openTelemetry(final OtelConfiguration configuration) {
        // Every span, metric and log record carries this resource, so a node is identified by the
        // pair of clusterId and nodeId on top of the SDK default attributes.
        final var resource = Resource.getDefault().toBuilder()
                .put("service.name", configuration.getClusterId())
                .put("service.instance.id", configuration.getNodeId()).build();

        final OtlpHttpSpanExporterBuilder traceBuilder = OtlpHttpSpanExporter.builder();
        // With no trace exporter configured, the builder keeps its library defaults for every
        // setting.
        final OtelConfiguration.Exporter exporter = configuration.getTraceExporter();
        if (exporter != null) {
            // A null or empty endpoint leaves the builder's default endpoint in place.
            if (!StringUtils.isNullOrEmpty(exporter.getEndpoint()))
                traceBuilder.setEndpoint(exporter.getEndpoint());

            // Timeout is in milliseconds, and Exporter defaults it to 10000, which is ten seconds.
            // Only an explicitly set null skips this.
            if (exporter.getTimeout() != null)
                traceBuilder.setTimeout(Duration.ofMillis(exporter.getTimeout()));

            // Each map entry becomes one HTTP header on every export request.
            if (exporter.getHeaders() != null)
                exporter.getHeaders().forEach(traceBuilder::addHeader);

            // The method name is passed to the builder unchanged.
            if (exporter.getCompressionMethod() != null)
                traceBuilder.setCompression(exporter.getCompressionMethod());

            if (exporter.getTrustedCertificatesPem() != null)
                traceBuilder.setTrustedCertificates(exporter.getTrustedCertificatesPem());
        }
        final OtlpHttpMetricExporterBuilder metricBuilder = OtlpHttpMetricExporter.builder();
        // This already falls back to the trace exporter, so metrics use the trace endpoint (its
        // /v1/traces path taken as /v1/metrics), headers and certificates unless set separately.
        final OtelConfiguration.Exporter meterExporter = configuration.getMeterExporter();
        if (meterExporter != null) {
            if (!StringUtils.isNullOrEmpty(meterExporter.getEndpoint()))
                metricBuilder.setEndpoint(meterExporter == exporter
                        ? exporter.getEndpoint().replaceFirst("/v1/traces$", "/v1/metrics")
                        : meterExporter.getEndpoint());

            if (meterExporter.getTimeout() != null)
                metricBuilder.setTimeout(Duration.ofMillis(meterExporter.getTimeout()));

            if (meterExporter.getHeaders() != null)
                meterExporter.getHeaders().forEach(metricBuilder::addHeader);

            if (meterExporter.getCompressionMethod() != null)
                metricBuilder.setCompression(meterExporter.getCompressionMethod());

            if (meterExporter.getTrustedCertificatesPem() != null)
                metricBuilder.setTrustedCertificates(meterExporter.getTrustedCertificatesPem());
        }

        final OtlpHttpLogRecordExporterBuilder logBuilder = OtlpHttpLogRecordExporter.builder();
        // Like the meter exporter, this falls back to the trace exporter settings (/v1/logs).
        final OtelConfiguration.Exporter logExporter = configuration.getLoggerExporter();
        if (logExporter != null) {
            if (!StringUtils.isNullOrEmpty(logExporter.getEndpoint()))
                logBuilder.setEndpoint(logExporter == exporter
                        ? exporter.getEndpoint().replaceFirst("/v1/traces$", "/v1/logs")
                        : logExporter.getEndpoint());

            if (logExporter.getTimeout() != null)
                logBuilder.setTimeout(Duration.ofMillis(logExporter.getTimeout()));

            if (logExporter.getHeaders() != null)
                logExporter.getHeaders().forEach(logBuilder::addHeader);

            if (logExporter.getCompressionMethod() != null)
                logBuilder.setCompression(logExporter.getCompressionMethod());

            if (logExporter.getTrustedCertificatesPem() != null)
                logBuilder.setTrustedCertificates(logExporter.getTrustedCertificatesPem());
        }

        // All three providers are built whatever the disable flags say; the flags decide which
        // ones are handed to the SDK, and the others are closed.
        final SdkTracerProvider sdkTracerProvider = SdkTracerProvider
                .builder().addSpanProcessor(BatchSpanProcessor.builder(traceBuilder.build()).build())
                .setResource(resource).build();

        // No export interval is set, so the periodic reader pushes on its default schedule.
        final SdkMeterProvider sdkMeterProvider = SdkMeterProvider.builder()
                .registerMetricReader(PeriodicMetricReader.builder(metricBuilder.build()).build())
                .setResource(resource).build();

        SdkLoggerProvider sdkLoggerProvider =
        SdkLoggerProvider.builder()
        .addLogRecordProcessor(BatchLogRecordProcessor.builder(logBuilder.build()).build())
        .setResource(resource).build();

        // The disable checks come after all three providers exist, since each disabled provider is
        // closed here instead of being left running its processor or reader.
        final OpenTelemetrySdkBuilder builder = OpenTelemetrySdk.builder();
        if (!configuration.isDisableTrace()) {
            builder.setTracerProvider(sdkTracerProvider);
        } else {
            // Closing shuts down the provider's batch processor and exporter, which are never
            // handed to the SDK.
            sdkTracerProvider.close();
        }
        if (!configuration.isDisableMeter()) {
            builder.setMeterProvider(sdkMeterProvider);
        } else {
            sdkMeterProvider.close();
        }
        if (!configuration.isDisableLogger()) {
            builder.setLoggerProvider(sdkLoggerProvider);
        } else {
            sdkLoggerProvider.close();
        }

        // The composite injects and extracts both the traceparent and tracestate headers and the
        // baggage header, so trace context and baggage cross process boundaries together.
        return builder
                .setPropagators(
                        ContextPropagators.create(
                                TextMapPropagator.composite(
                                        W3CTraceContextPropagator.getInstance(),
                                        W3CBaggagePropagator.getInstance())))
                .buildAndRegisterGlobal();
    }

}
