/*
 * Robolectric tests for the app's start flow: the launcher activity, Presentacion, and the terms
 * screen Condiciones with each of its three exits. Every test opens a screen through Pantallas,
 * then checks the next activity started with siguiente or siguienteEs, which first idle the main
 * looper for 2000 ms so delayed starts have run. The app and the tests share one SharedPreferences
 * file, so a test can seed it before opening a screen and read it afterwards. setUp resets Valores
 * first, because static state survives from one test to the next.
 */
package torsalin.emergenciasnavegagps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start (MainActivityInicial, Presentacion) and terms (Condiciones). */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE, and this is the same file the app uses.
     */
    private final SharedPreferences settings = app.getSharedPreferences(Valores.archivo_settings, 0);

    @Before
    public void setUp() throws IllegalAccessException {
        // reinicia puts every non-final static of Valores back to its first value and sets context
        // and Vers, so each test starts like a new process.
        Pantallas.reinicia();
    }

    /** First run: the launcher's dialog, 200 ms later the start screen, the terms, Accept: Provincias. */
    @Test
    public void primeraEjecucionLlegaAProvincias() {
        // Without granted permissions, Presentacion asks for them and waits for the answer instead
        // of moving on, as sinPermisosLosPideYSigueConLaRespuesta shows.
        Pantallas.concedePermisos();
        MainActivityInicial inicial = Pantallas.abre(MainActivityInicial.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // abre has already idled 2000 ms, but the 200 ms delay counts from the click; at 199 ms no
        // activity may have been started yet.
        Pantallas.espera(199);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The last millisecond reaches 200 ms, which must both start Presentacion and finish the
        // launcher activity.
        Pantallas.espera(1);
        assertTrue(inicial.isFinishing());
        // With permissions and no stored setup, Presentacion hands on to Condiciones and finishes
        // itself.
        Presentacion presentacion = Pantallas.abre(Pantallas.siguienteEs(Presentacion.class));
        assertTrue(presentacion.isFinishing());

        Condiciones condiciones = Pantallas.abre(Pantallas.siguienteEs(Condiciones.class));
        // Robolectric only records the URL given to the WebView, so the check is on the last
        // loaded URL.
        assertEquals("https://terms-host.example/condiciones_politica/condiciones_uso_app_publica.html",
                shadowOf((WebView) condiciones.findViewById(R.id.webcondiciones)).getLastLoadedUrl());
        // On first run Volver is hidden and the refuse button is shown, unlike
        // desdeAjustesSoloVuelve, where accept and refuse are hidden and Volver is used.
        assertEquals(View.GONE, condiciones.findViewById(R.id.buttonVolver).getVisibility());
        assertEquals(View.VISIBLE, condiciones.findViewById(R.id.buttonNoAcepto).getVisibility());
        // The next start goes straight to Principal.
        assertFalse(settings.getBoolean("iniciando_conf", true));
        // Accepting opens Provincias and finishes Condiciones.
        condiciones.findViewById(R.id.buttonAcepto).performClick();
        Pantallas.siguienteEs(Provincias.class);
        assertTrue(condiciones.isFinishing());
    }

    @Test
    public void conLaConfiguracionGuardadaTerminaEnPrincipal() {
        Pantallas.concedePermisos();
        // guardaMunicipio stores a finished setup with iniciando_conf false, one button and a
        // municipality, so Presentacion skips the terms.
        Pantallas.guardaMunicipio("policia", "Policía local", "092");
        Pantallas.abre(Presentacion.class);
        // Principal opens nothing further, so siguiente gives null after its 2000 ms idle.
        Pantallas.abre(Pantallas.siguienteEs(Principal.class));
        assertNull(Pantallas.siguiente());
    }

    @Test
    public void sinPermisosLosPideYSigueConLaRespuesta() {
        // Permissions are not granted here, so opening Presentacion makes the request.
        Presentacion presentacion = Pantallas.abre(Presentacion.class);
        ShadowActivity.PermissionsRequest peticion = shadowOf(presentacion).getLastRequestedPermission();
        // containsAll only requires these two permissions to be among those requested; the request
        // may hold more.
        assertTrue(Arrays.asList(peticion.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)));
        // The system's permission screen, and nothing of the app's own until the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, Pantallas.siguiente().getAction());
        // Nothing of the app's own starts while the answer is pending.
        assertNull(Pantallas.siguiente());
        // Refused: the app still goes on (calls need no permission to open the dialer).
        int[] respuestas = new int[peticion.requestedPermissions.length];
        // One PERMISSION_DENIED result per requested permission, in the same order, as the system
        // delivers results.
        Arrays.fill(respuestas, PackageManager.PERMISSION_DENIED);
        // Calling the callback with the recorded request code acts as the user's answer.
        presentacion.onRequestPermissionsResult(peticion.requestCode, peticion.requestedPermissions, respuestas);
        Pantallas.siguienteEs(Condiciones.class);
    }

    @Test
    public void rechazarBorraElMunicipioParaLosServiciosYTermina() {
        // Refusing must leave municipio as an empty string; with a null default, the assert would
        // also catch a removed key.
        settings.edit().putString("municipio", "Villaverde").commit();
        ActivityManager.RunningServiceInfo gps = new ActivityManager.RunningServiceInfo();
        gps.service = new ComponentName(app, ServicioGps.class);
        ActivityManager.RunningServiceInfo pgps = new ActivityManager.RunningServiceInfo();
        pgps.service = new ComponentName(app, ServicioPGps.class);
        // The shadow ActivityManager reports both location services as running, so Condiciones has
        // them to stop.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(gps, pgps));

        Condiciones condiciones = Pantallas.abre(Condiciones.class);
        condiciones.findViewById(R.id.buttonNoAcepto).performClick();
        assertEquals("", settings.getString("municipio", null));
        // getNextStoppedService takes one stop per call, so this also checks the order:
        // ServicioGps first, then ServicioPGps.
        assertEquals(gps.service, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(pgps.service, shadowOf(app).getNextStoppedService().getComponent());
        assertTrue(condiciones.isFinishing());
        // Refusing finishes Condiciones and opens no other screen.
        assertNull(Pantallas.siguiente());
    }

    @Test
    public void desdeAjustesSoloVuelve() {
        // The flag marks Condiciones as opened from Ajustes; reinicia resets it for the next test.
        Valores.de_opciones = true;
        Condiciones condiciones = Pantallas.abre(Condiciones.class);
        assertEquals(View.GONE, condiciones.findViewById(R.id.buttonAcepto).getVisibility());
        assertEquals(View.GONE, condiciones.findViewById(R.id.buttonNoAcepto).getVisibility());
        condiciones.findViewById(R.id.buttonVolver).performClick();
        Pantallas.siguienteEs(Ajustes.class);
        // Volver clears the flag as it returns to Ajustes.
        assertFalse(Valores.de_opciones);
    }
}
