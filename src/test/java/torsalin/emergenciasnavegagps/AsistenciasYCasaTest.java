/*
 * Tests of the assistance and country-house screens reached from Principal's Options through
 * Ajustes. ConServidor gives each test a reset, granted permissions and a running
 * ServidorEmergencias, whose received reports servidor.informes() lists. The assistance tests
 * choose an insurer, press the row it adds to Principal and check the report's company id and
 * description. The country-house tests check what NuevaCasa sends and what stops it from sending.
 */
package torsalin.emergenciasnavegagps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Asistencias and NuevaCasa, opened from Principal's options, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AsistenciasYCasaTest extends ConServidor {
    /**
     * Replaced whenever a step asks for a new Principal, so rows are looked up on the newest one.
     */
    private Principal principal;

    @Before
    public void configura() {
        principal = Pantallas.configura(102);
        Pantallas.localiza();
    }

    @Test
    public void otraAseguradoraTraeSuBotonDeGruaQueEnviaLaPoliza() {
        Asistencias asistencias = opcion(R.id.tvAsistencias);
        Spinner vehiculo = asistencias.findViewById(R.id.CmbOpciones1);
        assertEquals(3, vehiculo.getAdapter().getCount());
        assertEquals("Seguros Meseta", vehiculo.getAdapter().getItem(1));
        assertEquals("Salud Castilla", ((Spinner) asistencias.findViewById(R.id.CmbOpciones2)).getAdapter().getItem(1));
        vehiculo.setSelection(1);
        Pantallas.espera(0);
        ((EditText) asistencias.findViewById(R.id.n_poliza_c)).setText("P-77");
        ((EditText) asistencias.findViewById(R.id.n_matricula)).setText("1234ABC");
        asistencias.findViewById(R.id.siguiente_as).performClick();

        // Pressing siguiente_as asked for a new Principal, which now carries row 1105 for the
        // chosen insurer.
        principal = Pantallas.abre(Pantallas.siguiente());
        Map<String, String> informe = enviaLaFila(1105, "Grúa Seguros Meseta");
        assertEquals("31", informe.get("empresa_id"));
        // The description ends with the typed policy, the plate and "Con llamada."; passing the
        // description as the message prints it when the check fails.
        assertTrue(informe.get("descripcion"), informe.get("descripcion").contains(" - Póliza: P-77 - Matrícula: 1234ABC). Con llamada."));
    }

    @Test
    public void laGruaDelSegundoVehiculoEnviaSuPropiaPoliza() {
        // The first vehicle stays at position 1 and the second is set to position 2, so the second
        // vehicle's row is 1106.
        Asistencias asistencias = opcion(R.id.tvAsistencias);
        ((Spinner) asistencias.findViewById(R.id.CmbOpciones1)).setSelection(1);
        ((Spinner) asistencias.findViewById(R.id.CmbOpciones12)).setSelection(2);
        Pantallas.espera(0);
        ((EditText) asistencias.findViewById(R.id.n_poliza_c)).setText("P-77");
        ((EditText) asistencias.findViewById(R.id.n_poliza_c2)).setText("P-88");
        ((EditText) asistencias.findViewById(R.id.n_matricula2)).setText("5678DEF");
        asistencias.findViewById(R.id.siguiente_as).performClick();

        principal = Pantallas.abre(Pantallas.siguiente());
        // Row 1106 sends the second vehicle's company 32 with P-88 and 5678DEF, not the first
        // vehicle's P-77.
        Map<String, String> informe = enviaLaFila(1106, "Grúa Mutua del Tajo");
        assertEquals("32", informe.get("empresa_id"));
        assertTrue(informe.get("descripcion"), informe.get("descripcion").contains(" - Póliza: P-88 - Matrícula: 5678DEF). Con llamada."));
    }

    @Test
    public void trasReiniciarLaAppOtraAseguradoraTambienTraeSuBoton() throws Exception {
        // Resets and goes through Presentacion, which, with the setup already stored, opens
        // Principal; the insurer row must come back from storage.
        Pantallas.reinicia();
        Pantallas.abre(Presentacion.class);
        principal = Pantallas.abre(Pantallas.siguiente());
        Asistencias asistencias = opcion(R.id.tvAsistencias);
        ((Spinner) asistencias.findViewById(R.id.CmbOpciones1)).setSelection(1);
        Pantallas.espera(0);
        asistencias.findViewById(R.id.siguiente_as).performClick();
        principal = Pantallas.abre(Pantallas.siguiente());
        assertEquals("Grúa Seguros Meseta", ((TextView) principal.findViewById(1105)).getText().toString().trim());
    }

    @Test
    public void nuevaCasaEnviaConEmpNCYVuelveAPrincipal() {
        NuevaCasa casa = opcion(R.id.tvCasaCampo);
        ((EditText) casa.findViewById(R.id.propietario)).setText("Ana Gil");
        ((EditText) casa.findViewById(R.id.casa)).setText("El Pinar");
        ((EditText) casa.findViewById(R.id.direccion)).setText("Camino del Pinar 3");
        casa.findViewById(R.id.Enviar).performClick();
        assertEquals(Principal.class.getName(), Pantallas.siguiente().getComponent().getClassName());
        List<Map<String, String>> informes = servidor.informes();
        assertEquals(1, informes.size());
        Map<String, String> informe = informes.get(0);
        // The telephone and latitude are not typed on this screen; they come from the setup done
        // in configura.
        assertEquals("/admin/getNCasaAndroid.php", informe.get("ruta"));
        assertEquals("7", informe.get("empresa_id"));
        assertEquals("Ana Gil|El Pinar|600123456|Camino del Pinar 3|40.656685", informe.get("propietario") + "|"
                + informe.get("casa") + "|" + informe.get("telefono") + "|" + informe.get("direccion") + "|" + informe.get("latitud"));
    }

    @Test
    public void nuevaCasaSinPropietarioOConMalaPrecisionNoEnvia() {
        NuevaCasa casa = opcion(R.id.tvCasaCampo);
        // With no owner the click only shows nombre_prop_obligatorio in the message view.
        casa.findViewById(R.id.Enviar).performClick();
        assertEquals(casa.getString(R.string.nombre_prop_obligatorio), ((TextView) casa.findViewById(R.id.mensaje)).getText().toString());
        ((EditText) casa.findViewById(R.id.propietario)).setText("Ana Gil");
        // Precision is kept as a string; 150.0 metres is too coarse here, so the send stops with a
        // toast.
        Valores.precision = "150.0";
        casa.findViewById(R.id.Enviar).performClick();
        Pantallas.espera(2000);
        assertEquals(casa.getString(R.string.txt_precision_insuficiente), ShadowToast.getTextOfLatestToast());
        // The sending alert must be gone, nothing sent and no screen requested.
        assertFalse("the sending alert is left on screen", ShadowDialog.getLatestDialog().isShowing());
        assertTrue(servidor.informes().isEmpty());
        assertNull(Pantallas.siguiente());
    }

    /** Checks the text of a row of Principal, presses it, confirms, and returns the one report sent. */
    private Map<String, String> enviaLaFila(int fila, String texto) {
        assertEquals(texto, ((TextView) principal.findViewById(fila)).getText().toString().trim());
        principal.findViewById(fila).performClick();
        // Confirms through the aceptar view of the dialog the row opened; the 2000 wait comes
        // before the reports are read.
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        Pantallas.espera(2000);
        List<Map<String, String>> informes = servidor.informes();
        // Exactly one report, so a row that sent twice fails.
        assertEquals(1, informes.size());
        return informes.get(0);
    }

    /** Principal's Options, then the given entry of Ajustes; returns the screen it opens. */
    private <T extends Activity> T opcion(int entrada) {
        // Options opens Ajustes; the chosen entry opens the screen that is returned, typed by the
        // caller.
        principal.findViewById(R.id.buttonOpciones).performClick();
        Ajustes ajustes = Pantallas.abre(Pantallas.siguiente());
        ajustes.findViewById(entrada).performClick();
        return Pantallas.abre(Pantallas.siguiente());
    }
}
