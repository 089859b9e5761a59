/*
 * Tests Main under Robolectric with the full set of extras Login passes, built by main() from a
 * given figure name and service. The tests check that each extra reaches its TextView and that
 * menu items and fields are shown or hidden according to the figure and a "null" service. They
 * also check that the menu opens Perfil, the beneficiary list and the about dialog, and that
 * signing out asks first. BeneficiariesList is also built directly to check its count, its name
 * filter and its empty state.
 */
package com.example.censodeconectividad;

import static com.example.censodeconectividad.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.example.censodeconectividad.SQLiteDataBase.SQLiteDataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Only the figure name and service vary, so any difference in visibility comes from those two
     * values.
     */
    private static Main main(String figura, String servicio) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("curp", CURP).putExtra("contrasena", "clave123").putExtra("nombre", "Luis Pérez García")
                .putExtra("idfigura", "1").putExtra("nombrefigura", figura).putExtra("estado", "9 - Ciudad de México")
                .putExtra("sostenimiento", "Federal").putExtra("zona", "3 - Zona Norte")
                .putExtra("modulo", "12 - Módulo Azcapotzalco").putExtra("servicio", servicio)
                .putExtra("municipio", "2 - Azcapotzalco").putExtra("localidad", "45 - San Juan");
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        // Idling runs the work Main posts during setup, so the menu and field visibility are
        // settled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Main main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean inMenu(Main main, int id) {
        // Reads the toolbar's own menu, where each item's visibility is whatever Main set.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    @Test
    public void mainShowsTheFiguresData() {
        Main main = main("Promotor Educativo", "SRV001");
        assertEquals("Luis Pérez García", text(main, R.id.tvNombre));
        assertEquals(CURP, text(main, R.id.tvCurp));
        // tvFigura shows idfigura and nombrefigura joined by " - ".
        assertEquals("1 - Promotor Educativo", text(main, R.id.tvFigura));
        assertEquals("9 - Ciudad de México", text(main, R.id.tvEstado));
        assertEquals("Federal", text(main, R.id.tvSostenimiento));
        assertEquals("3 - Zona Norte", text(main, R.id.tvZona));
        assertEquals("12 - Módulo Azcapotzalco", text(main, R.id.tvModulo));
        assertEquals("SRV001", text(main, R.id.tvServicio));
        assertEquals("2 - Azcapotzalco", text(main, R.id.tvMunicipio));
        assertEquals("45 - San Juan", text(main, R.id.tvLocalidad));
    }

    @Test
    public void menuAndFieldsFollowTheFigureAndItsService() {
        Main promotor = main("Promotor Educativo", "SRV001");
        assertTrue(inMenu(promotor, R.id.action_padron) && inMenu(promotor, R.id.action_class));
        assertTrue(shown(promotor, R.id.tvServicio) && shown(promotor, R.id.tvLocalidad));

        // The literal text "null", not a missing extra, marks a figure without a service: the
        // padron and class items disappear, but the profile item stays.
        Main sinServicio = main("Promotor Educativo", "null");
        assertFalse(inMenu(sinServicio, R.id.action_padron) || inMenu(sinServicio, R.id.action_class));
        assertFalse(shown(sinServicio, R.id.tvZona) || shown(sinServicio, R.id.etServicio));
        assertTrue(inMenu(sinServicio, R.id.action_perfil));

        // A supervisor loses both list items and sees the zone and module but not the service.
        Main supervisor = main("Supervisor de Módulo", "SRV002");
        assertFalse(inMenu(supervisor, R.id.action_padron) || inMenu(supervisor, R.id.action_class));
        assertTrue(shown(supervisor, R.id.tvZona) && shown(supervisor, R.id.tvModulo));
        assertFalse(shown(supervisor, R.id.tvServicio));

        // A zone coordinator sees the zone but not the module, and gets no class item.
        Main zona = main("Coordinador de Zona", "SRV003");
        assertTrue(shown(zona, R.id.tvZona));
        assertFalse(shown(zona, R.id.tvModulo) || inMenu(zona, R.id.action_class));

        // A state coordinator sees neither the zone nor the locality and gets no padron item.
        Main estatal = main("Coordinador Académico Estatal", "SRV004");
        assertFalse(shown(estatal, R.id.tvZona) || shown(estatal, R.id.tvLocalidad) || inMenu(estatal, R.id.action_padron));
    }

    @Test
    public void profileShowsNameCurpAndPassword() {
        Main main = main("Promotor Educativo", "SRV001");
        shadowOf(main).clickMenuItem(R.id.action_perfil);
        Perfil perfil = Robolectric.buildActivity(Perfil.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Nombre: Luis Pérez García", text(perfil, R.id.etNombre));
        assertEquals(CURP, text(perfil, R.id.etCurp));
        // The profile shows the contrasena extra exactly as Main received it.
        assertEquals("clave123", text(perfil, R.id.etPassword));
    }

    @Test
    public void beneficiariesOfTheServiceAreCountedAndFilteredByName() {
        Main main = main("Promotor Educativo", "SRV001");
        SQLiteDataBaseHelper admin = new SQLiteDataBaseHelper(main);
        admin.addBeneficiary("SRV001", "LOMJ100202HDFPRN01", "Juan", "López", "Mora");
        admin.addBeneficiary("SRV001", "HERS110303MDFRNF02", "Sofía", "Hernández", "Ruiz");
        // A beneficiary of another service is added to show the list keeps only the figure's own
        // service, giving a total of 2.
        admin.addBeneficiary("SRV002", "MEPA130505MDFNRL04", "Alma", "Méndez", "Paz");
        shadowOf(main).clickMenuItem(R.id.action_padron);
        BeneficiariesList list = Robolectric.buildActivity(BeneficiariesList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.padron_list);

        assertEquals("Total de Beneficiarios: 2", text(list, R.id.total));
        assertEquals(2, rows.getAdapter().getItemCount());
        EditText buscador = list.findViewById(R.id.etBuscador);
        // "SOF" matches one name written in a different case, so the filter ignores case; clearing
        // the text brings both rows back.
        buscador.setText("SOF");
        assertEquals(1, rows.getAdapter().getItemCount());
        buscador.setText("");
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void aServiceWithoutBeneficiariesShowsTheMessage() {
        // BeneficiariesList needs only the servicio extra; a service with no stored rows shows the
        // Container message and hides the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeneficiariesList.class).putExtra("servicio", "SRV009");
        BeneficiariesList list = Robolectric.buildActivity(BeneficiariesList.class, intent).setup().get();
        LinearLayout container = list.findViewById(R.id.Container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(((TextView) container.getChildAt(0)).getText().toString().startsWith("No hay beneficiarios"));
        assertEquals(View.GONE, list.findViewById(R.id.padron_list).getVisibility());
    }

    @Test
    public void aboutOpensAndItsButtonClosesIt() {
        Main main = main("Promotor Educativo", "SRV001");
        shadowOf(main).clickMenuItem(R.id.action_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tapInDialog(R.id.btnAceptar);
        // The latest dialog is the about dialog, and its button dismisses it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signingOutAsksFirstFromTheMenuAndFromBack() {
        Main main = main("Promotor Educativo", "SRV001");
        shadowOf(main).clickMenuItem(R.id.action_cerrar);
        assertEquals("¿Esta seguro que quiere cerrar sesión en la aplicación?", dialogText(R.id.message));
        // The menu's sign-out asks first; Cancelar keeps Main open.
        tapInDialog(R.id.btnCancelar);
        assertFalse(main.isFinishing());

        // Back opens the same prompt; Aceptar starts Login and finishes Main.
        main.onBackPressed();
        tapInDialog(R.id.btnAceptar);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
