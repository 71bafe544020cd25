/*
 * Tests for the two location services and for the screens that show their fixes. The services keep
 * the chosen fix in Valores strings and may announce it with an ACTION_STRING_ACTIVITY broadcast
 * whose msj is COORDENADAS, which Principal, Discapacitados and the repeating toast listen for.
 * ServicioGps gets its fixes through the shadow LocationManager followed by a main-looper idle.
 * ServicioPGps is fed by calling onLocationChanged directly. Each test starts from reset Valores
 * with the permissions granted.
 */
package torsalin.emergenciasnavegagps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The location services, and how Principal shows the position they find. */
@RunWith(RobolectricTestRunner.class)
public class LocalizacionTest {
    /** A real fix time (epoch milliseconds), as the providers give. */
    private static final long HORA = 1_700_000_000_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IllegalAccessException {
        Pantallas.reinicia();
        Pantallas.concedePermisos();
    }

    /**
     * Every fix has longitude -3.70379. Elapsed-realtime nanos follow the wall time: HORA gives
     * 1000 ms, so 1_000_000_000 ns, and HORA + 1000 gives 2 s, so a later fix is also later on
     * that clock; the +1000 keeps even the HORA fix above zero.
     */
    private static Location fijo(String proveedor, double latitud, float precision, long hora) {
        Location fijo = new Location(proveedor);
        fijo.setLatitude(latitud);
        fijo.setLongitude(-3.70379);
        fijo.setAccuracy(precision);
        fijo.setTime(hora);
        fijo.setElapsedRealtimeNanos((hora - HORA + 1000) * 1_000_000L);
        return fijo;
    }

    /** ServicioGps's providers deliver a fix. */
    private void llega(String proveedor, double latitud, float precision, long hora) {
        // simulateLocation hands the fix to the registered listeners, and idling the main looper
        // lets the delivery and any broadcast it causes run before the asserts.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fijo(proveedor, latitud, precision, hora));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int avisosCoordenadas() {
        int avisos = 0;
        // getBroadcastIntents lists every broadcast sent during the test, so the count is
        // cumulative and never resets between fixes.
        for (Intent aviso : shadowOf(app).getBroadcastIntents()) {
            if (Valores.ACTION_STRING_ACTIVITY.equals(aviso.getAction()) && "COORDENADAS".equals(aviso.getStringExtra("msj"))) {
                avisos++;
            }
        }
        return avisos;
    }

    /**
     * Assumes the view is a TextView; any other view throws ClassCastException.
     */
    private static String texto(Object vista) {
        return ((TextView) vista).getText().toString();
    }

