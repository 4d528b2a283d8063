/*
 * Shows a month's jornadas as six bar charts indexed by weekday, 0 for Sunday through 6 for
 * Saturday: mean valor, mean km, mean of sumByType(true), mean of sumByType(false), mean hours and
 * mean consumption, all computed by ReportUtils. The month arrives in the "data" extra in the
 * MM/yyyy form that ReportUtils.previousMonth parses. The same helpers then run over the previous
 * month's jornadas. When that month has data, its values are drawn as red line series on the same
 * graphs, with a legend. Back, the toolbar and the report button all leave through finishAffinity,
 * so this screen does not stay in the back stack.
 */
package com.lornetro.developer.hipercontrole;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.lornetro.developer.hipercontrole.data.Jornada;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.ornach.nobobutton.NoboButton;

public class RelatorioMensalGraficosActivity extends AppCompatActivity {
    /**
     * Opens Relatorio for the same month; it is looked up in onCreate and its click listener is
     * set at the end of onCreate.
     */
    private NoboButton relatorioButton;

    /**
     * Starts MainActivity, then finishAffinity finishes this activity and the ones below it in the
     * task, so the MainActivity just started is not stacked on top of old screens.
     */
    private void goToMain() {
        Intent homeIntent = new Intent(this, MainActivity.class);
        startActivity(homeIntent);
        finishAffinity();
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity; goToMain then still opens MainActivity
        // and clears the task, so Back lands on main instead of the previous screen.
        super.onBackPressed();
        goToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relatorio_mensal_graficos);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.RelatorioMensal);
        // Month being reported, in the MM/yyyy form that previousMonth parses; the report button
        // forwards it unchanged.
        final String data = getIntent().getStringExtra("data");
        // Month before data, used for the comparison lines; a January input yields December of the
        // year before.
        final String lastData = ReportUtils.previousMonth(data);

        // Each average below filters this same array again by weekday, so it is loaded once and
        // shared by all six series.
        Jornada[] jornadas = new TaxaDatabaseHelper(this).findJornadas(data);

        GraphView graphMedias = (GraphView)findViewById(R.id.graphMedias);
        GraphView graphKMmedio = (GraphView)findViewById(R.id.graphKMmedio);
        GraphView graphDespesas = (GraphView)findViewById(R.id.graphDespesas);
        GraphView graphGanhos = (GraphView)findViewById(R.id.graphGanhos);
        GraphView graphHora = (GraphView)findViewById(R.id.graphHora);
        GraphView graphKMpL = (GraphView)findViewById(R.id.graphKMpL);

        // flags[i] is true when at least one jornada with a parsable final date ends on weekday i;
        // it always has seven entries, which fixes the loops below to indexes 0 to 6.
        Boolean[] flags = ReportUtils.weekdayFlags(jornadas);

        AdRequest adRequest = new AdRequest.Builder().build();
        AdView mAdView = (AdView) findViewById(R.id.adView);
        relatorioButton = (NoboButton)findViewById(R.id.RelatorioMensal);

        mAdView.loadAd(adRequest);

        // X axis shows weekday names
        DefaultLabelFormatter formatter = new DefaultLabelFormatter() {
            // X values are weekday indexes: 0 to 6 select the matching entry of R.array.semana in
            // upper case, and anything above 6 gets an empty label. Y values keep the library's
            // default numeric label.
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    int intValue = (int)value;
                    if (intValue <= 6) {
                        return getResources().getStringArray(R.array.semana)[intValue].toUpperCase();
                    } else {
                        return "";
                    }
                }else {
                    return super.formatLabel(value, false);
                }
            }
        };

        // Previous month's jornadas; an empty result or a null first element skips both the
        // comparison block and the current-month titles.
        Jornada[] lastJornadas = new TaxaDatabaseHelper(this).findJornadas(lastData);

        DataPoint[] calculateSeries = new DataPoint[7];
        DataPoint[] calculateFilteredYesSeries = new DataPoint[7];
        DataPoint[] calculateFilteredNoSeries = new DataPoint[7];
        DataPoint[] calculateDaySeries = new DataPoint[7];
        DataPoint[] calculateHoursSeries = new DataPoint[7];
        DataPoint[] calculateConsumptionSeries = new DataPoint[7];

        // Weekdays without jornadas get an explicit zero point instead of a call to the averages,
        // so every array holds seven points at x 0 to 6 and the bars line up with the seven
        // labels.
        for (int i = 0;i < flags.length; i++) {
            if (flags[i]) {
                // Each array feeds one graph: averageKm goes to graphKMmedio, the true-filtered
                // means to graphGanhos, the false-filtered means to graphDespesas, averageForDay
                // to graphMedias, averageHours to graphHora and averageConsumption to graphKMpL.
                calculateSeries[i] = new DataPoint(i, ReportUtils.averageKm(jornadas, i));
                calculateFilteredYesSeries[i] = new DataPoint(i, ReportUtils.averageForDayFiltered(jornadas, i, true));
                calculateFilteredNoSeries[i] = new DataPoint(i, ReportUtils.averageForDayFiltered(jornadas, i, false));
                calculateDaySeries[i] = new DataPoint(i, ReportUtils.averageForDay(jornadas, i));
                calculateHoursSeries[i] = new DataPoint(i, ReportUtils.averageHours(jornadas, i));
                calculateConsumptionSeries[i] = new DataPoint(i, ReportUtils.averageConsumption(jornadas, i));
            } else {
                calculateSeries[i] = new DataPoint(i, 0);
                calculateFilteredYesSeries[i] = new DataPoint(i, 0);
                calculateFilteredNoSeries[i] = new DataPoint(i, 0);
                calculateDaySeries[i] = new DataPoint(i, 0);
                calculateHoursSeries[i] = new DataPoint(i, 0);
                calculateConsumptionSeries[i] = new DataPoint(i, 0);
            }
        }

        BarGraphSeries mediasSeries = new BarGraphSeries<>(calculateDaySeries);
        BarGraphSeries kmSeries = new BarGraphSeries<>(calculateSeries);
        BarGraphSeries ganhosSeries = new BarGraphSeries<>(calculateFilteredYesSeries);
        BarGraphSeries despesasSeries = new BarGraphSeries<>(calculateFilteredNoSeries);
        BarGraphSeries hourSeries = new BarGraphSeries<>(calculateHoursSeries);
        BarGraphSeries consumptionSeries = new BarGraphSeries<>(calculateConsumptionSeries);

        // The dimension resource is turned into whole pixels and used as the gap between bars;
        // each bar's value is printed above it.
        int spacing = getResources().getDimensionPixelOffset(R.dimen.default_mg);
        mediasSeries.setSpacing(spacing);
        mediasSeries.setDrawValuesOnTop(true);
        kmSeries.setSpacing(spacing);
        kmSeries.setDrawValuesOnTop(true);
        ganhosSeries.setSpacing(spacing);
        ganhosSeries.setDrawValuesOnTop(true);
        despesasSeries.setSpacing(spacing);
        despesasSeries.setDrawValuesOnTop(true);
        hourSeries.setSpacing(spacing);
        hourSeries.setDrawValuesOnTop(true);
        consumptionSeries.setSpacing(spacing);
        consumptionSeries.setDrawValuesOnTop(true);

        // Series titles only appear in a legend, and the legend is turned on only in the
        // comparison block below, so the current-month title is set under the same condition.
        if (lastJornadas.length != 0 && lastJornadas[0] != null) {
            mediasSeries.setTitle(getResources().getString(R.string.MesAtual));
            kmSeries.setTitle(getResources().getString(R.string.MesAtual));
            ganhosSeries.setTitle(getResources().getString(R.string.MesAtual));
            despesasSeries.setTitle(getResources().getString(R.string.MesAtual));
            hourSeries.setTitle(getResources().getString(R.string.MesAtual));
            consumptionSeries.setTitle(getResources().getString(R.string.MesAtual));
        }

        graphMedias.addSeries(mediasSeries);
        graphMedias.getGridLabelRenderer().setLabelFormatter(formatter);
        // Asks for seven x labels, matching the seven weekday points fed to the formatter.
        graphMedias.getGridLabelRenderer().setNumHorizontalLabels(7);
        graphMedias.getGridLabelRenderer().reloadStyles();
        graphMedias.setTitle(getResources().getString(R.string.GraphTituloMedia));
        graphMedias.getGridLabelRenderer().reloadStyles();

        graphKMmedio.addSeries(kmSeries);
        graphKMmedio.getGridLabelRenderer().setLabelFormatter(formatter);
        graphKMmedio.getGridLabelRenderer().setNumHorizontalLabels(7);
        graphKMmedio.setTitle(getResources().getString(R.string.GraphTituloKM));
        graphKMmedio.getGridLabelRenderer().reloadStyles();

        graphKMpL.addSeries(consumptionSeries);
        graphKMpL.getGridLabelRenderer().setLabelFormatter(formatter);
        graphKMpL.getGridLabelRenderer().setNumHorizontalLabels(7);
        graphKMpL.getGridLabelRenderer().reloadStyles();
        graphKMpL.setTitle(getResources().getString(R.string.GraphTituloKMpL));

        graphDespesas.addSeries(despesasSeries);
        graphDespesas.getGridLabelRenderer().setLabelFormatter(formatter);
        graphDespesas.getGridLabelRenderer().setNumHorizontalLabels(7);
        graphDespesas.setTitle(getResources().getString(R.string.GraphTituloDespesa));
        graphDespesas.getGridLabelRenderer().reloadStyles();

        graphGanhos.addSeries(ganhosSeries);
        graphGanhos.getGridLabelRenderer().setLabelFormatter(formatter);
        graphGanhos.getGridLabelRenderer().setNumHorizontalLabels(7);
        graphGanhos.setTitle(getResources().getString(R.string.GraphTituloGanho));
        graphGanhos.getGridLabelRenderer().reloadStyles();

        graphHora.addSeries(hourSeries);
        graphHora.getGridLabelRenderer().setLabelFormatter(formatter);
        graphHora.getGridLabelRenderer().setNumHorizontalLabels(7);
        graphHora.setTitle(getResources().getString(R.string.TempoMedio));
        graphHora.getGridLabelRenderer().reloadStyles();

        // Previous month is drawn over the current one for comparison
        if (lastJornadas.length != 0 && lastJornadas[0] != null) {
            // Same zero-filled construction as for the current month, run over lastJornadas with
            // its own weekday flags.
            DataPoint[] calculateSeries0 = new DataPoint[7];
            DataPoint[] calculateFilteredYesSeries0 = new DataPoint[7];
            DataPoint[] calculateFilteredNoSeries0 = new DataPoint[7];
            DataPoint[] calculateDaySeries0 = new DataPoint[7];
            DataPoint[] calculateHoursSeries0 = new DataPoint[7];
            DataPoint[] calculateConsumptionSeries0 = new DataPoint[7];

            Boolean[] lastFlags = ReportUtils.weekdayFlags(lastJornadas);

            for (int i = 0;i < lastFlags.length;i++) {
                if (lastFlags[i]) {
                    calculateSeries0[i] = new DataPoint(i, ReportUtils.averageKm(lastJornadas, i));
                    calculateDaySeries0[i] = new DataPoint(i, ReportUtils.averageForDay(lastJornadas, i));
                    calculateFilteredYesSeries0[i] = new DataPoint(i, ReportUtils.averageForDayFiltered(lastJornadas, i, true));
                    calculateFilteredNoSeries0[i] = new DataPoint(i, ReportUtils.averageForDayFiltered(lastJornadas, i, false));
                    calculateHoursSeries0[i] = new DataPoint(i, ReportUtils.averageHours(lastJornadas, i));
                    calculateConsumptionSeries0[i] = new DataPoint(i, ReportUtils.averageConsumption(lastJornadas, i));
                } else {
                    calculateSeries0[i] = new DataPoint(i, 0);
                    calculateDaySeries0[i] = new DataPoint(i, 0);
                    calculateFilteredYesSeries0[i] = new DataPoint(i, 0);
                    calculateFilteredNoSeries0[i] = new DataPoint(i, 0);
                    calculateHoursSeries0[i] = new DataPoint(i, 0);
                    calculateConsumptionSeries0[i] = new DataPoint(i, 0);
                }
            }

            // Line series rather than bars, so the previous month shows as a line across the
            // current month's bars; each is colored red and titled MesPassado for the legend.
            LineGraphSeries lastMediasSeries = new LineGraphSeries<>(calculateDaySeries0);
            LineGraphSeries lastKmSeries = new LineGraphSeries<>(calculateSeries0);
            LineGraphSeries lastGanhosSeries = new LineGraphSeries<>(calculateFilteredYesSeries0);
            LineGraphSeries lastDespesasSeries = new LineGraphSeries<>(calculateFilteredNoSeries0);
            LineGraphSeries lastTempoSeries = new LineGraphSeries<>(calculateHoursSeries0);
            LineGraphSeries lastConsumptionSeries = new LineGraphSeries<>(calculateConsumptionSeries0);

            lastMediasSeries.setDrawDataPoints(true);
            lastMediasSeries.setTitle(getResources().getString(R.string.MesPassado));
            lastMediasSeries.setColor(Color.RED);

            lastKmSeries.setDrawDataPoints(true);
            lastKmSeries.setTitle(getResources().getString(R.string.MesPassado));
            lastKmSeries.setColor(Color.RED);

            lastGanhosSeries.setDrawDataPoints(true);
            lastGanhosSeries.setTitle(getResources().getString(R.string.MesPassado));
            lastGanhosSeries.setColor(Color.RED);

            lastDespesasSeries.setDrawDataPoints(true);
            lastDespesasSeries.setTitle(getResources().getString(R.string.MesPassado));
            lastDespesasSeries.setColor(Color.RED);

            lastTempoSeries.setTitle(getResources().getString(R.string.MesPassado));
            lastTempoSeries.setColor(Color.RED);

            lastConsumptionSeries.setDrawDataPoints(true);
            lastConsumptionSeries.setTitle(getResources().getString(R.string.MesPassado));
            lastConsumptionSeries.setColor(Color.RED);

            graphKMmedio.addSeries(lastKmSeries);
            graphDespesas.addSeries(lastDespesasSeries);
            graphGanhos.addSeries(lastGanhosSeries);
            graphMedias.addSeries(lastMediasSeries);
            graphHora.addSeries(lastTempoSeries);
            graphKMpL.addSeries(lastConsumptionSeries);

            // One LegendRenderer, taken from graphMedias, is made visible and fixed at pixel
            // offset x 200 (80 * 2 + 40), y 0, and then assigned to all six graphs.
            LegendRenderer renderer = graphMedias.getLegendRenderer();
            renderer.setVisible(true);
            renderer.setFixedPosition(80 * 2 + 40, 0);
            graphMedias.setLegendRenderer(renderer);
            graphGanhos.setLegendRenderer(renderer);
            graphDespesas.setLegendRenderer(renderer);
            graphKMmedio.setLegendRenderer(renderer);
            graphHora.setLegendRenderer(renderer);
            graphKMpL.setLegendRenderer(renderer);
        }

        // Opens Relatorio for the same month with hoje set to false and, like goToMain, clears the
        // task through finishAffinity.
        relatorioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goTo = new Intent(RelatorioMensalGraficosActivity.this, Relatorio.class);
                goTo.putExtra("data", data);
                goTo.putExtra("hoje", false);
                startActivity(goTo);
                finishAffinity();
            }
        });
    }

    /**
     * Every menu item, including the up arrow enabled in onCreate, goes to main; returning true
     * consumes the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        goToMain();
        return true;
    }
}
