/*
 * Wraps an output stream so every write also updates a RequestMetric: markSent is called before
 * the bytes go out, and the byte count is added only after the wrapped write returns.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.OutputStream;

final class MetricsOutputStream extends OutputStream {
  private OutputStream out = null;
  private RequestMetric metrics = null;

  public MetricsOutputStream(OutputStream out, RequestMetric metrics) {
    this.out = out;
    this.metrics = metrics;
  }

  @Override
  public final void close() throws IOException {
    this.out.close();
  }

  @Override
  public final void flush() throws IOException {
    this.out.flush();
  }

  @Override
  public final void write(int value) throws IOException {
    this.metrics.markSent();
    this.out.write(value);
    this.metrics.addRequestBytes(1L);
  }

  @Override
  public final void write(byte[] buffer) throws IOException {
    this.metrics.markSent();
    this.out.write(buffer);
    this.metrics.addRequestBytes(buffer.length);
  }

  @Override
  public final void write(byte[] buffer, int offset, int length) throws IOException {
    this.metrics.markSent();
    this.out.write(buffer, offset, length);
    // Counts length, not buffer.length, so a 10-byte slice of a 100-byte array adds 10; a throwing
    // write adds nothing.
    this.metrics.addRequestBytes(length);
  }
}
