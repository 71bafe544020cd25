package torsalin.emergenciasnavegagps;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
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
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Main screen. It builds one table row per configured button from the stored settings, starts the
 * location services, and sends the position to the server and/or places a call when a row is
 * pressed.
 */
@SuppressWarnings("deprecation")
public class Principal extends Activity {

	//Declaración de variables
	AlertDialog dialogoAlerta = null;
	AlertDialog dialogo = null;
	Dialog miDialogo = null;
	Integer respuesta = 0;
	String seleccionado = "",datos,requerido = "";
	private String copLat,copLng,copPre;
    EditText et,idv,tr,pass;
    boolean funcionandoGPS = false;
    boolean funcionandoPGPS = false;
	View vista = null;
	Typeface font = null; //Fuente utilizada para los elementos de texto
	public Intent callIntent;
	String req = "";
	private TextView toast_lat,toast_lng,toast_pre,toast_poliza,toast_matricula;
	private  TextView toast_txt1,toast_txt2,toast_txt3,toast_txt4,toast_txt5;
	private Thread miThread = null;
	private boolean continua = true; //Se utiliza para sincronizar el hilo encargado de lanzar el toast que avisa de que se han adquirido las coordenadas del GPS
	private LinearLayout toastNPoliza;
	private LinearLayout toastMatricula;
	private TelephonyManager telephonyManager = null;
	Resources rs;
	private int hayAsistencias = 1;
	CustomAlert customAlert = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	//Ejecuta las funciones de super y oculta el title
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Both tasks are posted with the same delay on the main looper, so they run in post order:
		// activarGPS first, then iniciaTodo. crea_vista reads funcionandoGPS, which activarGPS
		// sets. Keep this order if the delays are changed.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				//Si se tiene en cuenta el gps, se comprueba si está activo
				//Si no está activo se le invita a que lo active
				activarGPS();
			}
		}, Valores.retraso_recarga);

		//Se muestra la vista (main.xml)
		vista = LayoutInflater.from(this).inflate(R.layout.main, null);
		setContentView(vista);
		// This waiting dialog stays on screen until the end of crea_vista dismisses it.
		customAlert = new CustomAlert(this,Valores.context.getString(R.string.txt_sol_dat_serv));
		customAlert.show();

		new Handler().postDelayed(new Runnable() {
			public void run() {
				//Inicializa todo
				iniciaTodo();
			}
		}, Valores.retraso_recarga);

    }
	
	/**
	 * From API 23, the services start only if fine or coarse location is granted. Otherwise
	 * nothing starts and no receiver is registered. Before API 23 the permission is granted at
	 * install time.
	 */
	private void activarGPS() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(Principal.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Principal.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			} else{
				activacionRealGPS();
			}
		}else{
			activacionRealGPS();
		}
	}

	/**
	 * Starts whichever location service is not already running, then registers the receivers for
	 * its updates.
	 */
	private void activacionRealGPS() {
		//Se revisa con un método propio si el servicio ServicioGps está funcionando
		//Si no está funcionando, se inicia
		funcionandoPGPS = servicioPGpsFuncionando();
		funcionandoGPS = servicioGpsFuncionando();
		Context context = getApplicationContext();
		if(!funcionandoGPS){
			// From API 26, foreground services must be started with startForegroundService.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				context.startForegroundService(new Intent(context, ServicioGps.class));
			}else {
				context.startService(new Intent(context, ServicioGps.class));
			}
			// The flag is set on the assumption that the start succeeded. pararGPS and crea_vista
			// rely on it.
			funcionandoGPS = true;
		}

		// The second service starts only when Valores.bv is above 8.
		if(!funcionandoPGPS && Valores.bv > Build.VERSION_CODES.FROYO){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				context.startForegroundService(new Intent(context, ServicioPGps.class));
			}else {
				context.startService(new Intent(context, ServicioPGps.class));
			}
			funcionandoPGPS = true;
		}

		if(activityReceiver != null && funcionandoGPS){
			//Si el boardcast no es nulo, se crea un intentFilter y se recibe
			//la información (latitud, longitud, precisión..) del ServicioGps
			Valores.intentFilter = new IntentFilter(Valores.ACTION_STRING_ACTIVITY);
			// The three-argument overload exists from API 26. From API 33, an exported or
			// not-exported flag is required for receivers of non-system broadcasts.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				registerReceiver(activityReceiver, Valores.intentFilter, Context.RECEIVER_NOT_EXPORTED);
			}else {
				registerReceiver(activityReceiver, Valores.intentFilter);
			}
		}
		// A second IntentFilter is made for the same action, so this receiver hears the same
		// broadcasts as the first.
		if(activityReceiver1 != null && funcionandoPGPS){
			//Si el boardcast no es nulo, se crea un intentFilter y se recibe
			//la información (latitud, longitud, precisión..) del ServicioPGps
			Valores.intentFilter1 = new IntentFilter(Valores.ACTION_STRING_ACTIVITY);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				registerReceiver(activityReceiver1, Valores.intentFilter1, Context.RECEIVER_NOT_EXPORTED);
			}else {
				registerReceiver(activityReceiver1, Valores.intentFilter1);
			}
		}
	}

	/**
	 * Loads the button configuration from settingsEm.dat into Valores and builds the screen. If no
	 * phone number is stored, it opens Provincias instead.
	 */
	private void iniciaTodo(){
		String temp = "";
		//Coge los valores del SharedPreferences
		SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
		Valores.poliza_c = settings.getString("n_poliza_c", "");
		Valores.matricula = settings.getString("n_matricula", "");
		Valores.poliza_c2 = settings.getString("n_poliza_c2", "");
		Valores.matricula2 = settings.getString("n_matricula2", "");
		Valores.poliza_m = settings.getString("n_poliza_m", "");

		// This flag is deleted whenever it is found. Only mostrado_1_2_1 is read from here on.
		if(settings.getBoolean("mostrado_1_1_2",false)){
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("mostrado_1_1_2").commit();
		}
		Valores.mostrado_1_2_1 = settings.getBoolean("mostrado_1_2_1", false);
		// The GENÉRICA municipality always forces the 112 layout, whatever es112 held before.
		if(Valores.municipio.equals("GENÉRICA")){
			Valores.es112 = true;
		}
		if(Valores.es112) {
			if(Valores.municipio.equals("GENÉRICA")) {
				Valores.logotipo = settings.getString("logotipo", "");
				Valores.botones = settings.getInt("botones", 0);
				Valores.emp_c = settings.getString("emp_c", "");
				Valores.emp_n_c = settings.getString("emp_n_c", "");
				Valores.telefono = settings.getString("telefono", "");
				Valores.nombre = settings.getString("nombre", "");
				temp = settings.getString("imei", "");
				// The IMEI is kept in step with storage. If storage is empty, the runtime value is
				// saved. If the runtime value is empty, the stored one is used. If both are set,
				// the runtime value wins and storage is left unchanged.
				if (temp.equals("") && !Valores.imei.equals("")) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("imei", Valores.imei);
					editor.commit();
				} else {
					if (!temp.equals("") && Valores.imei.equals("")) {
						Valores.imei = temp;
					}
				}
				// These arrays are sized from the stored "botones" count, but the lines below
				// replace them with the stored JSON lists. The loop further down indexes up to
				// botones, so every stored list must hold at least that many entries.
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
				Valores.emp = new String[Valores.botones];
				Valores.emp_d = new String[Valores.botones];
				ArrayList<String> temp2 = getStringArrayPref(this, "bot_img");
				Valores.bot_img = temp2.toArray(new String[temp2.size()]);
				temp2 = getStringArrayPref(this, "txt_b");
				Valores.txt_b = temp2.toArray(new String[temp2.size()]);
				temp2 = getStringArrayPref(this, "txt_b_serv");
				Valores.txt_b_serv = temp2.toArray(new String[temp2.size()]);
				temp2 = getStringArrayPref(this, "lla");
				Valores.lla = temp2.toArray(new String[temp2.size()]);
				temp2 = getStringArrayPref(this, "opc");
				Valores.opc = temp2.toArray(new String[temp2.size()]);
				temp2 = getStringArrayPref(this, "emp");
				Valores.emp = temp2.toArray(new String[temp2.size()]);
				temp2 = getStringArrayPref(this, "bot_d_img");
				Valores.bot_d_img = temp2.toArray(new String[temp2.size()]);
				temp2 = getStringArrayPref(this, "lla_d");
				Valores.lla_d = temp2.toArray(new String[temp2.size()]);
				temp2 = getStringArrayPref(this, "opc_d");
				Valores.opc_d = temp2.toArray(new String[temp2.size()]);
				temp2 = getStringArrayPref(this, "emp_d");
				Valores.emp_d = temp2.toArray(new String[temp2.size()]);

				// The generic layout adds one extra trailing row with the doble_blanco image. Its
				// text shows the coordinates, or a locating message if there is no fix yet. Its
				// call, company and option fields are empty.
				Valores.botones++;
				Valores.bot = Principal.pushInt(Valores.bot, 0);
				Valores.bot_d_img = Principal.push(Valores.bot_d_img, "");
				Valores.bot_d = Principal.pushInt(Valores.bot_d, 0);
				Valores.lla = Principal.push(Valores.lla, "");
				Valores.lla_d = Principal.push(Valores.lla_d, "");
				Valores.opc = Principal.push(Valores.opc, "");
				Valores.opc_d = Principal.push(Valores.opc_d, "");
				Valores.emp = Principal.push(Valores.emp, "");
				Valores.emp_d = Principal.push(Valores.emp_d, "");
				Valores.bot_img = Principal.push(Valores.bot_img, "doble_blanco");
				Valores.txt_b_serv = Principal.push(Valores.txt_b_serv, "");

				if (!Valores.latitud_txt.equals("") && !Valores.longitud_txt.equals("")) {
					String temp3 = Valores.precision_txt.trim();
					temp3 = temp3 + "m.";
					Valores.txt_b = Principal.push(Valores.txt_b,
							Valores.context.getString(R.string.txt_latitud) + "\t\t: " + Valores.latitud_txt + "<br/>" + Valores.context.getString(R.string.txt_longitud) + ": " + Valores.longitud_txt + "<br/>" + Valores.context.getString(R.string.txt_precision) + ": " + temp3 + Valores.context.getString(R.string.txt_info_oper_generica));
				} else {
					Valores.txt_b = Principal.push(Valores.txt_b, Valores.context.getString(R.string.txt_int_loc_pos));
				}
				// getIdentifier returns 0 when no drawable has that name. 0 is also the value for
				// "no image", and a 0 in bot_d makes crea_vista build the single-button row.
				for (int z = 0; z < Valores.botones; z++) {
					if (!Valores.bot_img[z].trim().equals("")) {
						//Busca en los recursos la imagen y la pone
						Valores.bot[z] = getResources().getIdentifier(Valores.bot_img[z], "drawable", getPackageName());
					} else {
						Valores.bot[z] = 0;
					}
					if (!Valores.bot_d_img[z].trim().equals("")) {
						//Busca en los recursos la imagen y la pone
						Valores.bot_d[z] = getResources().getIdentifier(Valores.bot_d_img[z], "drawable", getPackageName());
					} else {
						Valores.bot_d[z] = 0;
					}
				}
				crea_vista();
			}else{
				Valores.logotipo = "blanco";
				Valores.botones = 2;
				Valores.emp_c = "";
				Valores.emp_n_c = "";
				Valores.telefono = settings.getString("telefono","");
				Valores.nombre = settings.getString("nombre","");
				Valores.imei = settings.getString("imei","");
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
				Valores.emp = new String[Valores.botones];
				Valores.emp_d = new String[Valores.botones];
				// This is a fixed two-row layout: a 112 call button, then a doble_blanco
				// information row with no call.
				Valores.bot_img = new String[] {"i112emergencias","doble_blanco"};
				if(!Valores.latitud_txt.equals("") && !Valores.longitud_txt.equals("")) {
					String temp3 = Valores.precision_txt.trim();
					temp3 = temp3 + "m.";
					Valores.txt_b = new String[] {
							Valores.context.getString(R.string.txt_info_bot_112),
							Valores.context.getString(R.string.txt_latitud) + "\t\t: " + Valores.latitud_txt + "<br/>" + Valores.context.getString(R.string.txt_longitud) + ": " + Valores.longitud_txt + "<br/>" + Valores.context.getString(R.string.txt_precision) + ": " + temp3 + Valores.context.getString(R.string.txt_info_oper_generica)};
				}else{
					Valores.txt_b = new String[] {
							Valores.context.getString(R.string.txt_info_bot_112_1),
							""};
				}
				Valores.bot_d_img = new String[] {"","" };
				Valores.lla = new String[] {"112","" };
				Valores.lla_d = new String[] {"","" };
				Valores.opc = new String[] {"","" };
				Valores.opc_d = new String[] {"","" };
				Valores.emp = new String[] {"","" };
				Valores.emp_d = new String[] {"","" };
				for(int z = 0;z < Valores.botones;z++) {
					if(!Valores.bot_img[z].trim().equals("")) {
						//Busca en los recursos la imagen y la pone
						Valores.bot[z] = getResources().getIdentifier(Valores.bot_img[z], "drawable", getPackageName());
					}else{
						Valores.bot[z] = 0;
					}
					if(!Valores.bot_d_img[z].trim().equals("")) {
						//Busca en los recursos la imagen y la pone
						Valores.bot_d[z] = getResources().getIdentifier(Valores.bot_d_img[z], "drawable", getPackageName());
					}else{
						Valores.bot_d[z] = 0;
					}
				}
				// A single space trims to empty. crea_vista then shows no loading toast for this
				// layout and clears the message.
				Valores.mensaje_mostrar = " ";
				crea_vista();
			}
		}else{
			Valores.municipio = settings.getString("municipio", "");
			Valores.municipio = Valores.municipio.trim();
			Valores.logotipo = settings.getString("logotipo", "");
			Valores.botones = settings.getInt("botones", 0);
			Valores.emp_c = settings.getString("emp_c", "");
			Valores.emp_n_c = settings.getString("emp_n_c", "");
			Valores.telefono = settings.getString("telefono","");
			Valores.nombre = settings.getString("nombre","");
			temp = settings.getString("imei","");
			if(temp.equals("") && !Valores.imei.equals("")){
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("imei",Valores.imei);
				editor.commit();
			}else{
				if(!temp.equals("") && Valores.imei.equals("")){
					Valores.imei = temp;
				}
			}
			//Si no hay teléfono, lanza Provincias
			if(Valores.telefono.trim().equals("")){
				// Without a stored phone number nothing else can be loaded. The user is sent to
				// Provincias and this screen closes.
				Intent myIntent = new Intent(Principal.this, Provincias.class);
				startActivity(myIntent);
				finish();
			}else{
				// A municipality and a non-zero button count are both needed to build the
				// configured rows. Otherwise the generic 112 layout is used with a network error
				// message.
				if(!Valores.municipio.equals("") && Valores.botones != 0){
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
					Valores.emp = new String[Valores.botones];
					Valores.emp_d = new String[Valores.botones];
					ArrayList<String> temp2 = getStringArrayPref(this, "bot_img");
					Valores.bot_img = temp2.toArray(new String[temp2.size()]);
					temp2 = getStringArrayPref(this, "txt_b");
					Valores.txt_b = temp2.toArray(new String[temp2.size()]);
					temp2 = getStringArrayPref(this, "txt_b_serv");
					Valores.txt_b_serv = temp2.toArray(new String[temp2.size()]);
					temp2 = getStringArrayPref(this, "bot_d_img");
					Valores.bot_d_img = temp2.toArray(new String[temp2.size()]);
					temp2 = getStringArrayPref(this, "lla");
					Valores.lla = temp2.toArray(new String[temp2.size()]);
					temp2 = getStringArrayPref(this, "lla_d");
					Valores.lla_d = temp2.toArray(new String[temp2.size()]);
					temp2 = getStringArrayPref(this, "opc");
					Valores.opc = temp2.toArray(new String[temp2.size()]);
					temp2 = getStringArrayPref(this, "opc_d");
					Valores.opc_d = temp2.toArray(new String[temp2.size()]);
					temp2 = getStringArrayPref(this, "emp");
					Valores.emp = temp2.toArray(new String[temp2.size()]);
					temp2 = getStringArrayPref(this, "emp_d");
					Valores.emp_d = temp2.toArray(new String[temp2.size()]);

					for (int z = 0; z < Valores.botones; z++){
						if (!Valores.bot_img[z].trim().equals("")){
							String tmpImg = Valores.bot_img[z];
							// The _AV/_AM suffix is cut at the last underscore before the drawable
							// lookup, so "grua_AV" looks up "grua". The full name stays in bot_img
							// so crea_vista can still see the suffix.
							if(tmpImg.contains("_AV") || tmpImg.contains("_AM")){
								tmpImg = tmpImg.substring(0,tmpImg.lastIndexOf("_"));
							}
							// URL images cannot be looked up as resources. They are marked -1 so
							// crea_vista loads them from the network.
							if(!tmpImg.contains("http://") && !tmpImg.contains("https://")){
								//Busca en los recursos la imagen y la pone
								Valores.bot[z] = getResources().getIdentifier(tmpImg, "drawable", getPackageName());
							}else{
								Valores.bot[z] = -1;
							}
						}else{
							Valores.bot[z] = 0;
						}
						if (!Valores.bot_d_img[z].trim().equals("")){
							Valores.bot_d[z] = getResources().getIdentifier(Valores.bot_d_img[z], "drawable", getPackageName());
						}else{
							Valores.bot_d[z] = 0;
						}
					}
					crea_vista();
				}else {
					Valores.es112 = true;
					Valores.logotipo = "blanco";
					Valores.botones = 2;
					Valores.emp_c = "";
					Valores.emp_n_c = "";
					Valores.telefono = settings.getString("telefono", "");
					Valores.nombre = settings.getString("nombre", "");
					Valores.imei = settings.getString("imei", "");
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
					Valores.emp = new String[Valores.botones];
					Valores.emp_d = new String[Valores.botones];
					Valores.bot_img = new String[]{"i112emergencias", "doble_blanco"};
					if (!Valores.latitud_txt.equals("") && !Valores.longitud_txt.equals("")) {
						String temp3 = Valores.precision_txt.trim();
						temp3 = temp3 + "m.";
						Valores.txt_b = new String[]{
								Valores.context.getString(R.string.txt_info_bot_112),
								Valores.context.getString(R.string.txt_latitud) + "\t\t: " + Valores.latitud_txt + "<br/>" + Valores.context.getString(R.string.txt_longitud) + ": " + Valores.longitud_txt + "<br/>" + Valores.context.getString(R.string.txt_precision) + ": " + temp3 + Valores.context.getString(R.string.txt_info_oper_generica)};
					} else {
						Valores.txt_b = new String[]{
								Valores.context.getString(R.string.txt_info_bot_112_1),
								""};
					}
					Valores.bot_d_img = new String[]{"", ""};
					Valores.lla = new String[]{"112", ""};
					Valores.lla_d = new String[]{"", ""};
					Valores.opc = new String[]{"", ""};
					Valores.opc_d = new String[]{"", ""};
					Valores.emp = new String[]{"", ""};
					Valores.emp_d = new String[]{"", ""};

					for (int z = 0; z < Valores.botones; z++) {
						if (!Valores.bot_img[z].trim().equals("")) {
							//Busca en los recursos la imagen y la pone
							Valores.bot[z] = getResources().getIdentifier(Valores.bot_img[z], "drawable", getPackageName());
						} else {
							Valores.bot[z] = 0;
						}
						if (!Valores.bot_d_img[z].trim().equals("")) {
							//Busca en los recursos la imagen y la pone
							Valores.bot_d[z] = getResources().getIdentifier(Valores.bot_d_img[z], "drawable", getPackageName());
						} else {
							Valores.bot_d[z] = 0;
						}
					}
					Valores.mensaje_mostrar = Valores.context.getString(R.string.txt_info_error_red_datos);
					crea_vista();
				}
			}
		}
	}
	
	/**
	 * Builds the coordinates toast and one table row per button, then shows load messages and
	 * location-provider prompts.
	 */
	private void crea_vista(){
		SharedPreferences settings;
		// The flag is saved as shown the first time the view is built.
		if(!Valores.mostrado_1_2_1) {
			settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("mostrado_1_2_1", true);
			editor.commit();
		}

		//Toma de la carpeta asset la fuente de los botones
		font = Typeface.createFromAsset(getAssets(), Valores.FUENTE);
		//Crea el toast que nos muestra las coordenadas
		//Se infla desde el layout
        Valores.layout = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast, null);
        toast_txt1 = Valores.layout.findViewById(R.id.toast_txt1);
        toast_txt2 = Valores.layout.findViewById(R.id.toast_txt2);
        toast_txt3 = Valores.layout.findViewById(R.id.toast_txt3);
        toast_txt4 = Valores.layout.findViewById(R.id.toast_txt4);
        toast_txt5 = Valores.layout.findViewById(R.id.toast_txt5);
        //Cada textView se identifica con un id
        toast_lat = Valores.layout.findViewById(R.id.toast_lat);
        toast_lng = Valores.layout.findViewById(R.id.toast_lng);
        toast_pre = Valores.layout.findViewById(R.id.toast_pre);
        toast_poliza = Valores.layout.findViewById(R.id.toast_poliza);
        toast_matricula = Valores.layout.findViewById(R.id.toast_matricula);
        toastNPoliza = Valores.layout.findViewById(R.id.toastNPoliza);
        toastMatricula = Valores.layout.findViewById(R.id.toastMatricula);
		//A cada elemento de texto se le asigna la tipografía
        toast_txt1.setTypeface(font);
        toast_txt2.setTypeface(font);
        toast_txt3.setTypeface(font);
        toast_txt4.setTypeface(font);
        toast_txt5.setTypeface(font);
        toast_lat.setTypeface(font);
        //La latitud y la longitud están en negrita
        toast_lat.setTypeface(Typeface.DEFAULT_BOLD);
        toast_lng.setTypeface(font);
        toast_lng.setTypeface(Typeface.DEFAULT_BOLD);
        toast_pre.setTypeface(font);
        toast_pre.setTypeface(Typeface.DEFAULT_BOLD);
        toast_poliza.setTypeface(font);
        toast_poliza.setTypeface(Typeface.DEFAULT_BOLD);
        toast_matricula.setTypeface(font);
        toast_matricula.setTypeface(Typeface.DEFAULT_BOLD);
        //Creamos un toast
        Valores.toast = new Toast(Principal.this);
        //Se le introduce el layout
        Valores.toast.setGravity(Gravity.TOP,1,1);
        Valores.toast.setDuration(Toast.LENGTH_SHORT);
        Valores.toast.setView(Valores.layout);
        
        //Se carga el logo si se ha indicado uno
        if(!Valores.logotipo.equals("")){
			//Busca la imagen que se pondrá en el logo
			UrlImageViewHelper.setUrlDrawable(((ImageView)findViewById(R.id.logo2)), Valores.logotipo);
		}

        //Recoge la tabla en la que se van a poner los botones
        TableLayout miTabla = findViewById(R.id.tabla_botones);
        //Recoge los botones de la parte inferior
        Button opciones = findViewById(R.id.buttonOpciones);
        Button salida = findViewById(R.id.buttonSalir);
        //Les asigna la fuente
        opciones.setTypeface(font);
        salida.setTypeface(font);
        //Variables en las que almacenar los id, el texto y qué tipo de TableRow se usará
        int id;
        String texto;
        TableRow fila = null;
        //Se recorre el número de botones, que se conoce desde el tabla_botones
        for (int i = 0; i < Valores.botones; i++)
        {
        	// A 0 in bot_d means there is no second button, so the one-button row layout is used.
        	// Any other value gets the two-button layout with btn2.
        	if(Valores.bot_d[i] == 0) {
	        	//Se guarda si tiene botón de llamada discapacitados o no
	        	//Se infla la fila
				fila = (TableRow) LayoutInflater.from(this).inflate(R.layout.main_unbtn, null);
				// Each row uses fixed view ids, which onPulsado decodes back to the row index: row
				// 100+i, image 1000+i, txt1 1100+i, txt2 1150+i, second button 1200+i. Row 3, for
				// example, gets 103, 1003, 1103, 1153 and 1203. Because txt1 ids stop at 1149, at
				// most 50 rows can be built before they collide with the txt2 ids.
				id = 100 + i;
				//Asignamos el id a la fila
				fila.setId(id);
				id = 1000 + i;
				//Asignamos el id al botón
				ImageView btn = fila.findViewById(R.id.btn1);

				btn.setId(id);
				// -1, a URL, or an _AV/_AM suffix marks a button built at runtime. Anything else
				// is a resolved drawable id.
				if(Valores.bot[i] == -1 || Valores.bot_img[i].contains("http:") || Valores.bot_img[i].contains("https:") || Valores.bot_img[i].contains("_AV") || Valores.bot_img[i].contains("_AM")){
					Valores.bot[i] = -1;
					String img = Valores.bot_img[i];
					if(img.contains("_AV") || img.contains("_AM")){
						//Si es asistencia le asigna un identificador a _AV si no es _AM
						if(img.contains("_AV")){
							// Each _AV button gets a running number appended, starting at 1: the
							// first becomes "xxx_AV1" and the second "xxx_AV2". onPulsado and
							// mostrarDialogEnvLlama test for _AV1/_AV2 to decide which stored
							// policy and plate go in the toast. The image name below is cut from
							// img, which still holds the unsuffixed value.
							Valores.bot_img[i] = Valores.bot_img[i] + hayAsistencias;
							//Aumenta _AV
							hayAsistencias++;
						}
						// Assistance buttons (_AV/_AM) get the "alto" background, whether the
						// image comes from a URL or from a resource.
						int fondo = getResources().getIdentifier("alto", "drawable", getPackageName()); //buscamos los recursos
						//Pone el fondo de asistencia a la imagen
						btn.setBackgroundResource(fondo);
						//Se le quita la parte _AV o _AM para que busque la imagen con el mismo nombre sin esa parte
						//y asigna la url a img
						img = img.substring(0,img.lastIndexOf("_"));
					}
					// The URL test uses bot_img, which now carries the appended number for _AV.
					// The suffix tests below only check that the text contains it, so "_AV1" still
					// matches "_AV".
					if(Valores.bot_img[i].contains("http:") || Valores.bot_img[i].contains("https:")){
						//Si el nombre de la imagen contiene una url la pone busca la imagen
						if(Valores.bot_img[i].contains("_AV")){
							//Si era una asistencia busca una imagen especial.
							UrlImageViewHelper.setUrlDrawable(btn, img,R.drawable.a_vehiculo);
						}else if(Valores.bot_img[i].contains("_AM")){
							//Si el botón lleva sufijo _AM, también detecta que será una asistencia, pero colocará otra imagen como espera
							UrlImageViewHelper.setUrlDrawable(btn, img,R.drawable.a_medica);
						}else{
							//Se carga la imagen desde la url
							UrlImageViewHelper.setUrlDrawable(btn, img);
						}
					}else{
						//Si el nombre de la imagen no contiene http: busca la imagen con el nombre, sin el identificador del tipo de servicio(_AM o _AV)
						btn.setImageResource(getResources().getIdentifier(img, "drawable", getPackageName()));
					}
				}else{
					btn.setImageResource(Valores.bot[i]);
				}
	        	//Poner en cada linea un textview
	            TextView txt1 = fila.findViewById(R.id.txt1);
	            TextView txt2 = fila.findViewById(R.id.txt2);

				//Asigna a cada uno el id
	            id = 1100 + i;
	            txt1.setId(id);
				id = 1150 + i;
				txt2.setId(id);


	            // In the 112 layout the doble_blanco row gets fixed weights, giving a narrow image
	            // and a taller second text for the coordinates block.
	            if(Valores.es112 && Valores.bot_img[i].equals("doble_blanco")){
					btn.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 0.4f));
					txt1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 0, 0.8f));
					txt2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 0, 1.5f));
				}

				//Si el texto es demasiado largo se divide para que el segundo texto se ponga debajo
	            if(Valores.txt_b[i].contains("\n")){
	            	// Line breaks are removed by joining the lines with no separator, then the
	            	// text is split at "(". For example, "Incendio\n(bomberos)" gives "Incendio"
	            	// in txt1 and "(bomberos)" in txt2. Anything after a second "(" is dropped.
	            	String[] lineas = Valores.txt_b[i].split("\\n");
	            	texto = "";
	            	for(int z = 0;z < lineas.length;z++){
	            		texto = texto + lineas[z];
	            	}
					if(texto.contains("(")){
						lineas = texto.split("\\(");
						if(lineas[0].contains("<br/>")){
							txt1.setText(Html.fromHtml(lineas[0]));
						}else{
							txt1.setText(lineas[0]);
						}
						txt1.setTypeface(font);
						if(lineas[1].contains("<br/>")){
							lineas[1] = lineas[1].replace("<br/>","\n");
							// The "(" removed by split is put back so txt2 shows the bracketed
							// part as written.
							txt2.setText(Html.fromHtml("(" + lineas[1]));
						}else{
							txt2.setText("(" + lineas[1]);
						}
						txt2.setTypeface(font);
					}else{
						if(texto.contains("<br/>")){
							texto = texto.replace("<br/>","\n");
							txt1.setText(Html.fromHtml(texto));
						}else {
							txt1.setText(texto);
						}
						txt1.setTypeface(font);
					}
	            }else{
        			texto = Valores.txt_b[i];
					if(texto.contains("(")){
						String[] lineas = texto.split("\\(");
						if(lineas[0].contains("<br/>")){
							txt1.setText(Html.fromHtml(lineas[0]));
						}else{
							txt1.setText(lineas[0]);
						}
						txt1.setTypeface(font);
						// In this branch txt2 is set as plain text, so any <br/> after the "("
						// appears literally.
						txt2.setText("(" + lineas[1]);
						txt2.setTypeface(font);
					}else{
						if(texto.contains("<br/>")){
							texto = texto.replace("<br/>","\n");
							txt1.setText(Html.fromHtml(texto));
						}else {
							txt1.setText(texto);
						}
						txt1.setTypeface(font);
					}
	            }
	        }else{
	        	//Se guarda si tiene botón de llamada discapacitados o no
	        	//Se infla la fila
	            fila = (TableRow) LayoutInflater.from(this).inflate(R.layout.main_dosbtn, null);
				id = 100 + i;
				//Asignamos el id a la fila
	            fila.setId(id);
				id = 1000 + i;
				//Asignamos el id al botón
	            ImageView btn = fila.findViewById(R.id.btn1);
	            btn.setId(id);
	            if(Valores.bot[i] == -1 || Valores.bot_img[i].contains("http:") || Valores.bot_img[i].contains("https:") || Valores.bot_img[i].contains("_AV") || Valores.bot_img[i].contains("_AM")){
					Valores.bot[i] = -1;
					String img = Valores.bot_img[i];
					if(img.contains("_AV") || img.contains("_AM")){
						//Si es asistencia le asigna un identificador a _AV si no es _AM
						if(img.contains("_AV")){
							Valores.bot_img[i] = Valores.bot_img[i] + hayAsistencias;
							//Aumenta _AV
							hayAsistencias++;
						}
						int fondo = getResources().getIdentifier("alto", "drawable", getPackageName()); //buscamos los recursos
						//Pone el fondo de asistencia a la imagen
						btn.setBackgroundResource(fondo);
						//Se le quita la parte _AV o _AM para que busque la imagen con el mismo nombre sin esa parte
						//y asigna la url a img
						img = img.substring(0,img.lastIndexOf("_"));
					}
					if(Valores.bot_img[i].contains("http:") || Valores.bot_img[i].contains("https:")){
						//Si el nombre de la imagen contiene una url la pone busca la imagen
						if(Valores.bot_img[i].contains("_AV")){
							//Si era una asistencia busca una imagen especial.
							UrlImageViewHelper.setUrlDrawable(btn, img,R.drawable.a_vehiculo);
						}else if(Valores.bot_img[i].contains("_AM")){
							//Si el botón lleva sufijo _AM, también detecta que será una asistencia, pero colocará otra imagen como espera
							UrlImageViewHelper.setUrlDrawable(btn, img,R.drawable.a_medica);
						}else{
							//Se carga la imagen desde la url
							UrlImageViewHelper.setUrlDrawable(btn, img);
						}
					}else{
						//Si el nombre de la imagen no contiene http: busca la imagen con el nombre, sin el identificador del tipo de servicio(_AM o _AV)
						btn.setImageResource(getResources().getIdentifier(img, "drawable", getPackageName()));
					}
				}else{
	            	btn.setImageResource(Valores.bot[i]);
	            }
	        	//Poner en cada linea un textview
	            TextView txt1 = fila.findViewById(R.id.txt1);
	            TextView txt2 = fila.findViewById(R.id.txt2);
				id = 1100 + i;
	            txt1.setId(id);
				id = 1150 + i;
	            txt2.setId(id);

	            //Si el texto es demasiado largo se divide para que el segundo texto se ponga debajo
	            if(Valores.txt_b[i].contains("\n")){
	        		// The two-button row handles text the same way but never parses HTML, so <br/>
	        		// tags appear literally here.
	        		String[] lineas = Valores.txt_b[i].split("\n");
	        		texto = "";
	        		for(int z = 0;z < lineas.length;z++){
	        			texto = texto + lineas[z];
	        		}
	        		
					if(texto.contains("(")){
						lineas = texto.split("\\(");
						txt1.setText(lineas[0]);
						txt1.setTypeface(font);
						txt2.setText("(" + lineas[1]);
						txt2.setTypeface(font);
					}else{
						txt1.setText(texto);
						txt1.setTypeface(font);
					}
	            }else{
	            	texto = Valores.txt_b[i];
	        		if(texto.contains("(")){
	        			String[] lineas = texto.split("\\(");
	            		txt1.setText(lineas[0]);
	            		txt1.setTypeface(font);
	            		txt2.setText("(" + lineas[1]);
	            		txt2.setTypeface(font);
	        		}else{
	        			txt1.setText(texto);
	        			txt1.setTypeface(font);
	        		}
	            }
				//Añade el id de la imagen de la llamada
				id = 1200 + i;
	            // The second button's id is 1200+i, which onPulsado sends to the disability path.
	            ImageView btn2 = fila.findViewById(R.id.btn2);
	            btn2.setId(id);
	            //Busca la imagen enlazada y la pone
	            btn2.setImageResource(Valores.bot_d[i]);
	        }
        	
	        if(fila != null){
	        	//Añade la fila a la tabla
	            miTabla.addView(fila);
	            
	            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
	            params.setMargins(15,20,15,20);
	            fila.setLayoutParams(params);
	            //Si no es doble_blanco
	            if(!Valores.bot_img[i].equals("doble_blanco")){
	            	//Mete una línea de separación.
	                TableRow.LayoutParams plinea = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 3);
	                // Every row except doble_blanco is followed by a 3-pixel grey separator.
	                View linea = new View(this);
	                linea.setLayoutParams(plinea);
	                linea.setBackgroundColor(Color.parseColor("#FFcdcdcd"));
	                miTabla.addView(linea);
	            }
	        }
        }
        // Load messages are skipped when de_opciones is set.
        if(!Valores.de_opciones) {
        	//Si hay datos no muestra el toast
        	if(!hayDatos()){
        		// Without a data network the user is warned right away. The text depends on
        		// whether only the generic 112 button is usable.
        		if(Valores.es112){
					//Aviso de que no hay datos para enviar
					// la ubicación si se usa el botón 112 genérico
					showAlert(Valores.context.getString(R.string.txt_info_solo_112));
				}else {
					//Aviso de que no hay datos para enviar
					// la ubicación
					showAlert(Valores.context.getString(R.string.txt_info_error_envio_no_datos));
				}
        	}else {
        		String txt = Valores.context.getString(R.string.txt_info_dat_carg_muni) + " " + Valores.municipio + ", " + Valores.ant_provincia;
        		// ant_municipio_id values of 0 and -100 each choose a shorter loading message:
        		// province only, or municipality only.
        		if(Valores.ant_municipio_id == 0 && !Valores.ant_provincia.trim().equals("")){
        			txt = Valores.context.getString(R.string.txt_info_dat_carg_prov) + " " + Valores.ant_provincia;
        		}else if(Valores.ant_municipio_id == -100 && !Valores.municipio.trim().equals("")){
        			txt = Valores.context.getString(R.string.txt_info_dat_carg_muni) + " " + Valores.municipio;
        		}
        		// A pending message takes priority over the load message and is shown only once.
        		if(!Valores.mensaje_mostrar.trim().equals("")){
        			Toast.makeText(Principal.this,Valores.mensaje_mostrar.trim(), Toast.LENGTH_LONG).show();
        			Valores.mensaje_mostrar = "";
        		}else{
					// In the 112 layout with a real municipality no load toast is shown. GENÉRICA
					// always shows the network error text.
					if(!Valores.es112 || Valores.municipio.equals("GENÉRICA")) {
						if(Valores.municipio.equals("GENÉRICA")) {
							Toast.makeText(Principal.this, Valores.context.getString(R.string.txt_info_error_red_datos), Toast.LENGTH_LONG).show();
						}else {
							Toast.makeText(Principal.this, txt, Toast.LENGTH_LONG).show();
						}
					}else{
						Valores.mensaje_mostrar = "";
					}
				}
			}
        }

        //Si el GPS está activo
        if(funcionandoGPS){
        	//comprueba si el provider de GPS está habilitado
        	LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        	// Both providers off, only GPS off, and only network off each get their own prompt.
        	// When both are on, no prompt is shown.
        	if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				//Decide si activar o no el GPS
        		//Si no lo está lanza un alertDialog que se desactiva en el método decide el callback.
        		decide(Valores.context.getString(R.string.txt_no_gps_tri));
        	}else{
        		if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					decide(Valores.context.getString(R.string.txt_no_gps));
        		}else {
        			if(!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						decide(Valores.context.getString(R.string.txt_no_tri));
					}
        		}
        		
        	}
        }

        // This closes the waiting dialog opened in onCreate. It only happens once the view is
        // fully built.
        if(customAlert != null){
			customAlert.dismiss();
			customAlert = null;
		}

    }
    
    /**
     * Click handler for every row image, text and second button, and for Options and Exit.
     */
    public void onPulsado(View v) {
    	//Variables en las que se guarda el idioma actual, la nueva configuración
    	//y la configuración actual
    	String sufijoIdioma = "";
		Locale locActual = null;
		Locale locNueva = null;
		Configuration configuration = null;
		//Si el id está entre 1000 y 1299, quiere decir que se ha pulsado un botón correspondiente a una fila
		if((v.getId() >= 1000 && v.getId() <= 1099) || (v.getId() >= 1100 && v.getId() <= 1199) || (v.getId() >= 1200 && v.getId() <= 1299)){
			// The row ranges are contiguous, so this accepts any id from 1000 to 1299. Any other
			// id falls through to the Options/Exit switch.
			locActual = Locale.getDefault();
			//Se cambia el idioma para que las posteriores transmisiones vayan en español.
			locNueva = new Locale("es");
			//seleccionado es la variable que se pasará posteriormente al servicio

			sufijoIdioma = Locale.getDefault().getDisplayName(locNueva);
			// The name of the user's current locale is taken in Spanish before the default is
			// switched. It is then capitalized and cut at "(", so "inglés (Reino Unido)" becomes
			// "Inglés". Any Spanish locale gives an empty suffix. Any other locale gives ".
			// Inglés", which is appended to the description so the receiver sees the user's
			// language.
			sufijoIdioma = Character.toUpperCase(sufijoIdioma.charAt(0)) + sufijoIdioma.substring(1);
			if(sufijoIdioma.contains("(")){
				String item[] = sufijoIdioma.split("\\(");
				sufijoIdioma = item[0].trim();
			}
			if(sufijoIdioma.trim().contains("Español")){
				sufijoIdioma = "";
			}
			if(!sufijoIdioma.equals("")){
				sufijoIdioma = ". " + sufijoIdioma.trim();
			}
			locNueva = new Locale("es");
			Locale.setDefault(locNueva);
			configuration = new Configuration();
			configuration.locale = locNueva;
			getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

			//Establece cuál es el id del botón pulsado
			int id = v.getId();

			// This reverses the id scheme built in crea_vista. Below 1100 is the image, 1100–1149
			// is txt1, 1150–1199 is txt2, and 1200 and up is the second button. 1153 and 1203 both
			// give row 3. The order of the tests matters, because each one relies on the previous
			// bound.
			if(id < 1100){
				id = id - 1000;
			}else if(id < 1150){
				id = id - 1100;
			}else if(id < 1200){
				id = id - 1150;
			}else if(id >= 1200){
				id = id - 1200;
			}
			//Variable que se pasa al ServicioEnv y será utilizada para la descripción de la transmisión
			requerido = "";
			// Only the first line of the service text goes into the description.
			String text = Valores.txt_b_serv[id];
			if(text != null){
				if(text.contains("\n")){
					String[] temp = text.split("\n");
					requerido = temp[0];
				}else{
					requerido = text;
				}
			}
			requerido = requerido + sufijoIdioma;
			//Si requerido no está vacío, se pone entre () y con un .al final
			//ej. (atropello).
			if(!requerido.trim().equals("")){
				// The final description is wrapped in parentheses. For example, "Atropello" in an
				// English locale becomes " (Atropello. Inglés).". The _AV/_AM code below depends
				// on the closing ")." to insert the policy data.
				requerido = " (" + requerido + ").";
			}
			req = requerido;
			//Se vuelve a cambiar el local al idioma actual.
			Locale.setDefault(locActual);
			// The user's locale is restored before any dialog is built, so prompts appear in the
			// user's language.
			configuration = new Configuration();
			configuration.locale = locActual;
			getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

			// Ids below 1200 are the main row controls. 1200 and up is the second button.
			if(v.getId() < 1200){
				//Si no se ha indicado un número al que llamar pero sí se han indicado una o varias
				//opciones, entonces es porque es necesario escoger una de ellas.
				//Por lo tanto, aunque se marque un número al que llamar, se tiene en cuenta primero
				//dejarle escoger cuál de las avistas se ha producido.
				if(!Valores.opc[id].equals("")){
					// The options are separated by "#%#". A value without the separator is a
					// single option.
					if(Valores.opc[id].contains("#%#")){
						Valores.items = Valores.opc[id].split("#%#");
					}else{
						Valores.items = new String[1];
						Valores.items[0] = Valores.opc[id];
					}
					//Si existe opc, se le da la posibilidad de al pulsar sobre el botón de que elija una de las opciones presentes
					//En este caso, antes de activar el diálogo de selección de opciones,
					//selecciona por defecto la primera opción
					seleccionado = Valores.items[0] + requerido;

					// The first option is preselected, so Continue without a choice still sends
					// items[0].
					AlertDialog.Builder builder = new AlertDialog.Builder(Principal.this);
					builder.setTitle(Valores.context.getString(R.string.txt_seleccione));
					builder.setCancelable(false);
					final int id_pul = id;
					builder.setSingleChoiceItems(Valores.items, 0, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	//Recoge la opción seleccionada en ese momento
					    	seleccionado = Valores.items[item] + req;
					    }
					});
					builder.setPositiveButton(Valores.context.getString(R.string.b_continuar), new DialogInterface.OnClickListener() {
					    public void onClick(final DialogInterface dialog, int id) {
					        dialog.cancel();
							final int id_llama = id_pul;
							final AlertDialog.Builder builderSi = new AlertDialog.Builder(Principal.this);
							String textoAviso = Valores.context.getString(R.string.txt_desea_enviar_ubicacion);
							final int con_llamada;
							// A row with a phone number asks to call as well as send. The
							// description then ends with " Con llamada." and the call uses direct
							// mode (1).
							if(!Valores.lla[id_llama].trim().equals("")){
								textoAviso = Valores.context.getString(R.string.txt_desea_llamar_enviar_ubicacion);
								con_llamada = 1;
								// This inserts the stored policy and plate before the final ")."
								// For example, "Grúa (Avería)." becomes "Grúa (Avería - Póliza: P
								// - Matrícula: M)." An _AV2 row takes the second vehicle's policy
								// and plate.
								if(Valores.bot_img[id_llama].contains("_AV")){
									if(seleccionado.trim().contains(").")){
										SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
										String vehiculo = Valores.bot_img[id_llama].contains("_AV2") ? "2" : "";
										seleccionado = seleccionado.substring(0,seleccionado.lastIndexOf(").")) ;
										seleccionado = seleccionado + " - Póliza: " + settings.getString("n_poliza_c" + vehiculo,"") + " - Matrícula: " + settings.getString("n_matricula" + vehiculo,"") + ").";
									}
								}else{
									if(Valores.bot_img[id_llama].contains("_AM")){
										if(seleccionado.trim().contains(").")){
											SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
											seleccionado = seleccionado.substring(0,seleccionado.lastIndexOf(").")) ;
											seleccionado = seleccionado + " - Póliza: " + settings.getString("n_poliza_m","") + ").";
										}
									}
								}
								seleccionado = seleccionado + " Con llamada.";
							}else{
								con_llamada = 0;
							}
							builderSi.setMessage(textoAviso).setCancelable(false).setPositiveButton(Valores.context.getString(R.string.b_si), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The row's company and the common emp_c are sent together as
									// a comma-separated list. With neither set, Yes sends nothing
									// and places no call, because the call is made inside
									// envia_llama.
									if(!Valores.emp[id_llama].trim().equals("")){
										if(!Valores.emp_c.trim().equals("")){
											//Si emp_c existe se añade a la lista de empresas a las que se envía la posición
											envia_llama(Valores.emp[id_llama] + "," + Valores.emp_c,Valores.lla[id_llama],con_llamada);
										}else{
											envia_llama(Valores.emp[id_llama],Valores.lla[id_llama],con_llamada);
										}
									}else{
										//Si emp_c no está vacío, entonces no se abrirá nueva ventana, y se enviará
										// únicamente a emp_c
										if(!Valores.emp_c.trim().equals("")){
											envia_llama(Valores.emp_c,Valores.lla[id_llama],con_llamada);
										}
									}
									dialog.cancel();
								}
							}).setNegativeButton(Valores.context.getString(R.string.b_no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							dialogoAlerta = builderSi.create();
							//Muestra el dialog
							builderSi.show();							
					    }
					});
					//Si se pulsa cancelar
					builder.setNegativeButton(Valores.context.getString(R.string.b_cancelar), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        dialog.cancel();
					    }
					});
					dialogo = builder.create();
					//Muestra el dialog
					builder.show();
				//Si no existe opc pero sí empresa, se pide confirmación del envío
				//(con o sin llamada)
				}else if(!Valores.emp[id].trim().equals("")){
					// With a company but no options, a confirmation dialog is shown: send with
					// call if the row has a number, send only if not.
					seleccionado = requerido;
					if(!Valores.lla[id].trim().equals("")){
						mostrarDialogEnvLlama(vista,id);
					}else {
						mostrarDialogEnv(vista,id);
					}
				}else {
					// With no options and no company, only a call is made. If a fix exists, the
					// coordinates are shown first in the repeating toast and the notification.
					if(!Valores.lla[id].trim().equals("")){
						if(!Valores.latitud_txt.equals("") && !Valores.longitud_txt.equals("")) {
							String precision = Valores.precision_txt.trim();
							precision = precision + "m.";
							String texto = "Lat: " + Valores.latitud_txt + ", Lng: " + Valores.longitud_txt + ", Pre: " + precision;
							boolean emergencia = false;
							if(Valores.es112) {
								emergencia = true;
							}else{
								if(Valores.lla[id].equals("112")){
									emergencia = true;
								}
							}
							// The number appended to _AV picks the first or second stored policy
							// and plate. _AM shows the medical policy only.
							if(Valores.bot_img[id].contains("_AV1")){
								toast_poliza.setText(Valores.poliza_c);
								toast_matricula.setText(Valores.matricula);
								toastNPoliza.setVisibility(View.VISIBLE);
								toastMatricula.setVisibility(View.VISIBLE);
							}else{
								if(Valores.bot_img[id].contains("_AV2")){
									toast_poliza.setText(Valores.poliza_c2);
									toast_matricula.setText(Valores.matricula2);
									toastNPoliza.setVisibility(View.VISIBLE);
									toastMatricula.setVisibility(View.VISIBLE);
								}else{
									if(Valores.bot_img[id].contains("_AM")){
										toast_poliza.setText(Valores.poliza_m);
										toastNPoliza.setVisibility(View.VISIBLE);
										toastMatricula.setVisibility(View.GONE);
									}else{
										toastNPoliza.setVisibility(View.GONE);
										toastMatricula.setVisibility(View.GONE);
									}
								}
							}
							notifica(Principal.this,texto,emergencia);
						}
						// Type 0 always opens the dialer instead of calling directly.
						llama(Valores.lla[id],0);
					}					
				}
			}else{
				//Botón de discapacitados: si no es "no_llamada" se pide confirmación antes del envío
				String discapacitado = Valores.bot_d_img[id];
				// continuar is cleared here and only set to true when the disability dialog is
				// accepted.
				Valores.continuar = false;
				// "no_llamada" skips the confirmation dialog.
				if(!discapacitado.trim().equals("no_llamada")){
					mostrarDialogDisc(vista,id);
				}else{
					envioDiscap(id);
				}
			}
		}else{
			//Si no es un botón de fila, se puede tratar del botón de opciones o del de salir.
	        switch(v.getId()){
		        case R.id.buttonOpciones:
		        	// Stops the toast loop and the location services before leaving. Ajustes opens
		        	// after the delay and this screen closes.
		        	continua = false;
		        	pararGPS();
					//Abre Ajustes tras un retardo
					new Handler().postDelayed(new Runnable(){
						public void run() {
							//Lanza un Intent con la nueva clase Ajustes
							final Intent intentMain = new Intent(Principal.this, Ajustes.class);
							startActivity(intentMain);
							//Cierra la actividad Principal
							finish();
						}
					}, Valores.retraso_recarga);
		        	break;
		        case R.id.buttonSalir:
		        	continua = false;
					if(telephonyManager != null){
						PhoneCallListener phoneListener = new PhoneCallListener();
						telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
					}
		        	pararGPS();
		        	//Cierra la actividad Principal y sale de la aplicación
	            	finish();
	            	// The process is ended after finish, which also ends anything else still
	            	// running in it.
	            	android.os.Process.killProcess(android.os.Process.myPid());
		            break;
	        }
		}
    }

    /**
     * Handles the disability path. If there are options, the Discapacitados screen opens with
     * them. Otherwise, if a disability company exists, a send without call is confirmed first. If
     * neither is set, nothing happens.
     */
    private void envioDiscap(int id){
		final int id_llama = id;
		if(!Valores.opc_d[id].equals("")){
			if(Valores.opc_d[id].contains("#%#")){
				Valores.items = Valores.opc_d[id].split("#%#");
			}else{
				Valores.items = new String[1];
				Valores.items[0] = Valores.opc_d[id];
			}
			continua = false;
			GeneraPagDisc(id);
		}else{
			if(!Valores.emp_d[id_llama].trim().equals("")){
				seleccionado = requerido + " Sin confirmación de llamada.";
				continua = false;
				mostrarDialogSinConf(vista,id_llama);
			}
		}
    }

    private void GeneraPagDisc(int pul){
		final int id_pul = pul;
		// Discapacitados reads the pressed row from Valores.id_pulsado, so this must be set before
		// the activity starts.
		Valores.id_pulsado = id_pul;
		final Intent llamando = new Intent(Principal.this, Discapacitados.class);
		startActivity(llamando);
	}

	/**
	 * dir is the call mode passed to llama: 1 calls directly if allowed, 0 opens the dialer.
	 */
	private void envia_llama(String bot_emp,final String bot_llama, int dir){
    	final String empresa_id_serv = bot_emp;
		// Stored in Valores because the delayed send reads it after this method returns.
		Valores.tlEmpLlamando = bot_llama.trim();
		//Se recoge la precisión para comprobar que es válida.
		double precision = 0;
		try{
			precision = Double.parseDouble(Valores.precision);
			String tlf = bot_llama.trim();
			// Only a precision above 0 and no larger than prec_envio_min is sent straight away. 0,
			// negative values and larger values open the insufficient-precision dialog, where the
			// user can send anyway or wait.
			if(precision <= Valores.prec_envio_min && precision > 0) {
				//Se lanza un cuadro para esperar el envío
				customAlert = new CustomAlert(Principal.this, Valores.context.getString(R.string.enviando_datos));
				customAlert.show();

				new Handler().postDelayed(new Runnable() {
					public void run() {
						//Se envia al servedor los datos necesarios
						envia(empresa_id_serv, Valores.tlEmpLlamando);
					}
				}, Valores.retraso_recarga);

				// The call starts immediately, while the send runs after retraso_recarga. An empty
				// phone number means send only.
				if (!bot_llama.trim().equals("")) {
					llama(bot_llama, dir);
				}
			}else{
				mostrarDialogPrecIns(vista,empresa_id_serv,tlf,dir);
			}

		}catch(NumberFormatException e){
			// A precision that is not a number, such as an empty string, skips the accuracy check
			// and sends anyway.
			customAlert = new CustomAlert(Principal.this, Valores.context.getString(R.string.enviando_datos));
			customAlert.show();

			new Handler().postDelayed(new Runnable() {
				public void run() {
					//Se envia al servedor los datos necesarios
					envia(empresa_id_serv, Valores.tlEmpLlamando);
				}
			}, Valores.retraso_recarga);

			if(!bot_llama.trim().equals("")){
				llama(bot_llama,dir);
			}
		}
    }
	
	/**
	 * Sends the position and description to the server. Results and retries go to
	 * muestra_resultado.
	 */
	private void envia(String bot_emp,String tl) {
		Valores.idEmpEnviando = bot_emp.trim();
		Valores.tlEmpLlamando = tl.trim();
		// The coordinates are copied once, so every field of this request comes from the same fix
		// even if a broadcast updates Valores meanwhile.
		copLat = Valores.latitud;
		copLng = Valores.longitud;
		copPre = Valores.precision;

		// A send needs both an active data network and a non-empty latitude. With a network but no
		// latitude, the no-coordinates message is shown after 1 s.
		if(hayDatos() && !copLat.trim().equals("")){

			try {
				envioHTTPS tasky = new envioHTTPS();
				// The parameters are passed as flat name/value pairs. get() waits on this thread
				// for the request to finish, and only then is the waiting dialog dismissed.
				String envio = tasky.new SendPostRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "url","https://sos-service.example/admin/getAndroid.php",
							 			"tipo","112",
							 			"telefono", Valores.telefono.trim(),
							 			"nombre", Valores.nombre.trim(),
							 			"latitud", copLat.trim(),
							 			"longitud", copLng.trim(),
							 			"precision",copPre.trim(),
								 		"empresa_id", Valores.idEmpEnviando,
							 			"imei", Valores.imei,
								 		"descripcion",seleccionado.trim(),
										"t_empresa",Valores.tlEmpLlamando}).get().trim();
				if(customAlert != null){
					customAlert.dismiss();
					customAlert = null;
				}
				// A reply that starts with "ERROR:" is reported as no response, so it goes through
				// the same retry path.
				if(envio.startsWith("ERROR:")){
					muestra_resultado(Valores.context.getString(R.string.txt_no_resp_serv));
				}else{
					muestra_resultado(envio);
				}				
			} catch (InterruptedException e1) {
				if(customAlert != null){
					customAlert.dismiss();
					customAlert = null;
				}

				muestra_resultado(Valores.context.getString(R.string.txt_no_resp_serv));
			} catch (ExecutionException e1) {
				if(customAlert != null){
					customAlert.dismiss();
					customAlert = null;
				}

				muestra_resultado(Valores.context.getString(R.string.txt_no_resp_serv));
			}
		}else{
			if(!hayDatos()){
				if(customAlert != null){
					customAlert.dismiss();
					customAlert = null;
				}
				//Aviso de que no hay datos para enviar
				// la ubicación
				showAlert(Valores.context.getString(R.string.txt_info_error_envio_no_datos));
			}else{
				if(customAlert != null){
					customAlert.dismiss();
					customAlert = null;
				}

				new Handler().postDelayed(new Runnable(){
	                public void run() {
	        			muestra_resultado(Valores.context.getString(R.string.txt_error_no_coordenadas));
	                }
	            }, 1000);
			}
		}
	}
    
    /**
     * Interprets the server reply. "Recibido" means success. The two localized error texts and any
     * other reply are handled separately, with retries.
     */
    private void muestra_resultado(String envio) {
		if (envio.trim().equals("Recibido")) {
			// Two long toasts are queued back to back so the confirmation stays on screen about
			// twice as long.
			for(int z = 0;z < 2;z++) {
				//Avisa al usuario de que los datos han sido recibidos por la empresa
				Toast.makeText(Principal.this,Valores.context.getString(R.string.txt_datos_recibidos), Toast.LENGTH_LONG).show();
			}
			Valores.idEmpEnviando = "";
			Valores.tlEmpLlamando = "";
			Valores.contEnvios = 0;
		}else{
			// Errors are recognised by comparing against localized strings. A result is only
			// matched if it was produced with the same locale that is active now.
			if(envio.equals(Valores.context.getString(R.string.txt_error_no_coordenadas))){
				//Avisa al usuario de que no hay coordenadas para enviar
		    	showAlert(Valores.context.getString(R.string.txt_error_no_coordenadas));
	    	}else{
	    		if(envio.equals(Valores.context.getString(R.string.txt_no_resp_serv))){
					Valores.contEnvios++;
					// Each failure adds one to contEnvios, and envia is retried until the count
					// exceeds maxContEnvios. For example, with maxContEnvios = 3 there are 4 sends
					// before the alert shows. The counter and the company id are reset when the
					// retries give up or when the server replies "Recibido".
					if(Valores.contEnvios > Valores.maxContEnvios){
						Valores.idEmpEnviando = "";
						Valores.contEnvios = 0;
						//Avisa al usuario de que no se han podido recibir los datos por la empresa
						showAlert(Valores.context.getString(R.string.txt_no_resp_serv));
					}else{
						// The retry calls envia directly, so it runs synchronously on the current
						// thread. It is skipped if the company id was cleared in the meantime.
						if(!Valores.idEmpEnviando.trim().equals("")){
							envia(Valores.idEmpEnviando,Valores.tlEmpLlamando);
						}else{
							//Avisa al usuario de que no se han podido recibir los datos por la empresa
							showAlert(Valores.context.getString(R.string.txt_no_resp_serv));
						}
					}
	    		}else{
					Valores.contEnvios++;
					if(Valores.contEnvios > Valores.maxContEnvios){
						Valores.idEmpEnviando = "";
						Valores.contEnvios = 0;
						//Avisa al usuario de que no se han podido recibir los datos por la empresa
						showAlert(Valores.context.getString(R.string.txt_error_enviar));
					}else{
						if(!Valores.idEmpEnviando.trim().equals("")){
							//Se reintenta el envío
							envia(Valores.idEmpEnviando,Valores.tlEmpLlamando);
						}else{
							showAlert(Valores.context.getString(R.string.txt_error_enviar));
						}
					}
	    		}
	    	}
		}    
    }
    
    /**
     * Runs on the UI thread, so it can be called from any thread. The alert can only be closed
     * with OK.
     */
    public void showAlert(final String retorno){
		//Pone en un runUiThread el dialog para que sea más seguro y no haya problemas de hilos
    	this.runOnUiThread(new Runnable() {
			public void run() {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(Principal.this);
		    	builder.setTitle(Valores.context.getString(R.string.atencion));
				builder.setMessage(retorno).setCancelable(false).setPositiveButton(Valores.context.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}});
				builder.create().show();
			}
		});
    }
    
    //Llama el teléfono,
    //si no tienes permiso para llamar te saca la marcación
	private void llama(String tlmn,int tipoLlamada){
		// A direct call needs type 1 and the CALL_PHONE permission. Otherwise ACTION_DIAL opens
		// the dialer with the number filled in, which needs no permission.
		if(tipoLlamada == 1 && ContextCompat.checkSelfPermission(Principal.this, Manifest.permission.CALL_PHONE)
				== PackageManager.PERMISSION_GRANTED) {
			try {
				//Permiso correcto
				callIntent = new Intent(Intent.ACTION_CALL);
				//Se añade el número
				callIntent.setData(Uri.parse("tel:" + tlmn));
				//Lanzamos la actividad de llamada
				startActivity(callIntent);
			}catch(ActivityNotFoundException e){
				//Sin aplicación de llamadas no se hace nada
			}
		}else{
			try {
				callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + tlmn));
				startActivity(callIntent);
			}catch(ActivityNotFoundException e){
				//Sin aplicación de llamadas no se hace nada
			}
		}
    }
    /**
     * When the phone returns to idle after a call, the repeating coordinates toast stops.
     */
    private class PhoneCallListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if(state == TelephonyManager.CALL_STATE_IDLE){
				//Cuando la llamada pasa a IDLE (finalizada) se para continua,
				//lo que detiene el hilo que muestra el toast.
				continua = false;
			}
		}
    }
    
    /**
     * The lists are stored as JSON array strings. A missing key or invalid JSON gives an empty
     * list, never null.
     */
    private ArrayList<String> getStringArrayPref(Context context, String key) {
		int i = 0;
		SharedPreferences prefs = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
		String json = prefs.getString(key, null);
		ArrayList<String> urls = new ArrayList<String>();
		if (json != null) {
			try {
				JSONArray a = new JSONArray(json);
				for (i = 0; i < a.length(); i++) {
					String url = a.optString(i);
					urls.add(url);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return urls;
	}
    
    /**
     * The Activate button opens the system location settings. Cancel only closes the prompt.
     */
    private void decide(String texto){
    	AlertDialog.Builder builder = new AlertDialog.Builder(Principal.this);
    	builder.setMessage(texto).setCancelable(false).setPositiveButton(Valores.context.getString(R.string.b_activar), new DialogInterface.OnClickListener() {
           	public void onClick(DialogInterface dialog, int id) {
            	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            	startActivity(intent);
            }
		}).setNegativeButton(Valores.context.getString(R.string.b_cancelar), new DialogInterface.OnClickListener() {
          	public void onClick(DialogInterface dialog, int id) {
              	dialog.cancel();
            }
		});
		builder.create().show();
    }
    
    //Cuando salta el botón atrás, responde a la pulsación
    @Override
    public void onBackPressed(){
    	// Back stops the toast loop and the services and then ends the process, the same as Exit.
    	continua = false;
		if(telephonyManager != null){
			PhoneCallListener phoneListener = new PhoneCallListener();
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
    	pararGPS();
    	//Se sale de la aplicación
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
    
    //Se crea un BroadcastReceiver que recibe en este caso los mensajes enviados por ServicioGps
    //Si el mensaje es COORDENADAS llama a actualiza_coordenadas
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Both receivers listen for the same "ToActivity" action, so every broadcast from
        	// either service reaches both of them. The extras must carry "msj".
        	if(intent.getAction().equalsIgnoreCase(Valores.ACTION_STRING_ACTIVITY)){
				Bundle extras = intent.getExtras();
				String texto = extras.getString("msj");
				texto = texto.trim();
				if(texto.equals("COORDENADAS")){
					actualiza_coordenadas();
				}
        	}
        }
    };

    //Se crea un BroadcastReceiver que recibe en este caso los mensajes enviados por ServicioPGps
    //Si el mensaje es COORDENADAS llama a actualiza_coordenadas
    private BroadcastReceiver activityReceiver1 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// This receiver gets the same broadcasts as activityReceiver, so one message can
        	// update the coordinates twice.
        	if(intent.getAction().equalsIgnoreCase(Valores.ACTION_STRING_ACTIVITY)){
				Bundle extras = intent.getExtras();
				String texto = extras.getString("msj");
				texto = texto.trim();
				if(texto.equals("COORDENADAS")){
					actualiza_coordenadas();
				}
        	}
        }
    };
    
    /**
     * Refreshes the toast text, the active notification and, in the 112 layout, the coordinates
     * row.
     */
    private void actualiza_coordenadas(){
    	//Actualiza los textos de las coordenadas
    	try {
	    	// Broadcasts can arrive before crea_vista has inflated Valores.layout, because the
	    	// receivers are registered by activarGPS, which runs first. The catch lets such an
	    	// early update pass without touching the toast views.
	    	toast_lat = Valores.layout.findViewById(R.id.toast_lat);
	        toast_lng = Valores.layout.findViewById(R.id.toast_lng);
	        toast_pre = Valores.layout.findViewById(R.id.toast_pre);
	        toast_lat.setText(Valores.latitud_txt);
	        toast_lng.setText(Valores.longitud_txt);
	        toast_pre.setText(Valores.precision_txt + " m.");
    	}catch(NullPointerException e){
    		//Si hay null no devuelve el error
    	}
		//Si la notificación de coordenadas está activa, se actualiza con la nueva posición
		// getActiveNotifications exists from API 23. On older versions the notification is left as
		// it was.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			StatusBarNotification[] sbns = mNotificationManager.getActiveNotifications();
			for(StatusBarNotification sbn : sbns) {
				// The coordinates notification is only refreshed if it is already showing. A
				// location update never makes it appear. It uses the same id, so the old
				// notification is replaced rather than duplicated.
				if(sbn.getId() == Valores.NOTIF_COORDENADAS_GPS) {
					String texto = "Lat: " + Valores.latitud_txt + ", Lng: " + Valores.longitud_txt + ", Pre: " + Valores.precision_txt + "m.";
					String extendido = "Localización actual:\n" + texto;

					// Creating a channel that already exists does not change its importance or the
					// user's settings, so this can run on every update.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						NotificationChannel notificationChannel2 = new NotificationChannel(Valores.CHANNEL_COORDENADAS_GPS, Valores.NOMBRE_COORDENADAS_GPS, NotificationManager.IMPORTANCE_LOW);
						notificationChannel2.setDescription("Emergencias S.O.S.");
						notificationChannel2.enableLights(false);
						notificationChannel2.enableVibration(false);
						notificationChannel2.setSound(null, null);
						mNotificationManager.createNotificationChannel(notificationChannel2);
					}
					NotificationCompat.Builder mBuilder2 = new NotificationCompat.Builder(Principal.this, Valores.CHANNEL_COORDENADAS_GPS);
					mBuilder2 = mBuilder2.setAutoCancel(true).setOngoing(false).
							setWhen(System.currentTimeMillis()).
							setTicker(texto).
							setStyle(new NotificationCompat.BigTextStyle().bigText(extendido)).
							setContentText(extendido).
							setSound(null).
							setContentTitle("Sosfy Help");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mBuilder2.setSmallIcon(R.drawable.notification_icon);
						mBuilder2.setColor(getResources().getColor(R.color.rojo));
					} else {
						mBuilder2.setSmallIcon(R.drawable.icon);
					}

					Notification notif2 = mBuilder2.build();
					mNotificationManager.notify(Valores.NOTIF_COORDENADAS_GPS, notif2);
				}
			}
		}
		if(Valores.es112) {
			int emergencias112 = 0;
			int textoDoble1 = 0;
			int textoDoble2 = 0;
			for (int i = 0; i < Valores.botones; i++) {
				if(Valores.bot_img[i].equals("i112emergencias")){
					emergencias112 = i + 1150;
				}
				if(Valores.bot_img[i].equals("doble_blanco")){
					textoDoble1 = i + 1100;
					textoDoble2 = i + 1150;
				}
				// The search stops at the first doble_blanco row. A 112 row is only picked up if
				// it comes before it. In the fixed two-row layout it does: index 0 is the 112 row
				// and index 1 is doble_blanco.
				if(textoDoble1 > 0){
					break;
				}
			}
			if(textoDoble1 > 0 && textoDoble2 > 0){
				if(emergencias112 > 0){
					TextView texto = findViewById(emergencias112);
					texto.setText(Valores.context.getString(R.string.txt_solo_llamada_mas_info));
				}
				TextView texto1 = findViewById(textoDoble1);
				TextView texto2 = findViewById(textoDoble2);
				texto1.setText(Valores.context.getString(R.string.txt_latitud) + "\t\t: " + Valores.latitud_txt + "\n" + Valores.context.getString(R.string.txt_longitud) + ": " + Valores.longitud_txt + "\n" + Valores.context.getString(R.string.txt_precision) + ": " + Valores.precision_txt + " m.");
				texto2.setText(Valores.context.getString(R.string.txt_info_debajo_operador));
			}
		}
    }
 
	/**
	 * Updates the toast with the current fix, starts the repeating toast and posts the coordinates
	 * notification under a fixed id, so each call replaces the previous notification.
	 */
	private void notifica(Context context,String texto, boolean emergencia) {
    	// continua must be true before LanzaToast starts, or the new thread's loop exits at once.
    	continua = true;
    	toast_lat.setText(Valores.latitud_txt);
        toast_lng.setText(Valores.longitud_txt);
        toast_pre.setText(Valores.precision_txt + " m.");
    	LanzaToast();
		NotificationManager mNManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		String extendido = "Localización actual:\n" + texto;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(Valores.CHANNEL_COORDENADAS_GPS, Valores.NOMBRE_COORDENADAS_GPS, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setDescription("Emergencias S.O.S.");
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationChannel.setSound(null, null);
			mNManager.createNotificationChannel(notificationChannel);
		}
		NotificationCompat.Builder mBuilder1 = new NotificationCompat.Builder(this, Valores.CHANNEL_COORDENADAS_GPS);
		mBuilder1 = mBuilder1.setAutoCancel(true).setOngoing(false).
				setWhen(System.currentTimeMillis()).
				setTicker(texto).
				setStyle(new NotificationCompat.BigTextStyle().bigText(extendido)).
				setContentText(extendido).
				setSound(null).
				setContentTitle("Sosfy Help");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder1.setSmallIcon(R.drawable.notification_icon);
			mBuilder1.setColor(getResources().getColor(R.color.rojo));
		} else {
			mBuilder1.setSmallIcon(R.drawable.icon);
		}
		Notification notif1 = mBuilder1.build();
		mNManager.notify(Valores.NOTIF_COORDENADAS_GPS, notif1);
    }
    
    /**
     * Returns a new array one longer with the value at the end. For example, {"a","b"} plus "c"
     * gives {"a","b","c"}. The argument array is not changed.
     */
    private static String[] push(String array[], String push) {
        String[] longer = new String[array.length + 1];
        System.arraycopy(array, 0, longer, 0, array.length);
        longer[array.length] = push;
        return longer;
    }
    
    /**
     * The int version of push. {5} plus 0 gives {5,0}.
     */
    private static int[] pushInt(int array[], int push) {
        int[] longer = new int[array.length + 1];
        System.arraycopy(array, 0, longer, 0, array.length);
        longer[array.length] = push;
        return longer;
    }
    
    //Muestra el toast repetidamente mientras continua sea true (como máximo 1000 veces)
    private void LanzaToast(){
    	// Each call starts a new thread. All running loops share the continua field and stop
    	// together when it is set to false.
    	miThread = new Thread() {
    	    @Override  
    	    public void run() {
    			int contador = 0;
    	    	while(continua){
    	    		// The counter caps the loop at 1001 shows, one every 1750 ms, which is about
    	    		// 29 minutes. The loop also stops as soon as continua becomes false.
    	    		if(contador > 1000){
    	    			break;
    	    		}else{
    	    			try {
    	    				Valores.toast.show();
    						sleep(1750);
    						contador = contador + 1;
    					} catch (Exception e) {
    						//Se ignora
    					}
    	    		}    	    		
    	    	}
    	    }
    	};
    	miThread.start();
    }
    
    /**
     * Only an active Wi-Fi or mobile network counts. Any other network type, or none, counts as no
     * data.
     */
    private boolean hayDatos(){
		ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo redActiva = connManager.getActiveNetworkInfo();
		//comprueba si el wifi y el 3g están activos
		if (redActiva != null && (redActiva.getType() == ConnectivityManager.TYPE_WIFI || redActiva.getType() == ConnectivityManager.TYPE_MOBILE)) {
			return true;
		}
		else {
			//Si ninguno está activo no puede haber datos
			return false;
		}		
    }
    
    //Se comprueba si el servicioGps está activo y devuelve true si es así
	private boolean servicioGpsFuncionando(){
		// The service is matched by its fully qualified class name, Valores.packServicio.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (Valores.packServicio.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	//Se comprueba si el servicioPGps está activo y devuelve true si es así
	private boolean servicioPGpsFuncionando(){
		// Matched by class name, the same way as servicioGpsFuncionando.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (Valores.packServicioP.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Asks for confirmation before the disability send. Only Accept continues, and it sets
	 * continuar first.
	 */
	public void mostrarDialogDisc(final View v,int id_pul) {
		final int id_p = id_pul;
		miDialogo = new Dialog(Principal.this);
        miDialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        miDialogo.setCancelable(false);
        miDialogo.setContentView(R.layout.dialogo);
       
        TextView titulo = miDialogo.findViewById(R.id.titulo);
        titulo.setTypeface(font);
        titulo.setText(Valores.context.getString(R.string.atencion));
       
        TextView contenido = miDialogo.findViewById(R.id.contenido);
        contenido.setTypeface(font);
        contenido.setText(Valores.context.getString(R.string.txt_dialog_disc));

        Button aceptar = miDialogo.findViewById(R.id.aceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
              miDialogo.dismiss();
              Valores.continuar = true;
              envioDiscap(id_p);
           }
        });
        
        Button cancelar = miDialogo.findViewById(R.id.cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
              miDialogo.dismiss();
           }
        });
        
        miDialogo.show();
	}

	/**
	 * Confirms sending with a call. The call itself is made inside envia_llama in direct mode. The
	 * notification is shown only when a fix exists.
	 */
	public void mostrarDialogEnvLlama(final View v,int id_pul) {
		final int id_p = id_pul;
		miDialogo = new Dialog(Principal.this);
		miDialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		miDialogo.setCancelable(false);
		miDialogo.setContentView(R.layout.dialogo);

		TextView titulo = miDialogo.findViewById(R.id.titulo);
		titulo.setTypeface(font);
		titulo.setText(Valores.context.getString(R.string.atencion));

		TextView contenido = miDialogo.findViewById(R.id.contenido);
		contenido.setTypeface(font);
		contenido.setText(Valores.context.getString(R.string.txt_dialog_ll_e));

		Button aceptar = miDialogo.findViewById(R.id.aceptar);
		aceptar.setTypeface(font);
		aceptar.setText(Valores.context.getString(R.string.b_si));
		Button cancelar = miDialogo.findViewById(R.id.cancelar);
		cancelar.setTypeface(font);
		cancelar.setText(Valores.context.getString(R.string.b_no));
		aceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miDialogo.dismiss();
				if(!Valores.emp[id_p].trim().equals("")){
					if(Valores.bot_img[id_p].contains("_AV")){
						if(seleccionado.trim().contains(").")){
							SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
							String vehiculo = Valores.bot_img[id_p].contains("_AV2") ? "2" : "";
							seleccionado = seleccionado.substring(0,seleccionado.lastIndexOf(").")) ;
							seleccionado = seleccionado + " - Póliza: " + settings.getString("n_poliza_c" + vehiculo,"") + " - Matrícula: " + settings.getString("n_matricula" + vehiculo,"") + ").";
						}
					}
					seleccionado = seleccionado + " Con llamada.";
					if(!Valores.emp_c.trim().equals("")){
						envia_llama(Valores.emp[id_p] + "," + Valores.emp_c,Valores.lla[id_p],1);
					}else{
						envia_llama(Valores.emp[id_p],Valores.lla[id_p],1);
					}
				}else{
					if(!Valores.emp_c.trim().equals("")){
						envia_llama(Valores.emp_c,Valores.lla[id_p],1);
					}
				}
				if(!Valores.latitud_txt.equals("") && !Valores.longitud_txt.equals("")) {
					String precision = Valores.precision_txt.trim();
					precision = precision + "m.";
					String texto = "Lat: " + Valores.latitud_txt + ", Lng: " + Valores.longitud_txt + ", Pre: " + precision;
					boolean emergencia = false;
					if(Valores.es112) {
						emergencia = true;
					}else{
						if(Valores.lla[id_p].equals("112")){
							emergencia = true;
						}
					}
					if(Valores.bot_img[id_p].contains("_AV1")){
						toast_poliza.setText(Valores.poliza_c);
						toast_matricula.setText(Valores.matricula);
						toastNPoliza.setVisibility(View.VISIBLE);
						toastMatricula.setVisibility(View.VISIBLE);
					}else{
						if(Valores.bot_img[id_p].contains("_AV2")){
							toast_poliza.setText(Valores.poliza_c2);
							toast_matricula.setText(Valores.matricula2);
							toastNPoliza.setVisibility(View.VISIBLE);
							toastMatricula.setVisibility(View.VISIBLE);
						}else{
							toastNPoliza.setVisibility(View.GONE);
							toastMatricula.setVisibility(View.GONE);
						}
					}
					notifica(Principal.this,texto,emergencia);
				}
			}
		});

		cancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miDialogo.dismiss();
			}
		});

		miDialogo.show();
	}

	/**
	 * Confirms a send with no call. The empty phone number passed to envia_llama means no call is
	 * made.
	 */
	public void mostrarDialogEnv(final View v,int id_pul) {
		final int id_p = id_pul;
		miDialogo = new Dialog(Principal.this);
		miDialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		miDialogo.setCancelable(false);
		miDialogo.setContentView(R.layout.dialogo);

		TextView titulo = miDialogo.findViewById(R.id.titulo);
		titulo.setTypeface(font);
		titulo.setText(Valores.context.getString(R.string.atencion));

		TextView contenido = miDialogo.findViewById(R.id.contenido);
		contenido.setTypeface(font);
		contenido.setText(Valores.context.getString(R.string.txt_dialog_e));

		Button aceptar = miDialogo.findViewById(R.id.aceptar);
		aceptar.setTypeface(font);
		aceptar.setText(Valores.context.getString(R.string.b_si));
		Button cancelar = miDialogo.findViewById(R.id.cancelar);
		cancelar.setTypeface(font);
		cancelar.setText(Valores.context.getString(R.string.b_no));
		aceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miDialogo.dismiss();
				if(!Valores.emp[id_p].trim().equals("")){
					if(Valores.bot_img[id_p].contains("_AV")){
						if(seleccionado.trim().contains(").")){
							SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
							String vehiculo = Valores.bot_img[id_p].contains("_AV2") ? "2" : "";
							seleccionado = seleccionado.substring(0,seleccionado.lastIndexOf(").")) ;
							seleccionado = seleccionado + " - Póliza: " + settings.getString("n_poliza_c" + vehiculo,"") + " - Matrícula: " + settings.getString("n_matricula" + vehiculo,"") + ").";
						}
					}
					if(!Valores.emp_c.trim().equals("")){
						envia_llama(Valores.emp[id_p] + "," + Valores.emp_c,"",0);
					}else{
						envia_llama(Valores.emp[id_p],"",0);
					}
				}else{
					if(!Valores.emp_c.trim().equals("")){
						envia_llama(Valores.emp_c,"",0);
					}
				}
			}
		});

		cancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miDialogo.dismiss();
			}
		});

		miDialogo.show();
	}

	/**
	 * Confirms the disability send without a call to the disability company plus emp_c.
	 */
	public void mostrarDialogSinConf(final View v,int id_pul) {
		final int id_p = id_pul;
		miDialogo = new Dialog(Principal.this);
		miDialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		miDialogo.setCancelable(false);
		miDialogo.setContentView(R.layout.dialogo);

		TextView titulo = miDialogo.findViewById(R.id.titulo);
		titulo.setTypeface(font);
		titulo.setText(Valores.context.getString(R.string.atencion));

		TextView contenido = miDialogo.findViewById(R.id.contenido);
		contenido.setTypeface(font);
		contenido.setText(Valores.context.getString(R.string.txt_dialog_sin_conf));

		Button aceptar = miDialogo.findViewById(R.id.aceptar);
		aceptar.setTypeface(font);
		aceptar.setText(Valores.context.getString(R.string.b_si));
		Button cancelar = miDialogo.findViewById(R.id.cancelar);
		cancelar.setTypeface(font);
		cancelar.setText(Valores.context.getString(R.string.b_no));

		aceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miDialogo.dismiss();
				if(!Valores.emp_d[id_p].trim().equals("")){
					if(!Valores.emp_c.trim().equals("")){
						envia_llama(Valores.emp_d[id_p] + "," + Valores.emp_c,"",0);
					}else{
						envia_llama(Valores.emp_d[id_p],"",0);
					}
				}else{
					if(!Valores.emp_c.trim().equals("")){
						envia_llama(Valores.emp_c,"",0);
					}
				}
			}
		});

		cancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miDialogo.dismiss();
			}
		});

		miDialogo.show();
	}

	/**
	 * Shown when the precision is outside the accepted range. Send goes ahead. Wait only stops the
	 * toast loop.
	 */
	public void mostrarDialogPrecIns(final View v,final String emp_id,final String tlf,final int dir) {
		miDialogo = new Dialog(Principal.this);
		miDialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		miDialogo.setCancelable(false);
		miDialogo.setContentView(R.layout.dialogo);

		TextView titulo = miDialogo.findViewById(R.id.titulo);
		titulo.setTypeface(font);
		titulo.setText(Valores.context.getString(R.string.atencion));

		TextView contenido = miDialogo.findViewById(R.id.contenido);
		contenido.setTypeface(font);
		contenido.setText(Valores.context.getString(R.string.txt_info_pre_insuf1) + Valores.precision + Valores.context.getString(R.string.txt_info_pre_insuf2));

		Button aceptar = miDialogo.findViewById(R.id.aceptar);
		aceptar.setTypeface(font);
		aceptar.setText(Valores.context.getString(R.string.b_enviar));
		Button cancelar = miDialogo.findViewById(R.id.cancelar);
		cancelar.setTypeface(font);
		cancelar.setText(Valores.context.getString(R.string.b_esperar));

		aceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miDialogo.dismiss();
				envia_prec_ins(emp_id,tlf);
				if(!tlf.trim().equals("")){
					llama(tlf,dir);
				}
			}
		});

		cancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Waiting stops the repeating toast. No send is queued.
				continua = false;
				miDialogo.dismiss();
			}
		});

		miDialogo.show();
	}

	/**
	 * Any earlier waiting dialog is dismissed first, so only one is on screen.
	 */
	private void envia_prec_ins(String bot_emp,final String bot_llama) {
		if(customAlert != null) {
			customAlert.dismiss();
			customAlert = null;
		}

		customAlert = new CustomAlert(Principal.this, Valores.context.getString(R.string.enviando_datos));
		customAlert.show();

		final String empresa_id_serv = bot_emp;

		new Handler().postDelayed(new Runnable() {
			public void run() {
				//Se envia al servedor los datos necesarios
				envia(empresa_id_serv, bot_llama);
			}
		}, Valores.retraso_recarga);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		pararGPS();
	}

	/**
	 * The services stop when the screen leaves the foreground, unless the coordinates toast runs.
	 * onResume starts them again.
	 */
	@Override
	protected void onPause(){
    	//Pára el GPS, Borra la notificacion y des-registra los BroadcastReceiver
		super.onPause();
		// While the coordinates toast runs (a call just started), the services, receivers and
		// notification stay on, so the position keeps showing over the dialer.
		if(!continua){
			pararGPS();
		}
    }

	/**
	 * Each step is guarded separately, so one failure does not stop the rest. It can run twice,
	 * from onPause and onDestroy. The second run finds no service and unregistered receivers, and
	 * the caught exceptions cover that.
	 */
	private void pararGPS() {
		Log.e("Principal", "1814 Parando GPS");
		try {
			//Cancela la notificación de coordenadas GPS(por las dudas)
			NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(Valores.NOTIF_COORDENADAS_GPS);
		}catch(Exception e){
			Log.e("Principal", "1820 e:" + e);
		}
		try{
			//Para el servicioGps que recoge la posición del GPS
			if(servicioGpsFuncionando()) {
				stopService(new Intent(getBaseContext(), ServicioGps.class));
			}
    	}catch(Exception e){
			Log.e("Principal", "1828 e:" + e);
	    }

		try{
			//Para el servicioPGps
			if(servicioPGpsFuncionando()) {
				stopService(new Intent(getBaseContext(), ServicioPGps.class));
			}
		}catch(Exception e){
			Log.e("Principal", "1836 e:" + e);
		}
    	//Si el Receiver ya no estaba registrado, se ignora la IllegalArgumentException
    	try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, which happens if the permission check skipped registration.
			unregisterReceiver(activityReceiver);
		} catch (IllegalArgumentException e) {
			Log.e("Principal", "1842 e:" + e);
		}
		try {
			if(activityReceiver1 != null) {
				unregisterReceiver(activityReceiver1);
			}
		} catch (IllegalArgumentException e) {
			Log.e("Principal", "1849 e:" + e);
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back, for example after a call, stops any repeating toast. On first start this
		// runs before the delayed activarGPS in onCreate, which then finds the services already
		// running.
		continua = false;
		activarGPS();
	}

}
