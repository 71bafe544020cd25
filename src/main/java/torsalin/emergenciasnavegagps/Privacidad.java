/*
 * Shows the privacy policy page in a full-screen WebView with zoom controls. Cookies are cleared
 * when the screen opens and again on either way out: the on-screen back button goes to Ajustes,
 * and the system back button goes to Principal.
 */
package torsalin.emergenciasnavegagps;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class Privacidad extends Activity {

    private long tiempoPulsado=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Cookies are removed before the page loads, so it opens without stored cookies;
        // CookieSyncManager.createInstance is called first, as older WebView versions require
        // before CookieManager is used.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        setContentView(R.layout.activity_privacidad_movil);

        WebView myWebView = findViewById(R.id.webprivacidad);
        myWebView.loadUrl("https://servidor-emergencias.example/condiciones_politica/politica_privacidad_app_publica.html");

        // Passing false clears only the in-memory cache and keeps the disk cache files.
        myWebView.clearCache(false);
        myWebView.clearHistory();
        myWebView.getSettings().setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        myWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        myWebView.getSettings().setLoadsImagesAutomatically(true);
        // A text zoom of 100 shows the page text at its own size, whatever the system font scale.
        myWebView.getSettings().setTextZoom(100);
    }

    public void onPulsado(View v) {
        //Evita pulsaciones repetidas en menos de 800 ms
        if (SystemClock.elapsedRealtime() - tiempoPulsado > Valores.TIEMPO_PULSACION) {
            tiempoPulsado = SystemClock.elapsedRealtime();
            // Only b_anterior_alertas is handled; a tap on any other view still counts as accepted
            // and resets the timer without doing anything.
            switch (v.getId()) {
                case R.id.b_anterior_alertas: {
                    CookieSyncManager.createInstance(this);
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    Intent ajustesActivity = new Intent(Privacidad.this, Ajustes.class);
                    startActivity(ajustesActivity);
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        Intent principalActivity = new Intent(Privacidad.this, Principal.class);
        startActivity(principalActivity);
        finish();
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

}
