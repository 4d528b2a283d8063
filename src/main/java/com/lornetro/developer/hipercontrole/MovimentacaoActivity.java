/*
 * Entry form for one corrida or despesa, chosen by the boolean "Tipo" extra, whose result is
 * appended to the last jornada. The name field autocompletes from stored names of that type, and
 * the spinner lists the stored Taxa entries. updateTotal recomputes the displayed total whenever
 * the value text or the chosen taxa changes. Confirm parses that displayed total back into a
 * float, so the stored valor is the adjusted total, not the typed price. Every exit goes through
 * saveAndFinish, which starts MainActivity and calls finishAffinity.
 */
package com.lornetro.developer.hipercontrole;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lornetro.developer.hipercontrole.data.Movimentacao;
import com.lornetro.developer.hipercontrole.data.Taxa;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;
import com.ornach.nobobutton.NoboButton;

import java.util.ArrayList;

import a.a.a.b;

public class MovimentacaoActivity extends AppCompatActivity {
    //Lists
    private ArrayList<String> taxaNames;
    /**
     * Stored names for this type. saveAndFinish appends a new name and writes the whole list back.
     */
    private ArrayList<String> nomes;
    /**
     * Filled in the same order as taxaNames, so spinner position i maps to taxas.get(i).
     */
    private ArrayList<Taxa> taxas;

    //Adapters
    private ArrayAdapter<String> taxaAdapter;
    private ArrayAdapter<String> nomeAdapter;

    //Layout components
    private NoboButton confirmButton;
    private NoboButton cancelButton;
    private TextView nomeLabel, taxaLabel, totalView;
    private AutoCompleteTextView nomeEdit;
    private EditText valorEdit;
    private Spinner taxaSpinner;
    /**
     * True for a corrida and false for a despesa. It picks the labels, the name list and whether
     * the taxa is subtracted or added.
     */
    private Boolean isCorrida;

    //Utility
    private TaxaDatabaseHelper jornadaStore;
    private Resources resources;

    /**
     * Back discards the entry. The default back handling runs first, then the main screen is
     * started fresh.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        saveAndFinish(false);
    }

    /**
     * With save true, a new non-empty name is stored once; an empty name is replaced by the
     * Corrida or Despesa string and is not stored. The value comes from totalView, not valorEdit:
     * "R$" is removed and the comma becomes a dot, so "R$ 12,50" becomes " 12.50", and parseFloat
     * trims that to 12.5.
     */
    private void saveAndFinish(boolean save) {
        if (save) {
            boolean existe = false;
            // Only an exact, case-sensitive match counts as an existing name.
            for (int index = 0; index < nomes.size(); index++) {
                if (nomes.get(index).equals(nomeEdit.getText().toString())) {
                    existe = true;
                    break;
                }
            }
            if (nomeEdit.getText().toString().equals("")) {
                existe = true;
                if (isCorrida) {
                    nomeEdit.setText(R.string.Corrida);
                } else {
                    nomeEdit.setText(R.string.Despesa);
                }
            }
            if (!existe) {
                nomes.add(nomeEdit.getText().toString());
                jornadaStore.replaceMovementNames(nomes, isCorrida);
            }

            Float valor = Float.parseFloat(totalView.getText().toString().replace("R$", "").replace(",", "."));
            Movimentacao temp = new Movimentacao(nomeEdit.getText().toString(), ReportUtils.currentDate(), ReportUtils.currentTime(), valor, isCorrida);
            jornadaStore.appendToLastJornada(temp);
        }
        // Both save and discard start MainActivity and then finishAffinity, so the activities
        // below this one in the task are closed and the main screen is rebuilt.
        startActivity(new Intent(this, MainActivity.class));
        finishAffinity();
    }

