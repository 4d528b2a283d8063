/*
 * Main screen that decides which workday actions are allowed from whether the store holds an open
 * jornada, and shows the running balance of that jornada. onCreate wires the buttons: start and
 * end prompt for a km reading through one shared MaterialDialog builder and call startJornada or
 * endJornada, corrida and despesa open MovimentacaoActivity with a boolean type, and the two
 * report buttons go through openRelatorio. updateSaldo recomputes the balance text from the last
 * jornada's stored entries; it runs at the end of onCreate, on each onResume and after a
 * successful start or end. onResume also offers the tour from showHelp when the static
 * TaxaDatabaseHelper.created flag is set, then clears that flag.
 */
package com.lornetro.developer.hipercontrole;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.lornetro.developer.hipercontrole.data.Jornada;
import com.lornetro.developer.hipercontrole.data.Movimentacao;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.ornach.nobobutton.NoboButton;

import java.util.ArrayList;

import a.a.a.b;

public class MainActivity extends AppCompatActivity {

    //Layout components
    private NoboButton iniciarButton, finalizarButton, corridaButton, despesaButton, relatorioDiarioButton, relatorioMensalButton;
    /**
     * Receives either the formatted balance or the no-open-jornada message, both written only by
     * updateSaldo.
     */
    private TextView resumoView;
    private AdView adView;

    //Utility
    private TaxaDatabaseHelper jornadaStore;
    private Resources resources;

    /**
     * Builds the end-dialog content from the last element of loadJornadas(true), putting its
     * kmInicial and the km prompt into the KMInicial template. An empty array would throw on the
     * index, so callers must first check hasOpenJornada(), as the finish button does.
     */
    private String kmInicialText() {
        Jornada[] jornadas = jornadaStore.loadJornadas(true);
        Jornada jornada = jornadas[jornadas.length-1];
        return String.format(resources.getString(R.string.KMInicial), jornada.kmInicial, resources.getString(R.string.ColoqueKM));
    }

    /**
     * Runs a fixed tour of nine highlights in order: the start, corrida, despesa, end and both
     * report buttons, then the config, maAbastecimento and mahelp menu items. All but the last are
     * non-cancelable, so the user steps through each target. The menu item views are looked up
     * with findViewById at the moment the tour starts.
     */
    private void showHelp() {
        new TapTargetSequence(this)
                .targets(
                        TapTarget.forView(iniciarButton, getResources().getString(R.string.helpIniciarJornada), "")
                                .transparentTarget(true)
                                .cancelable(false),

                        TapTarget.forView(corridaButton, getResources().getString(R.string.helpCorrida), "")
                                .cancelable(false)
                                .transparentTarget(true),

                        TapTarget.forView(despesaButton, getResources().getString(R.string.helpDespesa), "")
                                .cancelable(false)
                                .transparentTarget(true),

                        TapTarget.forView(finalizarButton, getResources().getString(R.string.helpFinalizarJornada), "")
                                .cancelable(false)
                                .transparentTarget(true),

                        TapTarget.forView(relatorioDiarioButton, getResources().getString(R.string.helpRelatorioDiario), "")
                                .cancelable(false)
                                .transparentTarget(true),

                        TapTarget.forView(relatorioMensalButton, getResources().getString(R.string.helpRelatorioMensal), "")
                                .cancelable(false)
                                .transparentTarget(true),

                        TapTarget.forView(findViewById(R.id.config), getResources().getString(R.string.helpTaxas))
                                .cancelable(false),

                        TapTarget.forView(findViewById(R.id.maAbastecimento), getResources().getString(R.string.helpAbastecimento))
                                .cancelable(false),
                        TapTarget.forView(findViewById(R.id.mahelp), getResources().getString(R.string.helpRepitir))
                )
                .start();
    }

