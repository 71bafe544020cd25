/*
 * Builds a UTF-8 form from the string arguments of an AsyncTask and posts it through an
 * HttpsURLConnection. The socket factory comes from CustomSSLSocketFactory using Valores.context,
 * which Presentacion sets on start. The reply body is read as text. The time-outs live on the
 * envioHTTPS instance and the task reads them, so SendPostRequest, being an inner class, is
 * created through an instance.
 */
package torsalin.emergenciasnavegagps;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts a form to the server over HTTPS, trusting only the certificates of CustomSSLSocketFactory.
 * The reply body is returned trimmed by the callers; any failure is returned as a text that starts
 * with "ERROR:".
 */
public class envioHTTPS {
    /**
     * Milliseconds, as setReadTimeout and setConnectTimeout take them; the no-argument constructor
     * keeps these defaults.
     */
    private int tiempoLectura = 15000;
    private int tiempoConexion = 10000;

    public envioHTTPS() {
    }

    // The same time-out is used to connect and to read.
    public envioHTTPS(int tiempo) {
        this(tiempo, tiempo);
    }

    /**
     * The read time-out comes first, then the connect one.
     */
    public envioHTTPS(int tiempoLectura, int tiempoConexion) {
        this.tiempoLectura = tiempoLectura;
        this.tiempoConexion = tiempoConexion;
    }

    /**
     * Parameters: "url", the address, then name/value pairs, all sent as one UTF-8 form.
     */
    public class SendPostRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpsURLConnection conexion = null;
            try {
                StringBuilder formulario = new StringBuilder();
                // Pairs are read from index 2, and a last name without a value is dropped by the i
                // + 1 bound; for example ("descripcion", "a b&c") becomes descripcion=a+b%26c.
                for (int i = 2; i + 1 < params.length; i += 2) {
                    if (formulario.length() > 0) formulario.append('&');
                    formulario.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                            .append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
                // The address is params[1]; params[0] is not read.
                conexion = (HttpsURLConnection) new URL(params[1]).openConnection();
                conexion.setSSLSocketFactory(CustomSSLSocketFactory.getSSLSocketFactory(Valores.context));
                conexion.setConnectTimeout(tiempoConexion);
                conexion.setReadTimeout(tiempoLectura);
                conexion.setRequestMethod("POST");
                conexion.setRequestProperty("User-Agent", Valores.user_agent);
                conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conexion.setDoOutput(true);
                OutputStream salida = conexion.getOutputStream();
                salida.write(formulario.toString().getBytes("UTF-8"));
                salida.close();
                // Asking for the status sends the request and waits for the reply, bounded by the
                // read time-out.
                int codigo = conexion.getResponseCode();
                if (codigo != HttpsURLConnection.HTTP_OK) {
                    // For example a 404 returns "ERROR: HTTP 404" without reading the error body.
                    return "ERROR: HTTP " + codigo;
                }
                InputStream entrada = conexion.getInputStream();
                ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int leidos; (leidos = entrada.read(buffer)) != -1; ) {
                    respuesta.write(buffer, 0, leidos);
                }
                entrada.close();
                // The bytes are decoded only once all are read, so a UTF-8 character split between
                // two 4096-byte reads stays whole.
                return respuesta.toString("UTF-8");
            } catch (Exception e) {
                return "ERROR: " + e;
            } finally {
                if (conexion != null) conexion.disconnect();
            }
        }
    }
}
