/*
 * Holds one session's access data, parsed from a JSON object, and answers whether a given
 * permission key was granted. The JSON constructor fills the employee ID, validation string,
 * version, auto-logout flag, user record and permission list. Callers then query the object
 * through isLogin and has. Each PERMISSAO_ constant is a key to pass to has, so the two sides
 * agree on spelling.
 */
package br.com.fenmedor.grandchef.classes.util;

import br.com.fenmedor.grandchef.classes.Cliente;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Acesso implements Serializable {
	/**
	 * Each constant must match, character for character and case included, an entry of the
	 * "permissoes" array, because has compares with String.equals through List.contains.
	 */
	public static final String PERMISSAO_MODOTELA = "ModoTela";
	public static final String PERMISSAO_MESAS = "Mesas";
	public static final String PERMISSAO_RESERVARMESA = "ReservarMesa";
	public static final String PERMISSAO_LIBERARMESA = "LiberarMesa";
	public static final String PERMISSAO_ALTERARATENDENTE = "AlterarAtendente";
	public static final String PERMISSAO_MUDARDEMESA = "MudarDeMesa";
    public static final String PERMISSAO_MUDARDECOMANDA = "MudarDeComanda";
	public static final String PERMISSAO_ENTREGAPEDIDOS = "EntregaPedidos";
	public static final String PERMISSAO_PEDIDOMESA = "PedidoMesa";
	public static final String PERMISSAO_COMANDAS = "Comandas";
	public static final String PERMISSAO_PEDIDOCOMANDA = "PedidoComanda";
	public static final String PERMISSAO_ESTOQUE = "Estoque";
	public static final String PERMISSAO_TRANSFERIRPRODUTOS= "TransferirProdutos";
	public static final String PERMISSAO_SELECIONARENTREGADOR= "SelecionarEntregador";
    public static final String PERMISSAO_SELECIONARCAIXA = "SelecionarCaixa";
	public static final String PERMISSAO_ALTERARPRECO = "AlterarPreco";
	public static final String PERMISSAO_REALIZARDESCONTOS = "RealizarDescontos";
	public static final String PERMISSAO_ALTERARSTATUS = "AlterarStatus";
    public static final String PERMISSAO_ALTERARHORARIO = "AlterarHorario";
	public static final String PERMISSAO_EXCLUIRPEDIDO = "ExcluirPedido";
	public static final String PERMISSAO_EXCLUIRPEDIDOFINALIZADO = "ExcluirPedidoFinalizado";
	public static final String PERMISSAO_REVOGARCOMISSAO = "RevogarComissao";
	public static final String PERMISSAO_PAGAMENTO = "Pagamento";
    public static final String PERMISSAO_COMPUTADORCAIXA = "ComputadorCaixa";
	public static final String PERMISSAO_INSERIRNOCAIXA = "InserirNoCaixa";
	public static final String PERMISSAO_RETIRARDOCAIXA = "RetirarDoCaixa";
	public static final String PERMISSAO_ABRIRCAIXA = "AbrirCaixa";
	public static final String PERMISSAO_FECHARCAIXA = "FecharCaixa";
	public static final String PERMISSAO_RETIRARDOESTOQUE = "RetirarDoEstoque";
	public static final String PERMISSAO_LISTACOMPRAS = "ListaCompras";
	public static final String PERMISSAO_CADASTROCAIXAS = "CadastroCaixas";
	public static final String PERMISSAO_CADASTROCOMANDAS = "CadastroComandas";
	public static final String PERMISSAO_CADASTROCONSUMACOES = "CadastroConsumacoes";
	public static final String PERMISSAO_CADASTROCONTAS = "CadastroContas";
	public static final String PERMISSAO_CADASTROFORMASPAGTO = "CadastroFormasPagto";
	public static final String PERMISSAO_CADASTROCLIENTES = "CadastroClientes";
	public static final String PERMISSAO_CADASTROFUNCIONARIOS = "CadastroFuncionarios";
	public static final String PERMISSAO_CADASTROIMPRESSORAS = "CadastroImpressoras";
	public static final String PERMISSAO_CADASTROMESAS = "CadastroMesas";
	public static final String PERMISSAO_CADASTROPRODUTOS = "CadastroProdutos";
	public static final String PERMISSAO_CADASTROPROMOCOES = "CadastroPromocoes";
	public static final String PERMISSAO_CADASTROSERVICOS = "CadastroServicos";
	public static final String PERMISSAO_CADASTROFORNECEDORES = "CadastroFornecedores";
	public static final String PERMISSAO_CADASTROPATRIMONIO = "CadastroPatrimonio";
	public static final String PERMISSAO_CADASTROBANCOS = "CadastroBancos";
	public static final String PERMISSAO_CADASTROCARTEIRAS = "CadastroCarteiras";
	public static final String PERMISSAO_CADASTROTIPOSDECONTAS = "CadastroTiposDeContas";
	public static final String PERMISSAO_CADASTROCIDADES = "CadastroCidades";
	public static final String PERMISSAO_CADASTROBAIRROS = "CadastroBairros";
	public static final String PERMISSAO_CADASTROCOMPUTADORES = "CadastroComputadores";
	public static final String PERMISSAO_CADASTROCARTOES = "CadastroCartoes";
	public static final String PERMISSAO_OPCOESIMPRESSAO = "OpcoesImpressao";
	public static final String PERMISSAO_SISTEMA = "Sistema";
	public static final String PERMISSAO_CADASTRARCREDITOS = "CadastrarCreditos";
    public static final String PERMISSAO_TROCARPLANO = "TrocarPlano";
    public static final String PERMISSAO_RESTAURACAO = "Restauracao";
    public static final String PERMISSAO_BACKUP = "Backup";
	public static final String PERMISSAO_TRANSFERIRVALORES = "TransferirValores";
	public static final String PERMISSAO_RELATORIOVENDAS = "RelatorioVendas";
	public static final String PERMISSAO_RELATORIOMENSAL = "RelatorioMensal";
	public static final String PERMISSAO_RELATORIOFLUXO = "RelatorioFluxo";
	public static final String PERMISSAO_RELATORIOCOMPRAS = "RelatorioCompras";
	public static final String PERMISSAO_RELATORIOCLIENTES = "RelatorioClientes";
	public static final String PERMISSAO_RELATORIOPRODUTOS = "RelatorioProdutos";
	public static final String PERMISSAO_RANKDEVENDAS = "RankDeVendas";
	public static final String PERMISSAO_RELATORIOVENDEDOR = "RelatorioVendedor";
	public static final String PERMISSAO_RELATORIOCAIXA = "RelatorioCaixa";
	public static final String PERMISSAO_RELATORIOCOZINHA = "RelatorioCozinha";
	public static final String PERMISSAO_RELATORIOCONSUMIDOR = "RelatorioConsumidor";
	public static final String PERMISSAO_RELATORIOCONTAS = "RelatorioContas";
	public static final String PERMISSAO_RELATORIOFUNCIONARIOS = "RelatorioFuncionarios";
	public static final String PERMISSAO_RELATORIOFORNECEDORES = "RelatorioFornecedores";
	public static final String PERMISSAO_RELATORIOCONSUMO = "RelatorioConsumo";
	public static final String PERMISSAO_RELATORIOPATRIMONIO = "RelatorioPatrimonio";
	public static final String PERMISSAO_RELATORIOBAIRROS = "RelatorioBairros";
	public static final String PERMISSAO_RELATORIOCARTEIRAS = "RelatorioCarteiras";
	public static final String PERMISSAO_RELATORIOCHEQUES = "RelatorioCheques";
	public static final String PERMISSAO_RELATORIOPEDIDOS = "RelatorioPedidos";
	public static final String PERMISSAO_RELATORIOENTREGA = "RelatorioEntrega";
	public static final String PERMISSAO_RELATORIOSESSAO = "RelatorioSessao";
	public static final String PERMISSAO_RELATORIOCREDITOS = "RelatorioCreditos";
	public static final String PERMISSAO_RELATORIOAUDITORIA = "RelatorioAuditoria";
	public static final String PERMISSAO_ALTERARCONFIGURACOES = "AlterarConfiguracoes";

	/**
	 * Left at 0 when the JSON has no "funcionario" key; isLogin reads 0 as "no employee logged
	 * in".
	 */
	private int funcionarioID;
    private String validacao;
	private int versao;
	private boolean autoLogout;
	/**
	 * Holds whatever strings the JSON or setPermissoes supplied, in their given order; duplicates
	 * are kept, which does not affect has.
	 */
	private List<String> permissions = new ArrayList<String>();
	/**
	 * Starts as an empty Cliente so getUsuario returns a non-null object when the JSON carries no
	 * user, unless setCliente later stores null.
	 */
	private Cliente usuario = new Cliente();
	
	public Acesso() {
	}

    /**
     * Keys "validacao", "versao" and "permissoes" are required; getString, getInt and getJSONArray
     * throw if one is absent or of the wrong type. "funcionario" and "autologout" are optional and
     * fall back to 0 and false. Example:
     * {"cliente":5,"validacao":"v","versao":3,"permissoes":["Mesas"]} gives has(PERMISSAO_MESAS)
     * true and isLogin() false.
     */
    public Acesso(JSONObject json) throws Exception {
        this();
		// The user is built only when both "info" and its nested "usuario" object exist; otherwise
		// the default empty Cliente stays.
		if (json.has("info")) {
            JSONObject jsonInfo = json.getJSONObject("info");
            if (jsonInfo.has("usuario")) {
				JSONObject jsonCliente = jsonInfo.getJSONObject("usuario");
				// Copies the top-level "cliente" number into the nested user object before Cliente
				// parses it, so the user gets that ID. This changes the caller's JSON in place,
				// and a missing "cliente" key throws here.
				jsonCliente.put("id", json.getInt("cliente"));
                this.usuario = new Cliente(jsonCliente);
			}
		}
        this.setValidacao(json.getString("validacao"));
        // Checked with has because getInt would throw on a missing key, while an absent employee
        // is a valid state that isLogin reports as false.
        if (json.has("funcionario"))
		    this.setFuncionarioID(json.getInt("funcionario"));
		this.setVersao(json.getInt("versao"));
		if (json.has("autologout"))
			this.setAutoLogout(json.getBoolean("autologout"));
		// Strings are appended one by one to the list created at field initialisation, so the
		// order follows the array. getString throws on a non-string element.
		JSONArray jsonPermissoes = json.getJSONArray("permissoes");
		for (int i = 0; i < jsonPermissoes.length(); i++) {
			this.permissions.add(jsonPermissoes.getString(i));
		}
	}

	/**
	 * True for any nonzero ID, negative ones included.
	 */
	public boolean isLogin() {
		return this.getFuncionarioID() != 0;
	}
	
	public String getValidacao() {
        return validacao;
    }

    public void setValidacao(String validacao) {
        this.validacao = validacao;
    }

	public int getFuncionarioID() {
		return funcionarioID;
	}

	public void setFuncionarioID(int funcionarioID) {
		this.funcionarioID = funcionarioID;
	}

	public int getVersao() {
		return versao;
	}

	public void setVersao(int versao) {
		this.versao = versao;
	}

	/**
	 * Clears and refills the existing list instead of keeping the caller's list. Later changes to
	 * the argument therefore do not affect this object. A null argument makes addAll throw after
	 * the old permissions are already cleared.
	 */
	public void setPermissoes(List<String> permissoes) {
		this.permissions.clear();
		this.permissions.addAll(permissoes);
	}
	
	/**
	 * Linear search over the granted keys, so the cost grows with the list size. A key missing
	 * from the list, or a null argument when no null entry was granted, yields false.
	 */
	public boolean has(String permissao) {
		return this.permissions.contains(permissao);
	}

    public boolean getAutoLogout() {
        return autoLogout;
    }

    public void setAutoLogout(boolean autoLogout) {
        this.autoLogout = autoLogout;
    }

    public Cliente getUsuario() {
        return usuario;
    }

    /**
     * Replaces the object returned by getUsuario, with no check for null.
     */
    public void setCliente(Cliente cliente) {
        this.usuario = cliente;
    }
}
