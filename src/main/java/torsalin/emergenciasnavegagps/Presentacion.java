package torsalin.emergenciasnavegagps;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Start screen. Sets the values every screen reads, asks for the location and call permissions,
 * then opens Condiciones while the setup is not finished, or Principal.
 */
public class Presentacion extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Valores.context = getApplicationContext();
        Valores.Vers = BuildConfig.VERSION_NAME;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE}, 1);
        } else {
            continua();
        }
    }

    // Whatever the user answered, the app goes on: without permissions it still offers the calls.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        continua();
    }

    private void continua() {
        SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
        Valores.iniciando_conf = settings.getBoolean("iniciando_conf", true);
        // The stored setup that Asistencias asks the server with and Principal names.
        Valores.ant_municipio_id = settings.getInt("ant_municipio_id", 0);
        Valores.prov_seleccionado = settings.getInt("ant_provincia_idP", -1);
        Valores.ant_provincia = settings.getString("ant_provincia", "");
        startActivity(new Intent(this, Valores.iniciando_conf ? Condiciones.class : Principal.class));
        finish();
    }
}
