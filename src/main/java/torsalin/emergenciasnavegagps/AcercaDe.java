/*
 * Shows the about screen: the version text and the contact email as a tappable mailto link, all in
 * the shared asset font. Both the back key and the siguiente button clear Valores.de_opciones,
 * return to Ajustes and finish this screen.
 */
package torsalin.emergenciasnavegagps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AcercaDe extends Activity {

  
  @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_acerca_de);
		
		Typeface tfToolbar = Typeface.createFromAsset(getAssets(), Valores.FUENTE);
		TextView tv = findViewById(R.id.textView2);
	    tv.setText(Valores.context.getString(R.string.acerca_de_version)+Valores.Vers);
	    tv.setTypeface(tfToolbar);
	    tv = findViewById(R.id.textView3);
	    tv.setTypeface(tfToolbar);
	    // When opened from the settings screen, the button shows the accept label instead of its
	    // layout text.
	    if (Valores.de_opciones) {
	    	Button boton = findViewById(R.id.siguiente);
            boton.setText(getResources().getString(R.string.b_aceptar));
            boton.setTypeface(tfToolbar);
	    }
	    //Capturamos el TextView para mostrar el email como enlace "mailto:".
	    TextView mitextview = findViewById(R.id.textView4);
	    // The same address string is both the href and the visible text; without the
	    // LinkMovementMethod set below, the link would render but not respond to taps.
	    mitextview.setText(Html.fromHtml("<a href=\"mailto:"+Valores.context.getString(R.string.acerca_de_email)+"\">"
	            + Valores.context.getString(R.string.acerca_de_email)+"</a>"));
	    mitextview.setTypeface(tfToolbar);
	    mitextview.setMovementMethod(LinkMovementMethod.getInstance());
    }
  
    @Override
    public void onBackPressed() {
        Valores.de_opciones = false;
        Intent intent = new Intent(this,Ajustes.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * Only the siguiente id is handled; any other view id falls through the switch and does
     * nothing.
     */
    public void onPulsado(View view) {
        switch(view.getId()){
        case R.id.siguiente:
        	Valores.de_opciones = false;
        	Intent intent = new Intent(this,Ajustes.class);
        	startActivity(intent);
      	    finish();
        	break;
        }
    }
}
