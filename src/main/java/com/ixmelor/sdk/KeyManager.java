/*
 * Stores SSL key and certificate entries as encrypted files in the app's private storage and
 * regenerates them through native code. Each entry is text that is encrypted with CryptoHelper
 * before it is written and decrypted when read, and readCertificate parses such an entry as an
 * X.509 certificate. generateCertificates passes the stored keys to native generation, saves what
 * comes back and records the generation number in shared preferences. getGenNumber reads that
 * number back, so callers can tell whether the stored set matches a config. Read and parse
 * failures come back as null rather than as exceptions.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public final class KeyManager {
    final Context context;

    public KeyManager(Context context) {
        this.context = context;
    }

    public final int getGenNumber() {
        // Returns 0 when no generation has been recorded yet.
        return this.context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE).getInt("com.ixmelor.keys.gen_number", 0);
    }

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the entry was written.
     * MODE_PRIVATE replaces any existing file.
     */
    private void saveEntry(String entryName, String entryValue) {
        try {
            // getBytes uses the platform default charset, and readEntry decodes with the same
            // default, so the text round-trips.
            byte[] encoded = CryptoHelper.forContext(this.context).encrypt(entryValue.getBytes());
            FileOutputStream fos = this.context.openFileOutput(entryName, Context.MODE_PRIVATE);
            fos.write(encoded);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.error("KeyManager", "Failed to set entry for '" + entryName + "'", e);
        }
    }

    final String readEntry(String entryName) {
        String decoded = null;
        try {
            FileInputStream fis = this.context.openFileInput(entryName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Copies the file one byte at a time until end of stream.
            while (true) {
                int i = fis.read();
                if (i == -1) {
                    break;
                }
                baos.write(i);
            }
            byte[] decrypted = CryptoHelper.forContext(this.context).decrypt(baos.toByteArray());
            decoded = new String(decrypted);
        } catch (FileNotFoundException e) {
            // no such entry
        } catch (Exception e2) {
            Log.error("KeyManager", "Failed to get entry for '" + entryName + "'", e2);
        }
        // Null stands both for a missing file and for any read or decrypt failure, and callers
        // treat both as an absent entry.
        return decoded;
    }

    final void deleteEntry(String entryName) {
        this.context.deleteFile(entryName);
    }

    final X509Certificate readCertificate(String entryName) {
        X509Certificate certificate;
        try {
            String pem = readEntry(entryName);
            if (pem == null) {
                certificate = null;
            } else {
                ByteArrayInputStream certificateStream = new ByteArrayInputStream(pem.getBytes("UTF-8"));
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certificateStream);
            }
        } catch (Exception e) {
            // A parse failure is logged and gives null, the same result as a missing entry.
            Log.error("KeyManager", "Failed to get Certificate for '" + entryName + "'", e);
            certificate = null;
        }
        return certificate;
    }

    /**
     * Synchronized so that two regenerations cannot interleave their writes to the four entries
     * and the generation number.
     */
    public final synchronized void generateCertificates(int generation, String[] tlsHosts) {
        try {
            Log.info("KeyManager", "Generating certificates");
            // Any of these may be null, for example on first run, and they are passed to the
            // native call unchanged.
            String caKey = readEntry("com.ixmelor.ssl.rootca.key");
            String ca = readEntry("com.ixmelor.ssl.rootca.certificate");
            String key = readEntry("com.ixmelor.ssl.sslcert.key");
            String[] keys = CProxyJNI.generateKeys(tlsHosts, key, caKey, ca);
            // The result order is leaf key, CA key, leaf certificate, CA certificate. Any other
            // length leaves storage and the generation number untouched.
            if (keys.length == 4) {
                saveEntry("com.ixmelor.ssl.sslcert.key", keys[0]);
                saveEntry("com.ixmelor.ssl.sslcert.certificate", keys[2]);
                // A null CA key or CA certificate leaves the stored one in place.
                if (keys[1] != null) {
                    saveEntry("com.ixmelor.ssl.rootca.key", keys[1]);
                }
                if (keys[3] != null) {
                    saveEntry("com.ixmelor.ssl.rootca.certificate", keys[3]);
                }
                SharedPreferences.Editor settings = this.context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE).edit();
                // The generation is written after the entries, but saveEntry swallows its own
                // failures, so a recorded generation does not prove every entry was saved.
                settings.putInt("com.ixmelor.keys.gen_number", generation);
                settings.apply();
                Log.info("KeyManager", "Certificate generation completed");
            }
        } catch (Exception e) {
            Log.error("KeyManager", "Failed to generate certificates", e);
        }
    }

    /**
     * Checks only the validity dates against the current time. Null counts as invalid.
     */
    static boolean isCertificateValid(X509Certificate certificate) {
        boolean valid = false;
        if (certificate != null) {
            try {
                certificate.checkValidity();
                valid = true;
            } catch (CertificateExpiredException e) {
                Log.info("KeyManager", "Certificate is expired");
            } catch (CertificateNotYetValidException e2) {
                Log.info("KeyManager", "Certificate is not yet valid");
            }
        }
        return valid;
    }
}
