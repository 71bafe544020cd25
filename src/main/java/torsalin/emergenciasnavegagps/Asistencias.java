/*
 * Shows a screen where the user picks assistance providers from server-supplied lists and enters
 * policy and plate numbers, then asks the server for the municipality's emergency button setup.
 * onCreate restores the saved inputs and posts pide_asistencias, which fetches the provider lists.
 * procesa_resultado turns a reply starting with CA: into the three spinners through
 * crea_vista_conf. onPulsado saves the choices and, if they changed, sends a second request.
 * procesa_resultado then parses that MUNICIPIO: reply into the static Valores arrays and the
 * settings file before opening Principal. Each step shares state through Valores fields and the
 * SharedPreferences file named by Valores.archivo_settings.
 */
package torsalin.emergenciasnavegagps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

/**
 * Holds almost all of its results in static Valores fields and the settings file rather than in
 * the activity, so values chosen here stay readable by Principal and the other screens after
 * finish().
 */
public class Asistencias extends Activity {
    EditText n_poliza_c, n_matricula, n_poliza_c2, n_matricula2, n_poliza_m;
    TextView LblMensaje, LblMensaje1, LblMensaje2, tv0, tv1, tv2, tv3, tv22, tv32, tv4, tv5, LblSeparador;
    Button btn, btn1, btn2;
    /**
     * cmbOpciones1 and cmbOpciones12 list the same aseg_v entries and cmbOpciones2 lists aseg_m;
     * all three stay null until crea_vista_conf runs after a CA: reply.
     */
    private Spinner cmbOpciones1, cmbOpciones12, cmbOpciones2;
    /**
     * Waiting dialog shown while a request is pending; null means none is on screen, and every
     * path that reads a reply dismisses it and sets it back to null.
     */
    CustomAlert customAlert = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ocultar el título
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_asistencias);

        // Shown before the layout is filled in, so the user sees it until pide_asistencias
        // dismisses it on success, error or missing connectivity.
        customAlert = new CustomAlert(this, Valores.context.getString(R.string.txt_sol_dat_serv));
        customAlert.show();

        n_poliza_c = findViewById(R.id.n_poliza_c);
        n_matricula = findViewById(R.id.n_matricula);
        n_poliza_c2 = findViewById(R.id.n_poliza_c2);
        n_matricula2 = findViewById(R.id.n_matricula2);
        n_poliza_m = findViewById(R.id.n_poliza_m);

        LblMensaje = findViewById(R.id.LblMensaje);
        LblMensaje2 = findViewById(R.id.LblMensaje2);
        LblMensaje1 = findViewById(R.id.LblMensaje1);
        tv0 = findViewById(R.id.tv0);
        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tv3 = findViewById(R.id.tv3);
        tv22 = findViewById(R.id.tv22);
        tv32 = findViewById(R.id.tv32);
        tv4 = findViewById(R.id.tv4);
        tv5 = findViewById(R.id.tv5);
        LblSeparador = findViewById(R.id.LblSeparador);

        btn = findViewById(R.id.siguiente_as);
        btn1 = findViewById(R.id.anterior_as);
        btn2 = findViewById(R.id.siguiente_as1);

        // When opened from the options screen only the single siguiente_as button is shown;
        // otherwise the previous/next pair with its separator is shown instead. onPulsado treats
        // both next buttons the same way.
        if (Valores.de_opciones) {
            btn.setVisibility(View.VISIBLE);
            btn1.setVisibility(View.GONE);
            LblSeparador.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
        }
        else {
            btn.setVisibility(View.GONE);
            btn1.setVisibility(View.VISIBLE);
            LblSeparador.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.VISIBLE);
        }
        // The font is loaded once from the asset path in Valores.FUENTE and applied to every
        // input, label and button of this layout.
        Typeface tf = Typeface.createFromAsset(this.getAssets(), Valores.FUENTE);
        n_poliza_c.setTypeface(tf);
        n_matricula.setTypeface(tf);
        n_poliza_m.setTypeface(tf);
        n_poliza_c2.setTypeface(tf);
        n_matricula2.setTypeface(tf);
        LblMensaje.setTypeface(tf);
        LblMensaje2.setTypeface(tf);
        LblMensaje1.setTypeface(tf);
        tv0.setTypeface(tf);
        tv1.setTypeface(tf);
        tv2.setTypeface(tf);
        tv3.setTypeface(tf);
        tv22.setTypeface(tf);
        tv32.setTypeface(tf);
        tv4.setTypeface(tf);
        tv5.setTypeface(tf);
        btn.setTypeface(tf);
        btn1.setTypeface(tf);
        btn2.setTypeface(tf);

        // The editor is only committed when a new IMEI has to be stored; the reads below need no
        // commit.
        SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Recupera datos
        n_poliza_c.setText(settings.getString("n_poliza_c", ""));
        n_matricula.setText(settings.getString("n_matricula", ""));
        n_poliza_c2.setText(settings.getString("n_poliza_c2", ""));
        n_matricula2.setText(settings.getString("n_matricula2", ""));
        n_poliza_m.setText(settings.getString("n_poliza_m", ""));

        // A stored id of 0 means no provider was chosen yet; crea_vista_conf only tries to restore
        // a spinner selection when the id is greater than 0.
        Valores.asistencia_c_id = settings.getInt("asistencia_c_id", 0);
        Valores.asistencia_c_id2 = settings.getInt("asistencia_c_id2", 0);
        Valores.asistencia_m_id = settings.getInt("asistencia_m_id", 0);
        // A blank Valores.imei is generated once and persisted under the key imei, so later
        // launches reuse the same value.
        if (Valores.imei.trim().equals("")) {
            Valores.imei = Valores.generaIMEI(this);
            editor.putString("imei", Valores.imei.trim());
            // guarda datos
            editor.commit();
        }
        // The Handler is created on the main thread, so pide_asistencias runs there after
        // Valores.retraso_recarga milliseconds; the delay lets onCreate return and the waiting
        // dialog appear before the blocking request starts.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                pide_asistencias();
            }
        }, Valores.retraso_recarga);
    }

    /**
     * Requests the provider lists only when hayDatos reports a Wi-Fi or mobile network; without
     * one it drops the waiting dialog and shows an alert whose OK button opens Ajustes.
     */
    private void pide_asistencias() {
        // Si hay conectividad conecta con webservice para recibir las asistencias
        if (hayDatos()) {
            try {
                envioHTTPS envio = new envioHTTPS();
                // get() waits for the background task to finish, so the reply is read here on the
                // calling thread. The request text is Valores.Version followed by CA:, and a
                // successful reply is expected to carry the CA: marker that procesa_resultado
                // checks for.
                String resultado = envio.new SendPostRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "url", "https://config-server.example/admin/getAndroidConfApp.php",
                        "peticion_municipios", Valores.Version + "CA:").get().trim();
                if (customAlert != null) {
                    customAlert.dismiss();
                    customAlert = null;
                }
                // A reply starting with ERROR: marks the position as not located, stops
                // ServicioGps and returns to Principal without building the spinners.
                if (resultado.startsWith("ERROR:")){
                    Valores.localizado = false;
                    // para el servicio
                    stopService(new Intent(getBaseContext(), ServicioGps.class));
                    startActivity(new Intent(Asistencias.this, Principal.class));
                    finish();
                } else {
                    // Any other reply, including text without CA: or MUNICIPIO:, is handed to
                    // procesa_resultado, which decides how to show it.
                    procesa_resultado(resultado);
                }
            } catch (InterruptedException e) {
                if (customAlert != null) {
                    customAlert.dismiss();
                    customAlert = null;
                }
                Valores.localizado = false;
                // para el servicio
                stopService(new Intent(getBaseContext(), ServicioGps.class));
                startActivity(new Intent(Asistencias.this, Principal.class));
                finish();
            } catch (ExecutionException e) {
                if (customAlert != null) {
                    customAlert.dismiss();
                    customAlert = null;
                }
                Valores.localizado = false;
                // para el servicio
                stopService(new Intent(getBaseContext(), ServicioGps.class));
                startActivity(new Intent(Asistencias.this, Principal.class));
                finish();
            }
        } else {
            // Without connectivity the screen is left via showAlert with salir true, so pressing
            // OK opens Ajustes and closes this activity.
            if (customAlert != null) {
                customAlert.dismiss();
                customAlert = null;
            }
            showAlert(Valores.context.getString(R.string.txt_info_error_no_cargar_datos),true, Ajustes.class);
        }
    }

    /**
     * Handles both replies this screen asks for, checking for CA: before MUNICIPIO:. A CA: reply
     * becomes the spinner lists. A MUNICIPIO: reply becomes the button configuration, which is
     * saved before Principal opens. Any other text is shown to the user as it arrived, and OK then
     * opens Presentacion.
     */
    private void procesa_resultado(String resultado) {
        // The block before the first | holds the vehicle provider list and the block after it
        // holds the aseg_m list; further blocks are ignored.
        if (resultado.contains("CA:")) {
            //entrara cuando retorne la pantalla de configuracion de las asistencias
            //solo pondrá un parametro el ID
            //procesar la cadena
            String[] parts = resultado.split("\\|"); //paramos con | los bloques
            // Drops the first three characters, the length of CA:, so the remaining text begins
            // with the first list entry.
            String listado_c = parts[0].substring(3);
            String listado_m = parts[1];
            String[] listado_v_corta = listado_c.split("#%#");
            String[] listado_m_corta = listado_m.split("#%#");
            String[] nombre_v = new String[listado_v_corta.length];
            int[] id_v = new int[listado_v_corta.length];
            // Each entry is name#&#id. For example, A#&#0#%#B#&#7 gives ids [0, 7] and names [the
            // localized spn_aseguradora_c label, B]. Id 0 always receives that localized label
            // instead of the server name.
            for (int i = 0; i< listado_v_corta.length; i++) {
                String[] nom = listado_v_corta[i].split("#&#");
                // Every entry must have a second #&# field holding an integer; otherwise the index
                // or the parse throws, and nothing here catches it.
                id_v[i] = Integer.parseInt(nom[1]);
                if (id_v[i] == 0) {
                    nombre_v[i] = Valores.context.getString(R.string.spn_aseguradora_c);
                } else {
                    nombre_v[i] = nom[0];
                }
            }
            String[] nombre_m = new String[listado_m_corta.length];
            int[] id_m = new int[listado_m_corta.length];
            for (int i = 0; i< listado_m_corta.length; i++) {
                String[] nom = listado_m_corta[i].split("#&#");
                id_m[i] = Integer.parseInt(nom[1]);
                if (id_m[i] == 0) {
                    nombre_m[i] = Valores.context.getString(R.string.spn_aseguradora_m);
                } else {
                    nombre_m[i] = nom[0];
                }
            }
            // String.split always returns at least one element, so both arrays passed on have an
            // index 0 that crea_vista_conf uses as its default.
            crea_vista_conf(id_v, nombre_v, id_m, nombre_m);
        } else {
            // Layout of the | blocks: municipality in block 0 after a colon, logo in block 1,
            // button count n in block 2, followed by per-button blocks whose positions are
            // computed from n.
            if (resultado.contains("MUNICIPIO:")) {
                //ENTRARA CUANDO RECIBA EL RESTO DE LA CADENA DE MUNICIPIO, LOGOTIPOS..., Y ANTERIOR LO PARSEARA PARA VER SI SACO ALGO O NO
                //procesar la cadena
                String[] parts = resultado.split("\\|"); //paramos con | los bloques
                // partsB has length 1 when nothing follows the colon, for example MUNICIPIO:
                // alone, and that case goes to the sin municipio alert.
                String[] partsB = parts[0].trim().split("\\:"); //paramos con : la parte del municipio

                if (partsB.length > 1) { //si no hay municipio no continuo procesando
                    Valores.municipio = partsB[1];
                    Valores.logotipo = parts[1];
                    // The button count sizes every per-button array. A count of 0 skips both loops
                    // and leads to the error alert further down; a non-numeric count throws.
                    Valores.botones = Integer.parseInt(parts[2]);
                    Valores.bot_img = new String[Valores.botones];
                    Valores.bot = new int[Valores.botones];
                    Valores.bot_d_img = new String[Valores.botones];
                    Valores.bot_d = new int[Valores.botones];
                    Valores.txt_b = new String[Valores.botones];
                    Valores.txt_b_serv = new String[Valores.botones];
                    Valores.lla = new String[Valores.botones];
                    Valores.lla_d = new String[Valores.botones];
                    Valores.opc = new String[Valores.botones];
                    Valores.opc_d = new String[Valores.botones];
                    // emp_c and emp_n_c are single strings, not per-button arrays, and are reset
                    // here so values from an earlier reply do not carry over.
                    Valores.emp_c = "";
                    Valores.emp = new String[Valores.botones];
                    Valores.emp_d = new String[Valores.botones];
                    Valores.emp_n_c = "";

                    //posición relativa con respecto al array
                    int pos = 3;//OJO CON ESTO
                    // Indices for button i while pos is 3+i: image 3+i, text n+3+i, detail image
                    // 2n+3+i, lla 3n+3+i, lla_d 4n+3+i, opc 5n+3+i, opc_d 6n+3+i. With n = 2 these
                    // are 3-4, 5-6, 7-8, 9-10, 11-12, 13-14 and 15-16, so the reply needs at least
                    // 9n+5 blocks.
                    for (int i = 0; i < Valores.botones; i++) {
                        if (!parts[pos].trim().equals("")) {
                            Valores.bot_img[i] = parts[pos].trim();
                            String bt = parts[pos].trim();
                            // A trailing _AV or _AM suffix is cut at the last underscore before
                            // the drawable lookup, so an image named x_AV looks up x. bot_img
                            // keeps the full name.
                            if (bt.contains("_AV") || bt.contains("_AM")) {
                                bt = bt.substring(0, bt.lastIndexOf("_"));
                            }
                            // An image given as an http or https address gets the marker -1 in bot
                            // instead of a drawable id.
                            if (bt.contains("http://") || bt.contains("https://")) {
                                Valores.bot[i] = -1;
                            } else {
                                // getIdentifier returns 0 when no drawable matches the name, which
                                // is the same value an empty image block gets.
                                Valores.bot[i] = getResources().getIdentifier(bt, "drawable", getPackageName());
                            }
                        } else {
                            Valores.bot_img[i] = "";
                            Valores.bot[i] = 0;
                        }
                        // txt_b receives the server text unchanged here; the second loop may later
                        // replace it with a localized string.
                        Valores.txt_b[i] = parts[(Valores.botones * 1) + pos];
                        Valores.txt_b_serv[i] = Valores.txt_b[i]; // calculo el texto que vendría del servidor
                        // txt_b_serv keeps only the text before the first newline. For example, a
                        // text Grua, a newline, then solo llamada is stored as Grua.
                        if (Valores.txt_b_serv[i].contains("\n")) {
                            String[] substr = Valores.txt_b_serv[i].split("\n");
                            Valores.txt_b_serv[i] = substr[0]; // me quedo con la parte izquierda
                        }
                        // The detail image is looked up as given, with no suffix trimming or
                        // address check, so it only resolves to a bundled drawable or to 0.
                        if (!parts[(Valores.botones * 2) + pos].trim().equals("")) {
                            Valores.bot_d_img[i] = parts[(Valores.botones * 2) + pos].trim();
                            Valores.bot_d[i] = getResources().getIdentifier(Valores.bot_d_img[i], "drawable", getPackageName());
                        } else {
                            Valores.bot_d_img[i] = "";
                            Valores.bot_d[i] = 0;
                        }
                        // lla and lla_d are copied as they are, with no trimming or emptiness
                        // check, unlike opc, opc_d, emp and emp_d.
                        Valores.lla[i] = parts[(Valores.botones * 3) + pos];
                        // ahora la que llama directamente al telefono
                        Valores.lla_d[i] = parts[(Valores.botones * 4) + pos];
                        // Blocks that are blank after trimming are stored as an empty string;
                        // other values are stored untrimmed.
                        if (!parts[(Valores.botones * 5) + pos].trim().equals("")) {
                            Valores.opc[i] = parts[(Valores.botones * 5) + pos];
                        } else {
                            Valores.opc[i] = "";
                        }
                        if (!parts[(Valores.botones * 6) + pos].trim().equals("")) {
                            Valores.opc_d[i] = parts[(Valores.botones * 6) + pos];
                        } else {
                            Valores.opc_d[i] = "";
                        }
                        // pos equals 3 only in the first iteration, so emp_c is read once from
                        // block 7n+3, which sits between the opc_d blocks and the emp blocks.
                        if (pos == 3) {
                            Valores.emp_c = parts[(Valores.botones * 7) + pos];
                        }
                        // Moving pos one step here shifts the emp and emp_d reads past the emp_c
                        // block: button i reads emp from 7n+4+i and emp_d from 8n+4+i. With n = 2
                        // those are blocks 18-19 and 20-21.
                        pos = pos + 1;
                        if (!parts[(Valores.botones * 7) + pos].trim().equals("")) {
                            Valores.emp[i] = parts[(Valores.botones * 7) + pos];
                        } else {
                            Valores.emp[i] = "";
                        }
                        if (!parts[(Valores.botones * 8) + pos].trim().equals("")) {
                            Valores.emp_d[i] = parts[(Valores.botones * 8) + pos];
                        } else {
                            Valores.emp_d[i] = "";
                        }
                    }
                    // After the loop pos is 3+n; one more step makes the index 9n+4, which is
                    // block 22 when n = 2, the block right after the last emp_d.
                    pos = pos + 1;
                    // The text 0 in that block means no value and is stored as an empty emp_n_c;
                    // anything else is kept untrimmed.
                    if (!parts[(pos + Valores.botones * 8)].trim().equals("0")) {
                        Valores.emp_n_c = parts[(pos + Valores.botones * 8)];
                    } else {
                        Valores.emp_n_c = "";
                    }
                    int ent = 0;

                    // The last municipality id is read from the third block from the end, counted
                    // from the reply's length rather than from n.
                    int pos_ult = parts.length - 3;

                    String ms = parts[pos_ult].trim();
                    // A non-numeric value leaves ent at 0, so ant_municipio_id becomes 0 instead
                    // of raising.
                    try {
                        ent = Integer.parseInt(ms);
                    } catch (NumberFormatException e) {
                        // se queda en 0
                    }
                    Valores.ant_municipio_id = ent; // id ultimo municipio seleccionado
                    // por si se quiere utilizar lengua seleccionada
                    for (int i = 0; i < Valores.botones; i++) {
                        // The string resource lookup uses the full bot_img name, including any _AV
                        // or _AM suffix. A match replaces the server text with the localized
                        // label, and one of the localized endings below is appended.
                        int idr = Valores.context.getResources().getIdentifier(Valores.bot_img[i], "string", Valores.context.getPackageName());
                        if (idr != 0) {
                            Valores.txt_b[i] = Valores.context.getResources().getString(idr);
                            // If either emp field is set, the label gets ubicacion_llamada when
                            // lla is non-empty and s_ubicacion otherwise. If both are empty,
                            // s_llamada is added only when lla is non-empty, and otherwise nothing
                            // is added.
                            if (!Valores.emp[i].equals("") || !Valores.emp_d[i].equals("")) {
                                if (!Valores.lla[i].equals("")) {
                                    Valores.txt_b[i] = Valores.txt_b[i] + Valores.context.getString(R.string.ubicacion_llamada);
                                } else {
                                    // no hay llamada
                                    Valores.txt_b[i] = Valores.txt_b[i] + Valores.context.getString(R.string.s_ubicacion);
                                }

                            } else if (Valores.emp[i].equals("") && Valores.emp_d[i].equals("")) {
                                if (!Valores.lla[i].equals("")) {
                                    Valores.txt_b[i] = Valores.txt_b[i] + Valores.context.getString(R.string.s_llamada);
                                }
                            }
                        } else {
                            // Without a matching string resource the server text is kept. Only its
                            // part after the first newline is translated, and only when it
                            // contains one of the three Spanish phrases below.
                            if (Valores.txt_b[i].contains("\n")) {
                                // newLine existe el arulo, hay que traducirlo y volver a construir la cadena
                                String[] substr = Valores.txt_b[i].split("\n");
                                String parte_izq = substr[0];
                                String parte_dch = substr[1];
                                // Only the first two newline-separated parts survive the rebuild,
                                // and a right part that matches none of the phrases is kept as it
                                // came.
                                if (parte_dch.trim().contains("solo llamada")) {
                                    parte_dch = Valores.context.getString(R.string.s_llamada);
                                } else if (parte_dch.trim().contains("solo ubicación")) {
                                    parte_dch = Valores.context.getString(R.string.s_ubicacion);
                                } else if (parte_dch.trim().contains("ubicación y llamada")) {
                                    parte_dch = Valores.context.getString(R.string.ubicacion_llamada);
                                }
                                Valores.txt_b[i] = parte_izq + "\n" + parte_dch;
                            }
                        }
                    }
                    // guardo en valores las imagenes, señas de llamada...
                    setStringArrayPref(this,"bot_img",new ArrayList<String>( Arrays.asList( Valores.bot_img ) ) );
                    // Each per-button array is stored as a JSON array string under its own key.
                    // Every call opens its own editor and commits, so a failure midway can leave
                    // only some keys updated.
                    setStringArrayPref(this,"txt_b",new ArrayList<String>( Arrays.asList( Valores.txt_b ) ) );
                    setStringArrayPref(this,"txt_b_serv",new ArrayList<String>( Arrays.asList( Valores.txt_b_serv ) ) );
                    setStringArrayPref(this,"bot_d_img",new ArrayList<String>( Arrays.asList( Valores.bot_d_img ) ) );
                    setStringArrayPref(this,"lla",new ArrayList<String>( Arrays.asList( Valores.lla ) ) );
                    setStringArrayPref(this,"lla_d",new ArrayList<String>( Arrays.asList( Valores.lla_d ) ) );
                    setStringArrayPref(this,"opc",new ArrayList<String>( Arrays.asList( Valores.opc ) ) );
                    setStringArrayPref(this,"opc_d",new ArrayList<String>( Arrays.asList( Valores.opc_d ) ) );
                    setStringArrayPref(this,"emp",new ArrayList<String>( Arrays.asList( Valores.emp ) ) );
                    setStringArrayPref(this,"emp_d",new ArrayList<String>( Arrays.asList( Valores.emp_d ) ) );

                    // grabo la memoria temporal la última configuración
                    SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
                    // The same values are written twice, under keys ending in P and under the
                    // plain keys, and everything is committed at once.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("municipioP",Valores.municipio.trim());
                    editor.putString("logotipoP",Valores.logotipo.trim());
                    editor.putInt("botonesP",Valores.botones);
                    editor.putString("emp_cP",Valores.emp_c.trim());
                    editor.putString("emp_n_cP",Valores.emp_n_c.trim());
                    editor.putInt("municipioP_id", Valores.ant_municipio_id);
                    editor.putString("municipio",Valores.municipio.trim());
                    editor.putString("logotipo",Valores.logotipo.trim());
                    editor.putInt("botones",Valores.botones);
                    editor.putString("emp_c",Valores.emp_c.trim());
                    editor.putString("emp_n_c",Valores.emp_n_c.trim());
                    // guarda datos
                    editor.commit();

                    // pasamos a la pantalla 2
                    if (Valores.botones > 0) {
                        // Only a configuration with at least one button counts as located; es112
                        // is cleared before Principal opens.
                        Valores.localizado = true;
                        Valores.es112 = false;
                        // arranca la pantalla 2 y todo perfecto
                        Intent i = new Intent(Asistencias.this, Principal.class);
                        startActivity(i);
                        finish();
                    } else {
                        // With zero buttons the reply is rejected: the alert cannot be cancelled,
                        // and OK only closes this screen.
                        final String retorno = Valores.context.getString(R.string.txt_error_recibir_datos);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Asistencias.this);
                                builder.setTitle(Valores.context.getString(R.string.atencion));
                                builder.setMessage(retorno)
                                        .setCancelable(false)
                                        .setPositiveButton(Valores.context.getString(R.string.b_ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Cierra
                                                        finish();
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                    }
                } else { // sin municipio
                    // A MUNICIPIO: reply without a name shows the same error text, but OK opens
                    // Presentacion instead of just closing.
                    final String retorno = Valores.context.getString(R.string.txt_error_recibir_datos);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Asistencias.this);
                            builder.setTitle(Valores.context.getString(R.string.atencion));
                            builder.setMessage(retorno)
                                    .setCancelable(false)
                                    .setPositiveButton(Valores.context.getString(R.string.b_ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent i = new Intent(Asistencias.this, Presentacion.class);
                                                    startActivity(i);
                                                    finish();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            } else {
                // The server reply text itself is used as the alert message.
                final String retorno = resultado;
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Asistencias.this);
                        builder.setTitle(Valores.context.getString(R.string.atencion));
                        builder.setMessage(retorno)
                                .setCancelable(false)
                                .setPositiveButton(Valores.context.getString(R.string.b_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent i = new Intent(Asistencias.this, Presentacion.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        }
    }

    /**
     * Fills the three spinners from the parallel id and name arrays and links each one to its
     * Valores.seleccionado, id_seleccionado and nomb_seleccionado fields. It then restores the
     * stored provider ids where they still appear in the lists. Index 0 is always a valid default
     * because the arrays come from String.split.
     */
    private void crea_vista_conf(int[] aseg_id_v, String[] aseg_v, int[] aseg_id_m, String[] aseg_m) {
        SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
        // Ids are read again from the settings file, so a change committed by onPulsado since
        // onCreate is taken into account.
        Valores.asistencia_c_id = settings.getInt("asistencia_c_id", 0);
        Valores.asistencia_c_id2 = settings.getInt("asistencia_c_id2", 0);
        Valores.asistencia_m_id = settings.getInt("asistencia_m_id", 0);
        // asignación por defecto primera aseguradora
        Valores.seleccionado_v = 0;
        // Both vehicle spinners start on entry 0 in Valores; the item listener overwrites these
        // values once it fires.
        Valores.id_seleccionado_v = aseg_id_v[0];
        Valores.nomb_seleccionado_v = aseg_v[0];
        Valores.seleccionado_v2 = 0;
        Valores.id_seleccionado_v2 = aseg_id_v[0];
        Valores.nomb_seleccionado_v2 = aseg_v[0];
        // Spinerr ermparejo
        cmbOpciones1 = findViewById(R.id.CmbOpciones1);
        // The adapter wraps aseg_v directly, so its positions are the same as the indices in
        // aseg_id_v.
        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.spinner_row, aseg_v);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        cmbOpciones1.setAdapter(adapter);
        cmbOpciones1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // position indexes both arrays, which is valid because the adapter was built from
                // aseg_v, which is parallel to aseg_id_v.
                Valores.seleccionado_v = position;
                Valores.id_seleccionado_v = aseg_id_v[position];
                Valores.nomb_seleccionado_v = aseg_v[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The stored id is searched in aseg_id_v. For example, ids [0, 4, 9] with a stored id of 9
        // give pos_s 2. An id that is no longer listed leaves the spinner on its default entry.
        if (Valores.asistencia_c_id > 0) {
            int pos_s = -1;
            for (int i = 0; i < aseg_id_v.length; i++) {
                if (aseg_id_v[i] == Valores.asistencia_c_id) {
                    pos_s = i;
                    break;
                }
            }
            if (pos_s >= 0) { // seleccionado
                String sel = aseg_v[pos_s];
                // getPosition returns the first entry equal to the name, so pos_l matches pos_s
                // unless two providers share a name.
                int pos_l = ((ArrayAdapter<String>)cmbOpciones1.getAdapter()).getPosition(sel);
                cmbOpciones1.setSelection(pos_l);
                Valores.seleccionado_v = pos_s;
            }
        } else {
            // A stored id of 0 or less always selects entry 0, the row that carries the localized
            // placeholder label when the server gives id 0.
            cmbOpciones1.setSelection(0);
        }
        // Spiner duplicado
        cmbOpciones12 = findViewById(R.id.CmbOpciones12);
        // The duplicate spinner gets its own adapter over the same aseg_v array, but it keeps its
        // own selection in the fields ending in 2.
        ArrayAdapter adapter1 = new ArrayAdapter<String>(this, R.layout.spinner_row, aseg_v);
        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        cmbOpciones12.setAdapter(adapter1);
        cmbOpciones12.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                Valores.seleccionado_v2 = position;
                Valores.id_seleccionado_v2 = aseg_id_v[position];
                Valores.nomb_seleccionado_v2 = aseg_v[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Same restore rule as for the first spinner, driven by asistencia_c_id2.
        if (Valores.asistencia_c_id2 > 0) {
            int pos_s = -1;
            for (int i = 0; i < aseg_id_v.length; i++) {
                if (aseg_id_v[i] == Valores.asistencia_c_id2) {
                    pos_s = i;
                    break;
                }
            }
            if (pos_s >= 0) { // seleccionado
                String sel = aseg_v[pos_s];
                int pos_l = ((ArrayAdapter<String>)cmbOpciones12.getAdapter()).getPosition(sel);
                cmbOpciones12.setSelection(pos_l);
                Valores.seleccionado_v2 = pos_s;
            }
        } else {
            cmbOpciones12.setSelection(0);
        }
        // asignación por defecto primera aseguradora
        Valores.seleccionado_m = 0;
        // The aseg_m list defaults to entry 0 in the same way, with its own selection fields
        // ending in m.
        Valores.id_seleccionado_m = aseg_id_m[0];
        Valores.nomb_seleccionado_m = aseg_m[0];
        // Spinerr máquina solidaria
        cmbOpciones2 = findViewById(R.id.CmbOpciones2);
        // Same adapter setup as the vehicle spinners, using aseg_m and aseg_id_m.
        ArrayAdapter adapter2 = new ArrayAdapter<String>(this, R.layout.spinner_row, aseg_m);
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
        cmbOpciones2.setAdapter(adapter2);
        cmbOpciones2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                Valores.seleccionado_m = position;
                Valores.id_seleccionado_m = aseg_id_m[position];
                Valores.nomb_seleccionado_m = aseg_m[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Restores asistencia_m_id by searching aseg_id_m; an id missing from the list keeps entry
        // 0.
        if (Valores.asistencia_m_id > 0) {
            int pos_s = -1;
            for (int i = 0; i < aseg_id_m.length; i++) {
                if (aseg_id_m[i] == Valores.asistencia_m_id) {
                    pos_s = i;
                    break;
                }
            }
            if (pos_s >= 0) { // seleccionado
                String sel = aseg_m[pos_s];
                int pos_l = ((ArrayAdapter<String>)cmbOpciones2.getAdapter()).getPosition(sel);
                cmbOpciones2.setSelection(pos_l);
                Valores.seleccionado_m = pos_s;
            }
        } else {
            cmbOpciones2.setSelection(0);
        }
    }

    /**
     * Shows a non-cancelable alert on the UI thread whose single OK button either leaves for the
     * given activity or only closes the dialog. It is safe to call from any thread because of
     * runOnUiThread.
     */
    public void showAlert(final String retorno, final boolean salir, final Class<?> donde){
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(Asistencias.this);
                builder.setTitle(Valores.context.getString(R.string.atencion));
                builder.setMessage(retorno)
                        .setCancelable(false)
                        .setPositiveButton(Valores.context.getString(R.string.b_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // With salir false, OK only closes the dialog and the user
                                        // stays on this screen.
                                        if (salir) {
                                            Intent i = new Intent(Asistencias.this, donde);
                                            startActivity(i);
                                            finish();
                                        }
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Always ends with a newly created waiting dialog on screen; any previous one is dismissed
     * first, so two are never left open.
     */
    private void creaCustomAlert() {
        if (customAlert != null) {
            customAlert.dismiss();
            customAlert = new CustomAlert(this, Valores.context.getString(R.string.txt_sol_dat_serv));
            customAlert.show();
        } else {
            customAlert = new CustomAlert(this, Valores.context.getString(R.string.txt_sol_dat_serv));
            customAlert.show();
        }
    }

    /**
     * Handles the buttons by view id. The previous button always saves and goes to Municipios. A
     * next button saves, then either returns to Principal when nothing changed or asks the server
     * for a new button setup with the chosen provider ids.
     */
    public void onPulsado(View v) {
        switch (v.getId()) {
            // The entered texts are trimmed and always saved. The provider ids are written to
            // Valores and the settings file only when one of the three selections differs from its
            // stored id.
            case R.id.anterior_as:
                // recojo parámetros
                Valores.poliza_c = n_poliza_c.getText().toString().trim();
                Valores.matricula = n_matricula.getText().toString().trim();
                Valores.poliza_c2 = n_poliza_c2.getText().toString().trim();
                Valores.matricula2 = n_matricula2.getText().toString().trim();
                Valores.poliza_m = n_poliza_m.getText().toString().trim();
                // Compares stored ids with the current spinner ids; a change in any one of the
                // three rewrites all three.
                if (Valores.asistencia_c_id != Valores.id_seleccionado_v || Valores.asistencia_c_id2 != Valores.id_seleccionado_v2 || Valores.asistencia_m_id != Valores.id_seleccionado_m ) {
                    Valores.asistencia_c_id = Valores.id_seleccionado_v;
                    Valores.asistencia_c_id2 = Valores.id_seleccionado_v2;
                    Valores.asistencia_m_id = Valores.id_seleccionado_m;
                    SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("asistencia_c_id", Valores.asistencia_c_id);
                    editor.putInt("asistencia_c_id2", Valores.asistencia_c_id2);
                    // ahora la máquina solidaria
                    editor.putInt("asistencia_m_id", Valores.asistencia_m_id);
                    editor.putString("n_poliza_c", Valores.poliza_c);
                    editor.putString("n_matricula", Valores.matricula);
                    editor.putString("n_poliza_c2", Valores.poliza_c2);
                    editor.putString("n_matricula2", Valores.matricula2);
                    editor.putString("n_poliza_m", Valores.poliza_m);
                    // guarda datos
                    editor.commit();
                } else {
                    // With unchanged selections only the five text fields are saved.
                    SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("n_poliza_c", Valores.poliza_c);
                    editor.putString("n_matricula", Valores.matricula);
                    editor.putString("n_poliza_c2", Valores.poliza_c2);
                    editor.putString("n_matricula2", Valores.matricula2);
                    editor.putString("n_poliza_m", Valores.poliza_m);
                    // guarda datos
                    editor.commit();
                }
                // llamo a pantalla de municipio
                Intent cs = new Intent(Asistencias.this, Municipios.class);
                // The previous button ends here whether or not anything changed.
                startActivity(cs);
                finish();
                break;
            case R.id.siguiente_as:
            case R.id.siguiente_as1:
                // recojo parámetros
                if (hayDatos()) {
                    // Nothing is read or saved without connectivity; that case only shows the
                    // no-connectivity alert, and OK leads to Principal.
                    Valores.poliza_c = n_poliza_c.getText().toString().trim();
                    Valores.matricula = n_matricula.getText().toString().trim();
                    Valores.poliza_c2 = n_poliza_c2.getText().toString().trim();
                    Valores.matricula2 = n_matricula2.getText().toString().trim();
                    Valores.poliza_m = n_poliza_m.getText().toString().trim();
                    // A change in any selection falls through to the server request below; only
                    // the unchanged case leaves early.
                    if (Valores.asistencia_c_id != Valores.id_seleccionado_v || Valores.asistencia_c_id2 != Valores.id_seleccionado_v2 || Valores.asistencia_m_id != Valores.id_seleccionado_m) {
                        Valores.asistencia_c_id = Valores.id_seleccionado_v;
                        Valores.asistencia_c_id2 = Valores.id_seleccionado_v2;
                        Valores.asistencia_m_id = Valores.id_seleccionado_m;
                        SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("asistencia_c_id", Valores.asistencia_c_id);
                        editor.putInt("asistencia_c_id2", Valores.asistencia_c_id2);
                        // ahora la máquina solidaria
                        editor.putInt("asistencia_m_id", Valores.asistencia_m_id);
                        editor.putString("n_poliza_c", Valores.poliza_c);
                        editor.putString("n_matricula", Valores.matricula);
                        editor.putString("n_poliza_c2", Valores.poliza_c2);
                        editor.putString("n_matricula2", Valores.matricula2);
                        editor.putString("n_poliza_m", Valores.poliza_m);
                        // guarda datos
                        editor.commit();
                    } else {
                        // When no selection changed, the texts are saved and Principal opens at
                        // once without a request, since the stored button setup still matches.
                        SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("n_poliza_c", Valores.poliza_c);
                        editor.putString("n_matricula", Valores.matricula);
                        editor.putString("n_poliza_c2", Valores.poliza_c2);
                        editor.putString("n_matricula2", Valores.matricula2);
                        editor.putString("n_poliza_m", Valores.poliza_m);
                        // guarda datos
                        editor.commit();
                        // si la configuración es idéntica regresar a Principal
                        Intent cp = new Intent(Asistencias.this, Principal.class);
                        startActivity(cp);
                        finish();
                        return;
                    }
                    // The waiting dialog is created before the blocking request, and each outcome
                    // below dismisses it.
                    creaCustomAlert();
                    String cadena;
                    // An empty ultima_consulta means no earlier query text is stored, so the
                    // request is built from the last province or municipality instead.
                    if (Valores.ultima_consulta.trim().equals("")){ // primera vez que se consulta datos
                        // pueda que se hubieras deseleciconado la provincia seleccionada, para volver a pedir municipios
                        if (Valores.ant_municipio_id == -100 && !Valores.ant_provincia.trim().equals("")){
                            // Used when ant_municipio_id holds -100 and a province name is stored;
                            // the province selection replaces the municipality id.
                            cadena = Valores.Version + "Provincial:" + Valores.prov_seleccionado + ";;" + Valores.asistencia_c_id + ";;" + Valores.asistencia_m_id + ";;" + Valores.asistencia_c_id2;
                        } else {
                            // Format is Version, MunP:, municipality id, then the three provider
                            // ids in the order c, m, c2, each after ;; . For example, ids 12, 3, 0
                            // and 5 give MunP:12;;3;;0;;5 after the version text.
                            cadena = Valores.Version + "MunP:" + Valores.ant_municipio_id + ";;" + Valores.asistencia_c_id + ";;" + Valores.asistencia_m_id + ";;" + Valores.asistencia_c_id2;
                        }
                    } else {
                        // The stored query text is reused as it is, with the same three provider
                        // ids appended in the same order.
                        cadena = Valores.Version + Valores.ultima_consulta + ";;" + Valores.asistencia_c_id + ";;" + Valores.asistencia_m_id + ";;" + Valores.asistencia_c_id2;
                    }
                    try {
                        envioHTTPS envio = new envioHTTPS();
                        // As in pide_asistencias, get() waits for the reply. A MUNICIPIO: reply
                        // rebuilds the buttons and opens Principal through procesa_resultado.
                        String resultado = envio.new SendPostRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "url", "https://config-server.example/admin/getAndroidConfApp.php",
                                "peticion_municipios", cadena).get().trim();
                        if (customAlert != null) {
                            customAlert.dismiss();
                            customAlert = null;
                        }
                        // An ERROR: reply stops ServicioGps and opens Principal with localizado
                        // false.
                        if (resultado.startsWith("ERROR:")){
                            Valores.localizado = false;
                            // para el servicio
                            stopService(new Intent(getBaseContext(), ServicioGps.class));
                            startActivity(new Intent(Asistencias.this, Principal.class));
                            finish();
                        } else {
                            procesa_resultado(resultado);
                        }
                    } catch (InterruptedException e) {
                        // On an interrupted or failed request, localizado is cleared and Principal
                        // opens, but unlike the ERROR: case ServicioGps is not stopped here.
                        if (customAlert != null) {
                            customAlert.dismiss();
                            customAlert = null;
                        }
                        Valores.localizado = false;
                        startActivity(new Intent(Asistencias.this, Principal.class));
                        finish();
                    } catch (ExecutionException e) {
                        if (customAlert != null) {
                            customAlert.dismiss();
                            customAlert = null;
                        }
                        Valores.localizado = false;
                        startActivity(new Intent(Asistencias.this, Principal.class));
                        finish();
                    }
                } else {
                    // The dialog check covers a dialog left open from an earlier step; this path
                    // itself does not create one.
                    if (customAlert != null) {
                        customAlert.dismiss();
                        customAlert = null;
                    }
                    showAlert(Valores.context.getString(R.string.txt_no_conectividad),true, Principal.class);
                }
                break;
        }
    }

    /**
     * Returns true only when an active network exists and is Wi-Fi or mobile. Other network types
     * and the no-network case both return false, and whether the network is actually connected is
     * not checked here.
     */
    private boolean hayDatos() {
        ConnectivityManager connec;
        connec = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connec.getActiveNetworkInfo();
        if (info != null) {
            // Any other network type, for example Ethernet, counts as no data.
            if ((info.getType() == ConnectivityManager.TYPE_WIFI) || (info.getType() == ConnectivityManager.TYPE_MOBILE)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The back key never just closes the screen. It always opens another activity and finishes
     * this one: Ajustes when opened from options, otherwise Principal or Presentacion.
     */
    @Override
    public void onBackPressed() {
        if (Valores.de_opciones) {
            // Clearing de_opciones here means the next visit shows the previous/next button pair
            // unless the flag is set again.
            Valores.de_opciones = false;
            Intent i = new Intent(Asistencias.this, Ajustes.class);
            startActivity(i);
            finish();
        } else {
            // Principal is opened only when both the phone and the municipality are known;
            // otherwise the user goes back to Presentacion.
            if (!Valores.telefono.equals("") && !Valores.municipio.equals("")) {
                Intent i = new Intent(Asistencias.this, Principal.class);
                startActivity(i);
                finish();
            } else {
                Intent i = new Intent(Asistencias.this, Presentacion.class);
                startActivity(i);
                finish();
            }
        }
    }

    /**
     * Stores the list as one JSON array string under key, in the settings file named by
     * Valores.archivo_settings, and commits at once.
     */
    private void setStringArrayPref(Context context, String key, ArrayList<String> values) {
        SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        JSONArray a = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            a.put(values.get(i));
        }
        // Passing null to putString removes the key, so an empty list leaves no entry instead of
        // storing an empty JSON array.
        if (!values.isEmpty()) {
            editor.putString(key, a.toString());
        } else {
            editor.putString(key, null);
        }
        // commit() writes synchronously, so the value is on disk before the next of the several
        // consecutive calls in procesa_resultado.
        editor.commit();
    }

    /**
     * Records in the settings file that configuration is still pending whenever the screen is
     * destroyed while the phone or municipality is empty.
     */
    @Override
    protected void onDestroy() {
        // controlo si se cierra la aplicación desde la pantalla de configuración de municipios
        // antes de que el programa haya concluido la configuración sin haber seleccionado ninguno
        if (Valores.telefono.equals("") || Valores.municipio.equals("")) {
            // The flag is persisted as well as set in Valores, so it survives the process ending
            // after this screen is destroyed.
            Valores.iniciando_conf = true;
            SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("iniciando_conf", Valores.iniciando_conf);
            // guarda datos
            editor.commit();
        }
        // super.onDestroy() runs last, after the flag has been committed.
        super.onDestroy();
    }
}
