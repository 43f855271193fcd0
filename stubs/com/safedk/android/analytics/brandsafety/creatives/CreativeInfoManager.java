/*
 * Stand-in for the SafeDK runtime's creative hook, which no registry here serves. It passes the
 * data through unchanged: an input stream comes back wrapped in an f, an output stream as it is.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import com.safedk.android.internal.f;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class CreativeInfoManager {

    public static InputStream a(String sdkPackage, String url, InputStream in,
                                Map<String, List<String>> headers) {
        return new f(in);
    }

    public static OutputStream a(String sdkPackage, String url, OutputStream out) {
        return out;
    }
}
