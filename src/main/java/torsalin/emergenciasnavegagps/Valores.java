/*
 * Holds process-wide state and constants as static members, so every component in the process
 * reads and writes the same values without passing them around. ServicioPGps writes the best fix
 * into the coordinate fields, compares it against precision_antD, checks es112 and layout, and
 * takes its notification id and channel strings from here. Other members hold server endpoints,
 * policy page paths, button and timing settings, notification ids and channels, and a generator
 * for a random device identifier. The values last until the process ends and start again from
 * these initial values when it is recreated.
 */
package torsalin.emergenciasnavegagps;

import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationListener;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.Random;

public class Valores {


    // Iniciando el objeto Context
    static Context context;
    static TableLayout tabla;
    static TableLayout cabecera;
    static TableRow.LayoutParams layoutFila;
    static TableRow.LayoutParams layoutId;
    static TableRow.LayoutParams layoutTexto;
    static final boolean generica = true;
    static String nombre, logotipo;
    /**
     * Captured once, when the class is first loaded, from the running device's API level.
     */
    static int bv = android.os.Build.VERSION.SDK_INT;
    static int ant_provincia_id = -1;
    static String provincia = "";
    static final String URL = "https://app-host.example/";
    static final String packServicio = "torsalin.emergenciasnavegagps.ServicioGps";
    /**
     * Matches the fully qualified name of ServicioPGps, held as a plain string.
     */
    static final String packServicioP = "torsalin.emergenciasnavegagps.ServicioPGps";
    static final String RUTA_CONDICIONES="https://app-host.example/condiciones_politica/condiciones_uso_app_publica.html";
    static final String RUTA_POLITICA="https://app-host.example/condiciones_politica/politica_privacidad_app_publica.html";
    static String Vers = "", Version = "";
    static final String tipo = "112";
    static boolean de_opciones = false;
    static boolean es112 = false;
    static boolean iniciando_conf = true;
    static String imei = "";
    static int seleccionado = -1;
    static int prov_seleccionado = -1;
    static String cp_gps = "";
    static String provincia_gps = "";
    static String municipio_gps= "";
    static int provincia_gps_id = -2;
    static int municipio_gps_id = -2;
    static String municipio = "";
    static int ant_municipio_id = 0;
    static String ant_provincia = "";
    static String ant_cp = "";
    static String telefono = "";

    static int botones = 0;

    /**
     * TIEMPO_PULSACION is a compile-time constant, so this reads 800 even though it is declared
     * further down. A non-final field in its place would still be 0 at this point.
     */
    static long retrasoBotones = Valores.TIEMPO_PULSACION;
    static int retraso = 2000; // 2 segundos
    static int retraso_recarga = 1000;
    static int contador = 0;
    static int limite_seg = 10; // Limite 10 segundos
    static boolean localizado = true;
    static boolean encontrado = false; // Para GPS no encontrado
    static int max_err_geolocaliza = 4;
    static int cont_err_geolocaliza = 0;
    static int veces = 0;
    static int limite_veces = 2;

    static String mensaje_mostrar = "";
    static String items[] = null;
    static String bot_img[] = null;
    static int bot[] = null;
    static String bot_d_img[] = null;
    static int bot_d[] = null;
    static String txt_b[] = null;
    static String txt_b_serv[] = null;
    static String lla[] = null;
    static String lla_d[] = null;
    static String opc[] = null;
    static String opc_d[] = null;
    static String emp_c = "";
    static String emp[] = null;
    static String emp_d[] = null;
    static String emp_n_c = "";
    static int id_pulsado = -1;

    /**
     * Empty strings mean no fix has been stored yet. guardaMejor in ServicioPGps treats any of
     * these three being blank as a reason to keep the next fix.
     */
    static String latitud = "", longitud = "", precision = "";
    /**
     * Numeric copies of the same fix; precisionD is the value guardaMejor compares against
     * precision_antD.
     */
    static double latitudD = 0.0, longitudD = 0.0, precisionD = 0.0;
    static String altitud = "";
    static String latitudw = "", longitudw = "";
    static double latitudwD = 0.0, longitudwD = 0.0, precisionwD = 0.0;
    static String altitudw = "";
    /**
     * fecha holds the stored fix time from Location.getTime, in milliseconds since the epoch.
     */
    static long fecha, fechaw;
    static String precisionw = "";
    static String direccion = "";


    /**
     * Display strings set by guardaMejor, with six decimals for coordinates and whole metres for
     * accuracy.
     */
    static String latitud_txt = "";
    static String longitud_txt = "";
    static String precision_txt = "";

    /**
     * Fixes from ServicioGps at or above this many metres are dropped; both services send
     * LOCALIZADO only below it.
     */
    static double prec_localiza_min = 2000.0;
    static double prec_envio_min = 50.0;
    static String precision_ant = "10000.0";
    /**
     * Accuracy in metres that a new fix must be strictly below to be broadcast as COORDENADAS.
     * guardaMejor only ever lowers it, to each better fix. Starting from 10000, a fix of exactly
     * 10000 m is not broadcast.
     */
    static double precision_antD = 10000.0;

