/*
 * Help screen that applies the shared asset font to its ten text views and its button. Its accept
 * button and the back key both clear Valores.de_opciones, start Ajustes and finish this screen.
 */
package torsalin.emergenciasnavegagps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Info extends Activity {

	
    @Override
  	  protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // requestWindowFeature comes after super.onCreate here, but it is still before
          // setContentView, which is the order the window requires.
          requestWindowFeature(Window.FEATURE_NO_TITLE);
  	      setContentView(R.layout.activity_info);
    	  TextView tv0 = findViewById(R.id.tv0);
    	  TextView tv1 = findViewById(R.id.tv1);
          TextView tv2 = findViewById(R.id.tv2);
          TextView tv3 = findViewById(R.id.tv3);
          TextView tv4 = findViewById(R.id.tv4);
          TextView tv5 = findViewById(R.id.tv5);
          TextView tv6 = findViewById(R.id.tv6);
          TextView tv7 = findViewById(R.id.tv7);
          TextView tv8 = findViewById(R.id.tv8);
          TextView tv9 = findViewById(R.id.tv9);
          Button b = findViewById(R.id.aceptar);
          Typeface tfToolbar = Typeface.createFromAsset(getAssets(), Valores.FUENTE);
          tv0.setTypeface(tfToolbar);
          tv1.setTypeface(tfToolbar);
          tv2.setTypeface(tfToolbar);
          tv3.setTypeface(tfToolbar);
          tv4.setTypeface(tfToolbar);
          tv5.setTypeface(tfToolbar);
          tv6.setTypeface(tfToolbar);
          tv7.setTypeface(tfToolbar);
          tv8.setTypeface(tfToolbar);
          tv9.setTypeface(tfToolbar);
          b.setTypeface(tfToolbar);
  	  }
    
    /**
     * Only the aceptar id is handled; other ids do nothing.
     */
    public void onPulsado(View view) {
        switch(view.getId()){
        case R.id.aceptar:
        	Valores.de_opciones = false;
        	Intent intent = new Intent(this,Ajustes.class);
        	startActivity(intent);
      	    finish();
        	break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Ajustes sets the flag to true on every route, so it is cleared here to stop it staying
        // true after leaving the settings flow.
        Valores.de_opciones = false;
        Intent intent = new Intent(this,Ajustes.class);
        startActivity(intent);
        finish();
    }

}
