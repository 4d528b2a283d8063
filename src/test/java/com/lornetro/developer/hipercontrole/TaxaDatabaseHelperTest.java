/*
 * Runs TaxaDatabaseHelper on the Robolectric application. The tests cover opening and closing one
 * jornada, filtering stored jornadas by today, month and year, and the export, wipe and restore
 * round trip through ReportUtils.restoreBackup. JUnit makes a new instance per test, so each test
 * gets its own helper from Ui.store().
 */
package com.lornetro.developer.hipercontrole;

import com.lornetro.developer.hipercontrole.data.Jornada;
import com.lornetro.developer.hipercontrole.data.Movimentacao;
import com.lornetro.developer.hipercontrole.data.Taxa;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static com.lornetro.developer.hipercontrole.ReportUtilsTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TaxaDatabaseHelperTest {
    private final TaxaDatabaseHelper store = Ui.store();

    @Test
    public void onlyOneJornadaIsOpenAndMovementsGoToIt() {
        // With nothing open, ending fails; after one start, a second start is refused until the
        // jornada ends.
        assertFalse(store.endJornada(100));
        assertTrue(store.startJornada(100));
        assertFalse(store.startJornada(200));
        store.appendToLastJornada(corrida(30));
        assertTrue(store.endJornada(180));
        // A closed jornada cannot be ended twice, and corrida(99) added after closing must not
        // join it, so it keeps one movement.
        assertFalse(store.endJornada(190));
        store.appendToLastJornada(corrida(99));
        Jornada[] today = store.loadJornadas(true);
        assertEquals(1, today.length);
        // Kilometres are the end reading minus the start reading: 180 - 100 = 80.
        assertEquals(80, today[0].getKmRodados());
        assertEquals(1, today[0].getMovimentacoes().size());
        assertTrue(store.startJornada(180));
        assertTrue(store.hasOpenJornada());
    }

    @Test
    public void loadsAndFiltersByDayMonthAndYear() {
        store.replaceJornadas(new Jornada[]{jornada("14/01/2026|", 10, "", "")});
        assertEquals(0, store.findJornadas("11/2026").length);
        store.replaceJornadas(new Jornada[]{jornada("18/11/2026|", 10, "", ""),
                jornada("20/11/2025|", 10, "", ""), jornada("19/11/2026|", 10, "", "")});
        // The argument true restricts the check to today's jornada, so it becomes true only after
        // startJornada.
        assertFalse(store.hasMatchingJornada(true));
        assertTrue(store.hasMatchingJornada(false));
        store.startJornada(100);
        assertTrue(store.hasMatchingJornada(true));
        assertEquals(1, store.loadJornadas(true).length);
        // Counts every stored jornada: the January one, the three November ones and the one just
        // opened.
        assertEquals(5, store.loadJornadas(false).length);
        assertEquals(1, store.findJornadas("01/2026").length);
        assertEquals(2, store.findJornadas("11/2026").length);
        // Years come newest first, and month names for a year are the Portuguese names in calendar
        // order.
        assertEquals(Arrays.asList("2026", "2025"), store.loadDistinctJornadaNames());
        assertEquals(Arrays.asList("Janeiro", "Novembro"), store.loadJornadaNamesFiltered("2026"));
    }

    @Test
    public void exportedDataImportsBack() {
        store.replaceTaxas(new ArrayList<>(Arrays.asList(new Taxa("Cartão", 2.5f, true))));
        store.replaceJornadas(new Jornada[]{jornada("14/01/2026|", 10, "08:00:00", "09:00:00", corrida(30), fuel("5RR1000", 40, true))});
        String backup = store.exportData();
        // The taxas and jornadas are emptied first, so everything asserted afterwards has to come
        // from the backup.
        store.replaceTaxas(new ArrayList<Taxa>());
        store.importJornadas("[]");
        assertEquals(0, store.loadJornadas(false).length);
        ReportUtils.restoreBackup(backup, RuntimeEnvironment.getApplication());
        Taxa taxa = store.loadTaxas().get(0);
        assertEquals("Cartão", taxa.nome);
        assertEquals(2.5f, taxa.valor, 0.001);
        assertTrue(taxa.porcentagem);
        Jornada jornada = store.loadJornadas(false)[0];
        assertEquals("14/01/2026|", jornada.getDataFinal());
        assertEquals("09:00:00", jornada.getHoraFinal());
        assertEquals(1010, jornada.kmFinal);
        // Index 1 is the fuel entry, because the jornada was built with the corrida first.
        Movimentacao fuel = jornada.getMovimentacoes().get(1);
        assertEquals(TaxaDatabaseHelper.taxaKey, fuel.nome);
        assertEquals("5RR1000", fuel.details);
        assertTrue(fuel.marcado);
        // Exporting again must give the identical text, so the round trip loses no field.
        assertEquals(backup, store.exportData());
    }
}
