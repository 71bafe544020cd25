/*
 * Launch screen: it loads the stored imei into Valores, then shows an information dialog that
 * cannot be cancelled. Its positive button waits 200 ms and then starts Presentacion. It then
 * finishes this activity along with those below it in the task that share its affinity.
 */
package torsalin.emergenciasnavegagps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Window;

public class MainActivityInicial extends Activity {

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is kept so the delayed runnable can start Presentacion.
        context = getApplicationContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        SharedPreferences settingsEm = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
        // A missing key leaves Valores.imei as the empty string.
        Valores.imei = settingsEm.getString("imei", "");
        setContentView(R.layout.activity_main);
        muestraAlert();
    }

    private void closeNow() {
        this.finishAffinity();
    }

    private void iniciaApp() {
        // A Handler created here posts to the main thread's looper, so the runnable runs on the UI
        // thread after the 200 ms delay.
        new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
                // Este metodo sera executado sempre que o timer acabar.
                // E inicia a activity principal
                Intent i = new Intent(MainActivityInicial.this, Presentacion.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application
                // context rather than an activity; CLEAR_TOP with SINGLE_TOP reuses a Presentacion
                // already in the task instead of stacking another.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(i);

                // Fecha esta activity
                closeNow();
            }
        }, 200);
    }

    private void muestraAlert() {
        // Back and outside taps cannot dismiss the dialog; its message is the texto_info_inicial
        // string parsed as HTML.
        new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
        .setTitle(getResources().getString(R.string.title_activity_info_inicial))
        .setMessage(Html.fromHtml(getResources().getString(R.string.texto_info_inicial)))
        .setCancelable(false)
        .setPositiveButton(getResources().getString(R.string.boton_si_inicial), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                iniciaApp();
            }
        })
        .create().show();
    }

}
