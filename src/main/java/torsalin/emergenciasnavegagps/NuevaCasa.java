/*
 * Runs the form screen for registering a new house: owner, house, phone and address, with the
 * phone and owner name filled in from the saved settings. A tap on send checks the phone format
 * and the owner name, then checks the location permission. It then shows a progress dialog and,
 * after a delay, posts the form together with the coordinates and accuracy held in Valores,
 * waiting on the response. Only the reply "Recibido" leads back to Principal. The two location
 * services are started when the screen is created and on resume, and stopped on pause and on back.
 */
package torsalin.emergenciasnavegagps;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutionException;

public class NuevaCasa extends Activity {

    Button enviar;
    EditText propietario,casa,telefono,direccion;
    TextView mensaje;
    /**
     * tipo is sent unchanged as the "tipo" request field; emp_n_c holds the stored company id
     * loaded in onCreate and is both the send guard in envia and the value handed to inicia_envio.
     */
    String tipo = "nc", emp_n_c = "";
    /**
     * Set only by muestra_resultado, true when the server answered "Recibido"; envia resets it to
     * false on each call and returns it.
     */
    boolean resultado = false;
    /**
     * Progress dialog shown while sending; every outcome of envia dismisses it and sets it back to
     * null, and inicia_envio replaces any one still showing.
     */
    CustomAlert customAlert = null;
    /**
     * Whether each location service is taken to be running; refreshed from the running-service
     * list in activacionRealGPS and set true right after a start request.
     */
    boolean funcionandoGPS = false;
    boolean funcionandoPGPS = false;
    AlertDialog dialogoAlerta = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting location is deferred by Valores.retraso_recarga ms, and onResume also calls
        // activarGPS, so on first launch it runs twice; the running-service check in
        // activacionRealGPS keeps the second pass from starting a service that is already running.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activarGPS();
            }
        }, Valores.retraso_recarga);

        // requestWindowFeature has to be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_nueva_casa);

        enviar = findViewById(R.id.Enviar);
        propietario = findViewById(R.id.propietario);
        casa = findViewById(R.id.casa);
        telefono = findViewById(R.id.telefononc);
        direccion = findViewById(R.id.direccion);
        mensaje=findViewById(R.id.mensaje);

        TextView tv1 = findViewById(R.id.tv1);
        TextView tv2 = findViewById(R.id.tv2);
        TextView tv3 = findViewById(R.id.tv3);
        TextView tv4 = findViewById(R.id.tv4);
        TextView tv5 = findViewById(R.id.tv5);

        Typeface tf = Typeface.createFromAsset(getAssets(), Valores.FUENTE);
        propietario.setTypeface(tf);
        casa.setTypeface(tf);
        telefono.setTypeface(tf);
        direccion.setTypeface(tf);
        mensaje.setTypeface(tf);
        enviar.setTypeface(tf);
        tv1.setTypeface(tf);
        tv2.setTypeface(tf);
        tv3.setTypeface(tf);
        tv4.setTypeface(tf);
        tv5.setTypeface(tf);

        SharedPreferences mPrefs;
        // Missing keys give empty strings, which leave the phone and owner fields blank.
        mPrefs = getSharedPreferences(Valores.archivo_settings, Context.MODE_PRIVATE);
        String tlf_guardado=mPrefs.getString("telefono","");
        String nombre=mPrefs.getString("nombre","");
        // An empty emp_n_c makes envia skip the request and show the send error.
        emp_n_c=mPrefs.getString("emp_n_c","");
        telefono.setText(tlf_guardado);
        propietario.setText(nombre);

        //Manejador del telefono y del control del mismo
        telefono.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Accepted formats are exactly nine digits, e.g. "123456789", or a plus sign, two
                // or three digits and then nine more, e.g. "+34123456789". A valid entry clears
                // the message; anything else shows the invalid-phone text in red as the user
                // types.
                if ((telefono.getText().toString().matches("^\\d{9}$") ||
                        telefono.getText().toString().matches("^\\+\\d{2,3}\\d{9}$"))
                        && s.length() > 0) {
                    mensaje.setTextColor(Color.WHITE);
                    mensaje.setText("");
                } else {
                    mensaje.setTextColor(Color.RED);
                    mensaje.setText( Valores.context.getString(R.string.tlf_no_valido));
                }
            }

        });

        //Manejador del pulsador del boton enviar
        enviar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The sending text is shown first and replaced only if a check below fails; when both
            // fail, the owner message overwrites the phone message, so only the last error is
            // visible.
            mensaje.setTextColor(Color.WHITE);
            mensaje.setText( Valores.context.getString(R.string.enviando));
            //Variable que sirve para indicar que todos los datos estan bien metidos
            boolean todoOk = true;
            //Si el telefono no es un numero de 9 digitos ni tiene el codigo del pais y los numeros correspondientes
            if (!(telefono.getText().toString().trim().length()>0 &&
                    (telefono.getText().toString().matches("^\\d{9}$") ||
                    telefono.getText().toString().matches("^\\+\\d{2,3}\\d{9}$")))) {
                mensaje.setTextColor(Color.RED);
                mensaje.setText( Valores.context.getString(R.string.tlf_obligatorio));
                todoOk=false;
            }
            //Si no se ha rellenado el propietario
            if(propietario.getText().toString().trim().equals("")) {
                mensaje.setTextColor(Color.RED);
                mensaje.setText( Valores.context.getString(R.string.nombre_prop_obligatorio));
                todoOk = false;
            }
            if(todoOk) {

                //Desde marshmallow hay que comprobar los permisos de ubicacion antes de enviar
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(NuevaCasa.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(NuevaCasa.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(NuevaCasa.this);
                        builder.setMessage(Valores.context.getString(R.string.texto_no_hay_gps))
                                .setCancelable(false)
                                .setPositiveButton(Valores.context.getString(R.string.acepta_no_hay_gps), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                        dialogoAlerta = builder.create();
                        dialogoAlerta.show();

                    } else {
                        //Avisos al usuario de que se va a proceder a los envios a los administradores
                        inicia_envio(emp_n_c);
                    }
                } else {
                    //Avisos al usuario de que se va a proceder a los envios a los administradores
                    inicia_envio(emp_n_c);
                }
            }
        }
    });

    }

    /**
     * Uses the same permission gate as the send button: on M and later without any location
     * permission it shows the notice dialog and never reaches activacionRealGPS.
     */
    private void activarGPS() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(NuevaCasa.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(NuevaCasa.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(Valores.context.getString(R.string.texto_no_hay_gps)).setCancelable(false)
                        .setPositiveButton(Valores.context.getString(R.string.acepta_no_hay_gps), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                dialogoAlerta = builder.create();
                dialogoAlerta.show();
            } else {

                activacionRealGPS();
            }
        } else {
            activacionRealGPS();
        }
    }

    private void activacionRealGPS() {
        //Si tiene o se lo hemos pedido dentro podremos abrir el GPS de emergencia
        if (ActivityCompat.checkSelfPermission(NuevaCasa.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(NuevaCasa.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {

            // Both flags come from the live running-service list, so a service started earlier is
            // not started a second time.
            funcionandoPGPS = servicioPGpsFuncionando();
            funcionandoGPS = servicioGpsFuncionando();

            Context contexto = getApplicationContext();
            Intent intentServicio;
            if (!funcionandoGPS) {
                // From Android O a start from here must use startForegroundService, which obliges
                // the service to call startForeground shortly after; older versions use
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intentServicio = new Intent(contexto, ServicioGps.class);
                    contexto.startForegroundService(intentServicio);
                } else {
                    intentServicio = new Intent(contexto, ServicioGps.class);
                    contexto.startService(intentServicio);
                }
                funcionandoGPS = true;
            }

            // The second service is started only when Valores.bv is above Froyo.
            if (!funcionandoPGPS && Valores.bv > Build.VERSION_CODES.FROYO) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intentServicio = new Intent(contexto, ServicioPGps.class);
                    contexto.startForegroundService(intentServicio);
                } else {
                    intentServicio = new Intent(contexto, ServicioPGps.class);
                    contexto.startService(intentServicio);
                }
                funcionandoPGPS = true;
            }
        }
    }

    //Metodo que sirve para iniciar el periodo de envio
    private void inicia_envio(final String empresa_id) {
        // A dialog left over from an earlier tap is dismissed and replaced, so only one progress
        // dialog is showing at a time.
        if (customAlert!=null){
            customAlert.dismiss();
            customAlert = new CustomAlert(NuevaCasa.this, Valores.context.getString(R.string.enviando_datos)) ;
            customAlert.show() ;
        }
        else{
            customAlert = new CustomAlert(NuevaCasa.this,  Valores.context.getString(R.string.enviando_datos)) ;
            customAlert.show() ;
        }
        // The send runs after Valores.retraso_recarga ms on this thread's looper, so the progress
        // dialog is drawn before envia starts.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                envia(empresa_id);
            }
        }, Valores.retraso_recarga);
    }

    /**
     * Checks run in this order: accuracy range, stored company id, network, then coordinates. Each
     * failure dismisses the progress dialog and shows its own toast, and the form is posted only
     * when all of them pass.
     */
    private boolean envia(String empresa_id) {
        resultado = false;
        //Antes de nada miro si la precision es buena o no
        float precision = 0;
        // Blank accuracy stays 0 and is rejected below; only values above 0 and at most 100 pass,
        // e.g. "35.5" passes while "0" or "150" do not.
        if(!Valores.precision.trim().equals("")) precision = Float.parseFloat(Valores.precision);
        if(!(precision <= 0) && !(precision > 100)) {
            //Solo envio el aviso si se tiene la empresa_id
            if(!emp_n_c.trim().equals("")) {
                if (hayDatos()) {
                    if (!Valores.latitud.trim().equals("") && !Valores.longitud.trim().equals("") && !Valores.precision.trim().equals("")) {
                        try {
                            envioHTTPS asynctask = new envioHTTPS();
                            String urldir = "https://servidor-emergencias.example/admin/getNCasaAndroid.php";
                            // Arguments are alternating name and value strings, with the target
                            // address first under "url". get() makes this thread wait until the
                            // task finishes, and the trimmed response text decides the outcome.
                            String respuesta = asynctask.new SendPostRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "url", urldir,
                                    "tipo", tipo.trim(),
                                    "propietario", propietario.getText().toString().trim(),
                                    "casa", casa.getText().toString().trim(),
                                    "telefono", telefono.getText().toString().trim(),
                                    "direccion", direccion.getText().toString().trim(),
                                    "empresa_id", empresa_id.trim(),
                                    "latitud", Valores.latitud.trim(),
                                    "longitud", Valores.longitud.trim(),
                                    "precision", Valores.precision.trim()
                            ).get().trim();
                            if (customAlert!=null){
                                customAlert.dismiss();
                                customAlert=null;
                            }
                            // Responses beginning "ERROR:" are replaced by the generic no-response
                            // message; any other text goes to muestra_resultado as it is.
                            if (respuesta.startsWith("ERROR:")) {
                                muestra_resultado(Valores.context.getString(R.string.txt_no_resp_serv));
                            } else {
                                muestra_resultado(respuesta);
                            }
                        } catch (InterruptedException e) {
                            if (customAlert!=null){
                                customAlert.dismiss();
                                customAlert=null;
                            }
                            muestra_resultado(Valores.context.getString(R.string.txt_no_resp_serv));
                        } catch (ExecutionException e) {
                            if (customAlert!=null){
                                customAlert.dismiss();
                                customAlert=null;
                            }
                            muestra_resultado(Valores.context.getString(R.string.txt_no_resp_serv));
                        }
                    } else {
                        if (customAlert!=null){
                            customAlert.dismiss();
                            customAlert=null;
                        }
                        Toast.makeText(NuevaCasa.this,Valores.context.getString(R.string.txt_error_no_coordenadas),Toast.LENGTH_LONG).show(); //Mensaje de error
                    }
                } else {
                    // Without a usable network, missing coordinates take precedence over the
                    // no-data message.
                    if((Valores.latitud.trim().equals("")) || (Valores.longitud.trim().equals("")) ||
                            (Valores.precision.trim().equals(""))){
                        if (customAlert!=null){
                            customAlert.dismiss();
                            customAlert=null;
                        }
                        Toast.makeText(NuevaCasa.this,Valores.context.getString(R.string.txt_error_no_coordenadas),Toast.LENGTH_LONG).show(); //Mensaje de error
                    }
                    else{
                        if (customAlert!=null){
                            customAlert.dismiss();
                            customAlert=null;
                        }
                        Toast.makeText(NuevaCasa.this,Valores.context.getString(R.string.txt_info_error_envio_no_datos),Toast.LENGTH_LONG).show();
                    }
                }
            }
            else{
                if (customAlert!=null){
                    customAlert.dismiss();
                    customAlert=null;
                }
                Toast.makeText(NuevaCasa.this,Valores.context.getString(R.string.txt_error_enviar),Toast.LENGTH_LONG).show();
            }
        }
        else{
            if (customAlert!=null){
                customAlert.dismiss();
                customAlert=null;
            }
            Toast.makeText(NuevaCasa.this,Valores.context.getString(R.string.txt_precision_insuficiente), Toast.LENGTH_LONG).show();
        }
        // Stays false on every branch that does not reach muestra_resultado.
        return resultado;
    }

    /**
     * Success means the trimmed text is exactly "Recibido": it shows the received toast, opens
     * Principal and finishes this screen. Any other text, including the generic error, is shown as
     * a toast and the form stays open for another try.
     */
    private void muestra_resultado(String mensaje) {
        Intent i = new Intent(NuevaCasa.this, Principal.class);
        if(mensaje.trim().equals("Recibido")) {
            resultado = true;
            this.mensaje.setTextColor(Color.BLACK);
            Toast.makeText(NuevaCasa.this, Valores.context.getString(R.string.txt_datos_recibidos),Toast.LENGTH_LONG).show();
            startActivity(i);
            finish();
        } else {
            Toast.makeText(NuevaCasa.this, mensaje, Toast.LENGTH_LONG).show();
            resultado = false;
        }
    }

    /**
     * Only an active Wi-Fi or mobile network counts; no active network, or any other type, gives
     * false.
     */
    private boolean hayDatos(){
        Context context = getApplicationContext();
        ConnectivityManager connec =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo redActiva = connec.getActiveNetworkInfo();
        if (redActiva != null){
            if (redActiva.getType()==ConnectivityManager.TYPE_WIFI||redActiva.getType()==ConnectivityManager.TYPE_MOBILE){
                return true;
            }
        }
        return false;
    }

    /**
     * Services are matched by the fully qualified class name in Valores.packServicio.
     */
    private boolean servicioGpsFuncionando() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :  manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Valores.packServicio.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as servicioGpsFuncionando, matched against Valores.packServicioP.
     */
    private boolean servicioPGpsFuncionando() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :  manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Valores.packServicioP.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Location work is stopped and Valores.de_opciones reset to false before Ajustes opens and
        // this screen finishes.
        pararGPS();

        Valores.de_opciones=false;
        Intent ajustesActivity = new Intent(NuevaCasa.this, Ajustes.class);
        startActivity(ajustesActivity);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location services stop whenever this screen leaves the foreground and are restarted
        // through activarGPS in onResume.
        pararGPS();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activarGPS();
    }

    private void pararGPS(){
        try{
            // Cancels the coordinate notification, then stops each service only if it appears in
            // the running list; any exception is swallowed, so this step cannot make leaving the
            // screen fail.
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(Valores.NOTIF_COORDENADAS_GPS);

            if (servicioGpsFuncionando()) {
                stopService(new Intent(getBaseContext(), ServicioGps.class));
            }

            if(servicioPGpsFuncionando()){
                stopService(new Intent(getBaseContext(), ServicioPGps.class));
            }
        }catch(Exception e) {}
    }
}
