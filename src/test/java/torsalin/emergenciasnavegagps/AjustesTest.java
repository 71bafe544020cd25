/*
 * Robolectric tests that press each entry of the settings screen and check which screen it asks to
 * open, then check the contents of the help, about and privacy screens and their way back. Each
 * test starts from Pantallas.reinicia. Pantallas.abre gives a running screen, and
 * Pantallas.siguiente or siguienteEs check the Intent it started, with null meaning none.
 */
package torsalin.emergenciasnavegagps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings (Ajustes) and the screens that only show something: help, about, privacy. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    @Before
    public void setUp() throws IllegalAccessException {
        Pantallas.reinicia();
    }

    @Test
    public void cadaEntradaAbreSuPantalla() {
        // A stored emp_n_c enables the country-house entry; without it, as
        // sinEmpresaNoHayCasaDeCampo shows, the entry is disabled and opens nothing.
        RuntimeEnvironment.getApplication().getSharedPreferences(Valores.archivo_settings, 0).edit()
                .putString("emp_n_c", "7").commit();
        // Entries and expected screens are paired by index, for example tvAyuda at index 3 with
        // Info at index 3.
        int[] entradas = {R.id.tvCambiar, R.id.tvAsistencias, R.id.tvCasaCampo, R.id.tvAyuda, R.id.tvAcercaDe,
                R.id.tvCondiciones, R.id.tvPrivacidad, R.id.buttonAnterior};
        Class<?>[] pantallas = {Provincias.class, Asistencias.class, NuevaCasa.class, Info.class, AcercaDe.class,
                Condiciones.class, Privacidad.class, Principal.class};
        for (int i = 0; i < entradas.length; i++) {
            // Cleared before each click so the check below proves this click set it.
            Valores.de_opciones = false;
            // A fresh Ajustes each round, because every entry finishes the one it was pressed on.
            Ajustes ajustes = Pantallas.abre(Ajustes.class);
            ajustes.findViewById(entradas[i]).performClick();
            Pantallas.siguienteEs(pantallas[i].asSubclass(Activity.class));
            // The opened screen knows it came from the settings.
            assertTrue(Valores.de_opciones);
            assertTrue(ajustes.isFinishing());
        }
        // Back leaves the settings for Principal, not for an earlier screen.
        Pantallas.abre(Ajustes.class).onBackPressed();
        Pantallas.siguienteEs(Principal.class);
    }

    @Test
    public void sinEmpresaNoHayCasaDeCampo() {
        Ajustes ajustes = Pantallas.abre(Ajustes.class);
        TextView casa = ajustes.findViewById(R.id.tvCasaCampo);
        assertFalse(casa.isEnabled());
        casa.performClick();
        // Null: the disabled entry requested no screen.
        assertNull(Pantallas.siguiente());
    }

    @Test
    public void ayudaYAcercaDeVuelvenAAjustes() {
        // Info is closed with aceptar and AcercaDe with siguiente; both lead back to Ajustes and
        // clear de_opciones.
        int[] botones = {R.id.aceptar, R.id.siguiente};
        Class<?>[] pantallas = {Info.class, AcercaDe.class};
        for (int i = 0; i < botones.length; i++) {
            Valores.de_opciones = true;
            Pantallas.abre(pantallas[i].asSubclass(Activity.class)).findViewById(botones[i]).performClick();
            Pantallas.siguienteEs(Ajustes.class);
            assertFalse(Valores.de_opciones);
            // Back does the same as the closing button.
            Pantallas.abre(pantallas[i].asSubclass(Activity.class)).onBackPressed();
            Pantallas.siguienteEs(Ajustes.class);
        }
    }

    @Test
    public void acercaDeMuestraLaVersionYElCorreo() {
        // The version comes from BuildConfig through the start screen.
        Valores.Vers = "";
        Pantallas.abre(Presentacion.class);
        Valores.de_opciones = true;
        AcercaDe acercaDe = Pantallas.abre(AcercaDe.class);
        assertEquals("Versión 5.3.0", ((TextView) acercaDe.findViewById(R.id.textView2)).getText().toString());
        assertEquals("Aceptar", ((Button) acercaDe.findViewById(R.id.siguiente)).getText().toString());
        TextView correo = acercaDe.findViewById(R.id.textView4);
        Spanned texto = (Spanned) correo.getText();
        URLSpan[] enlaces = texto.getSpans(0, texto.length(), URLSpan.class);
        assertEquals("contacto@example.com", texto.toString());
        assertEquals(1, enlaces.length);
        assertEquals("mailto:contacto@example.com", enlaces[0].getURL());
        // The movement method is what makes the mailto link react to taps.
        assertTrue(correo.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void privacidadCargaLaPoliticaYVuelve() {
        Privacidad privacidad = Pantallas.abre(Privacidad.class);
        assertEquals("https://servidor-emergencias.example/condiciones_politica/politica_privacidad_app_publica.html",
                shadowOf((WebView) privacidad.findViewById(R.id.webprivacidad)).getLastLoadedUrl());
        // Its Anterior button goes to Ajustes, while back goes to Principal.
        privacidad.findViewById(R.id.b_anterior_alertas).performClick();
        Pantallas.siguienteEs(Ajustes.class);
        Pantallas.abre(Privacidad.class).onBackPressed();
        Pantallas.siguienteEs(Principal.class);
    }
}
