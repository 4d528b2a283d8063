/*
 * Drives entering corridas, despesas and fuel records from the home screen through
 * MovimentacaoActivity and AbastecimentoActivity, checking live totals, validation toasts, the
 * movement appended to the open jornada and the balance the home screen shows afterwards. Helpers
 * seed the taxas, type into fields, open an entry screen and read the last stored movement. Ui's
 * statics start activities, click, follow the next started activity and read toasts, strings and
 * the store. A jornada is started in the store before each entry is confirmed, since every entry
 * screen refuses to open without one.
 */
package com.lornetro.developer.hipercontrole;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lornetro.developer.hipercontrole.data.Movimentacao;
import com.lornetro.developer.hipercontrole.data.Taxa;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

import static com.lornetro.developer.hipercontrole.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {
    /**
     * setText fires the field's text watchers, so totals and km per litre refresh just as if the
     * user typed.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Replaces all stored taxas with exactly these, before any entry screen loads them.
     */
    private static void taxas(Taxa... taxas) {
        store().replaceTaxas(new ArrayList<>(Arrays.asList(taxas)));
    }

    /**
     * Element 0 of loadJornadas(true) is taken as the open jornada; it throws if that jornada has
     * no movements.
     */
    private static Movimentacao last() {
        ArrayList<Movimentacao> movs = store().loadJornadas(true)[0].getMovimentacoes();
        return movs.get(movs.size() - 1);
    }

    /**
     * Clicks a home button and follows the started intent to the entry screen it opened.
     */
    private MovimentacaoActivity openEntry(MainActivity home, int button) {
        click(home, button);
        return next(home, MovimentacaoActivity.class);
    }

    @Test
    public void recordACorrida() {
        taxas(new Taxa("App", 10, true));
        MainActivity home = start(MainActivity.class);
        click(home, R.id.CorridaBtn);
        // Without an open jornada the corrida button only shows this toast and opens nothing.
        assertEquals(string(R.string.ErroJornadaNExiste), toast());
        store().startJornada(100);
        MovimentacaoActivity entry = openEntry(home, R.id.CorridaBtn);
        assertEquals(string(R.string.TituloCorrida), entry.getSupportActionBar().getTitle());
        assertEquals(string(R.string.Outros), ((AutoCompleteTextView) entry.findViewById(R.id.NomeEdt)).getAdapter().getItem(0));
        click(entry, R.id.Confirmar);
        assertEquals(string(R.string.ErroNPreenchido), toast());
        // "." parses to no value, and the total shows R$ 0.00 rather than failing.
        type(entry, R.id.ValorEdt, ".");
        assertEquals("R$ 0.00", text(entry, R.id.TotalTvw));
        type(entry, R.id.NomeEdt, "Aeroporto");
        type(entry, R.id.ValorEdt, "50");
        // The App taxa is 10% and is taken from a corrida: 50 − 5 = 45, and 45 is what gets
        // stored.
        assertEquals("R$ 45.00", text(entry, R.id.TotalTvw));
        click(entry, R.id.Confirmar);
        Movimentacao corrida = last();
        assertEquals("Aeroporto", corrida.nome);
        assertEquals(45f, corrida.valor, 0.001);
        assertTrue(corrida.marcado);
        assertTrue(store().loadMovementNames(true).contains("Aeroporto"));
        // Confirm returns to MainActivity, whose balance is then just this corrida.
        assertEquals(string(R.string.SaldoJornada) + " R$ 45.00", text(next(entry, MainActivity.class), R.id.Resumo));
        MovimentacaoActivity despesa = openEntry(home, R.id.DespesaBtn);
        type(despesa, R.id.NomeEdt, "Almoço");
        type(despesa, R.id.ValorEdt, "5");
        click(despesa, R.id.Confirmar);
        // Corrida names are the fixed Outros entry first, then stored corrida names; Almoço went
        // to the despesa names only, so the count is 2.
        ListAdapter names = ((AutoCompleteTextView) openEntry(home, R.id.CorridaBtn).findViewById(R.id.NomeEdt)).getAdapter();
        assertEquals(2, names.getCount());
        assertEquals("Aeroporto", names.getItem(1));
        assertEquals(Arrays.asList("Almoço"), store().loadMovementNames(false));
    }

    @Test
    public void recordADespesa() {
        taxas(new Taxa("Pedágio", 2, false));
        store().startJornada(100);
        MovimentacaoActivity entry = openEntry(start(MainActivity.class), R.id.DespesaBtn);
        assertEquals(string(R.string.TituloDespesa), entry.getSupportActionBar().getTitle());
        // No name is typed, so the despesa is stored under the default R.string.Despesa.
        assertEquals(string(R.string.NomeDespesa), text(entry, R.id.NomeTvw));
        type(entry, R.id.ValorEdt, "20");
        click(entry, R.id.Confirmar);
        Movimentacao despesa = last();
        assertEquals(string(R.string.Despesa), despesa.nome);
        // A fixed taxa is added to a despesa: 20 + 2 = 22, and the balance becomes −22.
        assertEquals(22f, despesa.valor, 0.001);
        assertFalse(despesa.marcado);
        assertEquals(string(R.string.SaldoJornada) + " R$ -22.00", text(next(entry, MainActivity.class), R.id.Resumo));
    }

    @Test
    public void taxaIsTakenFromACorridaAndAddedToADespesaAsPercentOrFixed() {
        // Both taxas come to 5 on a value of 50 (fixed 5, or 10% of 50), so the corrida shows 50 −
        // 5 = 45 and the despesa with spinner entry 1 shows 50 + 5 = 55.
        taxas(new Taxa("Fixa", 5, false), new Taxa("Cartão", 10, true));
        store().startJornada(100);
        MainActivity home = start(MainActivity.class);
        MovimentacaoActivity corrida = openEntry(home, R.id.CorridaBtn);
        type(corrida, R.id.ValorEdt, "50");
        assertEquals("R$ 45.00", text(corrida, R.id.TotalTvw));
        MovimentacaoActivity despesa = openEntry(home, R.id.DespesaBtn);
        ((Spinner) despesa.findViewById(R.id.TaxaSpin)).setSelection(1);
        type(despesa, R.id.ValorEdt, "50");
        assertEquals("R$ 55.00", text(despesa, R.id.TotalTvw));
    }

    @Test
    public void cancelBackAndUpLeaveWithoutSaving() {
        store().startJornada(100);
        MainActivity home = start(MainActivity.class);
        MovimentacaoActivity cancel = openEntry(home, R.id.CorridaBtn);
        type(cancel, R.id.ValorEdt, "10");
        click(cancel, R.id.Cancelar);
        MovimentacaoActivity back = openEntry(home, R.id.CorridaBtn);
        type(back, R.id.ValorEdt, "10");
        back.onBackPressed();
        MovimentacaoActivity up = openEntry(home, R.id.CorridaBtn);
        type(up, R.id.ValorEdt, "10");
        // A RoboMenuItem with android.R.id.home stands for the action-bar up arrow.
        up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(store().loadJornadas(true)[0].getMovimentacoes().isEmpty());
        assertTrue(up.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(up).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void balanceAddsCorridasAndSubtractsDespesasAndFuel() {
        TaxaDatabaseHelper store = store();
        store.startJornada(100);
        store.appendToLastJornada(new Movimentacao("Corrida", "", "10:00:00", 30f, true));
        store.appendToLastJornada(new Movimentacao("Almoço", "", "12:00:00", 12.5f, false));
        // A fuel record is named taxaKey with price and km joined by RR in details; though
        // marcado, it counts as outgoing, so 30 − 12.5 − 40 = −22.50.
        store.appendToLastJornada(new Movimentacao(TaxaDatabaseHelper.taxaKey, "5RR1000", "13:00:00", 40f, true));
        assertEquals(string(R.string.SaldoJornada) + " R$ -22.50", text(start(MainActivity.class), R.id.Resumo));
    }

    /**
     * The first fill is stored as a full tank; the second, at 12400 km, shows km per litre only
     * once marked full, using the distance since the first.
     */
    @Test
    public void recordFuelAndKmPerLitreAgainstTheLastFullTank() {
        MainActivity home = start(MainActivity.class);
        shadowOf(home).clickMenuItem(R.id.maAbastecimento);
        assertEquals(string(R.string.ErroJornadaNExiste), toast());
        store().startJornada(100);
        shadowOf(home).clickMenuItem(R.id.maAbastecimento);
        AbastecimentoActivity fuel = next(home, AbastecimentoActivity.class);
        type(fuel, R.id.ValorLitroEdt, "5");
        type(fuel, R.id.ValorTotalEdt, "200");
        // Litres are total over price per litre: 200 / 5 = 40.0.
        assertEquals("40.0", text(fuel, R.id.LitrosEdt));
        click(fuel, R.id.Confirmar);
        assertEquals(string(R.string.ErroNPreenchido), toast());
        type(fuel, R.id.KMEdt, "12000");
        type(fuel, R.id.ValorTotalEdt, ".");
        click(fuel, R.id.Confirmar);
        // A total of "." is refused and the screen stays open.
        assertFalse(fuel.isFinishing());
        type(fuel, R.id.ValorTotalEdt, "200");
        click(fuel, R.id.isTanqueCheio);
        // With no earlier full tank there is nothing to measure from, so km per litre shows n/a.
        assertEquals(string(R.string.n_a), text(fuel, R.id.KMpL));
        click(fuel, R.id.Confirmar);
        Movimentacao record = last();
        assertEquals(TaxaDatabaseHelper.taxaKey, record.nome);
        assertEquals("5RR12000", record.details);
        assertEquals(200f, record.valor, 0.001);
        assertTrue(record.marcado);
        next(fuel, MainActivity.class);

        shadowOf(home).clickMenuItem(R.id.maAbastecimento);
        fuel = next(home, AbastecimentoActivity.class);
        type(fuel, R.id.ValorLitroEdt, "5");
        type(fuel, R.id.ValorTotalEdt, "10");
        type(fuel, R.id.KMEdt, "12400");
        // While this fill is not marked full, no figure is shown even though an earlier full tank
        // exists.
        assertEquals(string(R.string.n_a), text(fuel, R.id.KMpL));
        click(fuel, R.id.isTanqueCheio);
        // 12400 − 12000 = 400 km over 10 / 5 = 2 litres gives 200.00; at a total of 100 it is 20
        // litres and 20.00.
        assertEquals("200.00 " + string(R.string.KMpL), text(fuel, R.id.KMpL));
        type(fuel, R.id.ValorTotalEdt, "100");
        assertEquals("20.00 " + string(R.string.KMpL), text(fuel, R.id.KMpL));
        click(fuel, R.id.helpKMpL);
        assertEquals(string(R.string.helpKMpLTitulo), dialog().getTitleView().getText().toString());
    }
}
