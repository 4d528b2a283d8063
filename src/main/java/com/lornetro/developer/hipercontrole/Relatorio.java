/*
 * Shows the jornadas of the current day, or of a date passed in the intent, as a vertical list
 * with a header, one row per movimentação and a totals row for each jornada, followed by grand
 * totals for all of them. onCreate builds every row and records the generated view ids in rowIds
 * and totalRowIds, and saveChanges and refreshDayTotals later use those ids to find the rows
 * again. In the current-day report, a tap on a value opens an edit dialog and a long press blanks
 * a row. saveChanges then reads the row texts back into the movimentações, drops the blanked ones
 * and writes all jornadas with replaceJornadas. The older-date report is read-only, and saving
 * does nothing there.
 */
package com.lornetro.developer.hipercontrole;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lornetro.developer.hipercontrole.data.Jornada;
import com.lornetro.developer.hipercontrole.data.Movimentacao;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * Expects the boolean extra "hoje", which defaults to true, and, when it is false, a "data" string
 * extra that is passed to findJornadas.
 */
public class Relatorio extends AppCompatActivity
{
    /*
        Nessa interface, o usuário pode vizualizar e editar suas jornadas.
     */
    //region[Variáveis]
    private Jornada[] jornadas; // jornadas
    /**
     * Indexed as rowIds[k][h]: the view id of the row for movement k of jornada h. It has max(2,
     * largest movement count) rows, so cells past a jornada's own movements stay 0. saveChanges
     * never reads them, because it only walks each jornada's current movement count.
     */
    private int[][] rowIds; // ids dos items no layout do layout inflater
    /**
     * totalRowIds[h] is the id of jornada h's totals row, and refreshDayTotals finds that row
     * through it.
     */
    private int[] totalRowIds; // ids das linhas de totais de cada jornada
    /**
     * These views are assigned only at the end of onCreate, after the list is built.
     * refreshDayTotals rewrites all of them except totalHora.
     */
    private TextView totalPositivo,totalNegativo,totalLiquido,totalKm,totalHora; // totais dos indices das movimentações
    private LayoutInflater inflater; // inflater
    private Resources resources; // resource para o uso de strings
    /**
     * Also decides whether rows get edit and delete listeners, whether the menu is inflated and
     * whether saveChanges writes anything.
     */
    private boolean isToday; // se true exibe o relatório diário, se false exibe o relatório da data recebida
    private LinearLayout listLayout; // layout que receberá as filhas (views) de uma list view
    private AdView adView;
    //endregion

    //region[Database]
    private TaxaDatabaseHelper db; // db
    //endregion


    @SuppressLint("DefaultLocale")
    private void refreshDayTotals(int jornadaIndex)
    {
        // The row is found by the id onCreate stored for this jornada.
        View row = findViewById(totalRowIds[jornadaIndex]);
        Jornada jornada = jornadas[jornadaIndex];
        TextView totalView = row.findViewById(R.id.listTotal);
        TextView positivoView = row.findViewById(R.id.listTotalPositivo);
        TextView negativoView = row.findViewById(R.id.listTotalNegativo);
        // Totals come from the model, not from the row texts, so callers must update the
        // movimentações first. The edit dialogs call saveChanges before this, and the delete
        // handler zeroes valor directly.
        float total = jornada.getValor();
        float group1 = jornada.sumByType(true);
        float group2 = jornada.sumByType(false);
        int verde = resources.getColor(R.color.green);

        // A total of -12.5 takes the else branch and shows "-", the moeda string and 12.50 in red.
        // A total of zero counts as positive and shows in green.
        if(total>=0){

            totalView.setText(String.format("+%s %.2f",resources.getString(R.string.moeda),total));
            totalView.setTextColor(verde);

        }
        else
        {

            totalView.setText(String.format("-%s %.2f",resources.getString(R.string.moeda),Math.abs(total)));

            totalView.setTextColor(resources.getColor(android.R.color.holo_red_dark));
        }
        // The two group sums are written after a fixed sign, so sumByType(false) always appears
        // with a leading "-".
        positivoView.setText(String.format("+%s %.2f",resources.getString(R.string.moeda),group1));


        negativoView.setText(String.format("-%s %.2f",resources.getString(R.string.moeda),group2));

        // The grand totals are recomputed over every jornada, not only the edited one.
        totalPositivo.setText(String.format("+%s %.2f",resources.getString(R.string.moeda), ReportUtils.sumFlagged(jornadas, true)));

        totalNegativo.setText(String.format("-%s %.2f", resources.getString(R.string.moeda), ReportUtils.sumFlagged(jornadas, false)));

        // The km total is shown with String.valueOf, without the two-decimal formatting used for
        // money. totalHora is not updated here; it is written only once in onCreate.
        totalKm.setText(String.valueOf(ReportUtils.sumNonNegative(jornadas)));

        float liquido = ReportUtils.sumAmount(jornadas);

        if(liquido>=0){
            this.totalLiquido.setText(String.format("+%s %.2f",resources.getString(R.string.moeda),liquido));
        }
        else{
            this.totalLiquido.setText(String.format("-%s %.2f",resources.getString(R.string.moeda),Math.abs(liquido)));
        }
    }

