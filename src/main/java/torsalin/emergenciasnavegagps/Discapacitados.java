/*
 * Shows a list of option rows for the emergency service picked on the previous screen, and sends
 * the chosen option together with the phone's location to a server. onCreate builds the rows from
 * Valores.items and starts the location services after a delay. onResume starts them again, and
 * onPause or the back key stop them and their coordinate receivers. A tap goes to onPulsado, which
 * builds the description in seleccionado. mostrarDialogEnv then asks for confirmation, envia_llama
 * checks the reported precision, and envia posts the data and passes the reply to
 * muestra_resultado, which retries using Valores.idEmpEnviando and Valores.contEnvios. Most shared
 * state, such as the selected service index, coordinates and company ids, lives in static fields
 * of Valores.
 */
package torsalin.emergenciasnavegagps;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class Discapacitados extends Activity {
    /**
     * Description sent with the request. onPulsado builds it as "<option>.(<service><.
     * language>)", and the confirm dialog may add a no-call sentence or policy and plate data.
     */
    String seleccionado = "";
    /**
     * First line of the chosen option's string, read while resources are switched to the "es"
     * locale, or empty when that string is missing.
     */
    String txt_central = "";
    /**
     * Label of the service chosen before this screen. onPulsado cuts it at its last line break
     * when it has one.
     */
    String txt_serv_principal = "";
    /**
     * Dialog currently shown. Both dialog builders overwrite it, and their button listeners
     * dismiss whatever it holds when clicked.
     */
    Dialog miDialogo = null;
    Typeface font = null;
    View vista = null;
    /**
     * Progress alert shown while sending. Every exit path of envia dismisses it and sets it to
     * null before showing a result, and a retry creates a new one.
     */
    CustomAlert customAlert = null;
    /**
     * elapsedRealtime of the last accepted tap. Taps that come less than Valores.retrasoBotones
     * after it are ignored.
     */
    private long tiempoPulsado = 0;
    /**
     * Whether ServicioGps is running or has just been started. Together with funcionandoPGPS it
     * decides which receivers get registered.
     */
    boolean funcionandoGPS = false;
    boolean funcionandoPGPS = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per activity instance, so any trimming done in onPulsado carries over to later
        // taps.
        txt_serv_principal = Valores.txt_b[Valores.id_pulsado];
        // activamos el GPS tras un retardo
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activarGPS();
            }
        }, Valores.retraso_recarga);

        // Must run before setContentView, which crea_vista calls. Android rejects window features
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        crea_vista();
    }

    /**
     * On API 23 and above, services start only when fine or coarse location permission is granted.
     * With neither granted, nothing starts and no receiver is registered. Older versions grant
     * permissions at install, so the services start directly.
     */
    private void activarGPS() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                activacionRealGPS();
            }
        } else {
            activacionRealGPS();
        }
    }

    /**
     * Starts each location service that is not running yet, then registers a receiver for each
     * service that counts as running.
     */
    private void activacionRealGPS() {
        funcionandoPGPS = servicioPGpsFuncionando();
        funcionandoGPS = servicioGpsFuncionando();
        Context context = getApplicationContext();
        if (!funcionandoGPS) {
            // valoramos si el sdk es >= 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, background service starts are restricted, so the service is started
                // as a foreground service.
                context.startForegroundService(new Intent(context, ServicioGps.class));
            } else {
                context.startService(new Intent(context, ServicioGps.class));
            }
            funcionandoGPS = true;

        }
        // The second service also depends on Valores.bv being above the FROYO constant.
        if (!funcionandoPGPS && Valores.bv > Build.VERSION_CODES.FROYO) {
            // valoramos si el sdk es >= 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ServicioPGps.class));
            } else {
                context.startService(new Intent(context, ServicioPGps.class));
            }
            funcionandoPGPS = true;
        }
        // Both receivers use the same action and both call actualiza_coordenadas. With both
        // services running, one broadcast therefore triggers two updates.
        if (activityReceiver != null) {
            if (funcionandoGPS) {
                Valores.intentFilter = new IntentFilter(Valores.ACTION_STRING_ACTIVITY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The flags overload exists from API 26. RECEIVER_NOT_EXPORTED limits delivery
                    // to broadcasts sent from this app.
                    registerReceiver(activityReceiver, Valores.intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(activityReceiver, Valores.intentFilter);
                }
           }
        }
        if (activityReceiver1 != null) {
            if (funcionandoPGPS) {
                Valores.intentFilter1 = new IntentFilter(Valores.ACTION_STRING_ACTIVITY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    registerReceiver(activityReceiver1, Valores.intentFilter1, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(activityReceiver1, Valores.intentFilter1);
                }
            }
        }
    }

    // Para dibujar la vista
    private void crea_vista() {

        // Reuses the shared main layout. The options and exit buttons are hidden, the back button
        // is shown, and one row is added for each entry of Valores.items.
        vista = LayoutInflater.from(this).inflate(R.layout.main, null, true);
        setContentView(vista);

        font = Typeface.createFromAsset(getAssets(), Valores.FUENTE);
        ImageView img2 = findViewById(R.id.logo2);
        // The header image is the chosen service's icon from Valores.bot at Valores.id_pulsado.
        img2.setImageResource(Valores.bot[Valores.id_pulsado]);

        TableLayout tabla = findViewById(R.id.tabla_botones);
        Button bot_options = findViewById(R.id.buttonOpciones);
        Button bot_exit = findViewById(R.id.buttonSalir);

        bot_options.setVisibility(View.GONE);
        bot_exit.setVisibility(View.GONE);

        Button bot_prev = findViewById(R.id.buttonAnterior);
        bot_prev.setTypeface(font);
        bot_prev.setVisibility(View.VISIBLE);

        // Each item name is used both as a string resource name and as a drawable name, both
        // looked up with getIdentifier. A name with no string gives id 0, and getString then
        // throws Resources.NotFoundException.
        for (int i = 0; i < Valores.items.length; i++) {
            // creating Row
            TableRow fila = (TableRow) LayoutInflater.from(this).inflate(R.layout.main_unbtn, null, true);
            // The row, image and text get ids 100+i, 1000+i and 1100+i, and onPulsado maps these
            // back to i. For example, item 3 gets image id 1003 and text id 1103, and both map to
            // index 3.
            fila.setId(100 + i);

            ImageView img = fila.findViewById(R.id.btn1);

            // obteniendo string según idioma
            int id_str_boton_acc = 0;
            String txt_boton_acc = "";
            String txt_boton_ciegos = "";
            id_str_boton_acc = Valores.context.getResources().getIdentifier(Valores.items[i], "string", Valores.context.getPackageName());
            txt_boton_acc = Valores.context.getResources().getString(id_str_boton_acc);
            // This prefix goes in front of the label in the text's content description, so screen
            // readers announce it first.
            txt_boton_ciegos = Valores.context.getResources().getString(R.string.txt_boton_ciegos);

            img.setId(1000 + i);
            img.setImageResource(Valores.context.getResources().getIdentifier(Valores.items[i], "drawable", Valores.context.getPackageName()));
            img.setContentDescription(txt_boton_acc);

            TextView txt = fila.findViewById(R.id.txt1);
            TextView txt2 = fila.findViewById(R.id.txt2);
            txt.setId(1100 + i);
            txt2.setVisibility(View.GONE);
            txt.setTypeface(font);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.setText(id_str_boton_acc);
            txt.setContentDescription(txt_boton_ciegos + txt_boton_acc);
            if (fila != null) {
                tabla.addView(fila);

                TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                // Margins and the separator height are in pixels, not density-independent units.
                tableRowParams.setMargins(15, 20, 15, 20);
                fila.setLayoutParams(tableRowParams);

                // After each row, a 3-pixel grey view is added as a divider.
                View separador = new View(this);
                separador.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 3));
                separador.setBackgroundColor(Color.parseColor("#FFcdcdcd"));
                tabla.addView(separador);
            }
        }
    }

    /**
     * Handles taps on the option images and texts and on the back button. Only the option taps
     * build seleccionado and may open the send dialog.
     */
    public void onPulsado(View v) {
        //prevenir pulsación rápida sobre el botón
        if ((android.os.SystemClock.elapsedRealtime() - tiempoPulsado) < Valores.retrasoBotones) {
            return;
        }
        tiempoPulsado = android.os.SystemClock.elapsedRealtime();
        // Ids from 1000 to 1199 are mapped back to an index into Valores.items by subtracting the
        // base of their range. For example, 1004 gives 4, 1104 gives 4 and 1152 gives 2.
        if ((v.getId() >= 1000) && (v.getId() <= 1199)) {
            int id = v.getId();
            if (id < 1100) {
                id = id - 1000;
            } else if (id < 1150) {
                id = id - 1100;
            } else if (id < 1200) {
                id = id - 1150;
            }
            // obtenemos idioma
            seleccionado = "";
            // Keeps the current default locale so it can be restored after the Spanish strings are
            // read.
            Locale locale = Locale.getDefault();

            Locale localeEs = new Locale("es");
            // The device language name is rendered in Spanish, capitalized, and cut before any
            // region in parentheses. For example, "francés (Francia)" becomes ". Francés", and a
            // Spanish device ends up with no suffix.
            String idiomaDef = Locale.getDefault().getDisplayName(localeEs);
            idiomaDef = Character.toUpperCase(idiomaDef.charAt(0)) + idiomaDef.substring(1);
            // recogemos idioma sin otro texto accesorio
            if (idiomaDef.contains("(")) {
                String[] texto = idiomaDef.split("\\(");
                idiomaDef = texto[0].trim();
            }
            if (idiomaDef.trim().contains("Espa\u00f1ol")) {
                idiomaDef = "";
            }
            if (!idiomaDef.equals("")) {
                idiomaDef = ". " + idiomaDef.trim();
            }
            // justo después cambiamos al idioma de la app para obtener los textos
            Locale localeApp = new Locale("es");
            Locale.setDefault(localeApp);
            Configuration config = new Configuration();
            config.locale = localeApp;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            try {
                // The id comes from Valores.context, but the text is read through this activity's
                // resources, which now use the "es" configuration. A missing name is caught and
                // leaves the text empty.
                txt_central = getResources().getString(Valores.context.getResources().getIdentifier(Valores.items[id], "string", Valores.context.getPackageName()));
            } catch (Resources.NotFoundException ex) {
                txt_central = "";
            }
            // Only the first line of a multi-line option text is sent.
            if (txt_central.contains("\n")) {
                String[] pal = txt_central.split("\n");
                txt_central = pal[0];
            }
            // Drops the part after the last line break. For example, "A\nB" becomes "A".
            if (txt_serv_principal.trim().contains("\n")) {
                txt_serv_principal = txt_serv_principal.substring(0, (txt_serv_principal.lastIndexOf("\n")));
            }
            // justo a continuación restablecemos el idioma seleccionado
            Locale.setDefault(locale);
            config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            // establecemos el texto que se enviará a la central de emergencias
            seleccionado = txt_central + ".(" + txt_serv_principal + idiomaDef + ")";
            // The confirmation dialog opens only when the selected service has a non-blank company
            // id in Valores.emp. Otherwise the tap only records seleccionado.
            if ((v.getId() < 1200) && (!Valores.emp[Valores.id_pulsado].trim().equals("")) ) {
                mostrarDialogEnv(vista, Valores.id_pulsado);
            }
        } else if (v.getId() == R.id.buttonAnterior) {
            // finish leads to onPause, which stops the services and receivers.
            finish();
        }
    }

    /**
     * Non-cancelable yes/no dialog. id_p indexes Valores.emp, Valores.bot_d_img and
     * Valores.bot_img for the service being sent.
     */
    public void mostrarDialogEnv(View vista, int id_p) {
        miDialogo = new Dialog(this);
        miDialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        miDialogo.setCancelable(false);
        miDialogo.setContentView(R.layout.dialogo);

        TextView txtTitulo = miDialogo.findViewById(R.id.titulo);
        txtTitulo.setTypeface(font);
        txtTitulo.setText(Valores.context.getString(R.string.atencion));
        TextView txtCont = miDialogo.findViewById(R.id.contenido);
        txtCont.setTypeface(font);
        txtCont.setText(Valores.context.getString(R.string.txt_dialog_e));
        Button btnEnv = miDialogo.findViewById(R.id.aceptar);
        btnEnv.setTypeface(font);
        btnEnv.setText(Valores.context.getString(R.string.b_si));
        Button btnCan = miDialogo.findViewById(R.id.cancelar);
        btnCan.setTypeface(font);
        btnCan.setText(Valores.context.getString(R.string.b_no));
        btnEnv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                miDialogo.dismiss();
                if (!Valores.emp[id_p].trim().equals("")) {
                    // Services marked "no_llamada" in bot_d_img get a fixed sentence appended to
                    // the description.
                    if (Valores.bot_d_img[id_p].equals("no_llamada")) {
                        seleccionado = seleccionado + " Sin confirmaci\u00f3n de llamada.";
                    }
                    // onPulsado closes the text with ")". Cutting at the last ")" drops it and
                    // any " Sin confirmación de llamada." sentence after it, and the added policy
                    // and plate text closes it again. For example, "A.(B) Sin confirmación de
                    // llamada." becomes "A.(B - Póliza: x - Matrícula: y).". An _AV2 row (the
                    // second vehicle, numbered in Principal.crea_vista) takes the second pair.
                    if (Valores.bot_img[id_p].contains("_AV") && seleccionado.trim().contains(")")) {
                        SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, Activity.MODE_PRIVATE);
                        String vehiculo = Valores.bot_img[id_p].contains("_AV2") ? "2" : "";
                        seleccionado = seleccionado.substring(0,(seleccionado.lastIndexOf(")")));
                        // se incluye la póliza y la matrícula
                        seleccionado = seleccionado + " - P\u00f3liza: " +
                                settings.getString("n_poliza_c" + vehiculo, "") +
                                " - Matr\u00edcula: " + settings.getString("n_matricula" + vehiculo, "") +
                                ").";
                    }
                    // When a central company id is set, both ids are sent joined by a comma, for
                    // example "12,7". Otherwise only the service's id is sent.
                    if (!Valores.emp_c.trim().equals("")) {
                        envia_llama(Valores.emp[id_p] + "," + Valores.emp_c, "", 0);
                    } else {
                        envia_llama(Valores.emp[id_p], "", 0);
                    }
                } else {
                    // With no service id, the request goes only to the central id, and nothing is
                    // sent when that is blank too.
                    if (!Valores.emp_c.trim().equals("")) {
                        envia_llama(Valores.emp_c, "", 0);
                    }
                }
            }
        });

        btnCan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                miDialogo.dismiss();
            }
        });
        miDialogo.show();

    }

    /**
     * Shown when the reported precision is outside the accepted range. Send goes ahead through
     * envia_prec_ins, while Wait just closes the dialog so the user can tap again after the fix
     * improves.
     */
    public void mostrarDialogPrecIns(View vista, final String emp_id) {
        miDialogo = new Dialog(this);
        miDialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        miDialogo.setCancelable(false);
        miDialogo.setContentView(R.layout.dialogo);

        TextView txtTitulo = miDialogo.findViewById(R.id.titulo);
        txtTitulo.setTypeface(font);
        txtTitulo.setText(Valores.context.getString(R.string.atencion));
        TextView txtCont = miDialogo.findViewById(R.id.contenido);
        txtCont.setTypeface(font);
        // The message places the current precision string between two resource texts.
        txtCont.setText(Valores.context.getString(R.string.txt_info_pre_insuf1) + Valores.precision + Valores.context.getString(R.string.txt_info_pre_insuf2));
        Button btnEnv = miDialogo.findViewById(R.id.aceptar);
        btnEnv.setTypeface(font);
        btnEnv.setText(Valores.context.getString(R.string.b_enviar));
        Button btnCan = miDialogo.findViewById(R.id.cancelar);
        btnCan.setTypeface(font);
        btnCan.setText(Valores.context.getString(R.string.b_esperar));
        btnEnv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                miDialogo.dismiss();
                envia_prec_ins(emp_id);
            }
        });

        btnCan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                miDialogo.dismiss();
            }
        });
        miDialogo.show();

    }

    /**
     * Same as the accepted path of envia_llama but skips the precision check, since the user has
     * already chosen to send anyway.
     */
    private void envia_prec_ins(final String empresa_id_serv) {
        customAlert = new CustomAlert(this, Valores.context.getString(R.string.enviando_datos));
        customAlert.show();

        // The delay lets the progress alert appear before envia, which waits for the request with
        // get() on this thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                envia(empresa_id_serv);
            }
        }, Valores.retraso_recarga);
    }
        /**
         * Decides from Valores.precision whether to send at once or ask the user first.
         */
        private void envia_llama(final String empresa_id_serv, String mensaje, int tipo) {
        double precR;
        try {
            // primero comprobamos que la precisión obtenida es suficiente
            precR = Double.parseDouble(Valores.precision);
            // Sends directly only when 0 < precision <= prec_envio_min. With a limit of 50, "20"
            // sends, while "80" or "0" opens the insufficient precision dialog.
            if ((precR <= Valores.prec_envio_min) && (precR > 0)) {
                // Si va bien enviamos directamente
                customAlert = new CustomAlert(this, Valores.context.getString(R.string.enviando_datos));
                customAlert.show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        envia(empresa_id_serv);
                    }
                }, Valores.retraso_recarga);
            } else {
                mostrarDialogPrecIns(vista, empresa_id_serv);
            }
        } catch (NumberFormatException e1) {
            // sin precisión válida enviamos directamente
            customAlert = new CustomAlert(this, Valores.context.getString(R.string.enviando_datos));
            customAlert.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    envia(empresa_id_serv);
                }
            }, Valores.retraso_recarga);
        }
    }

    /**
     * Stores the target id in Valores.idEmpEnviando so that retries in muestra_resultado reuse it.
     * The request is made only with a Wi-Fi or mobile network and a non-blank latitude.
     */
    private void envia(String idEmpEnviando) {
        Valores.idEmpEnviando = idEmpEnviando;
        String respuesta;
        if (hayDatos() && !Valores.latitud.trim().equals("")) {
            // + + + + + Enviamos vía servidor
            try {
                int tiempoLectura = 20000;
                int tiempoConexion = 10000;
                envioHTTPS sendPostReqAsyncTask = new envioHTTPS(tiempoLectura, tiempoConexion);
                //execute asynctask
                String urlServidor = "https://servidor.example/admin/getAndroid.php";
                // get() waits for the task to finish. The parameters after the executor are
                // alternating name and value strings, starting with the url pair.
                respuesta = sendPostReqAsyncTask.new SendPostRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "url", urlServidor, "tipo",
                        "112", "telefono", Valores.telefono.trim(), "nombre", Valores.nombre.trim(), "latitud", Valores.latitud.trim(), "longitud", Valores.longitud.trim(), "precision", Valores.precision.trim(), "empresa_id",
                        idEmpEnviando.trim(), "imei", Valores.imei, "descripcion", seleccionado.trim()).get().trim();
                if (customAlert != null) {
                    customAlert.dismiss();
                    customAlert = null;
                }

                // A reply starting with "ERROR:" is replaced by the no-response text, which
                // muestra_resultado counts as a failure. Any reply containing "Recibido" is
                // reduced to that word and treated as success, and any other text also counts as a
                // failure.
                if (respuesta.startsWith("ERROR:")) {
                    respuesta = Valores.context.getString(R.string.txt_no_resp_serv);
                    muestra_resultado(respuesta);
                } else {
                    if (respuesta.contains("Recibido")) {
                        respuesta = "Recibido";
                    }
                    muestra_resultado(respuesta);
                }
            } catch (InterruptedException ex1) {
                if (customAlert != null) {
                    customAlert.dismiss();
                    customAlert = null;
                }
                respuesta = Valores.context.getString(R.string.txt_no_resp_serv);
                muestra_resultado(respuesta);
            } catch (ExecutionException ex) {
                if (customAlert != null) {
                    customAlert.dismiss();
                    customAlert = null;
                }
                respuesta = Valores.context.getString(R.string.txt_no_resp_serv);
                muestra_resultado(respuesta);
            }
            // - - - - Enviamos vía servidor
        } else {
            // With no network, an alert closes the screen on OK and no retry is counted. With a
            // network but no latitude, the no-coordinates text goes to muestra_resultado, which
            // shows it without counting a retry.
            if (!hayDatos()) {
                if (customAlert != null) {
                    customAlert.dismiss();
                    customAlert = null;
                }
                showAlert(Valores.context.getString(R.string.txt_info_error_envio_no_datos), true);
            } else {
                if (customAlert != null) {
                    customAlert.dismiss();
                    customAlert = null;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        muestra_resultado(Valores.context.getString(R.string.txt_error_no_coordenadas));
                    }
                }, Valores.retraso_recarga);

            }
        }
    }

    /**
     * Takes the reply text from envia and decides between success, a final error alert and another
     * delayed attempt.
     */
    private void muestra_resultado(String respuesta) {
        if (respuesta.trim().equals("Recibido")) {
            // Queues the same long toast twice, so the message stays visible for two toast
            // durations.
            for(int i=0;i<2;i++) {
                Toast.makeText(Discapacitados.this, Valores.context.getString(R.string.txt_datos_recibidos), Toast.LENGTH_LONG).show();
            }
            // Clears the retry state before closing, so the next request starts fresh.
            Valores.idEmpEnviando = "";
            Valores.contEnvios = 0;
            // Destrucción de Ventana de discapacitados (Finish)
            finish();
        } else {
            // Compared with the current resource text, so it matches only the string envia passes
            // when latitude is missing.
            if (respuesta.equals(Valores.context.getString(R.string.txt_error_no_coordenadas))) {
                showAlert(Valores.context.getString(R.string.txt_error_no_coordenadas), true);
            } else {
                // comprobamos si hemos reenviado más de las veces programadas para cancelar el envío automático
                Valores.contEnvios++;
                // Each failed answer counts once. With maxContEnvios at 2, the third failure
                // stops, giving one send plus two retries. The counter and target company are
                // reset here and on success, so the next request starts from zero.
                if (Valores.contEnvios > Valores.maxContEnvios) {
                    Valores.idEmpEnviando = "";
                    Valores.contEnvios = 0;
                    showAlert(Valores.context.getString(R.string.txt_error_enviar), true);
                } else {
                    // Retries only while a target id is stored. The delay is retraso_recarga/2.5,
                    // so 5000 ms would give 2000 ms.
                    if (!Valores.idEmpEnviando.trim().equals("") ) {
                        if (customAlert != null) {
                            customAlert.dismiss();
                            customAlert = null;
                        }
                        customAlert = new CustomAlert(Discapacitados.this, Valores.context.getString(R.string.enviando_datos));
                        customAlert.show();
                        // reintentamos el envío tras un retardo
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                envia(Valores.idEmpEnviando);
                            }
                        }, (int)(Valores.retraso_recarga/2.5));
                    } else {
                        showAlert(Valores.context.getString(R.string.txt_error_enviar), true);
                    }
                }
            }
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. The alert cannot be cancelled,
     * and OK closes the screen only when finaliza is true.
     */
    public void showAlert(final String retorno, final boolean finaliza) {
        Discapacitados.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(Discapacitados.this);
                builder.setTitle(Valores.context.getString(R.string.atencion));
                builder.setMessage(retorno).setCancelable(
                        false).setPositiveButton(Valores.context.getString(R.string.b_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                if (finaliza) {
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
     * True only when the active network is Wi-Fi or mobile. Other network types, or no active
     * network, count as having no data.
     */
    private boolean hayDatos() {
        Context context = getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetInfo != null && (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI
                || activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE));
    }

    /**
     * Since API 26, getRunningServices lists only the caller's own services, which covers both
     * location services of this app.
     */
    private boolean servicioGpsFuncionando() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The services are found by the fully qualified class name in Valores.packServicio.
            if (Valores.packServicio.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Same check as servicioGpsFuncionando, matching the class name in Valores.packServicioP.
     */
    private boolean servicioPGpsFuncionando() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Valores.packServicioP.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Reacts only to Valores.ACTION_STRING_ACTIVITY with extra "msj" equal to "COORDENADAS". The
     * coordinates themselves are read from Valores, not from the intent.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msj = intent.getStringExtra("msj");
            if (Valores.ACTION_STRING_ACTIVITY.equalsIgnoreCase(intent.getAction()) && msj != null && msj.trim().equals("COORDENADAS")) {
                // Acción a realizar si recibimos el mensaje del servicio
                actualiza_coordenadas();
            }
        }
    };
    /**
     * Same handling as activityReceiver, registered when ServicioPGps is running.
     */
    private BroadcastReceiver activityReceiver1 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msj = intent.getStringExtra("msj");
            if (Valores.ACTION_STRING_ACTIVITY.equalsIgnoreCase(intent.getAction()) && msj != null && msj.trim().equals("COORDENADAS")) {
                // Acción a realizar si recibimos el mensaje del servicio
                actualiza_coordenadas();
            }
        }
    };
    /**
     * Refreshes the coordinate notification and, for the 112 layout, the rows that show the
     * coordinates.
     */
    private void actualiza_coordenadas() {
        // Mostramos notificación con valor actual coordenadas
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Una pasada para mostrar texto en las notificaciones mostradas en la barra superior del dispositivo
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // getActiveNotifications needs API 23. Only a notification already posted with
            // NOTIF_COORDENADAS_GPS is replaced, so if none is showing, nothing is posted.
            StatusBarNotification[] notificaciones = mNotificationManager.getActiveNotifications();
            for (StatusBarNotification notif : notificaciones) {
                // Valores.NOTIF_COORDENADAS_GPS se utiliza para el código de las notificaciones de coordenadas
                if (notif.getId() == Valores.NOTIF_COORDENADAS_GPS) {

                    String ser_txt = "Lat: " + Valores.latitud_txt + ", Lng: " + Valores.longitud_txt + ", Pre: " + Valores.precision_txt + "m.";

                    String txt_lat_lng = "Localizaci\u00f3n actual:\n" + ser_txt;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_LOW;
                        // Creating a channel that already exists keeps its original importance and
                        // sound, so repeating this on each update leaves the channel as it was
                        // first made.
                        NotificationChannel notificationChannel = new NotificationChannel(Valores.CHANNEL_COORDENADAS_GPS, Valores.NOMBRE_COORDENADAS_GPS, importance);
                        notificationChannel.setDescription("Emergencias S.O.S.");
                        notificationChannel.enableLights(false);
                        // Silencioso
                        notificationChannel.enableVibration(false);
                        notificationChannel.setSound(null, null);
                        mNotificationManager.createNotificationChannel(notificationChannel);
                    }
                    // notificación con coordenadas
                    NotificationCompat.Builder builder = new  NotificationCompat.Builder(Discapacitados.this, Valores.CHANNEL_COORDENADAS_GPS);

                    builder.setAutoCancel(true)
                            .setOngoing(false)
                            .setWhen(System.currentTimeMillis())   //Muestra tiempo que se mostró
                            .setTicker(ser_txt) //texto en status bar
                            .setStyle(new  NotificationCompat.BigTextStyle().bigText(txt_lat_lng)) // para permitir scroll
                            .setContentText(txt_lat_lng)
                            .setSound(null)
                            .setContentTitle("Sosfy Help");    //Texto de notificación
                    // Tinted small icons need Lollipop. Older versions get the full-color app icon
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setSmallIcon(R.drawable.notification_icon); // Pequeño - Barra de la notificación
                        builder.setColor(getResources().getColor(R.color.rojo));
                    } else {
                        builder.setSmallIcon(R.drawable.icon); // Pequeño - Barra de la notificación
                    }
                    mNotificationManager.notify(Valores.NOTIF_COORDENADAS_GPS, builder.build());
                }
            }
        }
        if (Valores.es112) {
            int id_blanco = 0;
            int id_img = 0;
            int id_blanco_info = 0;
            // Scans the buttons for the 112 image row and the "doble_blanco" row, stopping at the
            // first blank row. For example, a blank row at i=4 gives ids 1104 and 1154.
            for (int i = 0; i < Valores.botones; i++) {
                if (Valores.bot_img[i].equals("i112emergencias")) {
                    id_img = 1150 + i;
                }
                if (Valores.bot_img[i].equals("doble_blanco")) {
                    id_blanco = 1100 + i;
                    id_blanco_info = 1150 + i;
                }
                // salimos si los tenemos
                if (id_blanco > 0) {
                    break;
                }
            }
            // Those rows belong to Principal's 112 layout. This screen shows the disability
            // options under its own ids, so without the note view there is nothing to update.
            if (id_blanco > 0 && id_blanco_info > 0 && findViewById(id_blanco_info) != null) {
                if (id_img > 0) {
                    ((TextView) findViewById(id_img)).setText(Valores.context.getString(R.string.txt_solo_llamada_mas_info));
                }
                TextView txt = findViewById(id_blanco);
                TextView txt_i = findViewById(id_blanco_info);
                txt.setText (Valores.context.getString(R.string.txt_latitud) + "\t\t: " + Valores.latitud_txt + "\n" + Valores.context.getString(R.string.txt_longitud) + ": " + Valores.longitud_txt + "\n" + Valores.context.getString(R.string.txt_precision) +": " + Valores.precision_txt + " m."); // precisión
                txt_i.setText (Valores.context.getString(R.string.txt_info_debajo_operador));
            }
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // Stops the services before finishing, and onPause then calls pararGPS again.
        pararGPS();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Services stop whenever the screen leaves the foreground, and onResume restarts them, so
        // location updates run only while this screen is visible.
        pararGPS();
    }
    /**
     * Cancels the coordinate notification, stops both services and unregisters both receivers.
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught, so repeated calls from onBackPressed and onPause go through.
     */
    private void pararGPS() {
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.cancel(Valores.NOTIF_COORDENADAS_GPS);

            Log.e("Discapacitados", "722 - parando GPS");
            if (servicioGpsFuncionando()) {
                stopService(new Intent(getBaseContext(), ServicioGps.class));
            }
            if (servicioPGpsFuncionando()) {
                stopService(new Intent(getBaseContext(), ServicioPGps.class));
            }
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(activityReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            if (activityReceiver1 != null) {
                unregisterReceiver(activityReceiver1);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the services and receivers again after pararGPS ran in onPause.
        activarGPS();
    }
}
