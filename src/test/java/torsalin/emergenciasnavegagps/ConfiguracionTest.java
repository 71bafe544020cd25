/*
 * Walks the setup from Provincias through Municipios to Principal against ServidorEmergencias.
 * Along the way it checks the phone check, the grouped municipality list, what is stored and the
 * rows Principal builds. Further tests cover the error paths: no network, a stopped server, a
 * municipality with no buttons and a blank entry in the municipality list. The last uses
 * respondeSiempre, a server that gives one fixed reply. Tests that stop the server also set the
 * field to null, so ConServidor's paraServidor does not stop it again.
 */
package torsalin.emergenciasnavegagps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import servidor.ServidorEmergencias;

/** Setup screens (Provincias, Municipios) against the server stand-in, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest extends ConServidor {

    @Test
    public void laConfiguracionLlevaDeProvinciasAPrincipalConLosBotonesDelServidor() throws InterruptedException {
        Provincias provincias = Pantallas.abre(Provincias.class);
        Spinner spinner = provincias.findViewById(R.id.CmbOpciones);
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Ávila", spinner.getSelectedItem());
        assertEquals("Toledo", spinner.getAdapter().getItem(2));
        EditText telefono = provincias.findViewById(R.id.telefono);
        TextView mensaje = provincias.findViewById(R.id.mensaje);
        // Five digits are refused as soon as the text changes, and siguiente then requests no
        // screen.
        telefono.setText("60012");
        assertEquals(provincias.getString(R.string.tlf_no_valido), mensaje.getText().toString());
        provincias.findViewById(R.id.siguiente).performClick();
        assertNull(Pantallas.siguiente());
        // A number with the +34 prefix is accepted and clears the message.
        telefono.setText("+34600123456");
        assertEquals("", mensaje.getText().toString());
        provincias.findViewById(R.id.siguiente).performClick();

        Municipios municipios = Pantallas.abre(Pantallas.siguiente());
        RadioGroup grupo = municipios.findViewById(R.id.radioG);
        // Flattens the group: plain TextViews are headings and RadioButtons, marked "o ", are
        // choices, so the list shows the grouping by first letter.
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < grupo.getChildCount(); i++) {
            View v = grupo.getChildAt(i);
            if (v instanceof TextView) textos.add((v instanceof RadioButton ? "o " : "") + ((TextView) v).getText());
        }
        assertEquals(List.of("Provincial", "o Ávila Provincial", "A", "o Arenas de San Pedro", "o Ávila",
                "C", "o Candeleda", "P", "o Piedrahíta"), textos);
        assertEquals("(Ávila Provincial)", ((TextView) municipios.findViewById(R.id.titulo1)).getText().toString());
        // Clicking 2102 checks it and leaves 1005 unchecked, so the group holds a single choice.
        municipios.findViewById(2102).performClick();
        assertEquals(2102, grupo.getCheckedRadioButtonId());
        assertEquals(false, ((RadioButton) municipios.findViewById(1005)).isChecked());
        municipios.findViewById(R.id.siguiente).performClick();
        Intent intent = Pantallas.siguiente();
        assertEquals(Principal.class.getName(), intent.getComponent().getClassName());

        // Read straight from the file the setup writes, under the same keys Presentacion reads at
        // start.
        SharedPreferences ajustes = municipios.getSharedPreferences("settingsEm.dat", 0);
        assertEquals("+34600123456", ajustes.getString("telefono", ""));
        assertEquals(5, ajustes.getInt("ant_provincia_idP", 0));
        assertEquals("Ávila", ajustes.getString("municipio", ""));
        // The five stored buttons match the five rows read below.
        assertEquals(5, ajustes.getInt("botones", 0));
        assertEquals("7", ajustes.getString("emp_n_c", ""));
        // False means the next start goes from Presentacion straight to Principal.
        assertEquals(false, ajustes.getBoolean("iniciando_conf", true));

        Principal principal = Pantallas.abre(intent);
        List<String> filas = new ArrayList<>();
        // Titles are rows 1100 to 1104 and their subtitles 1150 to 1154; 1105 must be absent,
        // while 1200 and 1204 must exist.
        for (int i = 0; i < 5; i++) {
            filas.add(texto(principal, 1100 + i) + "|" + texto(principal, 1150 + i));
        }
        assertEquals(List.of("Policía Local|(ubicación y llamada)", "Bomberos|(ubicación y llamada)",
                "Urgencias sanitarias|(solo llamada)", "Emergencias 112|(solo llamada)",
                "Protección Civil|(solo ubicación)"), filas);
        assertNull(principal.findViewById(1105));
        assertNotNull(principal.findViewById(1200));
        assertNotNull(principal.findViewById(1204));
        // The logo comes from the server, fetched by UrlImageViewHelper on its own thread.
        ImageView logo = principal.findViewById(R.id.logo2);
        // Polls at most 100 times, sleeping 50 ms and then running Pantallas.espera(50), so the
        // test gives up after about five seconds of sleeping.
        for (int i = 0; i < 100 && logo.getDrawable() == null; i++) {
            Thread.sleep(50);
            Pantallas.espera(50);
        }
        assertNotNull(logo.getDrawable());
    }

    @Test
    public void sinRedProvinciasAvisaYLlevaAAjustes() {
        // A null active network info means no connection, so Provincias shows the no-data alert,
        // and its positive button leads to Ajustes.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Pantallas.abre(Provincias.class);
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Valores.context.getString(R.string.txt_info_error_no_cargar_datos), shadowOf(alerta).getMessage().toString());
        alerta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Ajustes.class.getName(), Pantallas.siguiente().getComponent().getClassName());
    }

    @Test
    public void servidorParadoProvinciasVuelveAPrincipalCon112() {
        // With no server, Provincias falls back to a Principal offering only the 112 call, with
        // its subtitle still waiting for the location.
        servidor.parar();
        servidor = null;
        Pantallas.abre(Provincias.class);
        Principal principal = Pantallas.abre(Pantallas.siguiente());
        assertEquals("Llamar al 112", texto(principal, 1100));
        assertEquals("(solo llamada; obteniendo su ubicación…)", texto(principal, 1150));
        assertNull(principal.findViewById(1102));
    }

    @Test
    public void municipioSinBotonesMuestraElErrorDeDatos() {
        // Nine digits without a prefix also pass the phone check.
        Provincias provincias = Pantallas.abre(Provincias.class);
        ((EditText) provincias.findViewById(R.id.telefono)).setText("600123456");
        provincias.findViewById(R.id.siguiente).performClick();
        Municipios municipios = Pantallas.abre(Pantallas.siguiente());
        // 2104 is the choice whose setup brings no buttons, so after the wait the data error alert
        // appears.
        municipios.findViewById(2104).performClick();
        municipios.findViewById(R.id.siguiente).performClick();
        Pantallas.espera(2000);
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Valores.context.getString(R.string.txt_error_recibir_datos), shadowOf(alerta).getMessage().toString());
        // Accepting the alert only finishes Municipios; no screen is requested.
        alerta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(Pantallas.siguiente());
        assertTrue(municipios.isFinishing());
    }

    @Test
    public void unaEntradaEnBlancoEnLaListaDeMunicipiosSeSalta() throws Exception {
        servidor.parar();
        servidor = null;
        // The reply has an empty entry between the two pipes; the entries' numbers 101 and 103
        // show up as radio ids 2101 and 2103.
        HttpsServer fijo = respondeSiempre("MUNICIPIOS:|3|Arenas de San Pedro#%#101||Candeleda#%#103|");
        try {
            // Set directly because Provincias, which would choose the province, is skipped.
            Valores.prov_seleccionado = 5;
            Municipios municipios = Pantallas.abre(Municipios.class);
            RadioGroup grupo = municipios.findViewById(R.id.radioG);
            assertEquals(2101, grupo.getCheckedRadioButtonId());
            assertNotNull(municipios.findViewById(2103));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            fijo.stop(0);
        }
    }

    /** A server on the stand-in's address and certificate that gives one reply to every request. */
    private static HttpsServer respondeSiempre(String respuesta) throws Exception {
        HttpsServer https = ServidorEmergencias.https();
        // One context for every path, so any request gets the same body.
        https.createContext("/", intercambio -> {
            byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
            // The exact byte length, not the character count, since UTF-8 text can have more bytes
            // than characters.
            intercambio.sendResponseHeaders(200, cuerpo.length);
            intercambio.getResponseBody().write(cuerpo);
            intercambio.close();
        });
        https.start();
        return https;
    }

    private static String texto(android.app.Activity pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString().trim();
    }
}
