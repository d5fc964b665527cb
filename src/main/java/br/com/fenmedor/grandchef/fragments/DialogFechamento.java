/*
 * Dialog that asks whether to reopen a place (Local) that is being closed, with the place taken
 * from the arguments or from saved state under the key "Local". Confirming checks the current
 * access for the "LiberarMesa" right. With the right, it opens CategoryActivity for that place and
 * closes. Without it, it asks the application's SyncClient to request the reopening and waits for
 * the cashier. If that request throws, an alert is shown instead. The place must be set before
 * onViewCreated writes its name into the title and description.
 */
package br.com.fenmedor.grandchef.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.fenmedor.grandchef.CategoryActivity;
import br.com.fenmedor.grandchef.R;
import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.settings.CustomApplication;
import br.com.fenmedor.grandchef.sync.SyncClient;

public class DialogFechamento extends DialogFragment implements View.OnClickListener{

    private TextView tvTitulo, tvDescricao;
    private Button btOk, btCancelar;
    /**
     * The place being reopened. It is read in onViewCreated and saved again in
     * onSaveInstanceState, so it survives recreation.
     */
    private Local local;

    public DialogFechamento() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dialog_fechamento, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvTitulo = view.findViewById(R.id.dialog_tv_titulo);
        tvDescricao = view.findViewById(R.id.dialog_tv_descricao);
        btOk = view.findViewById(R.id.dialog_bt_ok);
        btCancelar = view.findViewById(R.id.dialog_bt_cancelar);

        // Saved state wins over the arguments because onSaveInstanceState writes the current place
        // under the same "Local" key. The arguments are only the first-time source.
        if (savedInstanceState != null){
            restoreValues(savedInstanceState);
        } else {
            restoreValues(getArguments());
        }

        // The arguments must carry a Local under "Local"; both texts below depend on it.
        tvTitulo.setText(local.getNome() +" em fechamento");
        tvDescricao.setText("Deseja reabrir a "+ local.getNome() + " ? ");

        btOk.setOnClickListener(this);
        btCancelar.setOnClickListener(this);
    }

    /**
     * Both the arguments and the saved Bundle are read through this one key, so they must stay in
     * step with onSaveInstanceState and with whoever builds the arguments.
     */
    private void restoreValues(Bundle args) {
        local = (Local) args.getSerializable("Local");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("Local", local);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_bt_ok :
               // checkPermission dismisses the dialog on the permitted path; otherwise it stays
               // open, without cancel, while the cashier's authorisation is awaited.
               checkPermission();
                break;
            case R.id.dialog_bt_cancelar :
                getDialog().dismiss();
                break;

        }

    }

    /**
     * Works only while attached to an activity whose Application is CustomApplication; otherwise
     * the cast or getActivity fails.
     */
    private ResourceManager getResourceManager() {
        return ((CustomApplication)getActivity().getApplication()).getResourceManager();
    }

    /**
     * On the path without the right, the cancel button is hidden before the request is sent. It
     * stays hidden even when the request fails and the alert appears.
     */
    private void checkPermission() {
        if (getResourceManager().getAccess().has("LiberarMesa")) {
            Intent it = new Intent(getActivity(), CategoryActivity.class);
            it.putExtra("Local", local);
            startActivity(it);
            getDialog().dismiss() ;
        } else {
            Toast.makeText(getContext(), "Aguarde a autorização do caixa", Toast.LENGTH_LONG).show();
            btCancelar.setVisibility(View.INVISIBLE);
            // Any exception, whether from getting the client or from reopenOrder itself, ends in
            // the same alert about a disconnected synchroniser.
            try {
                SyncClient sync = getSyncClient();
                // Sends the place's type, ID and name, plus the name of the logged-in user who
                // asked for the reopening.
                sync.reopenOrder(local.getTipo(), local.getID(), local.getNome(), getResourceManager().getAccess().getUsuario().getNome());
            } catch (Exception e) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.falha_reabertura_sicronizacao)
                        .setMessage(R.string.sincronizador_desconectado)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Empty handler: the OK button only closes the alert and leaves this
                            // dialog open.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }
    }

    /**
     * Same CustomApplication cast as getResourceManager, so it has the same attachment
     * precondition.
     */
    private SyncClient getSyncClient() {
        return ((CustomApplication)this.getActivity().getApplication()).getSyncClient();
    }



}