    /** The 112 layout (a phone, no municipality) starts the services and shows the fix they find. */
    @Test
    public void elDiseno112MuestraLaPosicionQueEncuentra() {
        // A phone with no municipality gives the 112 layout.
        app.getSharedPreferences(Valores.archivo_settings, 0).edit().putString("telefono", "600000000").commit();
        Principal principal = Pantallas.abre(Principal.class);
        // Row 0 is the 112 button, row 1 the coordinates (see the ids in Principal.crea_vista).
        assertEquals("(solo llamada; obteniendo su ubicación…)", texto(principal.findViewById(1150)));
        assertEquals("", texto(principal.findViewById(1101)));

        // Robolectric only records started services without creating them, so ServicioGps is built
        // from the recorded intent to receive the fixes; the services start in the order
        // ServicioGps, then ServicioPGps.
        Intent gps = shadowOf(app).getNextStartedService();
        assertEquals(ServicioGps.class.getName(), gps.getComponent().getClassName());
        assertEquals(ServicioPGps.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(ServicioGps.class, gps).create();
        // The 12 m precision shows without decimals, and the longitude -3.70379 is padded to six
        // decimals as -3.703790.
        llega(LocationManager.GPS_PROVIDER, 40.416775, 12, HORA);
        assertEquals("(Solo llamada; su ubicación aparece debajo)", texto(principal.findViewById(1150)));
        assertEquals("Latitud\t\t: 40.416775\nLongitud: -3.703790\nPrecisión: 12 m.", texto(principal.findViewById(1101)));
    }

    /**
     * A GENÉRICA municipality (as Municipios leaves it): the stored row, one with a disability
     * button, plus the trailing coordinates row. Neither that row nor a fix in Discapacitados
     * over this layout may crash.
     */
    @Test
    public void elDisenoGenericoAguantaLaFilaDeCoordenadasYDiscapacitados() {
        Pantallas.guardaMunicipio("policia", "Policía Local", "092");
        Pantallas.guardaLista("bot_d_img", "discapacidad");
        Pantallas.guardaLista("opc_d", "d_auditiva");
        // The municipality is set straight in Valores on top of one stored police button with an
        // auditory-disability option.
        Valores.municipio = "GENÉRICA";
        Principal principal = Pantallas.abre(Principal.class);
        // Clicking the coordinates row must not open any screen.
        principal.findViewById(1101).performClick();
        assertNull(Pantallas.siguiente());

        // The disability button opens a dialog, and its aceptar button opens Discapacitados.
        principal.findViewById(1200).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        Discapacitados discapacitados = Pantallas.abre(Pantallas.siguiente());
        // A COORDENADAS broadcast sent by hand must not crash Discapacitados; its view 1100 then
        // shows the label of the stored option.
        app.sendBroadcast(new Intent(Valores.ACTION_STRING_ACTIVITY).putExtra("msj", "COORDENADAS"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Discapacidad auditiva", texto(discapacitados.findViewById(1100)));
    }

    @Test
    public void servicioGpsSeQuedaConLaMasReciente() {
        // Built without an intent; the test relies on the service listening to both the GPS and
        // network providers.
        Robolectric.buildService(ServicioGps.class).create();
        llega(LocationManager.GPS_PROVIDER, 40.1, 10, HORA);
        // One second later the network's fix is the newer one, even though it is less precise.
        // Fails while Valores.fecha/fechaw are floats (131 s steps at today's epoch times).
        llega(LocationManager.NETWORK_PROVIDER, 40.2, 50, HORA + 1000);
        assertEquals("the newer network fix", "40.2", Valores.latitud);
        // Back on GPS one second later, the newest fix, 40.3, is kept again.
        llega(LocationManager.GPS_PROVIDER, 40.3, 30, HORA + 2000);
        assertEquals("40.3", Valores.latitud);
    }

    @Test
    public void servicioGpsDescartaLas2000mYAvisaSoloCuandoMejora() {
        Robolectric.buildService(ServicioGps.class).create();
        // The first fix, at 30 m, is stored and announced once.
        llega(LocationManager.GPS_PROVIDER, 40.1, 30, HORA);
        assertEquals(1, avisosCoordenadas());
        // A 2000 m fix is dropped even though it is newer, so the latitude stays 40.1.
        llega(LocationManager.GPS_PROVIDER, 40.2, 2000, HORA + 1000);
        assertEquals("40.1", Valores.latitud);
        // At 50 m this fix is worse than the stored 30 m, yet it replaces it as the newer fix; no
        // broadcast is sent, so the count stays 1.
        llega(LocationManager.GPS_PROVIDER, 40.3, 50, HORA + 2000);
        assertEquals("40.3", Valores.latitud);
        assertEquals(1, avisosCoordenadas());
        // 20 m improves on the last 50 m, so a second broadcast follows.
        llega(LocationManager.GPS_PROVIDER, 40.4, 20, HORA + 3000);
        assertEquals(2, avisosCoordenadas());
    }

    @Test
    public void servicioPGpsGuardaElPrimeroYDespuesSoloLosMejores() {
        ServicioPGps servicio = Robolectric.buildService(ServicioPGps.class).create().get();
        // At 15000 m the first fix is stored but not announced.
        servicio.onLocationChanged(fijo("fused", 40.1, 15000, HORA));
        assertEquals("40.1", Valores.latitud);
        assertEquals(0, avisosCoordenadas());
        // 50 m improves on 15000 m, so the fix is stored and announced.
        servicio.onLocationChanged(fijo("fused", 40.2, 50, HORA + 1000));
        assertEquals("40.2", Valores.latitud);
        assertEquals(1, avisosCoordenadas());
        // 80 m is worse than the stored 50 m and is ignored, unlike in ServicioGps, which keeps a
        // newer fix.
        servicio.onLocationChanged(fijo("fused", 40.3, 80, HORA + 2000));
        assertEquals("40.2", Valores.latitud);
        assertEquals(1, avisosCoordenadas());
    }

    /** A row with only a number: dialer, plus the position in a notification and a repeating toast. */
    @Test
    public void unaFilaSoloConNumeroMarcaYMuestraLaPosicion() {
        Pantallas.guardaMunicipio("policia", "Policía local", "092");
        Valores.latitud_txt = "40.416775";
        Valores.longitud_txt = "-3.703790";
        // These _txt values feed the notification and toast texts checked below.
        Valores.precision_txt = "12";
        Principal principal = Pantallas.abre(Principal.class);
        int toasts = ShadowToast.shownToastCount();
        // The only stored button has a number and nothing else, so pressing it dials 092.
        principal.findViewById(1100).performClick();

        Intent marcar = Pantallas.siguiente();
        assertEquals(Intent.ACTION_DIAL, marcar.getAction());
        // ACTION_DIAL rather than ACTION_CALL: the dialer opens with the number and the user
        // places the call.
        assertEquals("tel:092", marcar.getDataString());
        assertEquals("Localización actual:\nLat: 40.416775, Lng: -3.703790, Pre: 12m.", textoAviso());
        // The toast is shown from its own thread: wait (at most 10 s) for its first show.
        long limite = System.nanoTime() + 10_000_000_000L;
        // Thread.yield keeps polling without sleeping; the 10 s limit keeps a toast that never
        // shows from hanging the test, which then fails at assertSame.
        while (ShadowToast.shownToastCount() == toasts && System.nanoTime() < limite) {
            Thread.yield();
        }
        // Valores.toast keeps the toast being shown, so a later broadcast can update its views.
        assertSame(Valores.toast, ShadowToast.getLatestToast());
        assertEquals("40.416775", texto(Valores.toast.getView().findViewById(R.id.toast_lat)));

        // A better fix while it shows: the services' broadcast refreshes both.
        Valores.latitud_txt = "40.500000";
        Valores.precision_txt = "5";
        app.sendBroadcast(new Intent(Valores.ACTION_STRING_ACTIVITY).putExtra("msj", "COORDENADAS"));
        // Idling delivers the broadcast, which rebuilds the toast's views and the notification
        // from the new _txt values.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40.500000", texto(Valores.toast.getView().findViewById(R.id.toast_lat)));
        // The toast shows the precision as "5 m.", while the notification uses "Pre: 5m.".
        assertEquals("5 m.", texto(Valores.toast.getView().findViewById(R.id.toast_pre)));
        assertEquals("Localización actual:\nLat: 40.500000, Lng: -3.703790, Pre: 5m.", textoAviso());

        // Exit ends the repeating toast.
        principal.findViewById(R.id.buttonSalir).performClick();
        assertTrue(principal.isFinishing());
    }

    /**
     * Reads the text of the notification posted under NOTIF_COORDENADAS_GPS; if none was posted,
     * aviso is null and this throws NullPointerException.
     */
    private String textoAviso() {
        Notification aviso = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Valores.NOTIF_COORDENADAS_GPS);
        return aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
