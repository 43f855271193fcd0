/*
 * Stand-in for the SafeDK runtime's bridged input stream, which no registry here serves. It reads
 * the connection's bytes unchanged; a() logs that the connection it was handed is done.
 */
package com.safedk.android.internal;

import com.safedk.android.utils.Logger;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class f extends FilterInputStream {

    private HttpURLConnection connection;

    public f(InputStream in) {
        super(in);
    }

    public void a(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void a() {
        Logger.d("SafeDKNetwork", "done with " + connection.getURL());
    }
}
