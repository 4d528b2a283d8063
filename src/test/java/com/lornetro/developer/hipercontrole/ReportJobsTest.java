/*
 * Drives the report screens: the daily Relatorio for the open or today's jornada with its editing,
 * deleting and help, the monthly picker from years to months, the read-only report of a past
 * month, and the monthly charts with the previous month overlaid. Jornadas are put straight into
 * the store, either appended to an open one or replaced wholesale, then the activity is built from
 * an Intent and its rows, totals, dialogs or graph points are read. The hoje and data extras
 * choose between the current jornada and a month given as MM/yyyy.
 */
package com.lornetro.developer.hipercontrole;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.Series;
import com.lornetro.developer.hipercontrole.data.Jornada;
import com.lornetro.developer.hipercontrole.data.Movimentacao;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import static com.lornetro.developer.hipercontrole.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Start and end share the day with "|" appended as stored date tags have, and km go from 1000
     * to 1100, so every such jornada has 100 km driven.
     */
    private static Jornada jornada(String day, String inicio, String fim, Movimentacao... movs) {
        return new Jornada(day + "|", day + "|", new ArrayList<>(Arrays.asList(movs)), 1000, 1100, inicio, fim);
    }

    private static void pick(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private static Relatorio report(Intent intent) {
        return Robolectric.buildActivity(Relatorio.class, intent).setup().get();
    }

    /**
     * hoje false with a MM/yyyy month selects the read-only report of that month.
     */
    private static Intent past(String month) {
        return new Intent(RuntimeEnvironment.getApplication(), Relatorio.class).putExtra("hoje", false).putExtra("data", month);
    }

    @Test
    public void dailyReportShowsSignsAndSavesEditsAndDeletes() {
        TaxaDatabaseHelper store = store();
        MainActivity home = start(MainActivity.class);
        click(home, R.id.RelatorioDiario);
        assertEquals(string(R.string.ErroJornadaNExiste), toast());
        store.startJornada(100);
        store.appendToLastJornada(new Movimentacao("Centro", "", "10:00:00", 30f, true));
        store.appendToLastJornada(new Movimentacao("Almoço", "", "12:00:00", 10f, false));
        store.appendToLastJornada(new Movimentacao(TaxaDatabaseHelper.taxaKey, "5RR1000", "13:00:00", 20f, true));
        click(home, R.id.RelatorioDiario);
        // Built from the intent MainActivity started, so the report gets exactly the extras the
        // home screen sets.
        ActivityController<Relatorio> controller = Robolectric.buildActivity(Relatorio.class, shadowOf(home).getNextStartedActivity()).setup();
        Relatorio report = controller.get();
        LinearLayout list = report.findViewById(R.id.layout);
        assertEquals(string(R.string.JornadaEmAndamento), text(list.getChildAt(0), R.id.listTitulo));
        View corrida = list.getChildAt(1), despesa = list.getChildAt(2), fuel = list.getChildAt(3);
        assertEquals("Centro", text(corrida, R.id.listNome));
        assertEquals("10:00:00", text(corrida, R.id.listHora));
        assertEquals("+R$ 30.00", text(corrida, R.id.listPositivo));
        assertEquals("-R$ 10.00", text(despesa, R.id.listNegativo));
        assertEquals(string(R.string.abastecimentoMov), text(fuel, R.id.listNome));
        assertEquals("", text(fuel, R.id.listPositivo));
        assertEquals("-R$ 20.00", text(fuel, R.id.listNegativo));
        assertEquals("-R$ 30.00", text(list.getChildAt(4), R.id.listTotalNegativo));
        assertEquals("+R$ 0.00", text(report.getWindow().getDecorView(), R.id.TotalLiquido));

        corrida.findViewById(R.id.listPositivo).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.dialogEdt)).setText("50");
        edit.findViewById(R.id.dialogConfirmar).performClick();
        // The edit reaches the store as soon as the dialog is confirmed.
        assertEquals(50f, store.loadJornadas(true)[0].getMovimentacoes().get(0).valor, 0.001);
        ((EditText) edit.findViewById(R.id.dialogEdt)).setText(".");
        corrida.findViewById(R.id.listPositivo).performClick();
        edit.findViewById(R.id.dialogConfirmar).performClick();
        assertEquals("+R$ 50.00", text(corrida, R.id.listPositivo));
        assertEquals("+R$ 20.00", text(report.getWindow().getDecorView(), R.id.TotalLiquido));

        despesa.performLongClick();
        confirm(null);
        // The deleted despesa is only hidden; the store is read after back and destroy, when it
        // holds the edited corrida and the fuel record.
        assertEquals(View.GONE, despesa.getVisibility());
        report.onBackPressed();
        controller.pause().stop().destroy();
        ArrayList<Movimentacao> saved = store.loadJornadas(true)[0].getMovimentacoes();
        assertEquals(2, saved.size());
        assertEquals(50f, saved.get(0).valor, 0.001);
        assertEquals(TaxaDatabaseHelper.taxaKey, saved.get(1).nome);
        assertEquals(20f, saved.get(1).valor, 0.001);
    }

    @Test
    public void dailyReportMenuChainsThreeHelpDialogs() {
        store().startJornada(100);
        Relatorio report = report(new Intent(RuntimeEnvironment.getApplication(), Relatorio.class).putExtra("hoje", true));
        shadowOf(report).clickMenuItem(R.id.help);
        assertEquals(string(R.string.helpRelatorioEditMovTitulo), dialog().getTitleView().getText().toString());
        confirm(null);
        assertEquals(string(R.string.helpRelatorioDeletarMovTitulo), dialog().getTitleView().getText().toString());
        confirm(null);
        assertEquals(string(R.string.helpRelatorioDetalhe), dialog().getTitleView().getText().toString());
    }

    @Test
    public void dailyReportTotalsTheHoursWorked() {
        String today = ReportUtils.currentDate();
        store().replaceJornadas(new Jornada[]{jornada(today, "08:00:00", "12:30:15")});
        // With no extras the report covers today's jornada: 08:00:00 to 12:30:15 gives 04:30:15
        // worked and 1100 − 1000 = 100 km.
        Relatorio report = report(new Intent(RuntimeEnvironment.getApplication(), Relatorio.class));
        assertEquals("04:30:15", text(report.getWindow().getDecorView(), R.id.TotalHora));
        assertEquals("100", text(report.getWindow().getDecorView(), R.id.TotalKM));
    }

    @Test
    public void monthlyPickerGoesFromYearsToMonthsToTheCharts() {
        TaxaDatabaseHelper store = store();
        MainActivity home = start(MainActivity.class);
        store.startJornada(100);
        // While a jornada is open the monthly report is refused.
        click(home, R.id.RelatorioMensal);
        assertEquals(string(R.string.ErroJornadaNFinalizada), toast());
        // Replacing the jornadas leaves only these two closed ones, both in 2026, so the grid
        // shows one year.
        store.replaceJornadas(new Jornada[]{jornada("14/01/2026", "08:00:00", "10:00:00"), jornada("18/11/2026", "08:00:00", "10:00:00")});
        click(home, R.id.RelatorioMensal);
        RelatorioMensalActivity picker = next(home, RelatorioMensalActivity.class);
        GridView grid = picker.findViewById(R.id.timeGrid);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("2026", grid.getAdapter().getItem(0));
        pick(grid, 0);
        assertEquals(Arrays.asList("Janeiro", "Novembro"), Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1)));
        // Back from the months returns to the years instead of leaving.
        picker.onBackPressed();
        assertEquals("2026", grid.getAdapter().getItem(0));
        pick(grid, 0);
        pick(grid, 0);
        // Picking the first month starts the next screen with data 01/2026; two backs then reach
        // MainActivity.
        assertEquals("01/2026", shadowOf(picker).getNextStartedActivity().getStringExtra("data"));
        picker.onBackPressed();
        picker.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pastReportShowsThatMonthAloneReadOnly() {
        store().replaceJornadas(new Jornada[]{jornada("14/01/2026", "08:00:00", "10:00:00", new Movimentacao("Centro", "", "09:00:00", 30f, true)),
                jornada("18/11/2026", "08:00:00", "10:00:00")});
        Relatorio january = report(past("01/2026"));
        LinearLayout list = january.findViewById(R.id.layout);
        // January has the title row, its one movement and one more row; November with no movements
        // has two.
        assertEquals(3, list.getChildCount());
        assertEquals(string(R.string.Jornadafinalizadaem, "14/01/2026|"), text(list.getChildAt(0), R.id.listTitulo));
        list.getChildAt(1).findViewById(R.id.listPositivo).performClick();
        // In a past month clicking a value opens no edit dialog and the screen has no options
        // menu.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(january).getOptionsMenu());
        assertEquals(2, ((LinearLayout) report(past("11/2026")).findViewById(R.id.layout)).getChildCount());
    }

    @Test
    public void monthlyChartsOverlayThePreviousMonth() {
        store().replaceJornadas(new Jornada[]{jornada("14/01/2026", "08:00:00", "10:00:00"),
                jornada("04/02/2026", "08:00:00", "12:30:15", new Movimentacao("Centro", "", "09:00:00", 30f, true))});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RelatorioMensalGraficosActivity.class).putExtra("data", "02/2026");
        RelatorioMensalGraficosActivity charts = Robolectric.buildActivity(RelatorioMensalGraficosActivity.class, intent).setup().get();
        // Each of the six graphs has the month as series 0 and the previous month as series 1,
        // titled MesPassado.
        for (int id : new int[]{R.id.graphMedias, R.id.graphKMmedio, R.id.graphKMpL, R.id.graphDespesas, R.id.graphGanhos, R.id.graphHora}) {
            GraphView graph = charts.findViewById(id);
            assertEquals(2, graph.getSeries().size());
            assertEquals(string(R.string.MesPassado), graph.getSeries().get(1).getTitle());
        }
        // The February jornada's point at x = 3: 08:00:00 to 12:30:15 is about 4.5 hours, with 30
        // earned and 100 km.
        assertEquals(4.5, pointAt(charts, R.id.graphHora, 3), 0.01);
        assertEquals(30, pointAt(charts, R.id.graphGanhos, 3), 0.01);
        assertEquals(100, pointAt(charts, R.id.graphKMmedio, 3), 0.01);
        // The charts' button opens the Relatorio for the same month, read-only as hoje is false.
        click(charts, R.id.RelatorioMensal);
        Intent report = shadowOf(charts).getNextStartedActivity();
        assertEquals("02/2026", report.getStringExtra("data"));
        assertFalse(report.getBooleanExtra("hoje", true));
    }

    /**
     * Series 0 is the month asked for; points for x from 0 to 6 are walked until x equals weekday,
     * and a missing x makes next() throw.
     */
    private static double pointAt(RelatorioMensalGraficosActivity charts, int graph, int weekday) {
        Series<?> series = ((GraphView) charts.findViewById(graph)).getSeries().get(0);
        Iterator<?> points = series.getValues(0, 6);
        DataPoint point = (DataPoint) points.next();
        while (point.getX() != weekday) point = (DataPoint) points.next();
        return point.getY();
    }
}
