/*
 * Runs as a service that listens to both the GPS and the network location providers and keeps the
 * latest acceptable fix from each in static Valores fields. Each fix more accurate than
 * Valores.prec_localiza_min is stored and passed to guardaMejor. guardaMejor picks the newer of
 * the two, formats it as text and broadcasts "LOCALIZADO" or "COORDENADAS" messages. It also
 * refreshes the coordinate views of Valores.layout when that layout exists. The listeners are kept
 * in Valores and removed in onDestroy through the stored managers.
 */
package torsalin.emergenciasnavegagps;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

public class ServicioGps extends Service {
    Location networkLocation = null;
    /**
     * Kept so onDestroy can unregister the listeners from the same managers they were registered
     * with.
     */
    LocationManager locMan =null;
    LocationManager locMan1 =null;
    /**
     * Passed as the minimum time between updates; together with the 1 m distance, it makes updates
     * arrive about as often as the providers produce them.
     */
    private static final long tiempo_gps = 10;//Refresco de gps en milisegundos.
    private static final float distancia_gps = 1;//Mininma distancia medida en metros para detectar el movimiento

    public ServicioGps() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later, the service runs in the foreground with a notification; on older
        // versions it starts without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(Valores.NOTIF_GPS_BACKGROUND, getGpsNotification());
        }
        obtienePosicion();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds a low-importance channel under Valores.CHANNEL_LOCALIZADOR_GPS and a notification
     * whose big-text style shows the whole multi-line message.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private Notification getGpsNotification() {

        NotificationChannel channel = new NotificationChannel(Valores.CHANNEL_LOCALIZADOR_GPS,
                Valores.NOMBRE_LOCALIZADOR_GPS,
                NotificationManager.IMPORTANCE_LOW);

        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        final NotificationCompat.Builder notBuilder =
                new NotificationCompat.Builder(getApplicationContext(), Valores.CHANNEL_LOCALIZADOR_GPS);

        String contentText = "Localizando dispositivo activa.\nPulse 'Salir' en la aplicación para detener localización";
        return notBuilder.setAutoCancel(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Sosfy Help")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentText(contentText).build();
    }

    @Override
    public void onDestroy() {
        //Para cuando se destruye el servicio se detiene el GPS
        if ((locMan != null) && (Valores.locationListener0 != null)) {
            locMan.removeUpdates(Valores.locationListener0);
        }
        if ((locMan1 != null) && (Valores.locationListener1 != null)) {
            locMan1.removeUpdates(Valores.locationListener1);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int idArranque) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again and registers the listeners anew.
        return START_STICKY;
    }

    private void obtienePosicion() {
        // Disabled providers are reported before the listeners are registered.
        mostrarAvisoGpsDeshabilitado(); // Aviso si el gps está deshabilitado
        final LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        guardaPosicion(null);
        final LocationManager locationManagerw = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        guardaPosicion(null);
        // Referencias usadas en onDestroy para detener las actualizaciones
        locMan = locationManager;
        locMan1 = locationManagerw;
        try{
                Valores.locationListener0=new LocationListener() {
                    public void onLocationChanged(Location location) {
                        guardaPosicion(location);
                    }
                    public void onProviderDisabled(String provider) {}
                    public void onProviderEnabled(String provider) {}
                    public void onStatusChanged(String provider, int status, Bundle arg2) {}
                };
            // If neither fine nor coarse location is granted, obtienePosicion returns here, so
            // neither the GPS nor the network listener is registered.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, tiempo_gps, distancia_gps, Valores.locationListener0);
        }catch(IllegalArgumentException e){
            try{
                    Valores.locationListener0=new LocationListener() {
                        public void onLocationChanged(Location location) {
                            guardaPosicion(location);
                        }
                        public void onProviderDisabled(String provider) {}
                        public void onProviderEnabled(String provider) {}
                        public void onStatusChanged(String provider, int status, Bundle arg2) {}
                    };
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, tiempo_gps, distancia_gps, Valores.locationListener0);
            }catch(IllegalArgumentException ex){}
        }
        try{
                Valores.locationListener1=new LocationListener() {
                    public void onLocationChanged(Location location) {
                        guardaPosicionw(location);
                    }
                    public void onProviderDisabled(String provider) {}
                    public void onProviderEnabled(String provider) {}
                    public void onStatusChanged(String provider, int status, Bundle arg2) {}
                };
            locationManagerw.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, tiempo_gps, distancia_gps, Valores.locationListener1);
        }catch(IllegalArgumentException e){
                try{
                        Valores.locationListener1 = new LocationListener() {
                            public void onLocationChanged(Location location) {
                                guardaPosicionw(location);
                            }
                            public void onProviderDisabled(String provider) {}
                            public void onProviderEnabled(String provider) {}
                            public void onStatusChanged(String provider, int status, Bundle arg2) {}
                        };
                    locationManagerw.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, tiempo_gps, distancia_gps, Valores.locationListener1);
                }catch(IllegalArgumentException ex){}
        }
    }

    /**
     * Broadcasts "AMBOS" when both providers are off, "GPS" or "NETWORK" when only that one is
     * off, and nothing when both are on.
     */
    private void mostrarAvisoGpsDeshabilitado() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gpsActivado = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean provNetActivado = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsActivado && !provNetActivado) {
            sendBroadcast("msj", "AMBOS");
        } else if (!gpsActivado) {
            sendBroadcast("msj", "GPS");
        } else if (!provNetActivado) {
            sendBroadcast("msj", "NETWORK");
        }
    }

    /**
     * Rejects null fixes and fixes whose accuracy radius in metres is not below prec_localiza_min.
     * An accepted fix overwrites the GPS fields and its time, then the best fix is recomputed.
     */
    private void guardaPosicion(Location loc){
        if ((loc != null) && (loc.getAccuracy() < Valores.prec_localiza_min)){
            Valores.latitudD = loc.getLatitude();
            Valores.longitudD = loc.getLongitude();
            Valores.precisionD = loc.getAccuracy();

            Valores.latitud = String.valueOf(loc.getLatitude());
            Valores.longitud = String.valueOf(loc.getLongitude());
            Valores.precision = String.valueOf(loc.getAccuracy());
            Valores.fecha = loc.getTime();
            guardaMejor();
        }
    }

    /**
     * Same filter as guardaPosicion, but it writes the separate network ("w") fields, so each
     * provider's last fix is kept until guardaMejor compares them.
     */
    private void guardaPosicionw(Location loc){
        if ((loc != null) && (loc.getAccuracy() < Valores.prec_localiza_min)) {

            Valores.latitudwD = loc.getLatitude();
            Valores.longitudwD = loc.getLongitude();
            Valores.precisionwD = loc.getAccuracy();

            Valores.latitudw = String.valueOf(loc.getLatitude());
            Valores.longitudw = String.valueOf(loc.getLongitude());
            Valores.precisionw = String.valueOf(loc.getAccuracy());
            Valores.fechaw = loc.getTime();
            guardaMejor();
        }
    }

    /**
     * The network fix wins when its time is later, or when there is no GPS time yet but there is a
     * network one. For example, fecha 1000 and fechaw 1500 copy the network values into the main
     * fields.
     */
    private void guardaMejor(){
        if ((Valores.fecha < Valores.fechaw) || ((Valores.fecha <= 0) && (Valores.fechaw > 0))){
            Valores.latitud = Valores.latitudw;
            Valores.longitud = Valores.longitudw;
            Valores.precision = Valores.precisionw;
            Valores.fecha = Valores.fechaw;

            Valores.latitudD = Valores.latitudwD;
            Valores.longitudD = Valores.longitudwD;
            Valores.precisionD = Valores.precisionwD;
        }

        // String.format uses the default locale, so the decimal separator can be a comma.
        // Precision is rounded to whole metres, e.g. 12.4 becomes "12".
        Valores.latitud_txt = String.format("%.6f",Valores.latitudD);
        Valores.longitud_txt = String.format("%.6f",Valores.longitudD);
        Valores.precision_txt = String.format("%.0f",Valores.precisionD);

        // LOCALIZADO is sent on every accepted fix better than prec_localiza_min, not only on the
        // first.
        if (Valores.precisionD < Valores.prec_localiza_min){
            sendBroadcast("msj","LOCALIZADO");
        }
        // Whether or not es112 is set, a fix more accurate than precision_antD lowers that value
        // and broadcasts "COORDENADAS", then fills the three overlay text views. For example, with
        // precision_antD at 50 a 20 m fix is reported and 20 becomes the new bar, so a later 30 m
        // fix is not.
        if((Valores.es112) && (Valores.precisionD < Valores.precision_antD)){
            sendBroadcast("msj","COORDENADAS");
            Valores.precision_antD = Valores.precisionD;
            if (Valores.layout != null) {
                TextView coord1 = Valores.layout.findViewById(R.id.toast_lat);
                TextView coord2 = Valores.layout.findViewById(R.id.toast_lng);
                TextView coord3 = Valores.layout.findViewById(R.id.toast_pre);
                coord1.setText(Valores.latitud_txt);
                coord2.setText(Valores.longitud_txt);
                coord3.setText(Valores.precision_txt+" m.");

            }
        }else if(Valores.precisionD < Valores.precision_antD){
            Valores.precision_antD = Valores.precisionD;
            sendBroadcast("msj","COORDENADAS");
            if (Valores.layout != null) {
                TextView coord1 = Valores.layout.findViewById(R.id.toast_lat);
                TextView coord2 = Valores.layout.findViewById(R.id.toast_lng);
                TextView coord3 = Valores.layout.findViewById(R.id.toast_pre);
                coord1.setText(Valores.latitud_txt);
                coord2.setText(Valores.longitud_txt);
                coord3.setText(Valores.precision_txt+" m.");

            }
        }
    }

    /**
     * The action is set only for key "msj"; for other keys the intent goes out with no action. The
     * value travels as an extra under the key.
     */
    private void sendBroadcast(String key, String value) {
        Intent intent = new Intent();
        if (key.trim().equals("msj")) {
            intent.setAction(Valores.ACTION_STRING_ACTIVITY);
        }
        intent.putExtra(key, value);
        sendBroadcast(intent);
    }
}
