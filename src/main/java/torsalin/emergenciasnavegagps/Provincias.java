/*
 * Lets the user pick a province and enter a phone number and optional name, then saves them and
 * moves on to municipality selection. A waiting dialog appears at once, and the views are bound
 * after a delay. The province list is fetched from the server with a POST and parsed into a
 * spinner. The spinner preselects the previously saved province or the GPS-detected one. Its
 * selection is mirrored into static Valores fields, which onPulsado validates and persists. On
 * network or server failure, and on back press, the activity routes to another screen depending on
 * Valores.de_opciones, telefono and municipio.
 */
package torsalin.emergenciasnavegagps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public class Provincias extends Activity {
    EditText tlf;
    EditText nomb;
    TextView mensaje;
    TextView tv1;
    TextView tv2;
    TextView LblMensaje;
    Button btn;
    /**
     * Holds the elapsedRealtime of the last accepted press, used to ignore presses that come
     * sooner than Valores.retrasoBotones after it; starting at 0 lets the first press through.
     */
    private long tiempoPulsado = 0;
    private Spinner cmbOpciones;
    /**
     * The waiting dialog opened by generaCustomAlert; every path out of pide_provincias and
     * onDestroy dismisses it and sets it back to null, so it is never dismissed twice.
     */
    CustomAlert customAlert = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_provincias);
        // Shown before the delayed start so the user sees the waiting text while the views bind
        // and the province request runs.
        generaCustomAlert(this, Valores.context.getString(R.string.txt_sol_dat_serv));
        final Handler handler = new Handler();
        // The Handler is created on the main thread, so iniciaTodo runs there after
        // Valores.retraso_recarga milliseconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                iniciaTodo();
            }
        }, Valores.retraso_recarga);
    }

    private void iniciaTodo() {
        tlf      = findViewById(R.id.telefono);
        nomb     = findViewById(R.id.nombre);
        mensaje  = findViewById(R.id.mensaje);
        tv1      = findViewById(R.id.tv1);
        tv2      = findViewById(R.id.tv2);
        LblMensaje = findViewById(R.id.LblMensaje);
        btn      = findViewById(R.id.siguiente);
        Typeface lig = Typeface.createFromAsset(getAssets(), Valores.FUENTE);
        tlf.setTypeface(lig);
        nomb.setTypeface(lig);
        mensaje.setTypeface(lig);
        tv1.setTypeface(lig);
        tv2.setTypeface(lig);
        LblMensaje.setTypeface(lig);
        btn.setTypeface(lig);
        SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The stored values are set before the TextWatcher is attached, so restoring them does not
        // trigger validation.
        tlf.setText(settings.getString("telefono", ""));
        nomb.setText(settings.getString("nombre", ""));
        // A device id is generated only when none is loaded, and it is persisted under "imei" so
        // later launches reuse it; commit writes synchronously.
        if (Valores.imei.trim().equals("")) {
            Valores.imei = Valores.generaIMEI(this);
            editor.putString("imei", Valores.imei.trim());
            editor.commit();
        }
        pide_provincias();

        tlf.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable modificado) {
                // Accepts exactly nine digits, or '+' followed by a 2–3 digit prefix and nine
                // digits, e.g. "612345678" or "+34612345678". Anything else, including an empty
                // field, shows the invalid-number message in red.
                if((!(tlf.getText().toString().matches("^\\d{9}$"))) && (!(tlf.getText().toString().matches("^\\+\\d{2,3}\\d{9}$")) )){
                    mensaje.setTextColor(Color.RED);
                    mensaje.setText(Valores.context.getString(R.string.tlf_no_valido));
                }else{
                    mensaje.setTextColor(Color.WHITE);
                    mensaje.setText("");
                }
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) { }
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
        });
    }

    private void pide_provincias(){
        if (hayDatos()) {
            try {
                envioHTTPS httpPost = new envioHTTPS(20000);
                // get() waits for the task's result, so this call returns only after the request
                // finishes. The trimmed reply is either an "ERROR:" text, a province list, or a
                // message shown to the user.
                String retorno = httpPost.new SendPostRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "url", "https://provider.example/admin/getAndroidConfApp.php", "peticion_municipios", Valores.Version + "Provincias:" ).get().trim();
                if (customAlert != null){customAlert.dismiss();customAlert = null;}
                //Comprobación de errores
                if(retorno.startsWith("ERROR:")){
                    Valores.localizado = false;
                    if ((!Valores.de_opciones) && (Valores.telefono.equals("")) && (Valores.municipio.equals(""))){
                        Valores.es112 = true;
                    }
                    //Vuelve a Principal
                    Intent inte = new Intent(this, Principal.class);
                    startActivity(inte);
                    finish();
                }else{
                    procesa_resultado(retorno);
                }
            } catch (InterruptedException e) {
                if (customAlert != null){customAlert.dismiss();customAlert = null;}
                Valores.localizado = false;
                if ((!Valores.de_opciones) && (Valores.telefono.equals("")) && (Valores.municipio.equals(""))){Valores.es112 = true;}
                //Vuelve a Principal
                Intent inte = new Intent(this, Principal.class);
                startActivity(inte);
                finish();
            } catch (ExecutionException e) {
                if (customAlert != null){customAlert.dismiss();customAlert = null;}
                Valores.localizado = false;
                if ((!Valores.de_opciones) && (Valores.telefono.equals("")) && (Valores.municipio.equals(""))){Valores.es112 = true;}
                //Vuelve a Principal
                Intent inte = new Intent(this, Principal.class);
                startActivity(inte);
                finish();
            }
        }else{
            // Without a Wi-Fi or mobile connection no request is made. The alert is shown with sal
            // set to true, so pressing OK opens Ajustes.
            if (customAlert != null){customAlert.dismiss();customAlert = null;}
            if ((!Valores.de_opciones) && (Valores.telefono.equals("")) && (Valores.municipio.equals(""))){
                Valores.es112 = true;
            }
            showAlert(Valores.context.getString(R.string.txt_info_error_no_cargar_datos),true);
        }
    }

    /**
     * Expects "PROVINCIAS:|count|name#%#id|...". For example, "PROVINCIAS:|3|Alava#%#1|
     * |Cadiz#%#11" gives count 3 and entries at indexes 2–4; the blank one is dropped, leaving n =
     * 2, names {Alava, Cadiz} and ids {1, 11}. Any reply without the marker is shown as-is in a
     * dialog whose OK goes to Presentacion.
     */
    private void procesa_resultado(final String retorno){
        if (retorno.contains("PROVINCIAS:")){
            String[] partes = retorno.split("\\|");
            // The count must be numeric and followed by at least that many entries, each with a
            // numeric id after "#%#", or parsing throws.
            int tama = Integer.parseInt(partes[1]);
            String[] prov = new String[tama];
            int[] prov_id = new int[tama];
            int num = 2;
            int n = 0;
            for(int a = 0; a < tama; a++){
                // A blank entry is skipped: num still advances, and n counts the provinces listed.
                if (!partes[num].trim().equals("")) {
                    String[] partes1 = partes[num].split("#%#");
                    prov[n] = partes1[0].trim();
                    prov_id[n] = Integer.parseInt(partes1[1].trim());
                    n++;
                }
                num++;
            }
            // The arrays are cut to n so the spinner gets no null rows.
            crea_vista_conf(n,Arrays.copyOf(prov,n),Arrays.copyOf(prov_id,n));
        }else{
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Provincias.this);
                    builder.setTitle(Valores.context.getString(R.string.atencion));
                    builder.setMessage(retorno)
                            .setCancelable(false)
                            .setPositiveButton(Valores.context.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if ((!Valores.de_opciones) && (Valores.telefono.equals("")) && (Valores.municipio.equals(""))) {
                                        Valores.es112 = true;
                                    }
                                    //Vuelve a presentación
                                    Intent inte = new Intent(Provincias.this, Presentacion.class);
                                    startActivity(inte);
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    /**
     * Needs at least one province, since the first entry becomes the default selection before any
     * saved or GPS choice is applied.
     */
    private void crea_vista_conf(int tama, String[] prov,int[] prov_id){
        SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
        // Reads the province id saved by onPulsado under "ant_provincia_idP"; 0 means none has
        // been saved.
        Valores.ant_provincia_id = settings.getInt("ant_provincia_idP", 0);
        Valores.seleccionado = 0;
        Valores.prov_seleccionado = prov_id[0];
        Valores.ant_provincia = prov[0];
        cmbOpciones = findViewById(R.id.CmbOpciones);
        ArrayAdapter<String> adaptador = new ArrayAdapter<>(this, R.layout.spinner_row, prov);
        adaptador.setDropDownViewResource(R.layout.spinner_dropdown_item);
        cmbOpciones.setAdapter(adaptador);
        // Keeps Valores.seleccionado, prov_seleccionado and ant_provincia matching the spinner
        // row; onPulsado reads and saves these.
        cmbOpciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int selecionado, long id) {
                Valores.seleccionado = selecionado;
                Valores.prov_seleccionado = prov_id[selecionado];
                Valores.ant_provincia = prov[selecionado];
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        // If the saved id is not in the list and no GPS province is known, the method returns and
        // the spinner stays on its first row. If the id is missing but a GPS province exists, row
        // 0 is selected.
        if (Valores.ant_provincia_id > 0){
            int ant_pos = -1;
            for(int a = 0; a < prov_id.length; a++){
                if (prov_id[a] == Valores.ant_provincia_id){
                    ant_pos = a;
                    break;
                }
            }
            if ((ant_pos < 0) && (Valores.provincia_gps.equals(""))) {
                return;
            }
            if (ant_pos < 0) {ant_pos = 0;}
            Valores.provincia_gps_id = -2;
            String selec_prov = prov[ant_pos];
            ArrayAdapter sa = (ArrayAdapter) cmbOpciones.getAdapter();
            // The position is looked up by name, so if two provinces share a name the first match
            // is selected.
            int spinnerPosition = sa.getPosition(selec_prov);
            cmbOpciones.setSelection(spinnerPosition);
            Valores.seleccionado = ant_pos;
        }else{
            // With no saved id, the row named like Valores.provincia_gps is selected; if there is
            // no GPS province either, the first row is used.
            if (!Valores.provincia_gps.equals("")){
                String selec_prov = Valores.provincia_gps;
                int id_prov = 0;
                int spinnerPosition = 0;
                for(int a =0; a < prov.length; a++){
                    if (prov[a].equals(selec_prov)){
                        id_prov = prov_id[a];
                        break;
                    }
                }
                ArrayAdapter sa = (ArrayAdapter) cmbOpciones.getAdapter();
                spinnerPosition = sa.getPosition(selec_prov);
                cmbOpciones.setSelection(spinnerPosition);
                Valores.seleccionado = id_prov;
            }else {
                cmbOpciones.setSelection(0);
                Valores.seleccionado = 0;
            }
        }
    }

    /**
     * Runs on the UI thread, so it may be called from any thread. The dialog cannot be cancelled;
     * when sal is true, OK opens Ajustes and closes this activity, and otherwise it only closes
     * the dialog.
     */
    public void showAlert(final String retorno, final boolean sal) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(Provincias.this);
                builder.setTitle(Valores.context.getString(R.string.atencion));
                builder.setMessage(retorno)
                        .setCancelable(false)
                        .setPositiveButton(Valores.context.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (sal){
                                    Intent inte = new Intent(Provincias.this, Ajustes.class);
                                    startActivity(inte);
                                    finish();
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    public void onPulsado(View v) {
        if (SystemClock.elapsedRealtime() - tiempoPulsado < Valores.retrasoBotones) {
            return;
        }else{
            tiempoPulsado = SystemClock.elapsedRealtime();
        }
        if (v.getId() == R.id.siguiente) {
            SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Checks are made in order: province first, then phone. The phone check repeats the
            // TextWatcher pattern plus an empty-field test, so only one error message shows at a
            // time.
            if(Valores.seleccionado < 0){
                mensaje.setTextColor(Color.RED);
                mensaje.setText(Valores.context.getString(R.string.txt_provincia_obligatorio));
            }else if((tlf.getText().toString().trim().length() <= 0) || ((!tlf.getText().toString().matches("^\\d{9}$")) && (!tlf.getText().toString().matches("^\\+\\d{2,3}\\d{9}$")) )){
                mensaje.setTextColor(Color.RED);
                mensaje.setText(Valores.context.getString(R.string.txt_telefono_obligatorio));
            }else{
                Valores.telefono = tlf.getText().toString().trim();
                editor.putString("telefono", Valores.telefono);
                editor.putString("nombre", nomb.getText().toString().trim());
                editor.putInt("ant_provincia_idP", Valores.prov_seleccionado);
                editor.putString("ant_provincia", Valores.ant_provincia);
                editor.commit();
                Intent inte = new Intent(this, Municipios.class);
                startActivity(inte);
                finish();
            }
        }
    }

    /**
     * Returns true only when the active network is Wi-Fi or mobile; no active network, or any
     * other type, counts as no data.
     */
    private boolean hayDatos(){
        boolean retorno = false;
        ConnectivityManager cm =(ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                retorno = true;
            }
        }
        return retorno;
    }

    /**
     * Any open dialog is dismissed first, so only one waiting dialog exists. Blank text uses
     * CustomAlert's one-argument constructor.
     */
    private void generaCustomAlert(Activity activ, String texto){
        if (texto.trim().equals("")) {
            if (customAlert != null){customAlert.dismiss();customAlert = null;}
            customAlert = new CustomAlert(activ);
        } else {
            if (customAlert != null){customAlert.dismiss();customAlert = null;}
            customAlert = new CustomAlert(activ, texto);
        }
        customAlert.show();
    }

    @Override
    public void onBackPressed() {
        if (Valores.de_opciones) {
            Valores.de_opciones = false;
            Intent inte = new Intent(this, Ajustes.class);
            startActivity(inte);
            finish();
        } else {
            if ((!Valores.telefono.equals("")) && (!Valores.municipio.equals(""))) {
                Intent inte = new Intent(this, Principal.class);
                startActivity(inte);
                finish();
            } else {
                //Vuelve a presentación
                Intent inte = new Intent(this, Presentacion.class);
                startActivity(inte);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (customAlert != null){customAlert.dismiss();customAlert = null;}
        //Guada información inicial solicitada antes de hacer cualquier acción
        if ((Valores.telefono.equals("")) || (Valores.municipio.equals(""))) {
            Valores.iniciando_conf = true;
            SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("iniciando_conf", Valores.iniciando_conf);
            editor.commit(); //Es importante hacer commit, o no se guardarán los cambios
        }
        super.onDestroy();
    }
}
