/*
 * Dialog for choosing how many of one package item (PacoteEx) to take, with an optional note,
 * using plus and minus buttons. Its state comes from saved state or from the arguments under the
 * same keys. On a first show, an item that is already checked takes its stored quantity and note.
 * updateButtons re-derives after every change which buttons are allowed, from the item's minimum
 * and maximum and from a group-wide maximum. Confirming sends "quantidade", "observacao" and
 * "pacote" to the host activity through Callback, then closes.
 */
package br.com.fenmedor.grandchef.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.fenmedor.grandchef.R;
import br.com.fenmedor.grandchef.classes.ex.PacoteEx;

public class QuantityDialog extends DialogFragment implements View.OnClickListener{
    /**
     * selectedQuantity is the group's total already counting this item's stored quantity.
     * maximumQuantity is the group limit, where 0 means no limit.
     */
    private int selectedQuantity, maximumQuantity;
    private boolean fractionated;
    /**
     * Current quantity on screen. It is always filled from a Bundle int, so it is never null when
     * unboxed in onSaveInstanceState.
     */
    private Integer qtde;
    private PacoteEx pacote;
    private String observacao;
    private TextView tvDescricao, tvItemQtde, tvQtde;
    private EditText edtObservacao;
    private Button btAdd, btMinus, btOk, btCancelar;

    public QuantityDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_quantity_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvQtde = view.findViewById(R.id.tv_qtde);
        edtObservacao = view.findViewById(R.id.dialog_edt_observacao);
        tvDescricao = view.findViewById(R.id.dialog_tv_descricao);
        tvItemQtde = view.findViewById(R.id.tv_qtde_selecionada);
        btAdd = view.findViewById(R.id.bt_add);
        btMinus = view.findViewById(R.id.bt_minus);
        btOk = view.findViewById(R.id.dialog_bt_ok);
        btCancelar = view.findViewById(R.id.dialog_bt_cancelar);

        if (savedInstanceState != null) {
            // Restore last state
            this.restoreValues(savedInstanceState);
        }else{
            this.restoreValues(getArguments());
            // For an item already chosen, its stored quantity and note override the argument
            // values "qtde" and "observacao".
            if(pacote.isChecked()){
                qtde = pacote.getQuantidade();
                observacao = pacote.getObservacao();
            }
        }

        // update views
        tvQtde.setText(String.valueOf(qtde));
        edtObservacao.setText(observacao);
        tvDescricao.setText(pacote.getDescricao());

        // listeners
        btAdd.setOnClickListener(this);
        btMinus.setOnClickListener(this);
        btOk.setOnClickListener(this);
        btCancelar.setOnClickListener(this);

        // Runs once with the initial values, so a quantity already at a limit starts with that
        // button disabled.
        this.updateButtons();

    }

    /**
     * Missing int keys read as 0 and a missing "fractionated" as false, so a caller that omits the
     * limits gets "no limit" and the group check switched on.
     */
    private void restoreValues(Bundle args) {
        this.pacote =(PacoteEx) args.getSerializable("pacote");
        this.selectedQuantity = args.getInt("selectedQuantity");
        this.maximumQuantity = args.getInt("maximumQuantity");
        this.fractionated = args.getBoolean("fractionated");
        this.qtde = args.getInt("qtde");
        this.observacao = args.getString("observacao");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("qtde", qtde);
        outState.putString("observacao", observacao);
        outState.putSerializable("pacote", pacote);
        outState.putInt("selectedQuantity", selectedQuantity);
        outState.putInt("maximumQuantity", maximumQuantity);
        outState.putBoolean("fractionated", fractionated);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_add:
                this.add();
                break;
            case R.id.bt_minus:
                this.remove();
                break;
            case R.id.dialog_bt_ok:
                this.confirmar();
                break;
            case R.id.dialog_bt_cancelar:
                this.cancelar();
                break;
        }
    }

    /**
     * There is no bound check here. Only the disabled button keeps qtde within the limits that
     * updateButtons enforces.
     */
    public void add() {
        qtde++;
        tvQtde.setText(String.valueOf(qtde));
        this.updateButtons();
    }

    private void updateButtons() {
        // The stored quantity is swapped for the current one. For example, a group total of 5 with
        // 2 stored and qtde 3 gives 6, and with maximumQuantity 6 adding is disabled.
        int newSelectedQuantity = selectedQuantity - pacote.getQuantidade() + qtde;
        boolean addEnable = true;

        // A per-item maximum of 0 means unlimited. Otherwise adding stops once qtde reaches it.
        if (pacote.getQuantidadeMaxima() != 0 && pacote.getQuantidadeMaxima() <= qtde) {
            addEnable = false;
        }

        // Fractionated groups skip the group-wide limit altogether.
        if (!fractionated && maximumQuantity != 0 && maximumQuantity <= newSelectedQuantity) {
            addEnable = false;
        }

        if (!addEnable) {
            btAdd.setEnabled(false);
            btAdd.setBackgroundResource(R.drawable.bt_disable);
        } else {
            btAdd.setEnabled(true);
            btAdd.setBackgroundResource(R.drawable.bt_add);
        }
        // At or below the minimum, minus is disabled and the note is cleared and locked. With
        // minimum 0 and qtde 0, any typed note is wiped.
        if (qtde <= pacote.getQuantidadeMinima()) {
            btMinus.setEnabled(false);
            btMinus.setBackgroundResource(R.drawable.bt_disable);
            edtObservacao.setEnabled(false);
            observacao="";
            edtObservacao.setText(observacao);
        } else {
            btMinus.setEnabled(true);
            btMinus.setBackgroundResource(R.drawable.bt_minus);
            edtObservacao.setEnabled(true);

        }
    }

    /**
     * Like add, this relies on updateButtons disabling minus to keep qtde at or above the minimum.
     */
    private void remove() {
        qtde--;
        tvQtde.setText(String.valueOf(qtde));
        this.updateButtons();
    }

    public void confirmar() {
        Intent returnIntent = new Intent();
        // The note is read from the field only at confirm time; typing alone never updates
        // observacao.
        observacao = edtObservacao.getText().toString();
        returnIntent.putExtra("quantidade", this.qtde);
        returnIntent.putExtra("observacao", observacao);
        returnIntent.putExtra("pacote", pacote);

        // notifica a activity
        FragmentActivity activity = getActivity();
        // The result reaches the activity only if it implements Callback, and the request and
        // result codes passed are always 0.
        if (activity != null && activity instanceof Callback) {
            ((Callback) activity).onDialogResult(0, 0, returnIntent);
        }
        // Closes whether or not a callback received the result.
        getDialog().dismiss();
    }

    public void cancelar() {
        getDialog().dismiss();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface Callback {
        /**
         * Receives the Intent built in confirmar, with extras "quantidade", "observacao" and
         * "pacote".
         */
        public void onDialogResult(int targetRequestCode, int resultCode, Intent data);
    }
}
