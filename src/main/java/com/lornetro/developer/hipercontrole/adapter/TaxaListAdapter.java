/*
 * Shows each Taxa as a row with its name, type and value, and lets the user edit any of the three
 * through a dialog. getView fills a new or recycled row and tags each of the three text views with
 * its row position. The adapter is their click listener, so onClick reads that tag to find the
 * Taxa and uses the view id to pick which dialog to build. Confirming a dialog writes the change
 * into the Taxa object held in the list and calls notifyDataSetChanged so the rows redraw.
 */
package com.lornetro.developer.hipercontrole.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lornetro.developer.hipercontrole.R;
import com.lornetro.developer.hipercontrole.data.Taxa;

import java.util.ArrayList;

public class TaxaListAdapter extends ArrayAdapter<Taxa> implements View.OnClickListener{
    /**
     * The same list handed to ArrayAdapter, so items and getItem reach the same Taxa objects, and
     * edits made in onClick are seen through both.
     */
    public ArrayList<Taxa> items;
    private Context context;
    /**
     * Used for the dialog layouts, while rows are inflated from getContext().
     */
    private LayoutInflater inflater;

    public TaxaListAdapter(ArrayList<Taxa> items, Context context) {
        super(context, R.layout.list_taxa, items);
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Caches the three text views of a row so a recycled row need not search its layout again; the
     * holder is stored as the row's tag.
     */
    public static class ViewHolder {
        TextView nameView;
        TextView typeView;
        TextView valueView;
    }


    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        Taxa item = getItem(pos);
        ViewHolder viewHolder;
        final View result;

        // A new row is inflated and its views cached in a ViewHolder, while a recycled row already
        // carries its holder as its tag.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_taxa, parent, false);
            viewHolder.nameView = convertView.findViewById(R.id.TaxaNome);
            viewHolder.typeView = convertView.findViewById(R.id.TaxaTipo);
            viewHolder.valueView = convertView.findViewById(R.id.TaxaValor);

            result = convertView;
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }
        assert item != null;
        viewHolder.nameView.setText(item.nome);
        viewHolder.nameView.setOnClickListener(this);
        // The position is stored as an Integer tag on each clickable view, and onClick casts it
        // back to find the item. It is set again on every call because a recycled row may now show
        // another position.
        viewHolder.nameView.setTag(pos);

        viewHolder.valueView.setText(String.valueOf(item.valor));
        viewHolder.valueView.setOnClickListener(this);
        viewHolder.valueView.setTag(pos);

        // porcentagem true shows the percentage label, and false shows the currency label.
        if(item.porcentagem) viewHolder.typeView.setText(getContext().getResources().getText(R.string.porcentagem));
        else viewHolder.typeView.setText(getContext().getResources().getText(R.string.moeda));
        viewHolder.typeView.setOnClickListener(this);
        viewHolder.typeView.setTag(pos);

        return result;
    }

    @Override
    public void onClick(View view)
    {
        // This is the tag set in getView; it is an Integer, so the unboxing cast works for the
        // three views that were given a position there.
        int position = (int) view.getTag();
        Taxa item = getItem(position);
        // One dialog is created per click; the switch sets its content, and it is shown only after
        // the switch.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // exit only dismisses the dialog and leaves the item untouched; the name and value dialogs
        // use it through cancel, the type dialog through cancel_tipo.
        View.OnClickListener exit = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        // The name and value dialogs share this layout, while the type case inflates its own and
        // sets that instead.
        View v = inflater.inflate(R.layout.dialog_edit_taxa,null);
        TextView title = v.findViewById(R.id.dialogTitulo);
        TextView desc = v.findViewById(R.id.dialogDescrição);
        TextView cancel = v.findViewById(R.id.dialogCancelar);
        TextView confirm = v.findViewById(R.id.dialogConfirmar);
        final EditText et = v.findViewById(R.id.dialogEdt);
        cancel.setOnClickListener(exit);
        // The id of the clicked view decides what is edited; any other id returns before show, so
        // no dialog appears.
        switch (view.getId())
        {
            case R.id.TaxaNome:
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Empty text leaves the dialog open and the name unchanged.
                        if(!(et.getText().toString().equals("")) && item != null)
                        {
                            item.nome = et.getText().toString();
                            notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    }
                });
                title.setText(context.getResources().getText(R.string.TituloDialogNome).toString());
                desc.setText(context.getResources().getText(R.string.DescricaoDialogNome).toString());
                dialog.setView(v);
                break;
            case R.id.TaxaValor:
                // Limits the keyboard to digits with a decimal point, so the text is meant to
                // parse as a float.
                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {

                        // A lone "." has no digit and is ignored like empty input.
                        if(!(et.getText().toString().replace(".", "").equals("")) && item != null)
                        {
                            // Example: "12.5" still has "125" once the dots are removed, so it
                            // passes and valor becomes 12.5f.
                            item.valor = Float.parseFloat(et.getText().toString());
                            notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    }
                });
                title.setText(context.getResources().getText(R.string.TituloDialogValor).toString());
                desc.setText(context.getResources().getText(R.string.DescricaoDialogValor).toString());
                dialog.setView(v);
                break;
            case R.id.TaxaTipo:
                final View v_tipo = inflater.inflate(R.layout.dialog_edit_taxa_tipo,null);
                TextView title_tipo = v_tipo.findViewById(R.id.dialogTitulo_tipo);
                TextView desc_tipo = v_tipo.findViewById(R.id.dialogDescrição_tipo);
                TextView cancel_tipo = v_tipo.findViewById(R.id.dialogCancelar_tipo);
                TextView confirm_tipo = v_tipo.findViewById(R.id.dialogConfirmar_tipo);
                final RadioButton porcentagem = v_tipo.findViewById(R.id.porcentagemItem);
                final RadioButton moeda = v_tipo.findViewById(R.id.MoedaItem);

                if(item != null)
                {
                    // Starts the buttons from the current type, with exactly one of them checked.
                    porcentagem.setChecked(item.porcentagem);
                    moeda.setChecked(!item.porcentagem);
                }

                // Each button sets the other to the opposite state when it changes. setChecked
                // fires the listener only on a real change, so the chain stops after one round:
                // checking porcentagem unchecks moeda, and moeda's listener then finds porcentagem
                // already checked.
                porcentagem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        moeda.setChecked(!isChecked);
                    }
                });

                moeda.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        porcentagem.setChecked(!isChecked);
                    }
                });

                confirm_tipo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        assert item != null;
                        // Only the percentage button is read; because the two are kept opposite,
                        // unchecked means currency.
                        item.porcentagem = porcentagem.isChecked();
                        notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                title_tipo.setText(context.getResources().getText(R.string.TituloDialogTipo).toString());
                desc_tipo.setText(context.getResources().getText(R.string.DescricaoDialogTipo).toString());
                cancel_tipo.setOnClickListener(exit);
                dialog.setView(v_tipo);
                break;
            default:
                return;
        }

        // Reached only from the three edit cases, each of which has given the dialog its view.
        dialog.show();
    }
}