    /**
     * Copies every displayed value of the current-day report back into the movimentações, then
     * writes all jornadas to the database. The row text is the source here, so every change must
     * already be in the row TextViews before this runs.
     */
    private void saveChanges()
    {
        if(isToday){

            for(int h=0;h<jornadas.length;h++){

                // From the last movement down, so a removal leaves the rows still to read in place.
                for(int k=jornadas[h].getMovimentacoes().size()-1;k>=0;k--){

                    View row = findViewById(rowIds[k][h]);
                    TextView positivo = row.findViewById(R.id.listPositivo);
                    TextView negativo = row.findViewById(R.id.listNegativo);

                    // A positivo text of exactly "0" is the mark left by the long-press delete,
                    // which sets both sides to "0". Such a movement is removed instead of parsed.
                    if(!positivo.getText().toString().equals("0"))
                    {
                        // Whichever side holds text gives the value. If both do, as after editing
                        // the positivo side of a row shown as negative, the positivo side wins.
                        if(!positivo.getText().toString().equals(""))
                        {
                            // The prefix is stripped and a comma turned into a dot, because
                            // String.format uses the default locale and may write a comma. For
                            // example, "+", moeda and " 12,50" becomes " 12.50", which
                            // Float.parseFloat trims and reads as 12.5.
                            jornadas[h].getMovimentacoes().get(k).valor = Float.parseFloat(positivo.getText().toString().replace("+"+resources.getString(R.string.moeda),"").replace(",","."));
                        }
                        else{
                            // The "-" and the moeda are stripped as well, so valor is stored
                            // without its sign: 12.5 for a row showing 12,50 in negativo.
                            jornadas[h].getMovimentacoes().get(k).valor = Float.parseFloat(negativo.getText().toString().replace("-"+resources.getString(R.string.moeda),"").replace(",","."));
                        }
                    }
                    else
                    {
                        jornadas[h].getMovimentacoes().remove(k);
                        // The later rows move up with their movements, so saving again (each edit,
                        // back and onDestroy save) removes nothing more.
                        for(int r=k;r<rowIds.length-1;r++) rowIds[r][h]=rowIds[r+1][h];
                    }
                }
            }
            // All jornadas are written in one call after the removals, so the database receives
            // the trimmed movement lists.
            db.replaceJornadas(jornadas);

        }
    }

