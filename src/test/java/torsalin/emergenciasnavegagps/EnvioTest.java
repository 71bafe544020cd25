/*
 * Tests sending from Principal's rows and from Discapacitados after Pantallas.configura and
 * Pantallas.localiza. Each test presses a row and answers the dialogs it opens. It then checks the
 * Intent started, which is a call when the row calls, and the single report ServidorEmergencias
 * received, read through unico. One test replaces the server with a socket that accepts and drops
 * connections, to count how many times a send is retried.
 */
package torsalin.emergenciasnavegagps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sends from Principal and Discapacitados (Ávila's buttons) to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnvioTest extends ConServidor {
    private Principal principal;

    @Before
    public void configura() {
        principal = Pantallas.configura(102);
        Pantallas.localiza();
    }

    @Test
    public void filaConOpcionesLlamaYEnviaLaOpcionElegida() {
        // Row 1000 offers a list of options: item 1 is picked, the choice confirmed, then a second
        // alert is accepted before the call starts.
        principal.findViewById(1000).performClick();
        AlertDialog opciones = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(opciones).clickOnItem(1);
        opciones.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pantallas.espera(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent llamada = Pantallas.siguiente();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        // The call goes to the row's number, and the report carries the chosen option, "Agresión",
        // before the row's name in brackets.
        assertEquals("tel:555000092", llamada.getDataString());
        Map<String, String> informe = unico();
        assertEquals("/admin/getAndroid.php", informe.get("ruta"));
        assertEquals("11", informe.get("empresa_id"));
        assertEquals("600123456", informe.get("telefono"));
        assertEquals("40.656685", informe.get("latitud"));
        assertTrue(informe.get("descripcion"), informe.get("descripcion").startsWith("Agresión (Policía Local"));
        assertTrue(informe.get("descripcion").endsWith(". Con llamada."));
        assertTrue(ShadowToast.showedToast(Valores.context.getString(R.string.txt_datos_recibidos)));
    }

    @Test
    public void precisionInsuficientePreguntaYEnviarMandaUnSoloAviso() {
        // A precision of 120.0 makes the send ask first; the question quotes the figure in metres,
        // and accepting it both dials and sends.
        Valores.precision = "120.0";
        principal.findViewById(1001).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        Dialog pregunta = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) pregunta.findViewById(R.id.contenido)).getText().toString().contains(" 120.0 metros"));
        pregunta.findViewById(R.id.aceptar).performClick();
        assertEquals("tel:555000080", Pantallas.siguiente().getDataString());
        Pantallas.espera(2000);
        // unico fails if the question path sent a second report.
        assertEquals("12", unico().get("empresa_id"));
    }

    @Test
    public void servidorCaidoReintentaMaxContEnviosVecesYAvisa() throws Exception {
        // The server is stopped and cleared so ConServidor does not stop it again, and a plain
        // socket takes its place on loopback port 443.
        servidor.parar();
        servidor = null;
        AtomicInteger intentos = new AtomicInteger();
        try (ServerSocket caido = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
            // Accepts and closes each connection, counting it; closing the ServerSocket at the end
            // of the try makes accept throw and the thread return.
            new Thread(() -> {
                while (true) {
                    try (Socket s = caido.accept()) {
                        intentos.incrementAndGet();
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
            principal.findViewById(1001).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
            Pantallas.espera(2000);
        }
        // One first attempt plus maxContEnvios retries, for example 4 connections if maxContEnvios
        // is 3.
        assertEquals(Valores.maxContEnvios + 1, intentos.get());
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Valores.context.getString(R.string.txt_no_resp_serv), shadowOf(alerta).getMessage().toString());
    }

    @Test
    public void botonDeDiscapacidadAbreDiscapacitadosYEnviaLaOpcion() {
        // Button 1200 opens Discapacitados after its confirmation; there, row 1000 sends a
        // description starting with "Discapacidad auditiva." and then the Principal row name.
        principal.findViewById(1200).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        Intent intent = Pantallas.siguiente();
        assertEquals(Discapacitados.class.getName(), intent.getComponent().getClassName());
        Discapacitados discapacitados = Pantallas.abre(intent);
        assertEquals("Discapacidad visual", ((TextView) discapacitados.findViewById(1101)).getText().toString());
        discapacitados.findViewById(1000).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        Pantallas.espera(2000);
        Map<String, String> informe = unico();
        assertEquals("11", informe.get("empresa_id"));
        assertTrue(informe.get("descripcion"), informe.get("descripcion").startsWith("Discapacidad auditiva.(Policía Local"));
        // Sending closes Discapacitados.
        assertTrue(discapacitados.isFinishing());
    }

    /** An assistance (_AV) row with a disability button: Discapacitados adds the stored policy and plate. */
    @Test
    public void asistenciaDesdeDiscapacitadosEnviaLaPoliza() {
        // The setup is rewritten with company 31, a disability image and one option, then
        // Principal is opened again so the new row is built from it.
        Pantallas.guardaMunicipio("grua_AV", "Grúa Seguros Meseta", "555000301");
        Pantallas.guardaLista("emp", "31");
        Pantallas.guardaLista("bot_d_img", "discapacidad");
        Pantallas.guardaLista("opc_d", "d_auditiva");
        principal.getSharedPreferences(Valores.archivo_settings, 0).edit()
                .putString("n_poliza_c", "P-77").putString("n_matricula", "1234ABC").commit();
        principal = Pantallas.abre(Principal.class);
        principal.findViewById(1200).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        Discapacitados discapacitados = Pantallas.abre(Pantallas.siguiente());
        discapacitados.findViewById(1000).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        Pantallas.espera(2000);
        String descripcion = unico().get("descripcion");
        assertTrue(descripcion, descripcion.startsWith("Discapacidad auditiva.(Grúa Seguros Meseta"));
        // Unlike the Principal path, the description ends at ")." with no call note.
        assertTrue(descripcion, descripcion.endsWith(" - Póliza: P-77 - Matrícula: 1234ABC)."));
    }

    @Test
    public void segundoBotonNoLlamadaEnviaSinConfirmacionDeLlamada() {
        // Button 1204 does not call: after its confirmation no Intent is started, and the report
        // says the call was not confirmed.
        principal.findViewById(1204).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        assertNull(Pantallas.siguiente());
        Map<String, String> informe = unico();
        assertEquals("14", informe.get("empresa_id"));
        assertTrue(informe.get("descripcion"), informe.get("descripcion").startsWith("(Protección Civil"));
        assertTrue(informe.get("descripcion").endsWith(" Sin confirmación de llamada."));
    }

    /**
     * Exactly one report, so both missing and duplicate sends fail.
     */
    private Map<String, String> unico() {
        List<Map<String, String>> informes = servidor.informes();
        assertEquals(1, informes.size());
        return informes.get(0);
    }
}
