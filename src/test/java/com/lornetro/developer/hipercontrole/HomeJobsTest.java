/*
 * Drives MainActivity: the first-run dialog and the tour its confirm starts, starting and
 * finishing a jornada through the km dialogs, and the help tour over the buttons and the menu.
 * Tests act through button clicks, dialog confirms and touches on the TapTargetView, then check
 * the Resumo text, toasts and the store.
 */
package com.lornetro.developer.hipercontrole;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.lornetro.developer.hipercontrole.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Resumo holds the jornada balance, or the no-jornada message when none is open.
     */
    private String saldo(MainActivity home) {
        return ((TextView) home.findViewById(R.id.Resumo)).getText().toString();
    }

    @Test
    public void startShowsHomeAndFirstRunDialogWhoseConfirmStartsTheTour() {
        MainActivity home = start(MainActivity.class);
        assertEquals(string(R.string.ErroJornadaNExiste), saldo(home));
        assertEquals(string(R.string.RelatorioMensal), ((TextView) home.findViewById(R.id.RelatorioMensal)).getText().toString());
        assertNotNull(home.findViewById(R.id.mahelp));
        assertEquals(string(R.string.TituloDialogFistTime), dialog().getTitleView().getText().toString());
        // No tour target exists until the first-run dialog is confirmed.
        assertNull(tapTarget(home));
        confirm(null);
        assertNotNull(tapTarget(home));
    }

    @Test
    public void startAJornada() {
        MainActivity home = start(MainActivity.class);
        click(home, R.id.iniciarJornada);
        // An empty km entry starts nothing, so no jornada is open afterwards.
        confirm("");
        assertFalse(store().hasOpenJornada());
        click(home, R.id.iniciarJornada);
        confirm("1000");
        assertEquals(string(R.string.iniciadoJornada), toast());
        assertEquals(string(R.string.SaldoJornada) + " R$ 0.00", saldo(home));
        // The km typed in the start dialog is stored as kmInicial of the new jornada.
        assertEquals(1000, store().loadJornadas(true)[0].kmInicial);
        click(home, R.id.iniciarJornada);
        assertEquals(string(R.string.ErroJornadaExiste), toast());
    }

    @Test
    public void finishAJornada() {
        MainActivity home = start(MainActivity.class);
        click(home, R.id.finalizarJornada);
        assertEquals(string(R.string.ErroJornadaNExiste), toast());
        store().startJornada(1200);
        click(home, R.id.finalizarJornada);
        // The finish dialog shows the start km, 1200, in its message.
        assertEquals(string(R.string.KMInicial, 1200, string(R.string.ColoqueKM)), dialog().getContentView().getText().toString());
        confirm("");
        click(home, R.id.finalizarJornada);
        // 1199 is below the start km of 1200, so the jornada stays open.
        confirm("1199");
        assertTrue(store().hasOpenJornada());
        click(home, R.id.finalizarJornada);
        confirm("1250");
        assertEquals(string(R.string.finalizadaJornada), toast());
        assertFalse(store().hasOpenJornada());
        // 1250 − 1200 = 50 km driven, and the closed jornada no longer counts for the balance.
        assertEquals(50, store().loadJornadas(true)[0].getKmRodados());
        assertEquals(string(R.string.ErroJornadaNExiste), saldo(home));
    }

    @Test
    public void helpTourGoesOverTheButtonsThenTheMenu() throws Exception {
        MainActivity home = start(MainActivity.class);
        shadowOf(home).clickMenuItem(R.id.mahelp);
        idle();
        String[] titles = {string(R.string.helpIniciarJornada), string(R.string.helpCorrida), string(R.string.helpDespesa),
                string(R.string.helpFinalizarJornada), string(R.string.helpRelatorioDiario), string(R.string.helpRelatorioMensal),
                string(R.string.helpTaxas), string(R.string.helpAbastecimento), string(R.string.helpRepitir)};
        // title and targetBounds are private fields of TapTargetView read by reflection; if the
        // library renames them, getDeclaredField throws.
        Field title = TapTargetView.class.getDeclaredField("title"), bounds = TapTargetView.class.getDeclaredField("targetBounds");
        title.setAccessible(true);
        bounds.setAccessible(true);
        // Each step must show the next expected title; a tap at the centre of its target bounds
        // advances, and after the ninth no target remains.
        for (String expected : titles) {
            TapTargetView target = tapTarget(home);
            assertEquals(expected, title.get(target).toString());
            Rect tap = (Rect) bounds.get(target);
            target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tap.centerX(), tap.centerY(), 0));
            target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tap.centerX(), tap.centerY(), 0));
            idle();
        }
        assertNull(tapTarget(home));
    }
}
