/*
 * Shows a message in a Snackbar whose background uses the azul_corporativo colour.
 */
package es.talrolor.mindalia_television.utils;

import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import es.talrolor.mindalia_television.R;

public class SnackbarHelper {

	// Muestra un snackbar con el mensaje indicado
	public void showMessage(View view, String message, Context context) {
		// A duration of 0 is Snackbar.LENGTH_LONG.
		Snackbar snackbar = Snackbar.make(view, message, 0);
		snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.azul_corporativo));
		snackbar.show();
	}
}