    static String ultima_consulta = "";

    // PRIMERA POLIZA 112

    static int asistencia_c_id = 0;
    static String poliza_c = "";
    static int asistencia_c_id2 = 0; // + polizas
    static String poliza_c2 = "";
    static String matricula = "";
    static int seleccionado_v = 0;
    static int id_seleccionado_v = 0;
    static String nomb_seleccionado_v = "";
    // SEGUNDA POLIZA 112
    static String matricula2 = "";
    static int seleccionado_v2 = 0;
    static int id_seleccionado_v2 = 0;
    static String nomb_seleccionado_v2 = "";

    // PARA CONTROL DE ENVIOS
    static int contEnvios = 0;
    static int maxContEnvios = 2;
    static String idEmpEnviando = "";
    static String tlEmpLlamando = "";
    static int asistencia_m_id = 0;
    static String poliza_m = "";
    static int seleccionado_m = 0;
    static int id_seleccionado_m = 0;
    static String nomb_seleccionado_m = "";

    final static long TIEMPO_PULSACION = 800;
    final static String FUENTE = "fonts/Roboto-Light.ttf";
    final static String destino = "https://app-host.example/admin/getAndroid.php";
    final static String destinoNCasa = "https://app-host.example/admin/getNCasaAndroid.php";
    final static String destinoConf = "https://app-host.example/admin/getAndroidConfApp.php";
    final static String archivo_settings = "settingsEm.dat";
    /**
     * Action set on ServicioPGps broadcasts whose key is msj; a receiver must register for this
     * exact string to get them.
     */
    final static String ACTION_STRING_ACTIVITY = "ToActivity";

    static LocationListener locationListener0;
    static LocationListener locationListener1;


    /**
     * Builds the identifier from three random digits, the current Unix time in seconds, two random
     * digits and one uppercase letter. Example: 472, then the seconds, then 35 and K. Ranges 100
     * to 999 and 10 to 99 fix the widths, so the timestamp always starts after three characters
     * and ends three before the end.
     */
    public static String generaIMEI(Context contex){
        Random rnd = new Random();
        String ti = Long.toString(System.currentTimeMillis() / 1000L);
        int rand3 = rnd.nextInt(900)+100;
        int rand2 = rnd.nextInt(90)+10;
        char[] c = { "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(rnd.nextInt(26)) };
        return Integer.toString(rand3)+ti+Integer.toString(rand2)+String.valueOf(c);
    }

    static final String user_agent = "Mozilla/5.0 (Linux; Android 7.0; SM-G892A Build/NRD90M; wv)  "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 "
            + "Chrome/60.0.3112.107 Mobile Safari/537.36";

    static IntentFilter intentFilter = null;
    static IntentFilter intentFilter1 = null;

    static boolean mostrado_1_2_1 = false; // Ya se ha mostrado el Toast girar teléfono.
    static Toast toast = null;
    /**
     * When non-null, guardaMejor looks up toast_lat, toast_lng and toast_pre in this view and
     * writes the latest coordinates into them, so the view must contain those ids.
     */
    static View layout = null;
    /* Notificaciones Android 8. GPS Background */
    static int NOTIF_GPS_BACKGROUND = 301;
    /**
     * Same id and name strings as NOTIFICATION_CHANNEL_ID_LOC_BACKGROUND and
     * NOTIFICATION_CHANNEL_NAME_LOC_BACKGROUND, so both pairs refer to one channel.
     */
    static String CHANNEL_LOCALIZADOR_GPS = "Localizacion_dispositivo";
    static String NOMBRE_LOCALIZADOR_GPS = "Localización de dispositivo";

    static int NOTIF_TRACK_BACKGROUND=301;

    /**
     * ServicioPGps creates its channel with this id, name and description. Once the channel
     * exists, creating it again only updates its name and description, not its importance.
     */
    static String NOTIFICATION_CHANNEL_ID_LOC_BACKGROUND = "Localizacion_dispositivo";
    static String NOTIFICATION_CHANNEL_NAME_LOC_BACKGROUND = "Localización de dispositivo";
    static String NOTIFICATION_CHANNEL_DESC_TRACKS_BACKGROUND = "Localización de dispositivo";
    static String NOTIFICATION_TITLE_BACKGROUND = "SOS Emergencias";
    /* Notificaciones Android 8. GPS Background */

    static int NOTIF_COORDENADAS_GPS = 400;
    static String CHANNEL_COORDENADAS_GPS = "coordenadas_dispositivo";
    static String NOMBRE_COORDENADAS_GPS = "Localización actual";

    static boolean iniciado = false;
    static Toast deIniciando = null;

    static boolean continuar = false;
    static boolean ha_preguntado_gps = false;
}
