/*
 * An editor for the list of Taxa items. onResume loads the items from TaxaDatabaseHelper into a
 * TaxaListAdapter; the floating button appends a new item, and a long press asks before removing
 * one. Changes live only in taxaAdapter.items until replaceTaxas writes them back, which happens
 * in onPause and when leaving through back or the toolbar home button. Any other menu item starts
 * a chained help tour: a tap target on the add button, then two dialogs.
 */
package com.lornetro.developer.hipercontrole;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.lornetro.developer.hipercontrole.adapter.TaxaListAdapter;
import com.lornetro.developer.hipercontrole.data.Taxa;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

public class ConfigTaxaActivity extends AppCompatActivity {
    private ListView taxaList;
    private FloatingActionButton addButton;
    private TaxaListAdapter taxaAdapter;
    /**
     * Reloaded on every onResume and wrapped in a new adapter each time.
     */
    private ArrayList<Taxa> taxas;
    private TaxaDatabaseHelper recordStore;
    private AdView adView;

    /**
     * Mostra o tutorial ao usuário.
     */
    private void showTaxaTutorial()
    {
        // With cancelable(false) the user must tap the target. The edit help then opens, and any
        // button on it opens the delete help.
        TapTargetView.showFor(
                this, TapTarget.forView(addButton, getResources().getString(R.string.helpAddTaxa)).transparentTarget(true).cancelable(false), new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView d) {
                        super.onTargetClick(d);
                        new MaterialDialog.Builder(ConfigTaxaActivity.this).title(R.string.helpEditTaxaTitulo)
                                .content(R.string.helpEditTaxa).positiveColorRes(android.R.color.holo_blue_dark).positiveText(R.string.CONFIRMAR)
                                .onAny(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction action) {
                                        new MaterialDialog.Builder(ConfigTaxaActivity.this).title(R.string.helpDeletarTaxaTitulo)
                                                .content(R.string.helpDeletarTaxa).positiveColorRes(android.R.color.holo_blue_dark).positiveText(R.string.CONFIRMAR)
                                                .show();
                                    }
                                }).show();
                    }
                });
    }

    /**
     * Salva e volta pra a activity de configurações.
     */
    public void saveAndGoBack()
    {
        // Hands over the adapter's whole current list. onPause saves the same list again as this
        // activity finishes.
        recordStore.replaceTaxas(taxaAdapter.items);
        startActivity(new Intent(this, ConfigActivity.class));
        finishAffinity();
    }

    @Override
    public void onBackPressed() {
        // Vai salvar as taxas e vai pra activity de configurações
        saveAndGoBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_taxa);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.ConfigTaxas);

        adView = (AdView) findViewById(R.id.adView);
        taxaList = (ListView) findViewById(R.id.list);
        addButton = (FloatingActionButton) findViewById(R.id.fab);
        AdRequest adRequest = new AdRequest.Builder().build();
        addButton.attachToListView(taxaList);
        adView.loadAd(adRequest);

        // Created in onCreate, before onResume and onPause, which both use it.
        recordStore = new TaxaDatabaseHelper(this);

        taxaList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The dialog title formats the chosen item's nome into the DELETARTAXA string.
                new MaterialDialog.Builder(ConfigTaxaActivity.this).title(String.format(getResources().getString(R.string.DELETARTAXA), taxaAdapter.items.get(position).nome))
                        .negativeText(R.string.CANCELAR).negativeColorRes(R.color.black_de).positiveColorRes(android.R.color.holo_blue_dark)
                        .positiveText(R.string.CONFIRMAR).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        // Removes the item at the position captured when the long press happened.
                        // The change stays in memory until the next save.
                        taxaAdapter.items.remove(position);
                        taxaAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }).show();
                return true;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new item shows up at once through notifyDataSetChanged but is stored only at
                // the next save.
                taxaAdapter.items.add(new Taxa(getResources().getString(R.string.Novo), 0, false));
                taxaAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The default branch covers every id except home, whatever its place in the switch, so
            // any other menu item shows the tutorial.
            default:
                showTaxaTutorial();
                break;
            case android.R.id.home:
                // Vai salvar as taxas e vai pra activity de configurações
                saveAndGoBack();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the edits when the activity is left by some route other than
        // saveAndGoBack. taxaAdapter is always set, since onResume runs before onPause.
        recordStore.replaceTaxas(taxaAdapter.items);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading back from the store on resume is safe because onPause has already written the
        // edits.
        taxas = recordStore.loadTaxas();
        taxaAdapter = new TaxaListAdapter(taxas, this);
        taxaList.setAdapter(taxaAdapter);
    }
}
