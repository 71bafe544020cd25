// Stands in for the app's server, which can't be had here. It answers the app's POST forms with
// replies built from the request and stubs/datos.txt, and records the position reports it gets.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * HTTPS on port 443 and plain HTTP on port 80 (for the images UrlImageViewHelper loads), both on
 * 127.0.0.1; the app's host names reach it through -Djdk.net.hosts.file=stubs/hosts. Paths are
 * relative to the repo root.
 */
public class ServidorEmergencias {
    static final String CLAVE = "emergencias"; // password of stubs/servidor.p12
    /** Version prefix (any), then the command and its arguments. */
    static final Pattern ORDEN = Pattern.compile("(Provincias|Municipios|Municipio|Provincial|MunP|CA):(.*)", Pattern.DOTALL);
    static final String[] CAMPOS_AVISO = {"tipo", "telefono", "nombre", "latitud", "longitud", "precision", "empresa_id", "imei", "descripcion"};
    static final String[] CAMPOS_CASA = {"tipo", "propietario", "casa", "telefono", "direccion", "empresa_id", "latitud", "longitud", "precision"};

    private final String texto;
    private final List<String[]> datos = new ArrayList<>();
    private final List<Map<String, String>> informes = Collections.synchronizedList(new ArrayList<>());
    private final Path fichero_informes = Paths.get("target/informes-servidor.txt");
    private final HttpServer[] servidores;

    public static void main(String[] args) throws Exception {
        iniciar();
        System.out.println("Servidor de emergencias en https://127.0.0.1:443 y http://127.0.0.1:80");
    }

    public static ServidorEmergencias iniciar() throws Exception {
        return new ServidorEmergencias();
    }

