/*
 * Runs a started service that collects fused location fixes from Google Play services and keeps
 * the most accurate one in the static fields of Valores. onCreate checks location permission, goes
 * foreground on Android 8 and later, and builds the request and a GoogleApiClient. onStartCommand
 * connects that client and creates the FusedLocationProviderClient and its callback, and
 * onConnected then starts updates. Each delivered fix passes through onLocationChanged into
 * guardaMejor, which broadcasts LOCALIZADO and COORDENADAS messages and can write into a shared
 * view held in Valores. onDestroy removes the updates and disconnects.
 */
package torsalin.emergenciasnavegagps;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class ServicioPGps extends Service implements
		LocationListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener		{
	
	/**
	 * Created lazily in onStartCommand. onConnected and onDestroy both read it, and onDestroy sets
	 * it back to null after removing updates.
	 */
	private FusedLocationProviderClient mLocationClient;

	private boolean mInProgress;
	
  	/**
  	 * Handed to binding clients by onBind; see LocalBinder.
  	 */
  	IBinder mBinder = new LocalBinder();
  	/**
  	 * Result of the Play services check made once in onCreate; onDestroy removes location updates
  	 * only when it is true.
  	 */
  	private Boolean servicesAvailable = false;
  	/**
  	 * Stays null when permission is missing or Play services are unavailable, which makes
  	 * onStartCommand and onDestroy skip all connection work.
  	 */
  	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;


	/**
	 * Receives batches of fixes from mLocationClient and forwards each one to onLocationChanged.
	 * The same instance must be passed to removeLocationUpdates for updates to stop.
	 */
	private LocationCallback mLocationCallback;

	@Override
  	public void onCreate() {
  		super.onCreate();

  		// When neither fine nor coarse location permission is granted, the method returns before
  		// building anything, so mGoogleApiClient stays null and the service never requests
  		// locations.
  		if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// On Android 8 and later the service is put in the foreground with a persistent
		// notification so it can keep receiving locations while in the background.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			startForeground(Valores.NOTIF_GPS_BACKGROUND, getLocationNotification());

		mInProgress = false;
  		// Create the LocationRequest object
  		mLocationRequest = LocationRequest.create();
  		// High accuracy with a 2000 ms interval and a 1000 ms fastest interval asks for about one
  		// fix every two seconds, accepting one per second when available. A smallest displacement
  		// of 0 delivers fixes even when the device has not moved.
  		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
  		mLocationRequest.setInterval(2000);
  		mLocationRequest.setFastestInterval(1000);
		mLocationRequest.setSmallestDisplacement(0f);
		servicesAvailable = servicesConnected();
  		if (servicesAvailable) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}else {
			mGoogleApiClient = null;
		}

  	} 
	/**
	 * Builds the foreground notification. Creating a channel whose id already exists does not add
	 * a second one, so calling this on every onCreate keeps a single channel.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private Notification getLocationNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(Valores.NOTIFICATION_CHANNEL_ID_LOC_BACKGROUND,
					Valores.NOTIFICATION_CHANNEL_NAME_LOC_BACKGROUND,
					NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(Valores.NOTIFICATION_CHANNEL_DESC_TRACKS_BACKGROUND);
			channel.enableLights(false);
			channel.enableVibration(false);
			mNotificationManager.createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Valores.NOTIFICATION_CHANNEL_ID_LOC_BACKGROUND);
		builder.setAutoCancel(true).setSound(null, AudioManager.STREAM_VOICE_CALL)
				.setDefaults(Notification.DEFAULT_ALL)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.notification_icon)
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setContentTitle(Valores.NOTIFICATION_TITLE_BACKGROUND)
				.setStyle(new NotificationCompat.BigTextStyle().bigText("Localizando dispositivo activa.\nPulse 'Salir' en la aplicación para detener localización"))
				.setContentText("Localizando dispositivo activa.\nPulse 'Salir' en la aplicación para detener localización");
		return builder.build();
	}
  	/**
  	 * Returns true only when Play services report SUCCESS; any other result code leaves the
  	 * service without a GoogleApiClient.
  	 */
  	private boolean servicesConnected() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			apiAvailability.isUserResolvableError(resultCode);
			// Google Play services was not available for some reason
			return false;
		}
		return true;
	}
  
  	@Override
  	public int onStartCommand(Intent intent, int flags, int startId) {
  		super.onStartCommand(intent, flags, startId);
  		// connect() is asynchronous. onConnected arrives later and calls mLocationClient, which is
  		// why setUpLocationClientIfNeeded must have created it by then.
  		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
			setUpLocationClientIfNeeded();
		}
  		// START_STICKY asks the system to recreate the service after it is killed, which runs this
  		// method again and reconnects.
  		return START_STICKY;
  	}
  	// Crea el cliente de localización y el callback que recibe las posiciones
	private void setUpLocationClientIfNeeded()
	{
		// The null check keeps repeated start commands from replacing the client and callback.
		// Otherwise updates would stay registered on an old callback that onDestroy could no
		// longer remove.
		if(mLocationClient == null)
		{
			mLocationClient = new FusedLocationProviderClient(this);
			mLocationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					if (locationResult == null) {
						return;
					}
					// A result can carry several fixes; each goes through guardaMejor in delivery
					// order.
					for (Location location : locationResult.getLocations()) {
						onLocationChanged(location);
					}
				}
			};
		}
	}
	/**
	 * Also the LocationListener method. Here it is reached from mLocationCallback, and null fixes
	 * are dropped before guardaMejor.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if(location != null)
			guardaMejor(location);
  	}

		@Override
		public IBinder onBind(Intent arg0) {
				return mBinder;
		}

		/**
		 * Removes updates with the same callback that requested them, then nulls the client so a
		 * repeated destroy skips the removal. Exceptions from removal or from disconnect are
		 * caught separately, so one failing step does not stop the other.
		 */
		@Override
		public void onDestroy(){
			super.onDestroy();
			mInProgress = false;
			if (servicesAvailable && mLocationClient != null) {
				try {
					mLocationClient.removeLocationUpdates(mLocationCallback);
					mLocationClient = null;
				}catch (Exception e){
					
				}
				
			}
			if(mGoogleApiClient != null){
				try {
					mGoogleApiClient.disconnect();
				}catch (Exception e){

				}
			}
		}
	/**
	 * Runs once the connection succeeds. Permission is checked again because it can be revoked
	 * after onCreate; only then are updates requested with mLocationRequest and mLocationCallback.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
			return;
		}
		mLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,null);
	}

	/**
	 * Failure and suspension only clear mInProgress; no retry or new request is made here.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		mInProgress = false;

	}

	@Override
	public void onConnectionSuspended(int arg0) {
		mInProgress = false;

	}
	/**
	 * Gives a component bound in the same process a direct reference to this service.
	 */
	public class LocalBinder extends Binder {
		public ServicioPGps getServerInstance() {
			return ServicioPGps.this;
		}
	}
	
	
	/**
	 * Example, starting from precision_antD 10000: a 35 m fix is stored and broadcast as
	 * COORDENADAS. A later 50 m fix is neither stored nor broadcast, and a 20 m fix then replaces
	 * the 35 m one. LOCALIZADO is sent for every fix under prec_localiza_min, whether it improves
	 * anything or not.
	 */
	private void guardaMejor(Location location){
		
		if(location != null && location.getAccuracy() < Valores.prec_localiza_min)
			sendBroadcast("msj", "LOCALIZADO");

		// Empty coordinate strings mark that nothing has been stored yet, so the first fix is kept
		// whatever its accuracy; after that, a fix must beat precision_antD. Example: a first fix
		// of 15000 m is stored, but 15000 is not below 10000, so no COORDENADAS is sent.
		if(location != null && (Valores.latitud.trim().equals("") || Valores.longitud.trim().equals("") || Valores.precision.trim().equals("") || location.getAccuracy() < Valores.precision_antD))
		{					
		    Valores.latitud = String.valueOf(location.getLatitude());
		    Valores.longitud = String.valueOf(location.getLongitude());
		    Valores.precision = String.valueOf(location.getAccuracy());
		    Valores.fecha = location.getTime();
		    Valores.latitudD = location.getLatitude();
		    Valores.longitudD = location.getLongitude();
		    Valores.precisionD = location.getAccuracy();
		    // Coordinates are rounded to six decimals and accuracy to whole metres, so 12.7 m
		    // becomes 13. String.format uses the default locale, so the decimal separator can be a
		    // comma.
		    Valores.latitud_txt = String.format("%.6f", Valores.latitudD);
		    Valores.longitud_txt = String.format("%.6f", Valores.longitudD);
		    Valores.precision_txt = String.format("%.0f", Valores.precisionD);
		}
		

		// Both branches make the same updates, so es112 does not change the result. precision_antD
		// is lowered to the stored accuracy, which then becomes the bar the next fix must beat.
		if(Valores.es112 && Valores.precisionD < Valores.precision_antD){
			Valores.precision_antD = Valores.precisionD;
			sendBroadcast("msj", "COORDENADAS");
		    // The shared view is written only when Valores.layout holds one; its three text views
		    // receive the formatted strings built above.
		    if(Valores.layout !=  null){
			    TextView tvToastLat = Valores.layout.findViewById(R.id.toast_lat);
				TextView tvToastLng = Valores.layout.findViewById(R.id.toast_lng);
				TextView tvToastPrec = Valores.layout.findViewById(R.id.toast_pre);
			    tvToastLat.setText(Valores.latitud_txt);
				tvToastLng.setText(Valores.longitud_txt);
				tvToastPrec.setText(Valores.precision_txt+" m.");
		    }
		}
		else if(Valores.precisionD < Valores.precision_antD){
			Valores.precision_antD = Valores.precisionD;
			sendBroadcast("msj", "COORDENADAS");
			if(Valores.layout !=  null){
				TextView tvToastLat = Valores.layout.findViewById(R.id.toast_lat);
				TextView tvToastLng = Valores.layout.findViewById(R.id.toast_lng);
				TextView tvToastPrec = Valores.layout.findViewById(R.id.toast_pre);
				tvToastLat.setText(Valores.latitud_txt);
				tvToastLng.setText(Valores.longitud_txt);
				tvToastPrec.setText(Valores.precision_txt+" m.");
			}
		}
		 					    

	}

	// Sending Messages to Activity.
	private void sendBroadcast(String key, String value) {

		Intent intent = new Intent();
		// Only the key msj gets the ACTION_STRING_ACTIVITY action that a receiver can match. Every
		// call in this class passes msj, with the value as the message.
		if(key.trim().equals("msj") )
			intent.setAction(Valores.ACTION_STRING_ACTIVITY);
		intent.putExtra(key, value);
		sendBroadcast(intent);
	}
}
