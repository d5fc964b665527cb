/*
 * Collects a new client's details from a form, checks them, and posts them to the server's client
 * path, handing the saved client's phone and full name back to the activity that launched it.
 * onCreate sets up the input masks, fills the first phone from the launching intent, and sends
 * both the register button and the keyboard's done action on the observation field into
 * registerClient. registerClient validates the form, builds the form parameters and starts one
 * AsyncRequest, which it keeps in the request field. The RequestListener callbacks clear or
 * restore that field, and on success registerCompleted either sets the result and finishes or
 * shows an error dialog.
 */
package br.com.fenmedor.grandchef;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.fenmedor.grandchef.classes.Cliente;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.settings.CustomApplication;
import br.com.fenmedor.grandchef.tasks.AsyncRequest;
import br.com.fenmedor.grandchef.tasks.JsonRequest;
import br.com.fenmedor.grandchef.tasks.RequestListener;
import br.com.fenmedor.grandchef.util.Mask;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ClientRegisterActivity extends AppCompatActivity implements View.OnClickListener, RequestListener {

    /**
     * Extra key used only in the result intent, holding the saved client's name and surname joined
     * by a space.
     */
    public static final String TAG_FULLNAME = "FullName";
    /**
     * Extra key used both ways: read from the launching intent to fill the first phone field, and
     * written into the result with the saved client's first phone.
     */
    public static final String TAG_PHONE = "Phone";

    /**
     * Non-null from the moment a post starts until onRequestSuccess or onRequestError clears it;
     * onRequestRestore sets it back so the duplicate-send guard still holds.
     */
    private AsyncRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_costumer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so the up arrow is only enabled when the toolbar
        // was actually installed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        ViewCompat.setNestedScrollingEnabled(findViewById(R.id.main_content),true);

        EditText mEtPhone1 = findViewById(R.id.et_client_phone1);
        // Both phone fields use the same mask; their values go through Mask.unmask before
        // validation and sending.
        mEtPhone1.addTextChangedListener(Mask.insert("(##) ####-#####", mEtPhone1));

        EditText mEtPhone2 = findViewById(R.id.et_client_phone2);
        mEtPhone2.addTextChangedListener(Mask.insert("(##) ####-#####", mEtPhone2));

        EditText mEtCpf = findViewById(R.id.et_client_cpf);
        mEtCpf.addTextChangedListener(Mask.insert("###.###.###-##", mEtCpf));

        // Insere no campo de telefone o telefone recebido como parâmetro.
        mEtPhone1.setText(getIntent().getStringExtra(TAG_PHONE));

        EditText mEditTextObservation = findViewById(R.id.et_client_obs);
        mEditTextObservation.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The observation field's id matches the check in onClick, so pressing done on the
                // keyboard registers just like the button. Returning false leaves the event to the
                // framework's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ClientRegisterActivity.this.onClick(textView);
                }
                return false;
            }
        });

        Button mBtnRegister = findViewById(R.id.btn_register);
        mBtnRegister.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like back, so the activity ends without setResult and the caller
        // receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The application object is cast to CustomApplication to reach the shared ResourceManager,
     * which supplies the HTTP context and the settings used to build the URL.
     */
    private ResourceManager getResourceManager() {
        return ((CustomApplication) getApplication()).getResourceManager();
    }

    @Override
    public void onClick(View vw) {
        int id = vw.getId();
        if( id == R.id.btn_register || id == R.id.et_client_obs ){
            registerClient();
        }
    }

    private void registerClient() {
        // A registration still waiting for its reply is not sent again.
        if( request != null ) return;

        EditText etName = findViewById(R.id.et_client_name);
        RadioButton rbGenreM = findViewById(R.id.rb_gender_man);
        RadioButton rbGenreF = findViewById(R.id.rb_gender_woman);
        EditText etPhone1 = findViewById(R.id.et_client_phone1);
        EditText etPhone2 = findViewById(R.id.et_client_phone2);
        EditText etEmail = findViewById(R.id.et_client_email);
        EditText etCPF = findViewById(R.id.et_client_cpf);
        EditText etRG = findViewById(R.id.et_client_rg);
        EditText etBDay = findViewById(R.id.et_client_birth_day);
        Spinner spnBMonth = findViewById(R.id.spn_client_birth_month);
        EditText etObservation = findViewById(R.id.et_client_obs);

        if( !rbGenreM.isChecked() && !rbGenreF.isChecked() ) {
            Toast.makeText(getBaseContext(), R.string.selecione_genero, Toast.LENGTH_SHORT ).show();
            return;
        }

        String name = etName.getText().toString().trim();
        if( TextUtils.isEmpty(name) ){
            Toast.makeText(getBaseContext(), R.string.nome_incompleto, Toast.LENGTH_SHORT ).show();
            etName.requestFocus(); return;
        }

        String surname = "";
        // Only the first space splits the name, so "Ana Maria Souza" gives name "Ana" and surname
        // "Maria Souza". A single word leaves the surname empty.
        if( name.indexOf(' ') >= 0 ) {
            surname = name.substring(name.indexOf(' ') + 1);
            name = name.substring(0, name.indexOf(' '));
        }

        // The gender check above guarantees one button is checked, so anything other than the
        // female button means "Masculino".
        String genre = rbGenreF.isChecked()?"Feminino":"Masculino";

        String phone1 = Mask.unmask( etPhone1.getText().toString() );
        // The unmasked first phone must have at least 8 characters; the second phone, CPF and RG
        // are optional and not checked.
        if( TextUtils.isEmpty( phone1 ) || phone1.length() < 8 ) {
            Toast.makeText(getBaseContext(), R.string.telefone1_invalido, Toast.LENGTH_SHORT ).show();
            etPhone1.requestFocus(); return;
        }

        String phone2 = Mask.unmask( etPhone2.getText().toString() );
        String cpf = Mask.unmask( etCPF.getText().toString() );
        String rg = etRG.getText().toString();
        String email = etEmail.getText().toString().trim();
        String slogan = etObservation.getText().toString().trim();

        // The year is fixed at 2000; only month and day come from the form. The spinner position
        // is zero-based, so position 2 gives month 3.
        int year = 2000;
        int month = spnBMonth.getSelectedItemPosition() + 1;
        int day = 0;


        String sday = etBDay.getText().toString();
        if(!sday.isEmpty()) day = Integer.valueOf(sday);
        String birthday = null;

        // With day "7" and month 3 this yields "2000-03-07". An empty day or a value above 31
        // leaves birthday null, so no date is sent.
        if( day != 0 && day <= 31 ) birthday = String.format(Locale.getDefault(),"%04d-%02d-%02d", year, month, day);

        Log.d("GrandChef", "Cadastro de cliente(nome): '" + name + "'");
        Log.d("GrandChef", "Cadastro de cliente(sobrenome): '" + surname + "'");
        Log.d("GrandChef", "Cadastro de cliente(dataAniversario): " + birthday);

        // The third argument is the tag that onRequestSuccess and onRequestError compare against
        // "/app/cliente/" to recognise this registration.
        request = new AsyncRequest( this, new JsonRequest( getResourceManager().getHttpContext() ), "/app/cliente/" );

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add( new BasicNameValuePair( "cliente[nome]", name ) );
        params.add( new BasicNameValuePair( "cliente[sobrenome]", surname ) );
        params.add( new BasicNameValuePair( "cliente[genero]", genre ) );
        params.add( new BasicNameValuePair( "cliente[tipo]", "Fisica" ) );
        params.add( new BasicNameValuePair( "cliente[cpf]", cpf ) );
        params.add( new BasicNameValuePair( "cliente[rg]", rg ) );
        params.add( new BasicNameValuePair( "cliente[email]", email ) );
        params.add( new BasicNameValuePair( "cliente[fone1]", phone1 ) );
        params.add( new BasicNameValuePair( "cliente[fone2]", phone2 ) );
        params.add( new BasicNameValuePair( "cliente[slogan]", slogan ) );
        // birthday is null here when no valid day was entered.
        params.add( new BasicNameValuePair( "cliente[dataaniversario]", birthday ) );

        request.doPost( getResourceManager().getSettings().makeUrl("/app/cliente/"), params, this );
    }

    private void registerCompleted( JSONObject response ) {
        try {
            // A reply whose status is not "ok" is turned into an exception carrying the server's
            // msg, so it reaches the same dialog as a malformed JSON reply.
            if( !response.getString( "status" ).equals( "ok" ) ) {
                throw new Exception( response.getString( "msg" ) );
            }

            Cliente cliente = new Cliente( response.getJSONObject( "cliente" ) );

            Bundle b = new Bundle();
            b.putString( TAG_PHONE, cliente.getFone( 1 ) );
            // A null surname is replaced by an empty one so the full name does not end in "null";
            // name "Ana" with no surname gives "Ana" after trim.
            if( cliente.getSobrenome() == null ) cliente.setSobrenome( "" ) ;
            b.putString( TAG_FULLNAME, (cliente.getNome()+" "+cliente.getSobrenome()).trim() );

            Intent i = new Intent();
            i.putExtras( b );
            setResult( RESULT_OK, i );

            finish();
        } catch ( Exception ex ) {
            ex.printStackTrace();
            Log.d( "GrandChef", "Falha no cadastro do cliente: " + ex.getMessage() );
            // The OK button does nothing extra; the dialog just closes and the form stays open for
            // another attempt.
            DialogInterface.OnClickListener btnOkListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            };
            AlertDialog.Builder mBuilderServerError = new AlertDialog.Builder(this)
                    .setTitle(R.string.falha_cadastro_cliente)
                    .setMessage(ex.getMessage())
                    .setPositiveButton(android.R.string.ok, btnOkListener)
                    .setIcon(android.R.drawable.ic_dialog_alert);
            mBuilderServerError.show();
        }
    }

    @Override
    public void onRequestSuccess( AsyncRequest ar, JSONObject response ) {
        // The field is cleared before handling the reply, so a failed registration can be sent
        // again.
        this.request = null;
        if( "/app/cliente/".equals( ar.getTag() ) ) {
            registerCompleted(response);
        }
    }

    @Override
    public void onRequestError( AsyncRequest ar, String error ) {
        this.request = null;
        if( "/app/cliente/".equals( ar.getTag() ) ) {
            Log.d( "GrandChef", "Cadastro de clientes: Falha ao cadastrar cliente" );
        }
        // The toast is shown for any failed request, not only those with the registration tag.
        Toast.makeText(getBaseContext(), error, Toast.LENGTH_SHORT ).show();
    }

    @Override
    public void onRequestRestore( AsyncRequest request ) {
        // Adopting the restored request makes registerClient refuse a second post while this one
        // is still pending.
        this.request = request;
        Log.d( "GrandChef", "Cadastro de clientes: Restaurou o request" );
    }
}
