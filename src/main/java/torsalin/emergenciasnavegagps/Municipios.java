/*
 * Asks a server for the municipalities of the province in Valores.prov_seleccionado, shows them as
 * a radio list, and on "next" asks for the chosen municipality's or provincial entry's button
 * configuration. onCreate shows a progress dialog and posts pide_municipios; each request waits
 * for its result and passes it to procesa_resultado. That method either builds the list through
 * crea_vista_conf or parses a configuration into the static Valores arrays, saves it to
 * SharedPreferences and moves on to Principal. customAlert and origen are shared between the
 * request, list and dismissal paths.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

public class Municipios extends Activity{
    /**
     * elapsedRealtime of the last accepted press of either navigation button; presses within
     * Valores.retrasoBotones of it are ignored.
     */
    private long tiempoPulsado= 0;
  	/**
  	 * Progress dialog shown while a request is pending; it is set back to null once dismissed, so
  	 * later cleanup paths skip it.
  	 */
  	CustomAlert customAlert=null;
    /**
     * View id of the radio button that currently carries the grey highlight; marca_seleccion uses
     * it to clear that highlight.
     */
    int origen=0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_municipios);
    	customAlert= new CustomAlert(Municipios.this,Valores.context.getString(R.string.txt_sol_dat_serv));
    	customAlert.show();
    	// The delayed post hands control back to the looper, so the dialog can be drawn before the
    	// request, which waits for its result on this thread, starts.
    	Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable(){
	   		@Override
        	public void run(){	
    			pide_municipios(Valores.prov_seleccionado);
    		}
      	}, Valores.retraso_recarga);
    	
    }
	/**
	 * Sends Version+"Municipios:"+pro_id and waits for the reply. An "ERROR:" reply, an
	 * interruption or a failed task clears Valores.localizado and returns to Principal. Any other
	 * reply goes to procesa_resultado. With no wifi or mobile network it shows an alert whose OK
	 * opens Ajustes.
	 */
	private void pide_municipios(int pro_id) {
		if (hayDatos()){ 
	        try{
	        	// The array carries the endpoint and the request payload, each preceded by its
	        	// label.
	        	String[] valores = {"url","https://app-config.example/admin/getAndroidConfApp.php",
		        		"peticion_municipios",Valores.Version+"Municipios:"+pro_id};
	        	envioHTTPS post = new envioHTTPS();
	        	// get() blocks until the task completes; trim strips surrounding whitespace so the
	        	// "ERROR:" prefix test sees the first real character.
	        	String result = post.new SendPostRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,valores).get().trim();
	        	// The dialog is closed before parsing, so the list built by procesa_resultado is
	        	// not covered by it.
	        	if (customAlert!=null){
	        		customAlert.dismiss();
	    	 		customAlert=null;
	        	}
	        	if (result.startsWith("ERROR:")){
	        		Valores.localizado=false;
	        		finaliza(true);
	        	}else{
	        		procesa_resultado(result);
	        	}
	        }catch (InterruptedException e){
	        	if (customAlert!=null){
	        		customAlert.dismiss();
	    	 		customAlert=null;
	        	}
	        	Valores.localizado=false;
        		finaliza(true);
	        }catch (ExecutionException ee){
	        	if (customAlert!=null){
	        		customAlert.dismiss();
	    	 		customAlert=null;
	        	}
	        	Valores.localizado=false;
        		finaliza(true);
	        }
	    }else{
	    	if (customAlert!=null){
        		customAlert.dismiss();
    	 		customAlert=null;
        	}
	    	showAlert(Valores.context.getString(R.string.txt_no_conectividad),true,false);
	    }
	}
	
	/**
	 * Handles two reply shapes split on '|'. A "MUNICIPIOS:" reply has the count in field 1, then
	 * "name#%#id" entries; for example "MUNICIPIOS:|2|Alba#%#15|Bera#%#16" yields names [Alba,
	 * Bera] and ids [15, 16]. A "MUNICIPIO:" reply carries one configuration. Anything else shows
	 * an error whose OK finishes the activity.
	 */
	private void procesa_resultado(String result){
		// Index of the next entry; fields 0 and 1 are the marker and the count.
		int paso=2;
    	if (result.contains("MUNICIPIOS:")&&result.contains("|")){
    		String[] cadena = result.split("\\|");
    		try{
    			int recibidos=Integer.parseInt(cadena[1]);
	    		String[] municipios = new String[recibidos];
	    		int[] mun_id=new int[recibidos];
	    		// A blank entry is skipped, so n counts the municipalities listed.
	    		int n=0;
	    		// paso advances even past a blank field, so a blank still uses one of the
	    		// recibidos slots and only the first n array cells are filled.
	    		for(int i=0;i<recibidos;i++){
					if (!cadena[paso].trim().equals("")){
						String[] municipio = cadena[paso].split("#%#");
						municipios[n]=municipio[0].trim(); 
						mun_id[n]=Integer.parseInt(municipio[1].trim());
						n++;
					}
					paso++;
	    		}
	    		// With no non-blank entries no list is built.
	    		if (n>0){
	    			crea_vista_conf(n,municipios,mun_id);
	    		}
    		}catch(NumberFormatException e){
    			// A non-numeric count or id shows an alert whose OK opens Ajustes.
    			showAlert(Valores.context.getString(R.string.txt_mas_cobertura),true,false);
    		}
    	}else if (result.contains("MUNICIPIO:")&&result.contains("|")&&result.contains(":")){
    		int val = 3;
    		String[] cadena = result.split("\\|");
    		// The name is the text after the first ':' in field 0.
    		Valores.municipio=cadena[0].trim().split("\\:")[1];
			Valores.logotipo=cadena[1];
			try{
				// All per-button arrays are reallocated to the new count, and emp_c and emp_n_c
				// are reset, so nothing from an earlier configuration survives.
				Valores.botones=Integer.parseInt(cadena[2]);
				Valores.bot_img= new String[Valores.botones];
	    		Valores.bot= new int[Valores.botones];
	    		Valores.bot_d_img=  new String[Valores.botones];
	    		Valores.bot_d= new int[Valores.botones];
	    		Valores.txt_b= new String[Valores.botones];
	    		Valores.txt_b_serv= new String[Valores.botones];
	    		Valores.lla= new String[Valores.botones];
	    		Valores.lla_d=  new String[Valores.botones];
	    		Valores.opc= new String[Valores.botones];
	    		Valores.opc_d=  new String[Valores.botones];
	    		Valores.emp_c= "";
	    		Valores.emp= new String[Valores.botones];
	    		Valores.emp_d=  new String[Valores.botones];
	    		Valores.emp_n_c= "";
	    		for(int i=0;i<Valores.botones;i++){ 
	        		if (!cadena[val].trim().equals("")){ 
	        			// bot_img keeps the full value; only the lookup name below is trimmed.
	        			Valores.bot_img[i]=cadena[val].trim();
	    				String img_b = cadena[val].trim();
		    			// A name carrying "_AV" or "_AM" loses everything from its last
		    			// underscore, so "bomberos_AV" is looked up as "bomberos".
		    			if (img_b.contains("_AV")||img_b.contains("_AM")){
		    				img_b=img_b.substring(0,img_b.lastIndexOf("_"));
		    			}
		    			// A URL image is marked -1 instead of a resource id. getIdentifier gives 0
		    			// for an unknown name, which matches the 0 used for a blank image.
		    			if (img_b.contains("http://")||img_b.contains("https://")){
		    				 Valores.bot[i]=-1;
		    			}else{
		    				Valores.bot[i]=getResources().getIdentifier(img_b,"drawable",getPackageName());
		    			}
	    			}else{
	    				Valores.bot_img[i]="";
	    				Valores.bot[i]=0; 
	        		}
	    			Valores.txt_b[i]=cadena[val+Valores.botones];
	    			Valores.txt_b_serv[i]=Valores.txt_b[i];
	    			// txt_b_serv keeps only the first line of the button text.
	    			if (Valores.txt_b_serv[i].contains("\n")){
						String[] separa=Valores.txt_b_serv[i].split("\n");
						Valores.txt_b_serv[i]=separa[0];
					}
	    			if (!cadena[val+(2*Valores.botones)].trim().equals("")){
	    				Valores.bot_d_img[i]=cadena[val+(2*Valores.botones)].trim();
	    				Valores.bot_d[i]=getResources().getIdentifier(Valores.bot_d_img[i],"drawable",getPackageName());
	    			}else{
	    				Valores.bot_d_img[i]="";
	    				Valores.bot_d[i]=0; 
	        		}
	    			Valores.lla[i]=cadena[val+(3*Valores.botones)];
	    			Valores.lla_d[i]=cadena[val+(4*Valores.botones)];
	    			if (!cadena[val+(5*Valores.botones)].trim().equals("")){
	    				Valores.opc[i]=cadena[val+(5*Valores.botones)];
	    			}else{
	    				Valores.opc[i]="";
	        		}
	    			if (!cadena[val+(6*Valores.botones)].trim().equals("")){
	    				Valores.opc_d[i]=cadena[val+(6*Valores.botones)];
	    			}else{
	    				Valores.opc_d[i]="";
	        		}
	    			// emp_c is a single field, read once at 3+7B.
	    			if (i==0){
	    				Valores.emp_c=cadena[val+(7*Valores.botones)];
	    			}
	    			// This mid-loop increment shifts the emp and emp_d reads one place past emp_c;
	    			// for B=2 and i=0, emp is then read at 4+14=18.
	    			val++;
	    			if (!cadena[val+(7*Valores.botones)].trim().equals("")){
	    				Valores.emp[i]=cadena[val+(7*Valores.botones)];
	    			}else{
	    				Valores.emp[i]="";
	        		}
	    			if (!cadena[val+(8*Valores.botones)].trim().equals("")){
	    				Valores.emp_d[i]=cadena[val+(8*Valores.botones)];
	    			}else{
	    				Valores.emp_d[i]="";
	        		}
		    	}	
				// After the loop val is 3+B; this step makes val+8B point at 4+9B, the emp_n_c
				// field.
				val++;
	    		  
				// "0" means no value and is stored as empty.
				if (!cadena[val+(8*Valores.botones)].trim().equals("0")){
	    			Valores.emp_n_c=cadena[val+(8*Valores.botones)];
				}else{
					Valores.emp_n_c="";
	    		}
				try{
	    			// The third field from the end is the previous municipality id; a non-numeric
	    			// value becomes 0.
	    			Valores.ant_municipio_id=Integer.parseInt(cadena[cadena.length-3].trim());
	    		}catch (NumberFormatException e){
	    			Valores.ant_municipio_id=0;
	    		}
	    		// When bot_img names a string resource, that text replaces the label and a suffix
	    		// is added. Phone only (lla set, emp and emp_d empty) adds s_llamada. Location
	    		// only (emp or emp_d set, lla empty) adds s_ubicacion. Both add ubicacion_llamada.
	    		// Neither adds nothing.
	    		for(int i=0;i<Valores.botones;i++){
					int idr=Valores.context.getResources().getIdentifier(Valores.bot_img[i],"string",Valores.context.getPackageName());
					if (idr!=0){
						Valores.txt_b[i]=Valores.context.getResources().getString(idr);
						if (Valores.emp[i].equals("")&&Valores.emp_d[i].equals("")&& !Valores.lla[i].equals("")){	
							Valores.txt_b[i]+=Valores.context.getString(R.string.s_llamada);
						}else if ((Valores.emp[i].equals("")&&Valores.emp_d[i].equals(""))|| Valores.lla[i].equals("")){	
							if ((!Valores.emp[i].equals("")||!Valores.emp_d[i].equals(""))&& Valores.lla[i].equals("")){	
								Valores.txt_b[i]+=Valores.context.getString(R.string.s_ubicacion);
							}
						}else{	
							Valores.txt_b[i]+=Valores.context.getString(R.string.ubicacion_llamada);
						}
					}else if (Valores.txt_b[i].contains("\n")){
						String[] separa=Valores.txt_b[i].split("\n");
						String texto = separa[0];
						String servicio = separa[1];
						if (servicio.trim().contains("solo llamada")){
							servicio = Valores.context.getString(R.string.s_llamada);
						}else if (servicio.trim().contains("solo ubicación")){
							servicio = Valores.context.getString(R.string.s_ubicacion);
						}else if (servicio.trim().contains("ubicación y llamada")){
							servicio = Valores.context.getString(R.string.ubicacion_llamada);
						}
						Valores.txt_b[i]=texto+"\n"+servicio;
					}
				}	
				// Each array is stored as a JSON string through setStringArrayPref, and each call
				// commits on its own.
				setStringArrayPref(Municipios.this,"bot_img",new ArrayList<>(Arrays.asList(Valores.bot_img)));
				setStringArrayPref(Municipios.this,"txt_b",new ArrayList<>(Arrays.asList(Valores.txt_b)));
				setStringArrayPref(Municipios.this,"txt_b_serv",new ArrayList<>(Arrays.asList(Valores.txt_b_serv)));
				setStringArrayPref(Municipios.this,"lla",new ArrayList<>(Arrays.asList(Valores.lla)));
				setStringArrayPref(Municipios.this,"opc",new ArrayList<>(Arrays.asList(Valores.opc)));
				setStringArrayPref(Municipios.this,"emp",new ArrayList<>(Arrays.asList(Valores.emp)));
				setStringArrayPref(Municipios.this,"bot_d_img",new ArrayList<>(Arrays.asList(Valores.bot_d_img)));
				setStringArrayPref(Municipios.this,"lla_d",new ArrayList<>(Arrays.asList(Valores.lla_d)));
				setStringArrayPref(Municipios.this,"opc_d",new ArrayList<>(Arrays.asList(Valores.opc_d)));
				setStringArrayPref(Municipios.this,"emp_d",new ArrayList<>(Arrays.asList(Valores.emp_d)));	
		    	// Every scalar is written under both a key with a "P" suffix and one without,
		    	// holding the same value.
		    	SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putString("municipioP",Valores.municipio.trim());
		        editor.putString("logotipoP",Valores.logotipo.trim());
		        editor.putInt("botonesP",Valores.botones);
		        editor.putString("emp_cP",Valores.emp_c.trim());
		        editor.putString("emp_n_cP",Valores.emp_n_c.trim());
		        editor.putInt("municipioP_id",Valores.ant_municipio_id);
		        editor.putString("municipio",Valores.municipio.trim());
		        editor.putString("logotipo",Valores.logotipo.trim());
		        editor.putInt("botones",Valores.botones);
		        editor.putString("emp_c",Valores.emp_c.trim());
		        editor.putString("emp_n_c",Valores.emp_n_c.trim());
		        editor.commit();
		        // Zero buttons is treated as a failed reply: the dialog's OK only finishes this
		        // activity.
		        if (Valores.botones>0){
		        	Valores.localizado=true;
		        	Valores.es112=false;
		        	finaliza(false);
	        	}else{
		        	final String retorno=Valores.context.getString(R.string.txt_error_recibir_datos);
	          		runOnUiThread(new Runnable() {
	          		public void run() {  
	          			AlertDialog.Builder builder = new AlertDialog.Builder(Municipios.this);
	      				builder.setTitle(Valores.context.getString(R.string.atencion));
	      				builder.setMessage(retorno)
	      				.setCancelable(false)
	      				.setPositiveButton(Valores.context.getString(R.string.b_ok),new DialogInterface.OnClickListener() {
	      					public void onClick(DialogInterface dialog,int id) {
	      						finish();
	      					}
	      				});
	      				AlertDialog alert = builder.create();
	      				alert.show();
	          			}      
	          		});
	        	}
			}catch(NumberFormatException|ArrayIndexOutOfBoundsException a){
	    		showAlert(Valores.context.getString(R.string.txt_error_recibir_datos),true,false);
		    }
    	}else{
    		final String retorno=Valores.context.getString(R.string.txt_error_recibir_datos);
  			runOnUiThread(new Runnable() {
      			public void run() {  
      				AlertDialog.Builder builder = new AlertDialog.Builder(Municipios.this);
  					builder.setTitle(Valores.context.getString(R.string.atencion));
  					builder.setMessage(retorno)
  					.setCancelable(false)
  					.setPositiveButton(Valores.context.getString(R.string.b_ok),new DialogInterface.OnClickListener() {
  						public void onClick(DialogInterface dialog,int id) {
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
     * Fills R.id.radioG with one radio button per municipality, each followed by a 1-pixel
     * separator. A header row appears before every entry containing " Provincial", and before the
     * first entry of each new initial. Button ids are 2000+mun_id. The preselected entry is the
     * saved ant_municipio_id, or the name equal to Valores.municipio_gps when the saved province
     * is the GPS province, otherwise the first entry.
     */
    private void crea_vista_conf(int num_municipios,String[] pmun,int[] mun_id){
    	boolean hay_ant=false;
    	RadioButton rbn[] = new RadioButton[num_municipios];
        RadioGroup rg = findViewById(R.id.radioG);
		TextView cabecera;
		Typeface fuente = Typeface.createFromAsset(getAssets(), Valores.FUENTE);
		char inicial='\0';
		String txt;
		int paso=0;
		SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
        int id_tocando=0;
        Valores.ant_provincia_id= settings.getInt("ant_provincia_idP", 0); 
        Valores.ant_municipio_id= settings.getInt("ant_municipio_id", 0);
        // A GPS match only overrides the saved id; with no match the saved id is kept.
        int mun=Valores.ant_municipio_id;
        if (Valores.ant_provincia_id==Valores.provincia_gps_id){
        	for(int i=0; i<num_municipios;i++){
            	if (pmun[i].equals(Valores.municipio_gps)){
            		mun=mun_id[i];
            		break;
            	}
            }
        }
		for(int i=0; i<num_municipios;i++){
			// Initials come from the accent-stripped name, so "Ávila" and "Alba" fall under the
			// same "A" header.
			txt=normaliza(pmun[i]);
			if(txt.trim().contains(" Provincial")){
				cabecera = new TextView(this);
				cabecera.setText("Provincial");
				cabecera.setTextColor(Color.parseColor("#FF0081ff"));
				cabecera.setTypeface(fuente);
				cabecera.setTextSize(20);
				cabecera.setPadding(0, 20, 0, 0);
				rg.addView(cabecera);
			}else if(txt.charAt(0)!=inicial && !txt.trim().contains(" Provincial")){
				inicial = txt.charAt(0);
				cabecera = new TextView(this);
				cabecera.setText(Character.toString(inicial));
				cabecera.setTextColor(Color.parseColor("#FF0081ff"));
				cabecera.setTypeface(fuente);
				cabecera.setTextSize(20);
				cabecera.setPadding(0, 20, 0, 0);
				rg.addView(cabecera);
	        }
			rbn[paso] = new RadioButton(this);
	        rbn[paso].setButtonDrawable(R.drawable.rb_transparente);
	        rbn[paso].setTextColor(Color.parseColor("#FF717171"));
			rbn[paso].setTextSize(20);
			int pad=rbn[paso].getPaddingLeft();
			rbn[paso].setPadding(pad,15, 0, 15);
			rbn[paso].setText(pmun[i]);
			rbn[paso].setTypeface(fuente);
			rbn[paso].setId(2000+mun_id[i]);
	        // Preselection checks the button, greys it, shows its name in titulo1 and records it
	        // in origen for marca_seleccion.
	        if (mun_id[i]==mun){
	        	rbn[paso].setChecked(true);
	        	rbn[paso].setBackgroundColor(Color.parseColor("#FFcdcdcd"));
				TextView tvsp = findViewById(R.id.titulo1);
				tvsp.setText("("+pmun[i]+")");
				tvsp.setTypeface(fuente);
				id_tocando = 2000+mun_id[i];
				origen=id_tocando;
				hay_ant=true;
	        }
	        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        rbn[paso].setLayoutParams(params);
	        rg.addView(rbn[paso]);
	        View v = new View(this);
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,1));
            v.setBackgroundColor(Color.parseColor("#FF717171"));
            rg.addView(v);
	        paso++;
		}
		// If no id matched, the first entry is used, so one entry is always highlighted when the
		// list is non-empty.
		if (!hay_ant){
			rbn[0].setChecked(true);
			rbn[0].setBackgroundColor(Color.parseColor("#FFcdcdcd"));
			TextView tvsp = findViewById(R.id.titulo1);
			tvsp.setText("("+pmun[0]+")");
			tvsp.setTypeface(fuente);
			id_tocando = 2000+mun_id[0];
			origen=id_tocando;
		}
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
	        {
	            @Override
	            public void onCheckedChanged(RadioGroup radioGroup, int radioButtonID)
	            {
	            	marca_seleccion(radioButtonID);
	            }
	        });
	        Button btMenos=findViewById(R.id.anterior);
	        Button btMas=findViewById(R.id.siguiente);
	        btMenos.setTypeface(fuente);
	        btMas.setTypeface(fuente);
	        btMenos.setOnClickListener(new Button.OnClickListener(){
	            public void onClick(View v){
	            	if (SystemClock.elapsedRealtime() - tiempoPulsado < Valores.retrasoBotones){
	                	return;
	                }
	                tiempoPulsado  = SystemClock.elapsedRealtime();
		        	// "Previous" returns to province selection.
		        	Intent intent = new Intent(Municipios.this,Provincias.class);
	            	startActivity(intent);
	            	finish();
	            }
	        });
	        btMas.setOnClickListener(new Button.OnClickListener(){
	            public void onClick(View v){
	            	if (SystemClock.elapsedRealtime() - tiempoPulsado < Valores.retrasoBotones){
	                	return;
	                }
	            	tiempoPulsado  = SystemClock.elapsedRealtime();
	                int mun_id_selec = rg.getCheckedRadioButtonId();
	                int id;
	                // ids below 2000 belong to provincial entries
	                if (mun_id_selec>0&&mun_id_selec<2000){
	                	id=mun_id_selec-1000;
	                	Valores.ant_municipio_id=-100;
	                	Valores.iniciando_conf=false;
	                    // The editor captured from crea_vista_conf commits synchronously before
	                    // the request is scheduled.
	                    editor.putInt("ant_municipio_id",Valores.ant_municipio_id);
	                    editor.putBoolean("iniciando_conf",Valores.iniciando_conf);
	                    editor.commit();
	                    pide_provincial(id);
	                }else{
	                	id=mun_id_selec-2000;
	                	Valores.ant_municipio_id=id;
	                	Valores.iniciando_conf=false;
	                    editor.putInt("ant_municipio_id",Valores.ant_municipio_id);
	                    editor.putBoolean("iniciando_conf",Valores.iniciando_conf);
	                    editor.commit();
	                    pide_municipio(id);
	                }          
	            }
	        });
    }
    
    /**
     * Moves the grey highlight from the button in origen to the newly checked one, then records
     * the new id so the next change can undo it.
     */
    private void marca_seleccion(int id){
    	RadioButton rbOrigen = findViewById(origen);
  	  	rbOrigen.setChecked(false);
		rbOrigen.setBackgroundColor(Color.parseColor("#FFffffff"));
    	RadioButton rbDestino = findViewById(id);
		rbDestino.setChecked(true);
		rbDestino.setBackgroundColor(Color.parseColor("#FFcdcdcd"));
		origen=id;
    }
    
    /**
     * Shows the progress dialog and defers the request by Valores.retraso_recarga, as onCreate
     * does.
     */
    private void pide_municipio(final int mun_id){
    	customAlert= new CustomAlert(Municipios.this,Valores.context.getString(R.string.txt_sol_dat_serv));
    	customAlert.show();
    	Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable(){
	   		@Override
        	public void run(){	
    			pide_municipio_servidor(mun_id);
    		}
      	}, Valores.retraso_recarga);
    }
    
	/**
	 * Reads the saved asistencia ids and sends Version+"Municipio:"+id+";;"+c+";;"+m; for example,
	 * id 42 with c=3 and m=7 gives "Municipio:42;;3;;7" after the version. The dialog stays up
	 * until finaliza closes it.
	 */
	private void pide_municipio_servidor(int mun_id) {
		SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
        Valores.asistencia_c_id= settings.getInt("asistencia_c_id", 0);
        Valores.asistencia_m_id= settings.getInt("asistencia_m_id", 0);
		if (hayDatos()){
			Thread thread = new Thread() { 
				@Override 
			    public void run() {
			   	}
			};
			thread.start();
			// Valores.ultima_consulta records the query text without version or asistencia ids.
			Valores.ultima_consulta="Municipio:"+mun_id;
			try{
				String[] valores = {"url","https://app-config.example/admin/getAndroidConfApp.php",
		                "peticion_municipios",Valores.Version+"Municipio:"+mun_id+";;"+Valores.asistencia_c_id+";;"+Valores.asistencia_m_id};
				envioHTTPS post = new envioHTTPS();
				String result = post.new SendPostRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,valores).get().trim();
				if (result.startsWith("ERROR:")){
					Valores.localizado=false;
					finaliza(true);
				}else{
					procesa_resultado(result);
				}
			}catch (InterruptedException e){
				Valores.localizado=false;
        		finaliza(true);
			}catch (ExecutionException ee){
				Valores.localizado=false;
				finaliza(true);
			}
		}else{
			customAlert.dismiss();
	 		customAlert=null;
			showAlert(Valores.context.getString(R.string.txt_no_conectividad),true,false);
		}
	}
	
    /**
     * Same deferred pattern as pide_municipio, for a provincial entry.
     */
    private void pide_provincial(final int pro_id){
    	customAlert= new CustomAlert(Municipios.this,Valores.context.getString(R.string.txt_sol_dat_serv));
    	customAlert.show();
    	Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable(){
	   		@Override
        	public void run(){	
    			pide_provincial_servidor(pro_id);
    		}
      	}, Valores.retraso_recarga);
    }
    
	/**
	 * Same as pide_municipio_servidor, with "Provincial:" in place of "Municipio:".
	 */
	private void pide_provincial_servidor(int pro_id) {
		SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
        Valores.asistencia_c_id= settings.getInt("asistencia_c_id", 0);
        Valores.asistencia_m_id= settings.getInt("asistencia_m_id", 0);
		if (hayDatos()){
			Thread thread = new Thread() { 
				@Override 
			    public void run() {
			   	}
			};
			thread.start();
			Valores.ultima_consulta="Provincial:"+pro_id;
			try{
				String[] valores = {"url","https://app-config.example/admin/getAndroidConfApp.php",
		                "peticion_municipios",Valores.Version+"Provincial:"+pro_id+";;"+Valores.asistencia_c_id+";;"+Valores.asistencia_m_id};
				envioHTTPS post = new envioHTTPS();
				String result = post.new SendPostRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,valores).get().trim();
				if (result.startsWith("ERROR:")){
					Valores.localizado=false;
					finaliza(true);
				}else{
					procesa_resultado(result);
				}
			}catch (InterruptedException e){
				Valores.localizado=false;
				finaliza(true);
			}catch (ExecutionException ee){
				Valores.localizado=false;
				finaliza(true);
			}
		}else{
			customAlert.dismiss();
	 		customAlert=null;
			showAlert(Valores.context.getString(R.string.txt_no_conectividad),true,false);
		}
	}
	
    /**
     * sal opens Ajustes after OK. cierra stops the GPS service and ends the whole process, which
     * happens before sal is checked when both are set.
     */
    public void showAlert(final String retorno,final boolean sal,final boolean cierra){
    	// runOnUiThread lets this be called from any thread; the dialog is not cancelable, so only
    	// OK closes it, and with both flags false OK just closes it.
    	runOnUiThread(new Runnable() {
      		public void run() {  
      			AlertDialog.Builder builder = new AlertDialog.Builder(Municipios.this);
  				builder.setTitle(Valores.context.getString(R.string.atencion));
  				builder.setMessage(retorno)
  				.setCancelable(false)
  				.setPositiveButton(Valores.context.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
  					public void onClick(DialogInterface dialog,int id) {
  						if (cierra){
  							stopService(new Intent(getBaseContext(),ServicioGps.class));
  							Municipios.this.finish();
  							android.os.Process.killProcess(android.os.Process.myPid());
  						}
  						if (sal){
  							Intent intent = new Intent(Municipios.this,Ajustes.class);
  							startActivity(intent);
  							Municipios.this.finish();
  						}
  					}
  				});
  				AlertDialog alert = builder.create();
  				alert.show();
      		}
      	});
    }
    
    /**
     * Serialises the list into a JSONArray string under key, so ["a",""] is stored as ["a",""]. An
     * empty list stores null, which removes the key from the editor.
     */
    private void setStringArrayPref(Context context, String key, ArrayList<String> values) {
    	SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
  
    	JSONArray a = new JSONArray();
    	for (int i = 0; i < values.size(); i++) {
    		a.put(values.get(i));
    	}
    	if (!values.isEmpty()) {
    		editor.putString(key, a.toString());
    	} else {
    		editor.putString(key, null);
    	}
    	editor.commit();	
	}    
    /**
     * Replaces each of the 15 uppercase accented vowels with its plain letter, so "ÉCIJA" becomes
     * "ECIJA"; lowercase accented letters are left unchanged.
     */
    private static String normaliza(String texto){
	    for (int i = 0; i < 15; i++){
		    texto = texto.replace( "ÁÀÄÉÈËÍÌÏÓÒÖÚÙÜ".charAt(i),"AAAEEEIIIOOOUUU".charAt(i) );
		} 
	    return texto;
	}
    /**
     * Closes any pending dialog; both values of error then start Principal and finish this
     * activity.
     */
    private void finaliza(boolean error){
		if (customAlert!=null){
    		customAlert.dismiss();
 			customAlert=null;
    	}
		if (error){
			Intent intent = new Intent(this,Principal.class);
			startActivity(intent);
			finish();
		}else{
			Intent intent = new Intent(this,Principal.class);
			startActivity(intent);
			finish();
		}
	}
	/**
	 * Only an active wifi or mobile network counts as having data; no network, or any other type,
	 * returns false.
	 */
	private boolean hayDatos(){
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null){
            	if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI)||(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)){
            	return true;
        	}
        }
        return false;
    } 
    
	@Override
    public void onBackPressed(){
		// Back returns to province selection instead of the previous screen in the stack.
		Intent intent = new Intent(this,Provincias.class);
		startActivity(intent);
		finish();
    }
  	@Override
    protected void onDestroy() { 
  		// The dialog is closed so its window does not outlive the activity.
  		if (customAlert!=null){
    		customAlert.dismiss();
 			customAlert=null;
    	}
  		// Without a phone number or municipality, configuration is marked as still in progress,
  		// and that flag is persisted.
  		if (Valores.telefono.equals("")|| Valores.municipio.equals("")){
        	Valores.iniciando_conf = true;
        	SharedPreferences settings = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
        	final SharedPreferences.Editor editor = settings.edit();
    		editor.putBoolean("iniciando_conf", Valores.iniciando_conf);
    		editor.commit();
        }
    	super.onDestroy(); 
    }
    @Override
    protected void onResume(){
    	super.onResume();      
	}
}
