/*
 * Checks the ReportUtils helpers against small hand-built jornadas. It covers the entry text round
 * trip under a pt-BR locale, per-weekday flags and averages, summed durations, previous-month
 * arithmetic, backup encoding and fuel consumption. The static builders jornada, corrida and fuel
 * are also imported statically by TaxaDatabaseHelperTest.
 */
package com.lornetro.developer.hipercontrole;

import com.lornetro.developer.hipercontrole.data.Jornada;
import com.lornetro.developer.hipercontrole.data.Movimentacao;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ReportUtilsTest {
    /**
     * Passes fim as both the first and second constructor arguments and copies movs into a mutable
     * ArrayList. The fifth argument is 1000 + km, so km = 10 gives the kmFinal of 1010 that
     * TaxaDatabaseHelperTest reads back.
     */
    static Jornada jornada(String fim, int km, String inicio, String horaFim, Movimentacao... movs) {
        return new Jornada(fim, fim, new ArrayList<>(Arrays.asList(movs)), 1000, 1000 + km, inicio, horaFim);
    }

    static Movimentacao corrida(float valor) {
        // The movement named Centro is built with its last argument true, and parseEntries must
        // bring that back as marcado.
        return new Movimentacao("Centro", "", "10:00:00", valor, true);
    }

    static Movimentacao fuel(String details, float valor, boolean full) {
        // Named with TaxaDatabaseHelper.taxaKey, with full passed in the position that comes back
        // as marcado.
        return new Movimentacao(TaxaDatabaseHelper.taxaKey, details, "10:00:00", valor, full);
    }

    @Test
    public void entriesParseBackAndMalformedPiecesAreDropped() {
        Locale locale = Locale.getDefault();
        // pt-BR formats 30.5 as 30,5, which the next assertion checks; the finally block restores
        // the previous default so other tests keep their locale.
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            String data = ReportUtils.serializeEntries(Arrays.asList(corrida(30.5f), fuel("5.5RR12000", 40f, false)));
            assertTrue(data.contains("30,5"));
            // A malformed piece is prepended, and parsing must drop it, so exactly the two
            // serialized entries come back in order.
            List<Movimentacao> movs = ReportUtils.parseEntries("quebrado&.&1<" + data);
            assertEquals(2, movs.size());
            assertEquals("Centro", movs.get(0).nome);
            assertEquals("10:00:00", movs.get(0).hora);
            assertEquals(30.5f, movs.get(0).valor, 0.001);
            assertTrue(movs.get(0).marcado);
            assertEquals("5.5RR12000", movs.get(1).details);
            assertFalse(movs.get(1).marcado);
        } finally {
            Locale.setDefault(locale);
        }
        // Empty input yields an empty list, not an exception.
        assertTrue(ReportUtils.parseEntries("").isEmpty());
    }

    @Test
    public void weekdayAveragesTakeOnlyThatWeekdaysFinishedJornadas() {
        // 14 and 21 January 2026 are Wednesdays and 15 and 22 are Thursdays; the 22nd is still
        // open, with end "null" and kmFinal 0.
        Jornada[] month = {jornada("14/01/2026|", 100, "08:00:00", "10:00:00", corrida(30), new Movimentacao("Almoço", "", "", 10, false)),
                jornada("21/01/2026|", 50, "08:00:00", "09:00:00", corrida(40)),
                jornada("15/01/2026|", 10, "08:00:00", "09:00:00", corrida(99)),
                new Jornada("22/01/2026|", "null", new ArrayList<Movimentacao>(), 1000, 0, "08:00:00", "null")};
        // Flags are indexed from Sunday at 0, so only Wednesday (3) and Thursday (4) are true.
        assertEquals(Arrays.asList(false, false, false, true, true, false, false), Arrays.asList(ReportUtils.weekdayFlags(month)));
        // Wednesday nets marked minus unmarked values, giving (30 - 10) and 40, so the average is
        // (20 + 40) / 2 = 30, which matches 35 - 5 below.
        assertEquals(30, ReportUtils.averageForDay(month, 3), 0.001);
        // Kilometres driven are 100 and 50, averaging 75.
        assertEquals(75, ReportUtils.averageKm(month, 3), 0.001);
        assertEquals(35, ReportUtils.averageForDayFiltered(month, 3, true), 0.001);
        assertEquals(5, ReportUtils.averageForDayFiltered(month, 3, false), 0.001);
        // The spans 08:00 to 10:00 and 08:00 to 09:00 are 2 h and 1 h, averaging 1.5.
        assertEquals(1.5, ReportUtils.averageHours(month, 3), 0.001);
        // A weekday without jornadas averages 0 instead of dividing by zero.
        assertEquals(0, ReportUtils.averageForDay(month, 0), 0.001);
        assertEquals(0, ReportUtils.averageForDay(new Jornada[]{month[0]}, 0), 0.001);
    }

    @Test
    public void totalDurationSumsTwentyFourHourSpans() {
        // 1:30:00 plus 4:30:15 gives 06:00:15.
        assertEquals("06:00:15", ReportUtils.totalDuration(new Jornada[]{jornada("17/12/2026|", 0, "11:00:00", "12:30:00"),
                jornada("18/12/2026|", 0, "08:00:00", "12:30:15")}));
        // An open jornada whose end time is "null" makes the total the text "null", and an empty
        // array gives "".
        assertEquals("null", ReportUtils.totalDuration(new Jornada[]{new Jornada("17/12/2026|", "null", new ArrayList<Movimentacao>(), 0, 0, "08:00:00", "null")}));
        assertEquals("", ReportUtils.totalDuration(new Jornada[0]));
    }

    @Test
    public void previousMonthCrossesTheYear() {
        // January wraps to December of the previous year.
        assertEquals("12/2025", ReportUtils.previousMonth("01/2026"));
        assertEquals("10/2026", ReportUtils.previousMonth("11/2026"));
    }

    @Test
    public void backupDecodesToWhatWasEncoded() {
        // Two JSON arrays of escaped JSON object strings joined by ##split##.
        String backup = "[\"{\\\"DataInicio\\\":\\\"14/01/2026|\\\",\\\"DataFinal\\\":\\\"null\\\",\\\"marcado\\\":true,\\\"Valor\\\":1}\"]##split##[\"{\\\"porcentagem\\\":false}\"]";
        String encoded = ReportUtils.encodeBackup(backup);
        assertTrue(encoded.endsWith("--isbackup"));
        // The encoded text must not show the plain key, and the suffix is stripped before decoding
        // gives back the exact input.
        assertFalse(encoded.contains("DataFinal"));
        assertEquals(backup, ReportUtils.decodeBackup(encoded.replace("--isbackup", "")));
    }

    @Test
    public void consumptionPairsAdjacentFullTanks() {
        Jornada[] day = {jornada("14/01/2026|", 300, "08:00:00", "10:00:00", fuel("5RR1000", 50, true), fuel("5RR1300", 100, true)),
                jornada("21/01/2026|", 300, "08:00:00", "10:00:00", fuel("5RR2000", 50, false), fuel("5RR2500", 50, true))};
        // Both jornadas fall on Wednesday (index 3) and yield 15, while Monday (1) has none and
        // yields 0.
        assertEquals(15, ReportUtils.averageConsumption(day, 3), 0.001);
        assertEquals(0, ReportUtils.averageConsumption(day, 1), 0.001);
    }
}