    /**
     * Shows three help dialogs in a chain. The onAny callback of each dialog opens the next one,
     * so any button on the first two advances the chain. This is opened by any menu item other
     * than home.
     */
    private void showDeleteDialog(){

        MaterialDialog.Builder alert = new MaterialDialog.Builder(this)
                .title(R.string.helpRelatorioEditMovTitulo)
                .content(R.string.helpRelatorioEditMov)
                .positiveColorRes(android.R.color.holo_blue_dark);


        alert.positiveText(R.string.CONFIRMAR)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        MaterialDialog.Builder alert = new MaterialDialog.Builder(Relatorio.this)
                                .title(R.string.helpRelatorioDeletarMovTitulo)
                                .content(R.string.helpRelatorioDeletarMov)
                                .positiveColorRes(android.R.color.holo_blue_dark);
                        alert.positiveText(R.string.CONFIRMAR)
                                .onAny(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {

                                        MaterialDialog.Builder alert2 = new MaterialDialog.Builder(Relatorio.this)
                                                .title(R.string.helpRelatorioDetalhe)
                                                .positiveColorRes(android.R.color.holo_blue_dark);

                                        alert2.positiveText(R.string.CONFIRMAR).show();

                                        }
                                    }).show();
                        }

            }).show();//dialog que é um pequeno tutorial
    }

    @Override
    public void onBackPressed()
    {
        // Finishing takes effect later, so the rows are still there when saveChanges reads them
        // next.
        super.onBackPressed();
        saveChanges();

        // MainActivity is started and finishAffinity closes this task's activities, so back does
        // not return to this report.
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
        finishAffinity();
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_relatorio);// passa o titulo do layout para a activity

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A missing "hoje" extra counts as the current-day report.
        isToday = getIntent().getBooleanExtra("hoje", true); // intent para saber se o usuário está vendo o relatório atual ou anterior (booleano)


        inflater = LayoutInflater.from(this); // inflater para criar campos dinamicamente
        resources = getResources(); // resources para acessar os "strings"
        db = new TaxaDatabaseHelper(this); // db
        listLayout = findViewById(R.id.layout);
        adView = findViewById(R.id.adView);

        if(isToday){ // se estiver exibindo o relatório atual
            getSupportActionBar().setTitle(R.string.RelatorioDiario);
            jornadas = db.loadJornadas(isToday); // carrega todas as jornadas atuais (diárias)
        }
        else{ // se estiver exibindo algum relatório anterior
            getSupportActionBar().setTitle(R.string.RelatorioMensal);
            // Only this branch reads "data", and in it no edit or delete listeners are attached.
            jornadas = db.findJornadas(getIntent().getStringExtra("data")); // carrega as jornadas da data recebida
        }

        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        // rowIds always gets at least 2 rows. Jornadas with 1 and 4 movements give size 4, and
        // jornadas with 0 and 1 movements give size 2.
        int size=2; // no minimo 2 linhas

        for(Jornada j : jornadas)
        {
            if(j.getMovimentacoes().size()>size) // se não, carrega a maior quantidade de movimentações e ajusta o tamanho do array bidimensional
            {
                size = j.getMovimentacoes().size();
            }
        }

        rowIds = new int[size][jornadas.length]; // array bidimensional de ids

        totalRowIds = new int[jornadas.length];

        for(int h =0;h< jornadas.length;h++) // array de jornadas
        {
            Jornada jornada = jornadas[h];
            // Each jornada adds three kinds of views to listLayout in this order: this header, one
            // row per movement, then its totals row.
            View itemView = View.inflate(this,R.layout.uplist_movimentacao,null); // cabeçalho da jornada (título e km rodados)

                TextView title = itemView.findViewById(R.id.listTitulo);
                TextView kmJornada = itemView.findViewById(R.id.listKMS);

                // getDataFinal holds the text "null" while the jornada is unfinished. Such a
                // header gets the in-progress title and no km text.
                if(!jornada.getDataFinal().equals("null")) // verifica se este item foi finalizado ou não
                {
                    // A jornada started and finished on the same date shows that date once.
                    // Different dates fill both placeholders of JornadaDE.
                    if(jornada.getDataFinal().equals(jornada.getDataInicio())) // se as datas de início e fim da jornada forem iguais exibe apenas uma data
                    {
                        title.setText(String.format(resources.getString(R.string.Jornadafinalizadaem),jornada.getDataFinal()));
                    }
                    else
                    {
                        title.setText(String.format(resources.getString(R.string.JornadaDE),jornada.getDataInicio(),jornada.getDataFinal()));
                    }

                    kmJornada.setText(String.format("%s %d KM",resources.getString(R.string.RodadoJornada),jornada.getKmRodados()));
                }
                else
                {
                    title.setText(resources.getString(R.string.JornadaEmAndamento));//título de jornada ainda não finalizada
                }
            listLayout.addView(itemView);
                ArrayList<Movimentacao> movimentacoes = jornada.getMovimentacoes();

                for(int k =0;k<movimentacoes.size();k++)
                {
                    final Movimentacao movimentacao = movimentacoes.get(k);
                    itemView = View.inflate(this,R.layout.list_movimentacao,null);

                        TextView nome = itemView.findViewById(R.id.listNome);
                        TextView hora = itemView.findViewById(R.id.listHora);
                        final TextView positivo = itemView.findViewById(R.id.listPositivo);
                        final TextView negativo = itemView.findViewById(R.id.listNegativo);

                        // Each row gets its own dialog view and AlertDialog, which the positivo
                        // and negativo listeners share. Only the confirm listener of the side
                        // tapped last is bound.
                        final View dialogView = inflater.inflate(R.layout.dialog_edit_taxa,null);// dialog de edição do valor, usado apenas no relatório atual

                        final AlertDialog dialogEdit = new AlertDialog.Builder(this).create();

                            TextView dialogTitulo =  dialogView.findViewById(R.id.dialogTitulo);
                                    TextView dialogDescricao =  dialogView.findViewById(R.id.dialogDescrição);
                            TextView dialogCancelar = dialogView.findViewById(R.id.dialogCancelar);
                            final TextView dialogConfirmar = dialogView.findViewById(R.id.dialogConfirmar);
                            EditText dialogEdt = dialogView.findViewById(R.id.dialogEdt);

                                    final EditText valorEdit = dialogEdt;
                                    // Decimal numbers are allowed without a sign flag, so the
                                    // entered value is a magnitude and the side tapped supplies
                                    // the sign.
                                    valorEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                    dialogTitulo.setText(resources.getString(R.string.TituloDialogValor));
                                    dialogDescricao.setText(resources.getString(R.string.DescricaoDialogValor));

                            if(isToday)// se está exibindo o relatório atual
                            {
                                // The loop index is copied into an effectively final local so the
                                // anonymous listeners can capture it.
                                final int finalH = h;
                                positivo.setOnClickListener(new View.OnClickListener() {// permite que o usuário edite o valor da movimentação
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // The confirm listener is rebound on every tap, so
                                        // confirming writes to the side that opened the dialog. An
                                        // empty input, or a lone ".", leaves the dialog open and
                                        // changes nothing.
                                        dialogConfirmar.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                if(!valorEdit.getText().toString().replace(".", "").equals(""))// se o usuário inseir um valor alterá-lo
                                                {
                                                    // Typing 7.5 on this side writes "+", moeda and "
                                                    // 7.50" into the row, and saveChanges then reads it
                                                    // back into the model as 7.5.
                                                    positivo.setText(String.format("+%s %.2f",resources.getString(R.string.moeda), Float.parseFloat(valorEdit.getText().toString())));
                                                    // Every confirmed edit writes the whole report to
                                                    // the database, not only at exit.
                                                    saveChanges(); // salva todas as alterações feitas
                                                    refreshDayTotals(finalH); // atualiza todos os totais
                                                    dialogEdit.dismiss(); // fecha o dialog de edição
                                                }
                                            }
                                        });
                                        dialogEdit.setView(dialogView);
                                        dialogEdit.show();

                                    }
                                });

                                negativo.setOnClickListener(new View.OnClickListener() { // mesmo processo feito acima também é feito aqui, entretanto como está do lado negativo da lista, o id do TextView é diferente
                                    @Override
                                    public void onClick(View v)
                                    {
                                        dialogConfirmar.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                if(!valorEdit.getText().toString().replace(".", "").equals(""))
                                                {
                                                    // Same as the positivo edit, but the value is shown
                                                    // after a fixed "-" and saved without its sign.
                                                    negativo.setText(String.format("-%s %.2f",resources.getString(R.string.moeda), Float.parseFloat(valorEdit.getText().toString())));
                                                    saveChanges();
                                                    refreshDayTotals(finalH);
                                                    dialogEdit.dismiss();
                                                }
                                            }
                                        });
                                        dialogEdit.setView(dialogView);
                                        dialogEdit.show();

                                    }
                                });
                            }

                        // Cancel only closes the dialog and leaves the row text and model
                        // unchanged.
                        dialogCancelar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                dialogEdit.dismiss();
                            }
                        });

                        // A movement whose nome equals TaxaDatabaseHelper.taxaKey shows the
                        // resource label instead of the stored key.
                        nome.setText(movimentacao.nome.equals(TaxaDatabaseHelper.taxaKey) ? resources.getString(R.string.abastecimentoMov):movimentacao.nome); // nome da movimentação; o abastecimento usa o texto traduzido dos resources
                        hora.setText(movimentacao.hora);
                        // Marked movements go in the positivo column unless they are the taxaKey
                        // movement, which always goes in negativo. The other column is set empty,
                        // and saveChanges uses that emptiness to pick the side.
                        if(movimentacao.marcado&&!movimentacao.nome.equals(TaxaDatabaseHelper.taxaKey)){
                            positivo.setText(String.format("+%s %.2f",resources.getString(R.string.moeda),movimentacao.valor));
                            negativo.setText("");
                        }
                        else
                        {
                            negativo.setText(String.format("-%s %.2f",movimentacao.nome.equals(TaxaDatabaseHelper.taxaKey) ? resources.getString(R.string.moeda):resources.getString(R.string.moeda),movimentacao.valor));
                            positivo.setText("");
                        }

                    // The id is stored in rowIds[k][h] so saveChanges can find this row again with
                    // findViewById.
                    final int id = View.generateViewId();

                        itemView.setId(id);

                        rowIds[k][h] = id;

                        if(isToday)
                    {
                        final int finalH = h;

                        itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(final View v)
                            {

                        new MaterialDialog.Builder(Relatorio.this)
                                .title(R.string.DeletarRelatorioRow)
                                .positiveColorRes(android.R.color.holo_blue_dark)
                                .positiveText(R.string.CONFIRMAR)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // The row is only hidden, and both of its texts are set to
                                        // "0", which saveChanges treats as the removal mark. valor
                                        // is zeroed at once so refreshDayTotals adds nothing for
                                        // this movement.
                                        v.setVisibility(View.GONE);
                                        negativo.setText("0");
                                        positivo.setText("0");
                                        movimentacao.valor = 0.0F;
                                        movimentacao.hora = "00:00:00";
                                        // No save happens here; the removal reaches the database
                                        // at the next edit, back, home or onDestroy.
                                        refreshDayTotals(finalH);
                                    }
                                }).show();
                                return false;
                            }
                        });

                    }

                    listLayout.addView(itemView);
                }

                // The totals row uses the same formatting as refreshDayTotals and adds fixed green
                // and red colors for the two group sums.
                itemView = View.inflate(this,R.layout.downlist_movimentacao,null);

                    TextView totalView = itemView.findViewById(R.id.listTotal);
                    TextView positivoView = itemView.findViewById(R.id.listTotalPositivo);
                    TextView negativoView = itemView.findViewById(R.id.listTotalNegativo);
                    float total = jornada.getValor();
                    float group1 = jornada.sumByType(true);
                    float group2 = jornada.sumByType(false);

                    int verde = resources.getColor(R.color.green);

                    if(total>=0){

                        totalView.setText(String.format("+%s %.2f",resources.getString(R.string.moeda),total));
                        totalView.setTextColor(verde);

                    }
                    else
                    {

                        totalView.setText(String.format("-%s %.2f",resources.getString(R.string.moeda),Math.abs(total)));

                        totalView.setTextColor(resources.getColor(android.R.color.holo_red_dark));
                    }


                    positivoView.setText(String.format("+%s %.2f",resources.getString(R.string.moeda),group1));
                    positivoView.setTextColor(resources.getColor(R.color.green));

                    negativoView.setText(String.format("-%s %.2f",resources.getString(R.string.moeda),group2));
                    negativoView.setTextColor(resources.getColor(android.R.color.holo_red_dark));

                    itemView.setId(View.generateViewId());

                    // This id is what refreshDayTotals looks up for jornada h.
                    totalRowIds[h] = itemView.getId();
            listLayout.addView(itemView);

        // The grand-total views are assigned only after all rows are built. refreshDayTotals uses
        // them, and its callers are listeners that run after onCreate returns.
        totalPositivo = (TextView) findViewById(R.id.TotalPositivo);
        totalNegativo = (TextView) findViewById(R.id.TotalNegativo);
        totalLiquido = (TextView) findViewById(R.id.TotalLiquido);
            totalKm = (TextView) findViewById(R.id.TotalKM);
            totalHora = (TextView) findViewById(R.id.TotalHora);
        totalPositivo.setText(String.format("+%s %.2f",resources.getString(R.string.moeda), ReportUtils.sumFlagged(jornadas, true)));
        totalNegativo.setText(String.format("-%s %.2f", resources.getString(R.string.moeda), ReportUtils.sumFlagged(jornadas, false)));
        totalKm.setText(String.valueOf(ReportUtils.sumNonNegative(jornadas)));

        float liquido = ReportUtils.sumAmount(jornadas);

        // A liquido of -3.2 shows "-", moeda and 3.20; zero shows with "+".
        if(liquido>=0){
            this.totalLiquido.setText(String.format("+%s %.2f",resources.getString(R.string.moeda),liquido));
        }
        else{
            this.totalLiquido.setText(String.format("-%s %.2f",resources.getString(R.string.moeda),Math.abs(liquido)));
        }
            // An empty result from totalDuration clears the field, and the text "null" leaves the
            // layout's own text in place. Any other result is shown as it is.
            String h1 = ReportUtils.totalDuration(jornadas);
        if(h1.equals("")){
            totalHora.setText("");
        }
        else if(!h1.equals("null"))
        {
            totalHora.setText(h1);
        }

            }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu)
    {
        // The menu is inflated only for the current-day report, and true is returned in both
        // cases.
        if(isToday)
        {
            getMenuInflater().inflate(R.menu.default_menu,menu);
        }

        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // This save also stores a long-press delete that no later edit, back press or home tap has
        // saved.
        saveChanges();// salva alterações
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item other than the home button opens the help dialogs.
        if(item.getItemId() != android.R.id.home)
        {
            showDeleteDialog();
        }
    else
        {
            // Unlike onBackPressed, this path does not call super first. It saves, starts
            // MainActivity and clears the task with finishAffinity.
            saveChanges();
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            finishAffinity();
        }
        return true;
    }
}
