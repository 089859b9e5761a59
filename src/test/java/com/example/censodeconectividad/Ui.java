/*
 * Helpers for Robolectric activity tests that act as a user would. Each action that can post work
 * to the main thread drains the main Looper afterwards, so its effects are visible to the next
 * assertion. await keeps draining the Looper while it waits for background work. storeFigure fills
 * the SQLite helper with a user, a profile and an info row for one figure.
 */
package com.example.censodeconectividad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.censodeconectividad.SQLiteDataBase.SQLiteDataBaseHelper;
import com.google.android.material.textfield.TextInputLayout;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** What a user does on a screen: type, tap a labelled view, read a dialog, wait for the network. */
final class Ui {
    static final String CURP = "PEGL900101HDFRRS01";

    static void type(Activity activity, int id, String text) {
        ((TextInputLayout) activity.findViewById(id)).getEditText().setText(text);
    }

    static void tap(Activity activity, String label) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            // findViewsWithText also matches text that only contains the label, ignoring case, so
            // this check keeps only exact matches. Every exact match is clicked, and each match is
            // assumed to be a TextView.
            if (((TextView) view).getText().toString().equals(label)) {
                view.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void tapInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is polled up to 200 times, 50 ms apart, which is about 10 seconds; the
        // assertion below fails the test if it still isn't met.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void storeFigure(SQLiteDataBaseHelper admin, String curp, String password, String figura, String servicio) {
        admin.addUser(curp, password);
        admin.addPerfil(curp, "Luis", password);
        admin.addInfo(curp, "Luis", "Pérez", "García", "1", figura, "9", "Ciudad de México", "Federal", "3", "Zona Norte",
                "12", "Módulo Azcapotzalco", servicio, "2", "Azcapotzalco", "45", "San Juan");
    }
}
