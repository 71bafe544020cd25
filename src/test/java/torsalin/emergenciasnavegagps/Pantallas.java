package torsalin.emergenciasnavegagps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: follows the screens the app opens, as Android would, and puts Valores back to the
 * values it had when the process started (Robolectric keeps statics from one test to the next).
 */
final class Pantallas {
    private static final Map<Field, Object> INICIALES = new HashMap<>();

    static {
        try {
            for (Field campo : Valores.class.getDeclaredFields()) {
                if (Modifier.isStatic(campo.getModifiers()) && !Modifier.isFinal(campo.getModifiers())) {
                    campo.setAccessible(true);
                    INICIALES.put(campo, campo.get(null));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Pantallas() {
    }

    /** A new process: Valores as it starts, plus what the start screen sets. */
    static void reinicia() throws IllegalAccessException {
        for (Map.Entry<Field, Object> campo : INICIALES.entrySet()) {
            campo.getKey().set(null, campo.getValue());
        }
        Valores.context = RuntimeEnvironment.getApplication();
        Valores.Vers = BuildConfig.VERSION_NAME;
    }

    /** The location and call permissions, as granted at install. */
    static void concedePermisos() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
    }

    /** Runs what the main looper has due within the given time. */
    static void espera(long milisegundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milisegundos));
    }

    /** The next screen the app asked for, after letting its delayed tasks run; null if none. */
    static Intent siguiente() {
        espera(2000);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the screen an intent names, as Android would, and lets its delayed tasks run. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T abre(Intent intent) {
        try {
            Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T pantalla = Robolectric.buildActivity(clase, intent).setup().get();
            espera(2000);
            return pantalla;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the given screen class. */
    static <T extends Activity> T abre(Class<T> clase) {
        return abre(new Intent(RuntimeEnvironment.getApplication(), clase));
    }

    /** Checks that the next screen the app asked for is the given one, and returns its intent. */
    static Intent siguienteEs(Class<? extends Activity> clase) {
        Intent intent = siguiente();
        assertNotNull("no se abre " + clase.getSimpleName(), intent);
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Stores a finished setup as Provincias and Municipios leave it: phone, municipality, terms
     * accepted, and one button with the given image, text and number to call (no company, no
     * options, no second button).
     */
    static void guardaMunicipio(String imagen, String texto, String llamada) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Valores.archivo_settings, 0).edit();
        String[][] listas = {{"bot_img", imagen}, {"txt_b", texto}, {"txt_b_serv", texto}, {"lla", llamada},
                {"opc", ""}, {"emp", ""}, {"bot_d_img", ""}, {"lla_d", ""}, {"opc_d", ""}, {"emp_d", ""}};
        for (String[] lista : listas) {
            editor.putString(lista[0], new JSONArray().put(lista[1]).toString());
        }
        editor.putString("telefono", "600000000").putString("municipio", "Villaverde").putInt("botones", 1)
                .putString("logotipo", "").putBoolean("iniciando_conf", false).commit();
    }

    /** Replaces one stored button list with a single value, for the one button guardaMunicipio stores. */
    static void guardaLista(String lista, String valor) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Valores.archivo_settings, 0).edit()
                .putString(lista, new JSONArray().put(valor).toString()).commit();
    }

    /**
     * First setup as the user does it: phone 600123456 and the first province (Ávila) in
     * Provincias, the given municipality in Municipios; returns the Principal they open.
     */
    static Principal configura(int municipio) {
        Provincias provincias = abre(Provincias.class);
        ((EditText) provincias.findViewById(R.id.telefono)).setText("600123456");
        provincias.findViewById(R.id.siguiente).performClick();
        Municipios municipios = abre(siguiente());
        municipios.findViewById(2000 + municipio).performClick();
        municipios.findViewById(R.id.siguiente).performClick();
        return abre(siguiente());
    }

    /** A fix as the location services store it, precise enough for a direct send. */
    static void localiza() {
        Valores.latitud = "40.656685";
        Valores.longitud = "-4.681208";
        Valores.precision = "12.0";
        Valores.latitud_txt = "40.656685";
        Valores.longitud_txt = "-4.681208";
        Valores.precision_txt = "12";
    }
}