    /**
     * The "Tipo" extra is true for a corrida and false for a despesa. MovimentacaoActivity reads
     * it back with a default of true.
     */
    public void openMovimentacao(boolean tipo) {
        Intent Movimentacao = new Intent(MainActivity.this, MovimentacaoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("Tipo", tipo);
        Movimentacao.putExtras(bundle);
        startActivity(Movimentacao);
    }

    /**
     * tipo true asks for the daily report and false for the monthly one. hasMatchingJornada(tipo)
     * is checked first. When it fails, the message tells the case with no open jornada apart from
     * the case where one is still open.
     */
    @SuppressLint("CheckResult")
    public void openRelatorio(boolean tipo) {
        if (jornadaStore.hasMatchingJornada(tipo)) {
            if (tipo) {
                Intent Relatorio = new Intent(MainActivity.this, Relatorio.class);
                Relatorio.putExtra("hoje", tipo);
                startActivity(Relatorio);
            } else {
                // The monthly screen opens only when the first jornada from loadJornadas(false)
                // has a final date. The code treats the string "null" from getDataFinal() as not
                // yet finalized.
                Jornada[] jornadas = jornadaStore.loadJornadas(false);

                if (!jornadas[0].getDataFinal().equals("null")) {
                    Intent Relatorio = new Intent(MainActivity.this, RelatorioMensalActivity.class);
                    startActivity(Relatorio);
                } else {
                    b.b(MainActivity.this, resources.getString(R.string.ErroJornadaNFinalizada)).show();
                }
            }
        } else {
            if (!jornadaStore.hasOpenJornada()) {
                b.b(MainActivity.this, resources.getString(R.string.ErroJornadaNExiste)).show();
            } else {
                b.b(MainActivity.this, resources.getString(R.string.ErroJornadaExiste)).show();
            }
        }
    }

    /**
     * Sums the entries of the open jornada. An entry adds its valor only when it is marked and its
     * nome is not TaxaDatabaseHelper.taxaKey; every other entry subtracts it. For example, a
     * marked corrida of 30.00, an unmarked despesa of 8.00 and a taxaKey entry of 2.00 give 30 - 8
     * - 2 = 20.00. The stored entry text is rejected when it is "null" or empty before parsing. An
     * open jornada without entries shows 0.00, and no open jornada shows the not-exists message.
     */
    @SuppressLint("DefaultLocale")
    public void updateSaldo() {
        if (!jornadaStore.lastJornadaArray().equals("null") && !jornadaStore.lastJornadaArray().equals("") && jornadaStore.hasOpenJornada()) {
            ArrayList<Movimentacao> movs = ReportUtils.parseEntries(jornadaStore.lastJornadaArray());
            float total = 0;
            for (int idx = 0; idx < movs.size(); idx++) {
                Movimentacao mov = movs.get(idx);
                // Corridas add to the balance; everything else is subtracted
                if (!mov.nome.equals(TaxaDatabaseHelper.taxaKey) && mov.marcado) {
                    total = total + mov.valor;
                } else {
                    total = total - mov.valor;
                }
            }
            // String.format without a Locale uses the device default, so the decimal separator
            // follows the device setting.
            resumoView.setText(String.format("%s %s %.2f", resources.getString(R.string.SaldoJornada), resources.getString(R.string.moeda), total));
        } else {
            if (!jornadaStore.hasOpenJornada()) {
                resumoView.setText(resources.getString(R.string.ErroJornadaNExiste));
            } else {
                resumoView.setText(String.format("%s %s %.2f", resources.getString(R.string.SaldoJornada), resources.getString(R.string.moeda), 0.0f));
            }
        }
    }


    /**
     * jornadaStore and resources are set before any listener or updateSaldo can use them. The
     * final updateSaldo fills resumoView only after every view is bound.
     */
    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        jornadaStore = new TaxaDatabaseHelper(this);
        MobileAds.initialize(this.getApplicationContext(), "YOUR_ADMOB_APP_ID");

        resources = getResources();

        b.a_2.a()
                .b(resources.getColor(android.R.color.holo_red_light))
                .c(resources.getColor(R.color.green))
                .a(Color.WHITE)
                .b();

        iniciarButton = findViewById(R.id.iniciarJornada);
        finalizarButton = findViewById(R.id.finalizarJornada);
        corridaButton = findViewById(R.id.CorridaBtn);
        despesaButton = findViewById(R.id.DespesaBtn);
        resumoView = findViewById(R.id.Resumo);

        adView = findViewById(R.id.adView);

        relatorioDiarioButton = findViewById(R.id.RelatorioDiario);
        relatorioMensalButton = findViewById(R.id.RelatorioMensal);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // One numeric-input builder is shared by the start and end buttons. Each click replaces
        // its positive callback, title and content before show(), so the button that was pressed
        // decides what the shown dialog does.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .positiveColorRes(android.R.color.holo_blue_dark)
                .negativeColorRes(android.R.color.black)
                .positiveText(R.string.CONFIRMAR)
                .negativeText(R.string.CANCELAR);

        // Enabling input gives the dialog the EditText that the positive callbacks read. The input
        // callback itself is empty because the value is read there instead.
        builder.input(null, null, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
            }
        });

        iniciarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start is offered only while no jornada is open, so at most one jornada is open
                // at a time through this screen.
                if (!jornadaStore.hasOpenJornada()) {
                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            assert dialog.getInputEditText() != null;
                            String nb = dialog.getInputEditText().getText().toString();
                            // Empty input leaves the dialog without starting anything.
                            // startJornada receives the typed initial km, and the balance is
                            // refreshed only on success.
                            if (!nb.equals("")) {
                                if (jornadaStore.startJornada(Integer.parseInt(nb))) {
                                    builder.autoDismiss(true);
                                    b.a(MainActivity.this, resources.getString(R.string.iniciadoJornada)).show();
                                    updateSaldo();
                                } else {
                                    builder.autoDismiss(false);
                                }
                            }
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).title(R.string.DesejaIniciarJornada).content(R.string.ColoqueKM).show();
                } else {
                    b.b(MainActivity.this, resources.getString(R.string.ErroJornadaExiste)).show();
                }
            }
        });

        finalizarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (jornadaStore.hasOpenJornada()) {
                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The end reading is compared with the kmInicial of the last loaded
                            // jornada. With kmInicial 1200, entering 1350 calls endJornada(1350).
                            // Entering 1100 fails the check, so nothing is stored.
                            Jornada[] jornadas = jornadaStore.loadJornadas(true);
                            Jornada j = jornadas[jornadas.length-1];

                            assert dialog.getInputEditText() != null;
                            String km = dialog.getInputEditText().getText().toString();
                            // Empty input does nothing, as in the start dialog.
                            if (km.equals("")) return;
                            int nb = Integer.parseInt(km);
                            if (nb >= j.kmInicial) {
                                if (jornadaStore.endJornada(nb)) {
                                    b.a(MainActivity.this, resources.getString(R.string.finalizadaJornada)).show();
                                    updateSaldo();
                                    builder.autoDismiss(true);
                                }
                            } else {
                                builder.autoDismiss(false);
                            }
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).title(R.string.DesejaFinalizarJornada).content(kmInicialText()).show();
                } else {
                    b.b(MainActivity.this, resources.getString(R.string.ErroJornadaNExiste)).show();
                }
            }
        });

        // Corrida and despesa both require an open jornada, because MovimentacaoActivity appends
        // its entry to the last jornada.
        corridaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (jornadaStore.hasOpenJornada()) {
                    openMovimentacao(true);
                } else {
                    b.b(MainActivity.this, resources.getString(R.string.ErroJornadaNExiste)).show();
                }
            }
        });

        despesaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (jornadaStore.hasOpenJornada()) {
                    openMovimentacao(false);
                } else {
                    b.b(MainActivity.this, resources.getString(R.string.ErroJornadaNExiste)).show();
                }
            }
        });

        // The daily report passes true and the monthly report passes false; openRelatorio does the
        // checks for both.
        relatorioDiarioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRelatorio(true);
            }
        });

        relatorioMensalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRelatorio(false);
            }
        });

        updateSaldo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ma_menu, menu);
        return true;
    }

    /**
     * Each item id is tested separately. maAbastecimento, like corrida and despesa, opens only
     * while a jornada is open. The method returns true for every item, whether or not an id
     * matched.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.config) {
            startActivity(new Intent(this, ConfigActivity.class));
        }

        if (item.getItemId() == R.id.mahelp) {
            showHelp();
        }

        if (item.getItemId() == R.id.maAbastecimento) {
            if (jornadaStore.hasOpenJornada()) {
                startActivity(new Intent(this, AbastecimentoActivity.class));
            } else {
                b.b(MainActivity.this, resources.getString(R.string.ErroJornadaNExiste)).show();
            }
        }
        return true;
    }

    /**
     * Refreshes the balance on every return to this screen, for example coming back from
     * ConfigActivity. The first-time dialog is shown only while the static created flag is set.
     * Clearing the flag right after show() keeps the dialog from repeating on later resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateSaldo();
        if (TaxaDatabaseHelper.created) {
            new MaterialDialog.Builder(this)
                    .title(R.string.TituloDialogFistTime)
                    .content(R.string.DescricaoDialogFistTime)
                    .positiveColorRes(android.R.color.holo_blue_dark)
                    .negativeColorRes(android.R.color.black)
                    .positiveText(R.string.CONFIRMAR)
                    .negativeText(R.string.CANCELAR)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            showHelp();
                            dialog.dismiss();
                        }
                    })
                    .show();
            TaxaDatabaseHelper.created = false;
        }
    }
}
