/*
 * Shows the terms of use from a remote page in a WebView and acts on the user's choice. When
 * reached from Ajustes (Valores.de_opciones true), it offers only a return button. Otherwise it
 * offers accept and decline: accept moves on to Provincias, while decline clears the stored
 * municipality, stops both GPS services if they are running and kills the process. Opening the
 * screen also stores iniciando_conf as false. Links to html pages go to an outside viewer, and
 * presses closer together than Valores.retrasoBotones are ignored.
 */
package torsalin.emergenciasnavegagps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

public class Condiciones extends Activity {
	
	 @SuppressLint("SetJavaScriptEnabled")
	 @SuppressWarnings("deprecation")
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        super.onCreate(savedInstanceState);
	        SharedPreferences settingsEm = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
	       	SharedPreferences.Editor editor = settingsEm.edit();
	        // The static flag and its stored copy are updated together; commit writes
	        // synchronously, so the value is saved before the page loads.
	        Valores.iniciando_conf = false;
	       	editor.putBoolean("iniciando_conf", Valores.iniciando_conf);
	       	editor.commit();
	        setContentView(R.layout.activity_condiciones_movil);
	        Button boton1 = findViewById(R.id.buttonNoAcepto);
	        Button boton2 = findViewById(R.id.buttonAcepto);
	        Button boton3 = findViewById(R.id.buttonVolver);
	        Typeface tfToolbar = Typeface.createFromAsset(getAssets(), Valores.FUENTE);
	        boton1.setTypeface(tfToolbar);
	        boton2.setTypeface(tfToolbar);
	        boton3.setTypeface(tfToolbar);
	        // Exactly one button set is visible: the single return button from settings, or the
	        // accept/decline pair otherwise.
	        if (Valores.de_opciones) {
	        	boton1.setVisibility(View.GONE);
	        	boton2.setVisibility(View.GONE);
	        	boton3.setVisibility(View.VISIBLE);
	        }
	        else {
	        	boton1.setVisibility(View.VISIBLE);
	        	boton2.setVisibility(View.VISIBLE);
	        	boton3.setVisibility(View.GONE);
	        }
	        
	        // Cookies are cleared here and the cache below, with LOAD_NO_CACHE, so each visit
	        // fetches the page fresh with no earlier session state.
	        CookieSyncManager.createInstance(this);
	        CookieManager cookieManager = CookieManager.getInstance();
	    	cookieManager.removeAllCookie();
	    	
		 WebView webView = findViewById(R.id.webcondiciones);
		 WebSettings webSettings = webView.getSettings();
	     webSettings.setJavaScriptEnabled(true);
	     webSettings.setAllowFileAccess(true);
	     webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	     // From Lollipop on, mixed-content mode is set explicitly and the view uses a hardware
	     // layer; older versions get a software layer instead.
	     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
	         webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	     } 
	     else {
	         webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	     }
	     // Pages loaded in this WebView are requested with the user agent from Valores.user_agent.
	     webView.getSettings().setUserAgentString(Valores.user_agent);
	     
	        webView.setWebViewClient(new Callback()); // A continuación, se puede anular shouldOverrideUrlLoading ()

	        webView.clearCache(true);
	        
	        webView.loadUrl("https://terms-host.example/condiciones_politica/condiciones_uso_app_publica.html");
	 }
	 
	 public class Callback extends WebViewClient {

		      @Override
		      public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    // contains("html") matches anywhere in the URL. For example, ".../terminos.pdf"
			    // returns false and loads inside the WebView, while ".../privacidad.html" opens in
			    // an outside app and the WebView stays put.
			    if (url != null && !url.contains("html")) {
		        	return  false;
		        }
		        // Las páginas html se abren fuera de la aplicación
		        view.getContext().startActivity(
		              new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		        return true;
		      }
		      
		      @Override
		      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		          // Any load error shows a short toast; the page is not retried.
		          Toast.makeText(getApplicationContext(), "Error al iniciar la APP!",    Toast.LENGTH_SHORT).show();
		      }
		}
	 
	 @Override
	    protected void onPause() {
	    	super.onPause();
	    }
	   
	    @Override
	    protected void onResume() {
	    	super.onResume();
	    }
	    
	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	    }
	    
	    /**
	     * elapsedRealtime in milliseconds of the last accepted press; zero lets the first press
	     * through once uptime exceeds the delay.
	     */
	    private long tiempoPulsado = 0;
		
		public void onPulsado(View view) {
			// With a delay of 1000 ms, a press at 5000 is accepted and one at 5400 is dropped,
			// since 400 < 1000; the timestamp only updates on accepted presses.
			if(SystemClock.elapsedRealtime() - tiempoPulsado < Valores.retrasoBotones)
	            return;
			tiempoPulsado = SystemClock.elapsedRealtime();
			switch(view.getId()){
			    case R.id.buttonAcepto:
	        		Intent intent = new Intent(this,Provincias.class);
	        		// From settings, accept resets the flag and returns to Ajustes instead of
	        		// moving on to Provincias.
	        		if (Valores.de_opciones) {
	        			Valores.de_opciones = false;
	        			intent = new Intent(this,Ajustes.class);
	        		}
	        		startActivity(intent);
	          	    finish();
		        	break;
		        case R.id.buttonNoAcepto:
		        	if (Valores.de_opciones) {
		        		Valores.de_opciones = false;
		        		Intent intent2 = new Intent(this,Ajustes.class);
		        		startActivity(intent2);
		          	    finish();
		        	}
		        	else {
		        		// The empty municipality is committed synchronously before the process is
		        		// killed, so the change is already saved.
		        		Valores.municipio = "";
		        	    SharedPreferences settingsEm = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
		            	SharedPreferences.Editor editor = settingsEm.edit();
		            	editor.putString("municipio", Valores.municipio);
		            	editor.commit();
                     // Each service is stopped only if it shows up among the running services.
                     if (servicioGpsFuncionando())
                        stopService(new Intent(getBaseContext(), ServicioGps.class));
                    if (servicioPGpsFuncionando())
                        stopService(new Intent(getBaseContext(), ServicioPGps.class));
		          	    finish();
		          	    // finish() alone would leave the process alive; killing it ends the app,
		          	    // including the static state in Valores.
		          	    android.os.Process.killProcess(android.os.Process.myPid());
		        	}
		        	break;
		        case R.id.buttonVolver:
		        	Valores.de_opciones = false;
	        		Intent intent3 = new Intent(this,Ajustes.class);
	        		startActivity(intent3);
	          	    finish();
		        	break;
			}
		}

    /**
     * Matches by the fully qualified class name in Valores.packServicio.
     */
    private boolean servicioGpsFuncionando() {
        // Scans every running service, because Integer.MAX_VALUE is passed as the limit, and stops
        // at the first class-name match.
        boolean encontrado = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices( Integer.MAX_VALUE)) {
            if (Valores.packServicio.equals(service.service.getClassName())) {
                encontrado = true;
                break;
            }
        }
        return encontrado;
    }

    /**
     * Same scan as servicioGpsFuncionando, but matched against Valores.packServicioP.
     */
    private boolean servicioPGpsFuncionando() {
        boolean encontrado = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices( Integer.MAX_VALUE)) {
            if (Valores.packServicioP.equals(service.service.getClassName())) {
                encontrado = true;
                break;
            }
        }
        return encontrado;
    }
}
