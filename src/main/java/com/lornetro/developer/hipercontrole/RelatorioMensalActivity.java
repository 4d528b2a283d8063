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
 * Two-level picker. It first shows a grid of month names, then the report names inside the chosen
 * month. Picking a report opens the charts for that date.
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
    private List<String> monthList,dayList;
    private ItemAdapter monthAdapter,dayAdapter;
    private TextView titleView;
    private String selectedMonth,selectedDay; // variáveis de ajuste dos selecionados
    private AdView adView;
    private boolean showingDays=false;
    //endregion

    private AdapterView.OnItemClickListener monthClickListener;

    /**
     * Back and home go from the day grid to the month grid, and from the month grid to
     * MainActivity.
     */
    private void goBack()
    {
    /*
        volta do segundo seletor para o primeiro, ou para a tela principal
     */
        if(showingDays) // primeiramente verificando se o usuário está exbindo os dias do mês
        {
            monthAdapter = new ItemAdapter(this,monthList); // então atualizando e retornando o adapter para os meses
            gridView.setAdapter(monthAdapter); // ajeitando os botões
            showingDays=false;
            titleView.setText(R.string.TituloSeletor1); // volta ao seletor de meses
            // The month listener is kept in a field so it can be restored here after the day
            // listener has replaced it.
            gridView.setOnItemClickListener(monthClickListener); // fazendo que o gridView volte ao OnClickListener & para o seleionar os meses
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
        monthList = db.loadDistinctJornadaNames(); // função que contém as datas a serem exibidas (Reports)
        monthAdapter = new ItemAdapter(this,monthList); // adapter que carrega os nomes dos reports a serem exibidos no gridview no caso (Meses)
        adView = findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();

        monthClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The "|" separator is removed before the name is used as a filter and as part of
                // the date extra.
                selectedMonth = monthAdapter.getItemName(position).replace("|","");// nome do item selecionado, sem o separador "|"
                dayList = db.loadJornadaNamesFiltered(selectedMonth);// imfoemações dos nomes dos Reports relativos ao seleionado (em dias)

                dayAdapter = new ItemAdapter(RelatorioMensalActivity.this,dayList); // chamar uma nova instância do ItemAdapter

                showingDays = true; // indica que está exibindo os nomes dos Reports (Nesse caso (Dias))
                gridView.setAdapter(dayAdapter); // setar o adapter de Reports relativos aos dias
                titleView.setText(R.string.TituloSeletor2); // trocar o título do item (útil para o usuário analizar que não está na tela de meses)
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() { // chamar um novo listener para o usuário selecioanr o report preferido
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        selectedDay = dayAdapter.getItemName(position);
                        // The item name is converted with monthNumber. That number, in two digits,
                        // goes before the "/" in the date extra.
                        selectedDay = String.format("%02d", ReportUtils.monthNumber(selectedDay, getResources()));
                        Intent intent = new Intent(RelatorioMensalActivity.this,RelatorioMensalGraficosActivity.class); // intent para exibir os gráficos
                        // The "data" extra has the form "MM/yyyy", as "01/2026".
                        intent.putExtra("data", String.format("%s/%s",selectedDay,selectedMonth)); // extra que contem a (data) para exibição nos gráficos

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
        // Every resume shows the month grid with the month listener, so the picker restarts at the
        // first level.
        gridView.setAdapter(monthAdapter);
        gridView.setOnItemClickListener(monthClickListener);
        showingDays = false;
        titleView.setText(R.string.TituloSeletor1);
    }
}
