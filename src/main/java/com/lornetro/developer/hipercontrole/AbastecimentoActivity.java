/*
 * A fuel-fill entry screen. The user types the price per litre, the total paid and the odometer
 * km. Each change in those three fields recomputes the litres and, when the full-tank box is
 * ticked, the km per litre since the record returned by findTaxaByKey. Confirming packs price and
 * km into one details string, adds the current time and the total, appends the record to the last
 * jornada through TaxaDatabaseHelper and returns to MainActivity. Cancel and the toolbar go back
 * without saving.
 */
package com.lornetro.developer.hipercontrole;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lornetro.developer.hipercontrole.data.Movimentacao;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;
import com.ornach.nobobutton.NoboButton;

public class AbastecimentoActivity extends AppCompatActivity {
    private NoboButton confirmButton, cancelButton;
    private EditText priceEdit, totalEdit, litresEdit, kmEdit;
    private TextView kmPerLitreView;
    private ImageView helpImage;
    private CheckBox fullTankCheckBox;

    /**
     * Created in onCreate. It is read by updateConsumption for the previous record and written by
     * saveRecord for the new one.
     */
    private TaxaDatabaseHelper recordStore;

    /**
     * Calcula a quantidade de litros baseado no valor total e por litro.
     */
    private void calculateLitres()
    {
        // Runs only when price and total both hold a digit (a lone "." counts as empty).
        // Litres = total / price, so a total of 200 at 5 per litre gives 40.0.
        if (!priceEdit.getText().toString().replace(".", "").equals("") && !totalEdit.getText().toString().replace(".", "").equals("")) {
            final float price = Float.parseFloat(priceEdit.getText().toString());
            final float total = Float.parseFloat(totalEdit.getText().toString());
            litresEdit.setText(String.valueOf(total/price));
        }
    }

    /**
     * Salva o registro inserido.
     */
    private void saveRecord()
    {
        // Price and km must be non-empty, and total must hold more than a lone ".". If any check
        // fails, nothing is stored and an error message is shown instead.
        if (!priceEdit.getText().toString().equals("") && !totalEdit.getText().toString().replace(".", "").equals("") && !kmEdit.getText().toString().equals("")) {
            // Price and km go into one details string as price + "RR" + km, for example
            // "5.5RR12000". updateConsumption later reads the km back as the second piece of a
            // split on "RR".
            Movimentacao movimentacao = new Movimentacao(TaxaDatabaseHelper.taxaKey, priceEdit.getText().toString() + "RR" + kmEdit.getText().toString(),
            ReportUtils.currentTime(), Float.parseFloat(totalEdit.getText().toString()), fullTankCheckBox.isChecked());
            recordStore.appendToLastJornada(movimentacao);
            goToMain();
        } else {
            a.a.a.b.b(this, getResources().getString(R.string.ErroNPreenchido)).show();
        }
    }

    /**
     * Encerra a atividade e vai para a activitiy principal.
     */
    private void goToMain()
    {
        startActivity(new Intent(this, MainActivity.class));
        // finishAffinity also closes the activities below this one in the task, so back from
        // MainActivity does not return here.
        finishAffinity();
    }

    /**
     * Calcula o consumo e muda o texto a cada mudança nos valores deste.
     */
    @SuppressLint("DefaultLocale")
    private void updateConsumption()
    {
        // A figure is only computed for a full tank with km and litres filled in. Every other case
        // falls through to the n/a text at the end.
        if (fullTankCheckBox.isChecked() && !kmEdit.getText().toString().equals("") && !litresEdit.getText().toString().replace(".", "").equals("")) {
            final Movimentacao last = recordStore.findTaxaByKey();
            // A previous record whose nome is "vazio" yields no km to compare against, so n/a is
            // shown.
            if (!last.nome.equals("vazio")) {
                // The previous km is the part after "RR" in that record's details, in the same
                // layout saveRecord writes.
                final int lastKMValue = Integer.parseInt(last.details.split("RR")[1]);
                final int thisKMValue = Integer.parseInt(kmEdit.getText().toString());
                final float kmDiff = thisKMValue - lastKMValue;
                final float litres = Float.parseFloat(litresEdit.getText().toString());
                // Example: previous km 12000, this km 12400 and 40 litres give 400 / 40 = 10.0,
                // shown as "10.00" plus the KMpL label. A zero or negative km difference fails the
                // test below and shows n/a.
                final float KMpL = kmDiff/litres;
                if (KMpL > 0) {
                    kmPerLitreView.setText(String.format("%.2f %s", KMpL, getResources().getString(R.string.KMpL)));
                    // Returning here keeps the n/a reset below from overwriting the figure.
                    return;
                }
            }
        }
        kmPerLitreView.setText(R.string.n_a);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abastecimento);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.abastecimentoMov);

        priceEdit = (EditText) findViewById(R.id.ValorLitroEdt);
        totalEdit = (EditText) findViewById(R.id.ValorTotalEdt);
        litresEdit = (EditText) findViewById(R.id.LitrosEdt);
        kmEdit = (EditText) findViewById(R.id.KMEdt);
        kmPerLitreView = (TextView) findViewById(R.id.KMpL);
        helpImage = (ImageView) findViewById(R.id.helpKMpL);
        confirmButton = (NoboButton) findViewById(R.id.Confirmar);
        cancelButton = (NoboButton) findViewById(R.id.Cancelar);
        fullTankCheckBox = (CheckBox) findViewById(R.id.isTanqueCheio);
        // Created before the listeners are attached, because the watcher and the checkbox both
        // reach updateConsumption, which reads it.
        recordStore = new TaxaDatabaseHelper(this);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // calculateLitres runs first, so the consumption reads the litres of this change.
                calculateLitres();
                updateConsumption();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        // litresEdit gets no watcher. So the setText in calculateLitres does not re-enter this
        // watcher, and typing directly into litres does not refresh the consumption until another
        // watched field or the checkbox changes.
        priceEdit.addTextChangedListener(textWatcher);
        totalEdit.addTextChangedListener(textWatcher);
        kmEdit.addTextChangedListener(textWatcher);

        final MaterialDialog.Builder helpBuilder = new MaterialDialog.Builder(this).positiveColorRes(android.R.color.holo_blue_dark)
                .positiveText(R.string.CONFIRMAR).title(R.string.helpKMpLTitulo).content(R.string.helpKMpL);
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpBuilder.show();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRecord();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMain();
            }
        });
        // Ticking or unticking recomputes the label, so it switches between a value and n/a
        // straight away.
        fullTankCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                updateConsumption();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items da toolbar - Voltar
        goToMain();
        // Every toolbar item is treated as handled and leaves without saving.
        return true;
    }
}
