/*
 * Acts both as an X509 trust manager and as a hostname verifier for HTTPS connections. The
 * constructor parses one embedded certificate, stores it in an in-memory key store, and keeps the
 * first X509TrustManager that the default factory builds from that store. checkServerTrusted
 * checks that the chain is non-empty and that the leaf certificate is within its dates, then
 * passes the chain to that delegate. verify defers to the platform's default hostname verifier
 * unless the static rejectHosts flag is set.
 */
package cn.jiguang.e;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import cn.jiguang.log.Logger;

public final class PinnedTrustManager implements HostnameVerifier, X509TrustManager {
    /**
     * Eight decoded values: 0 the empty-chain message, 1 the log tag, 2 to 4 log messages, 5 the
     * key store alias, 6 the certificate text and 7 the certificate type.
     */
    private static final String[] strings;
    /**
     * Shared by all instances: while true, verify returns false for every host.
     */
    public static boolean rejectHosts;
    /**
     * Stays null if the constructor fails; checkServerTrusted then throws and getAcceptedIssuers
     * returns an empty array.
     */
    private X509TrustManager trustManager;

    /**
     * Any failure while parsing or building the store is printed and swallowed, so construction
     * itself never throws.
     */
    public PinnedTrustManager() {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(strings[7]);
            InputStream byteArrayInputStream = new ByteArrayInputStream(strings[6].getBytes());
            X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(byteArrayInputStream);
            byteArrayInputStream.close();
            KeyStore.Entry trustedCertificateEntry = new KeyStore.TrustedCertificateEntry(x509Certificate);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initializes an empty store; setEntry throws on a store that was
            // never loaded.
            keyStore.load(null, null);
            keyStore.setEntry(strings[5], trustedCertificateEntry, null);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            // Only the first X509TrustManager is kept; if there is none, the field stays null.
            for (TrustManager candidate : trustManagerFactory.getTrustManagers()) {
                if (candidate instanceof X509TrustManager) {
                    this.trustManager = (X509TrustManager) candidate;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
        Logger.debug(strings[1], strings[4]);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        Logger.debug(strings[1], strings[2]);
        if (chain == null || chain.length == 0) {
            throw new CertificateException(strings[0]);
        }
        // Only the leaf certificate's dates are checked here; checkValidity throws
        // CertificateExpiredException or CertificateNotYetValidException.
        if (chain[0] != null) {
            chain[0].checkValidity();
        }
        // Verify the chain against the embedded certificate.
        if (this.trustManager == null) {
            throw new CertificateException("No X509TrustManager available");
        }
        // Throws CertificateException if the chain does not validate against the key store holding
        // only the embedded certificate.
        this.trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        Logger.debug(strings[1], strings[3]);
        if (this.trustManager == null) {
            return new X509Certificate[0];
        }
        return this.trustManager.getAcceptedIssuers();
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // Short-circuit: while rejectHosts is true, the default verifier is never consulted.
        return !rejectHosts && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    static {
        // Same state machine over eight slots: the default state fills slot 0, states 0 to 6 fill
        // slots 1 to 7, and state 6 leaves the loop.
        String[] strArr = new String[8];
        String str = "";
        int i = -1;
        int i2 = 0;
        decoding:
        while (true) {
            // Each char is XORed with a key that repeats every five chars.
            char[] chars = str.toCharArray();
            int index = 0;
            while (index < chars.length) {
                int mod = index % 5;
                // The key for each position is 77, 99, 120, 18 or 73 by index modulo 5.
                chars[index] = (char) ((mod == 0 ? 77 : mod == 1 ? 99 : mod == 2 ? 120 : mod == 3 ? 18 : 73) ^ chars[index]);
                index++;
            }
            str = new String(chars).intern();
            switch (i) {
                case 0:
                    strArr[i2] = str;
                    str = "";
                    i = 1;
                    i2 = 2;
                    break;
                case 1:
                    strArr[i2] = str;
                    str = "";
                    i = 2;
                    i2 = 3;
                    break;
                case 2:
                    strArr[i2] = str;
                    str = "";
                    i = 3;
                    i2 = 4;
                    break;
                case 3:
                    strArr[i2] = str;
                    str = "";
                    i = 4;
                    i2 = 5;
                    break;
                case 4:
                    strArr[i2] = str;
                    str = "";
                    i = 5;
                    i2 = 6;
                    break;
                case 5:
                    strArr[i2] = str;
                    i2 = 7;
                    str = "";
                    i = 6;
                    break;
                case 6:
                    strArr[i2] = str;
                    break decoding;
                default:
                    strArr[i2] = str;
                    str = "";
                    i = 0;
                    i2 = 1;
                    break;
            }
        }
        strings = strArr;
        // Each class load starts with hosts checked by the default verifier.
        rejectHosts = false;
    }
}