    /**
     * The selected taxa adjusts the typed price. A porcentagem taxa applies valor percent of the
     * price, and any other taxa applies valor as a fixed amount. Despesas add the adjustment and
     * corridas subtract it. For example, a price of 50 with a 10 percent taxa gives 55.00 for a
     * despesa and 45.00 for a corrida; a fixed taxa of 3 gives 53.00 and 47.00.
     */
    @SuppressLint("DefaultLocale")
    private void updateTotal() {
        float preco = 0;
        // A lone "." has no digit yet and counts as empty.
        if (!valorEdit.getText().toString().replace(".", "").equals("")) {
            preco = Float.parseFloat(valorEdit.getText().toString());
        }
        float val;
        float total;
        if (taxas.get(taxaSpinner.getSelectedItemPosition()).porcentagem) {
            if (!isCorrida) {
                val = preco * taxas.get(taxaSpinner.getSelectedItemPosition()).valor / 100;
                total = preco + val;
            } else {
                val = preco * taxas.get(taxaSpinner.getSelectedItemPosition()).valor / 100;
                total = preco - val;
            }
        } else {
            if (!isCorrida) {
                val = taxas.get(taxaSpinner.getSelectedItemPosition()).valor;
                total = preco + val;
            } else {
                val = taxas.get(taxaSpinner.getSelectedItemPosition()).valor;
                total = preco - val;
            }
        }
        // saveAndFinish parses this text, so this format and that parsing must stay in step.
        totalView.setText(String.format("%s %.2f", resources.getString(R.string.moeda), total));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movimentacao);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        jornadaStore = new TaxaDatabaseHelper(MovimentacaoActivity.this);
        resources = getResources();

        Bundle bundle = this.getIntent().getExtras();
        assert bundle != null;
        // A missing "Tipo" extra defaults to true, which opens a corrida form.
        isCorrida = bundle.getBoolean("Tipo", true);

        nomeLabel = findViewById(R.id.NomeTvw);
        taxaLabel = findViewById(R.id.TaxaTvw);
        totalView = findViewById(R.id.TotalTvw);
        nomeEdit = findViewById(R.id.NomeEdt);
        valorEdit = findViewById(R.id.ValorEdt);
        taxaSpinner = findViewById(R.id.TaxaSpin);
        confirmButton = findViewById(R.id.Confirmar);
        cancelButton = findViewById(R.id.Cancelar);
        totalView.setText(String.format("%s %s", resources.getString(R.string.moeda), "0,00"));

        if (!isCorrida) {
            nomeLabel.setText(resources.getString(R.string.NomeDespesa));
            taxaLabel.setText(resources.getString(R.string.TaxaDespesa));
            getSupportActionBar().setTitle(resources.getString(R.string.TituloDespesa));
        } else {
            getSupportActionBar().setTitle(resources.getString(R.string.TituloCorrida));
        }

        nomes = jornadaStore.loadMovementNames(isCorrida);
        taxas = jornadaStore.loadTaxas();
        taxaNames = new ArrayList<>();
        nomeAdapter = new ArrayAdapter<>(MovimentacaoActivity.this, android.R.layout.simple_list_item_1, nomes);
        nomeEdit.setAdapter(nomeAdapter);

        // taxaNames follows the order of taxas, so the spinner position indexes both lists.
        for (int idx = 0; idx < taxas.size(); idx++) {
            taxaNames.add(taxas.get(idx).nome);
        }

        taxaAdapter = new ArrayAdapter<>(MovimentacaoActivity.this, android.R.layout.simple_list_item_1, taxaNames);
        taxaSpinner.setAdapter(taxaAdapter);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish(false);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onClick(View v) {
                // Only an empty value field is rejected. A lone "." passes this check and is saved
                // with a total computed from a price of 0.
                if (valorEdit.getText().toString().equals("")) {
                    b.b(MovimentacaoActivity.this, resources.getString(R.string.ErroNPreenchido)).show();
                } else {
                    saveAndFinish(true);
                }

            }
        });

        valorEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes on every keystroke, so totalView is current when Confirm parses it.
                updateTotal();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        taxaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the selected taxa also recomputes the total.
                updateTotal();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Any menu item, including the up arrow, discards the entry and returns to the main screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        saveAndFinish(false);
        return super.onOptionsItemSelected(item);
    }
}
