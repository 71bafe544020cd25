/*
 * Settings menu that routes to each sub-screen: municipality, assistances, country house, help,
 * about, terms and privacy. Every route sets Valores.de_opciones to true before it starts the next
 * activity and finishes this one. Those screens read that flag to know they were reached from
 * here; AcercaDe, for example, relabels its button. The country-house entry only gets a listener
 * when a company name is stored in preferences; otherwise it is greyed out and disabled. Back and
 * the anterior button both return to Principal.
 */
package torsalin.emergenciasnavegagps;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Ajustes extends Activity {
	
	TextView c_muni, c_casa, acerca_de, ayuda, asistencias, condiciones, privacidad;
	Button anterior;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reads the stored company name; a missing key yields the empty string, which the check
        // below treats as no company.
        SharedPreferences settingsEm = getSharedPreferences(Valores.archivo_settings, MODE_PRIVATE);
        String nombre_emp = settingsEm.getString("emp_n_c", "");
        // The target intents are built once here and captured by the anonymous listeners, which is
        // why they are final.
        final Intent provincias = new Intent(this,Provincias.class);
        final Intent intent_as = new Intent(this,Asistencias.class);
	    final Intent intent_nc = new Intent(this,NuevaCasa.class);
	    final Intent intent_i = new Intent(this,Info.class);
	    final Intent intent_ad = new Intent(this,AcercaDe.class);
	    final Intent intent_c = new Intent(this,Condiciones.class);
	    final Intent intent_p = new Intent(this,Privacidad.class);
	    setContentView(R.layout.activity_ajustes);
	    
	    // These views come from activity_ajustes, so the lookups must follow setContentView or
	    // they would return null.
	    c_muni = findViewById(R.id.tvCambiar);
	    asistencias = findViewById(R.id.tvAsistencias);
        c_casa = findViewById(R.id.tvCasaCampo);
        ayuda = findViewById(R.id.tvAyuda);
        acerca_de = findViewById(R.id.tvAcercaDe);
        condiciones = findViewById(R.id.tvCondiciones);
        privacidad = findViewById(R.id.tvPrivacidad);
        anterior = findViewById(R.id.buttonAnterior);
        TextView titulo = findViewById(R.id.titulo);
        Typeface tfToolbar = Typeface.createFromAsset(getAssets(), Valores.FUENTE);
        titulo.setTypeface(tfToolbar);
        c_muni.setTypeface(tfToolbar);
        asistencias.setTypeface(tfToolbar);
        c_casa.setTypeface(tfToolbar);
        ayuda.setTypeface(tfToolbar);
        acerca_de.setTypeface(tfToolbar);
    	condiciones.setTypeface(tfToolbar);
    	privacidad.setTypeface(tfToolbar);
    	anterior.setTypeface(tfToolbar);
      
      // Finishing after each start leaves no Ajustes on the back stack, so a sub-screen returns by
      // starting it anew, as AcercaDe, Info and Condiciones do.
      c_muni.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View view) {
        	  Valores.de_opciones = true;
              startActivity(provincias);
             finish();
          }});
      
      asistencias.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View view) {
        	  Valores.de_opciones = true;
              startActivity(intent_as);
             finish();
          }});

      // Sin empresa registrada no se puede acceder a la casa de campo
      if (nombre_emp.trim().equals(""))
		{
	      // No listener is attached in this branch, and disabling blocks clicks; the light grey
	      // colour only shows the disabled state.
	      c_casa.setEnabled(false);
	      c_casa.setTextColor(Color.parseColor("#FFcdcdcd"));
		}
	      else {
	    	  c_casa.setOnClickListener(new View.OnClickListener() {
	    		  public void onClick(View view) {
	    			  Valores.de_opciones = true;
	    			  startActivity (intent_nc);
	    			  finish();
	    		  }
	    	  });
	      }
	      
	      ayuda.setOnClickListener(new View.OnClickListener() {
	    	  public void  onClick(View view) {
	    		  Valores.de_opciones = true;
	    		  startActivity(intent_i);
	    		  finish();
	    	  }
	      });
	      acerca_de.setOnClickListener(new View.OnClickListener() {
	    	  public void  onClick(View view) {
	    		  Valores.de_opciones = true;
	    		  startActivity(intent_ad);
	    		  finish();
	    	  }
	      });
	      
	      condiciones.setOnClickListener(new View.OnClickListener() {
	    	  public void  onClick(View view) {
	    		  Valores.de_opciones = true;
	    		  startActivity(intent_c);
	    		  finish();
	    	  }
	      });
	      
	      privacidad.setOnClickListener(new View.OnClickListener() {
	    	  public void  onClick(View view) {
	    		  Valores.de_opciones = true;
	    		  startActivity(intent_p);
	    		  finish();
	    	  }
	      });
	      
	      // Unlike the sub-screen routes, this one goes back to Principal, yet it still sets the
	      // flag to true.
	      anterior.setOnClickListener(new View.OnClickListener() {
	    	  public void  onClick(View view) {
	    		  Valores.de_opciones = true;
	    		  Intent intent = new Intent(Ajustes.this,Principal.class);
	    		  startActivity(intent);
	    		  finish();
	    	  }
	      });
        
    }
	@Override
    public void onBackPressed() {
        // Back behaves exactly like the anterior button.
        Valores.de_opciones = true;
        Intent intent = new Intent(this,Principal.class);
        startActivity(intent);
        finish();
    }
}
