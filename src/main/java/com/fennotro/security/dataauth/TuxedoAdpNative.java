/*
 * Native bindings: toggle tracing, and call a named service with bytes.
 */
package com.fennotro.security.dataauth;

public class TuxedoAdpNative {
    // methods implemented natively
    native void tpcallerTrace(boolean traceOn);
    native String tpcallerTpcall(String serviceName, byte[] inputBuffer);
}
