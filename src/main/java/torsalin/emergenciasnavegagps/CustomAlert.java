/*
 * Non-cancelable wait dialog built on the progressdialog layout, with its message chosen when it
 * is created.
 */
package torsalin.emergenciasnavegagps;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class CustomAlert extends Dialog {
	private Activity activity;
	private String mensaje;
	
	public CustomAlert(Activity activity) {
        super(activity);
        this.activity = activity;
        this.mensaje = null;
    }

	public CustomAlert(Activity activity, String mensaje) {
        super(activity);
        this.activity = activity;
        this.mensaje = mensaje;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progressdialog);
		TextView tvMensaje = findViewById(R.id.tViewPDialog);
		// A null message keeps the layout's own text, a blank one such as "  " falls back to
		// txt_espere, and anything else is shown as given.
		if (mensaje != null) {
			if (mensaje.trim().equals(""))
				tvMensaje.setText(Valores.context.getString(R.string.txt_espere));
			else
				tvMensaje.setText(mensaje);
		}
		// Back and outside taps cannot dismiss it, so the caller has to dismiss it.
		setCancelable(false);
	}

}
