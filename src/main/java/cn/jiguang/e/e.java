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

public final class e implements HostnameVerifier, X509TrustManager {
    private static final String[] z;
    public static boolean a;
    private X509TrustManager b;

    public e() {
        try {
            CertificateFactory instance = CertificateFactory.getInstance(z[7]);
            InputStream byteArrayInputStream = new ByteArrayInputStream(z[6].getBytes());
            X509Certificate x509Certificate = (X509Certificate) instance.generateCertificate(byteArrayInputStream);
            byteArrayInputStream.close();
            KeyStore.Entry trustedCertificateEntry = new KeyStore.TrustedCertificateEntry(x509Certificate);
            KeyStore instance2 = KeyStore.getInstance(KeyStore.getDefaultType());
            instance2.load(null, null);
            instance2.setEntry(z[5], trustedCertificateEntry, null);
            TrustManagerFactory instance3 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            instance3.init(instance2);
            for (TrustManager trustManager : instance3.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    this.b = (X509TrustManager) trustManager;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] x509CertificateArr, String str) {
        Logger.debug(z[1], z[4]);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] x509CertificateArr, String str) throws CertificateException {
        Logger.debug(z[1], z[2]);
        if (x509CertificateArr == null || x509CertificateArr.length == 0) {
            throw new CertificateException(z[0]);
        }
        if (x509CertificateArr[0] != null) {
            x509CertificateArr[0].checkValidity();
        }
        // Verify the chain against the embedded certificate.
        if (this.b == null) {
            throw new CertificateException("No X509TrustManager available");
        }
        this.b.checkServerTrusted(x509CertificateArr, str);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        Logger.debug(z[1], z[3]);
        if (this.b == null) {
            return new X509Certificate[0];
        }
        return this.b.getAcceptedIssuers();
    }

    @Override
    public final boolean verify(String str, SSLSession sSLSession) {
        return !a && HttpsURLConnection.getDefaultHostnameVerifier().verify(str, sSLSession);
    }

    static {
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
        z = strArr;
        a = false;
    }
}
