package torsalin.emergenciasnavegagps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test: starts the app in its host, Robolectric, as Android's launcher does (permissions
 * granted at install), presses the first-run dialog's button and follows each screen the app
 * opens, printing its class and texts, until the app waits for the user.
 * Run it with: mvn -q test -Dtest=Lanzador
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {

    @Test
    public void arranca() {
        Application app = RuntimeEnvironment.getApplication();
        Pantallas.concedePermisos();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivityInicial.class);
        muestra(Pantallas.abre(intent));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("  [pulsa] " + dialogo.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while ((intent = Pantallas.siguiente()) != null) {
            muestra(Pantallas.abre(intent));
        }
        System.out.println("== la app espera al usuario");
    }

    private static void muestra(Activity pantalla) {
        System.out.println("== " + pantalla.getClass().getSimpleName());
        textos(pantalla.getWindow().getDecorView());
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("  [diálogo] " + shadowOf(dialogo).getTitle() + ": " + shadowOf(dialogo).getMessage());
        }
    }

    private static void textos(View vista) {
        if (!vista.isShown()) return;
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            System.out.println("  " + ((TextView) vista).getText());
        } else if (vista instanceof WebView) {
            System.out.println("  [web] " + shadowOf((WebView) vista).getLastLoadedUrl());
        } else if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                textos(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
