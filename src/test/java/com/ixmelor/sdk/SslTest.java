/*
 * Starts the SDK with a key whose config sets up TLS hosts and checks its SslAccelerator. The
 * checks cover the key and certificates its KeyManager stores, trust in the local CA, which hosts
 * are terminated, and that interceptors in both OkHttp clients switch termination off. started
 * waits until the accelerator holds a config, since that set-up finishes after initialize returns.
 */
package com.ixmelor.sdk;

import static com.ixmelor.StandIns.httpsOrigin;
import static com.ixmelor.StandIns.initialize;
import static com.ixmelor.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

@RunWith(RobolectricTestRunner.class)
public class SslTest {
    private static SslAccelerator started() throws Exception {
        assertTrue(initialize("TlsHostsKey00001"));
        SslAccelerator accelerator = IxmelorManager.getInstance().sslAccelerator;
        waitFor(() -> accelerator.config != null, 30);
        return accelerator;
    }

    @Test
    public void tlsHostsGetEncryptedKeysATrustedLocalCaAndTermination() throws Exception {
        SslAccelerator accelerator = started();
        KeyManager keys = accelerator.keyManager;
        // The KeyManager reports generation 2 for the keys this start leaves in place.
        assertEquals(2, keys.getGenNumber());
        // readEntry returns the key as PEM text, while the bytes on disk lack the PEM marker, so
        // the key is decrypted only on read.
        String key = keys.readEntry("com.ixmelor.ssl.sslcert.key");
        assertTrue(key.contains("PRIVATE KEY"));
        byte[] stored = Files.readAllBytes(keys.context.getFileStreamPath("com.ixmelor.ssl.sslcert.key").toPath());
        assertFalse("kept encrypted", new String(stored, "ISO-8859-1").contains("PRIVATE KEY"));

        X509Certificate ca = keys.readCertificate("com.ixmelor.ssl.rootca.certificate");
        X509Certificate server = keys.readCertificate("com.ixmelor.ssl.sslcert.certificate");
        // The server certificate must be signed by the local root CA, and the accelerator's trust
        // manager accepts the chain of the two.
        server.verify(ca.getPublicKey());
        accelerator.trustManager.checkServerTrusted(new X509Certificate[]{server, ca}, "ECDHE_ECDSA");

        // enableSslSafe returns 0 when the key and certificate belong together.
        assertEquals(0, CProxyJNI.enableSslSafe(key, keys.readEntry("com.ixmelor.ssl.sslcert.certificate")));
        accelerator.enabled = true; // as the start left it, whichever test ran first
        // localhost and a.secure.example are terminated, but the bare secure.example is not.
        assertTrue(accelerator.shouldTerminate("localhost"));
        assertTrue(accelerator.shouldTerminate("a.secure.example"));
        assertFalse(accelerator.shouldTerminate("secure.example"));
        // Pairing the key with the root CA certificate is refused with a code between 100 and 105.
        int refused = CProxyJNI.enableSslSafe(key, keys.readEntry("com.ixmelor.ssl.rootca.certificate"));
        assertTrue("a certificate that does not match the key: " + refused, refused >= 100 && refused <= 105);
    }

    @Test
    public void sslInterceptorsTurnTerminationOffOnA503OrAnSslError() throws Exception {
        SslAccelerator accelerator = started();
        assertTrue("termination enabled by the start", accelerator.enabled);
        HttpServer https = httpsOrigin();
        String url = "https://localhost:" + https.getAddress().getPort();
        // A 503 from the origin through the older OkHttp client turns termination off, while the
        // response still reaches the caller.
        com.squareup.okhttp.Response unavailable = Ixmelor.createOkHttpClient()
                .newCall(new com.squareup.okhttp.Request.Builder().url(url + "/unavailable").build()).execute();
        assertEquals(503, unavailable.code());
        assertFalse(accelerator.enabled);

        accelerator.enabled = true;
        // A hostname verifier that rejects every host makes the OkHttp 3 call fail with
        // SSLException, which also turns termination off after it was set back on above.
        okhttp3.OkHttpClient unverified = Ixmelor.createOkHttp3Client(new okhttp3.OkHttpClient.Builder().hostnameVerifier((host, session) -> false));
        assertThrows(SSLException.class, () -> unverified.newCall(new okhttp3.Request.Builder().url(url + "/").build()).execute());
        assertFalse(accelerator.enabled);
        https.stop(0);
    }
}