    private ServidorEmergencias() throws Exception {
        texto = Files.readString(Paths.get("stubs/datos.txt"));
        for (String linea : texto.split("\n")) {
            if (!linea.isBlank() && !linea.startsWith("#")) {
                datos.add(linea.replace("\\n", "\n").split("\\|", -1));
            }
        }
        Files.createDirectories(fichero_informes.getParent());
        servidores = new HttpServer[]{https(), HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0)};
        for (HttpServer s : servidores) {
            s.createContext("/", this::atiende);
            s.start();
        }
    }

    /** HTTPS on 127.0.0.1:443 with the stand-in's certificate, not yet started. */
    public static HttpsServer https() throws Exception {
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/servidor.p12"))) {
            almacen.load(in, CLAVE.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(almacen, CLAVE.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return https;
    }

    public void parar() {
        for (HttpServer s : servidores) {
            s.stop(0);
        }
    }

    /** Reports received so far, in order: "ruta" (the path) and each form field. */
    public List<Map<String, String>> informes() {
        synchronized (informes) {
            return new ArrayList<>(informes);
        }
    }

    private void atiende(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        int estado = 200;
        byte[] cuerpo;
        if (ruta.startsWith("/img/") && ruta.endsWith(".png") && texto.contains(ruta)) {
            cuerpo = png(ruta);
            ex.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            String respuesta;
            try {
                respuesta = responde(ruta, formulario(ex));
            } catch (IllegalArgumentException e) {
                respuesta = "ERROR: " + e.getMessage();
            }
            if (respuesta == null) {
                estado = 404;
                respuesta = "ERROR: ruta desconocida " + ruta;
            }
            cuerpo = respuesta.getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        }
        ex.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    private static Map<String, String> formulario(HttpExchange ex) throws IOException {
        Map<String, String> campos = new LinkedHashMap<>();
        for (String par : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                campos.put(URLDecoder.decode(par.substring(0, igual), UTF_8), URLDecoder.decode(par.substring(igual + 1), UTF_8));
            }
        }
        return campos;
    }

    /** A solid square whose colour comes from the image's path. */
    private static byte[] png(String ruta) throws IOException {
        int[] pixeles = new int[64 * 64];
        Arrays.fill(pixeles, ruta.hashCode() & 0xFFFFFF);
        BufferedImage imagen = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        imagen.setRGB(0, 0, 64, 64, pixeles, 0, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(imagen, "png", out);
        return out.toByteArray();
    }

    /** The reply for a path, or null when the path is unknown. */
    private String responde(String ruta, Map<String, String> campos) throws IOException {
        switch (ruta) {
            case "/admin/getAndroidConfApp.php":
                return configuracion(campo(campos, "peticion_municipios"));
            case "/admin/getAndroid.php":
                return registra(ruta, campos, CAMPOS_AVISO);
            case "/admin/getNCasaAndroid.php":
                if (!campo(campos, "tipo").equals("nc")) {
                    throw new IllegalArgumentException("tipo debe ser nc");
                }
                return registra(ruta, campos, CAMPOS_CASA);
            default:
                return null;
        }
    }

    private static String campo(Map<String, String> campos, String nombre) {
        String valor = campos.get(nombre);
        if (valor == null) {
            throw new IllegalArgumentException("falta el campo " + nombre);
        }
        return valor;
    }

    private String registra(String ruta, Map<String, String> campos, String[] obligatorios) throws IOException {
        for (String nombre : obligatorios) {
            campo(campos, nombre);
        }
        Map<String, String> informe = new LinkedHashMap<>();
        informe.put("ruta", ruta);
        informe.putAll(campos);
        informes.add(informe);
        System.out.println("Informe: " + informe);
        Files.writeString(fichero_informes, "Informe: " + informe + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "Recibido";
    }

    private String configuracion(String peticion) {
        Matcher m = ORDEN.matcher(peticion);
        if (!m.find()) {
            throw new IllegalArgumentException("orden desconocida: " + peticion);
        }
        String argumento = m.group(2).trim();
        switch (m.group(1)) {
            case "Provincias":
                return "PROVINCIAS:" + lista(filas("P", 0, "P"), 2);
            case "Municipios":
                uno(filas("P", 1, argumento), "provincia desconocida: " + argumento);
                return "MUNICIPIOS:" + lista(filas("M", 2, argumento), 3);
            case "CA":
                return "CA:" + aseguradoras("V") + "|" + aseguradoras("S");
            default:
                return municipio(m.group(1), argumento.split(";;"));
        }
    }

    /** Rows of one kind whose field campo equals valor. */
    private List<String[]> filas(String tipo, int campo, String valor) {
        List<String[]> filas = new ArrayList<>();
        for (String[] f : datos) {
            if (f[0].equals(tipo) && f[campo].equals(valor)) {
                filas.add(f);
            }
        }
        return filas;
    }

    private static String[] uno(List<String[]> filas, String error) {
        if (filas.isEmpty()) {
            throw new IllegalArgumentException(error);
        }
        return filas.get(0);
    }

    /** "|n|name#%#id|..." with the id in field 1 and the name in field nombre. */
    private static String lista(List<String[]> filas, int nombre) {
        StringBuilder r = new StringBuilder("|" + filas.size());
        for (String[] f : filas) {
            r.append('|').append(f[nombre]).append("#%#").append(f[1]);
        }
        return r.toString();
    }

    private String aseguradoras(String tipo) {
        List<String> r = new ArrayList<>();
        for (String[] f : filas(tipo, 0, tipo)) {
            r.add(f[2] + "#&#" + f[1]);
        }
        return String.join("#%#", r);
    }

    /**
     * Button setup for "id;;c;;m[;;c2]" (Provincial: the province's id). Blocks of n fields:
     * images, texts, second images, lla, lla_d, opc, opc_d; then emp_c, emp and emp_d blocks,
     * emp_n_c, and the municipality id, province id and n so that the id is third from the end.
     */
    private String municipio(String orden, String[] p) {
        if (p.length < 3) {
            throw new IllegalArgumentException("faltan las aseguradoras en " + orden + ":" + String.join(";;", p));
        }
        String id = orden.equals("Provincial") ? String.valueOf(Integer.parseInt(p[0]) - 1000) : p[0];
        String[] mun = uno(filas("M", 1, id), "sin configuración para " + orden + ":" + p[0]);
        List<String[]> botones = new ArrayList<>();
        for (String[] b : filas("B", 1, id)) {
            botones.add(Arrays.copyOfRange(b, 2, 11));
        }
        asistencia("V", p[1], "_AV", botones);
        asistencia("S", p[2], "_AM", botones);
        if (p.length > 3) {
            asistencia("V", p[3], "_AV", botones);
        }
        StringBuilder r = new StringBuilder("MUNICIPIO:" + mun[3] + "|" + mun[4] + "|" + botones.size());
        for (int c = 0; c < 9; c++) {
            if (c == 7) {
                r.append('|').append(mun[5]);
            }
            for (String[] b : botones) {
                r.append('|').append(b[c]);
            }
        }
        return r.append('|').append(mun[6]).append('|').append(id).append('|').append(mun[2]).append('|').append(botones.size()).toString();
    }

    /** Adds the assistance button of a chosen insurer (id 0 is none). */
    private void asistencia(String tipo, String id, String sufijo, List<String[]> botones) {
        if (!id.trim().equals("0")) {
            String[] a = uno(filas(tipo, 1, id.trim()), "aseguradora desconocida: " + id);
            botones.add(new String[]{a[3] + sufijo, a[4], "", a[5], "", "", "", a[6], ""});
        }
    }
}
