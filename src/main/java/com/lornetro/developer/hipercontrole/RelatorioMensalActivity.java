package com.lornetro.developer.hipercontrole;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lornetro.developer.hipercontrole.adapter.ItemAdapter;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * Two-level picker. It first shows a grid of years, then the month names inside the chosen year.
 * Picking a month opens the charts for that month.
 */
public class RelatorioMensalActivity extends AppCompatActivity
{
    /*
        Interface que o usuário acesso os seus relatórios mensais
        Essa interface funciona como um seletor que exibi o nome das jornadas disponíveis

     */
    //region[Variáveis]
    private TaxaDatabaseHelper db;
    private GridView gridView;
    private List<String> yearList,monthList;
    private ItemAdapter yearAdapter,monthAdapter;
    private TextView titleView;
    private String selectedYear,selectedMonth; // variáveis de ajuste dos selecionados
    private AdView adView;
    private boolean showingMonths=false;
    //endregion

    private AdapterView.OnItemClickListener yearClickListener;

    /**
     * Back and home go from the month grid to the year grid, and from the year grid to
     * MainActivity.
     */
    private void goBack()
    {
    /*
        volta do segundo seletor para o primeiro, ou para a tela principal
     */
        if(showingMonths) // primeiramente verificando se o usuário está exbindo os meses do ano
        {
            yearAdapter = new ItemAdapter(this,yearList); // então atualizando e retornando o adapter para os anos
            gridView.setAdapter(yearAdapter); // ajeitando os botões
            showingMonths=false;
            titleView.setText(R.string.TituloSeletor1); // volta ao seletor de meses
            // The year listener is kept in a field so it can be restored here after the month
            // listener has replaced it.
            gridView.setOnItemClickListener(yearClickListener); // fazendo que o gridView volte ao OnClickListener & para o seleionar os anos
        }
        else
        {
            Intent intent = new Intent(this,MainActivity.class); // volta para a tela principal
            startActivity(intent);
            finishAffinity();
        }
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relatorio_mensal);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.RelatorioMensal);
        titleView = findViewById(R.id.seletorTitulo);
        db = new TaxaDatabaseHelper(this); // criar uma instância do Banco de Dados
        gridView = findViewById(R.id.timeGrid); // instanciar o GridView
        yearList = db.loadDistinctJornadaNames(); // função que contém as datas a serem exibidas (Reports)
        yearAdapter = new ItemAdapter(this,yearList); // adapter que carrega os nomes dos reports a serem exibidos no gridview no caso (Anos)
        adView = findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();

        yearClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The "|" separator is removed before the name is used as a filter and as part of
                // the date extra.
                selectedYear = yearAdapter.getItemName(position).replace("|","");// nome do item selecionado, sem o separador "|"
                monthList = db.loadJornadaNamesFiltered(selectedYear);// imfoemações dos nomes dos Reports relativos ao seleionado (em meses)

                monthAdapter = new ItemAdapter(RelatorioMensalActivity.this,monthList); // chamar uma nova instância do ItemAdapter

                showingMonths = true; // indica que está exibindo os nomes dos Reports (Nesse caso (Meses))
                gridView.setAdapter(monthAdapter); // setar o adapter de Reports relativos aos meses
                titleView.setText(R.string.TituloSeletor2); // trocar o título do item (útil para o usuário analizar que não está na tela de meses)
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() { // chamar um novo listener para o usuário selecioanr o report preferido
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        selectedMonth = monthAdapter.getItemName(position);
                        // The item name is converted with monthNumber. That number, in two digits,
                        // goes before the "/" in the date extra.
                        selectedMonth = String.format("%02d", ReportUtils.monthNumber(selectedMonth, getResources()));
                        Intent intent = new Intent(RelatorioMensalActivity.this,RelatorioMensalGraficosActivity.class); // intent para exibir os gráficos
                        // The "data" extra has the form "MM/yyyy", as "01/2026".
                        intent.putExtra("data", String.format("%s/%s",selectedMonth,selectedYear)); // extra que contem a (data) para exibição nos gráficos

                        startActivity(intent); // iniciar interface
                        // finishAffinity drops this picker from the task, so back from the charts
                        // does not return here.
                        finishAffinity();
                    }
                });
            }
        };

        titleView.setText(R.string.TituloSeletor1);
        adView.loadAd(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every toolbar item is treated as back.
        goBack();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Every resume shows the year grid with the year listener, so the picker restarts at the
        // first level.
        gridView.setAdapter(yearAdapter);
        gridView.setOnItemClickListener(yearClickListener);
        showingMonths = false;
        titleView.setText(R.string.TituloSeletor1);
    }
}
