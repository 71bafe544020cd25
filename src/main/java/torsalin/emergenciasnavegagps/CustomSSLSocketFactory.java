/*
 * Builds and caches one TLS socket factory whose trust is limited to three X.509 certificates
 * bundled in the app's assets. The first call reads each certificate into an in-memory key store,
 * derives trust managers from that store and uses them to initialise a TLS context. Later calls
 * return the cached factory. Connections made with it accept only server chains that lead to one
 * of these certificates.
 */
package torsalin.emergenciasnavegagps;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class CustomSSLSocketFactory {
    private static final String FICHERO_CERT = "DigiCertGlobalRootG2.cer";
    private static final String FICHERO_CERT1 = "GeoTrustTLSRSACAG1.cer";
	private static final String FICHERO_CERT2 = "torsalin.com.cer";
    private static SSLSocketFactory sslSocketFactory;

    /**
     * The private constructor means the class is used only through its static method.
     */
    private CustomSSLSocketFactory() {

    }

    public static SSLSocketFactory getSSLSocketFactory(Context context) throws CertificateException,
            IOException, GeneralSecurityException {
        // The field is assigned only at the very end, so if any step throws it stays null and the
        // next call starts over.
        if (sslSocketFactory == null) {

            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca, ca1, ca2;
            // Each asset stream is closed in finally, even when parsing fails.
            InputStream caInput = new BufferedInputStream(context.getAssets().open(FICHERO_CERT));
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            InputStream caInput2 = new BufferedInputStream(context.getAssets().open(FICHERO_CERT1));
            try {
                ca1 = cf.generateCertificate(caInput2);
            } finally {
                caInput2.close();
            }

			InputStream caInput3 = new BufferedInputStream(context.getAssets().open(FICHERO_CERT2));
			try {
				ca2 = cf.generateCertificate(caInput3);
			} finally {
				caInput3.close();
			}

			// Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null input creates an empty store in memory instead of reading one.
            keyStore.load(null, null);
            // The aliases must differ; a repeated alias would replace the earlier entry.
            keyStore.setCertificateEntry("ca", ca);
            keyStore.setCertificateEntry("cb", ca1);
            keyStore.setCertificateEntry("cc", ca2);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context1 = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is presented; a null SecureRandom uses
            // the default source.
            context1.init(null, tmf.getTrustManagers(), null);

            // Keep the SocketFactory from our SSLContext
            sslSocketFactory = context1.getSocketFactory();
        }

        return sslSocketFactory;
    }

}
