/*
 * A serializable order-item record, built empty or from a JSON object. It holds where the item was
 * ordered (tipo plus mesaID or comandaID), a copy of the product's ID, type, description, content,
 * unit and update time, and the price, quantity, percentage and optional texts. Keys that may be
 * JSON null map to reference fields that then stay null. toString gives tipo, and equals and
 * hashCode use the ID only.
 */
package br.com.fenmedor.grandchef.classes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Produto = Produto, Produto de Composição ou Produto de Pacote
 * ProdutoPedido = Produto ou Composição p/ Produto
 *
 */
public class ProdutoPedido implements Serializable {
	/**
	 * These are the values of tipo. ProdutoPedidoEx.getLocalNome switches on them, and any other
	 * value, TIPO_AVULSO included, falls to its default branch.
	 */
	public static final String TIPO_MESA = "Mesa";
	public static final String TIPO_COMANDA	= "Comanda";
	public static final String TIPO_AVULSO 	= "Avulso";
	public static final String TIPO_ENTREGA	= "Entrega";

	/**
	 * These hold the same strings as Produto's TIPO_ constants and are the values expected in
	 * produtoTipo.
	 */
	public static final String PRODUTO_TIPO_PRODUTO	 = "Produto";
	public static final String PRODUTO_TIPO_COMPOSICAO = "Composicao";
	public static final String PRODUTO_TIPO_PACOTE = "Pacote";

	private int id;
	/**
	 * These are Integer rather than int so that a JSON null stays null and is not confused with an
	 * ID of zero.
	 */
	private Integer produtoPedidoID;
	private String tipo;
	private Integer mesaID;
	private Integer comandaID;
	private BigDecimal preco;
	/**
	 * preco is always set by the JSON constructor, while precoVenda stays null when the JSON holds
	 * null.
	 */
	private BigDecimal precoVenda;
	private double porcentagem;
	private Date dataHora;
	private int produtoID;
	private String produtoTipo;
	private String produtoDescricao;
	private double produtoConteudo;
	private String unidadeSigla;
	private String detalhes;
	private String imagemURL;
	private Date produtoDataAtualizacao;
	private double quantidade;

	/**
	 * This is optional. ProdutoPedidoEx.getTextDescricao uses it in place of produtoDescricao when
	 * it is set.
	 */
	private String descricao;

	public ProdutoPedido() {
	}

	/**
	 * Optional keys still have to be present, because get throws a JSONException for an absent
	 * key. Only a JSON null leaves the field unset.
	 */
	public ProdutoPedido(JSONObject objeto) throws Exception {
		this.setID(objeto.getInt("id"));
		if (!JSONObject.NULL.equals(objeto.get("produtopedidoid"))) {
			this.setProdutoPedidoID(objeto.getInt("produtopedidoid"));
		}
		this.setTipo(objeto.getString("tipo"));
		if (!JSONObject.NULL.equals(objeto.get("mesaid"))) {
			this.setMesaID(objeto.getInt("mesaid"));
		}
		if (!JSONObject.NULL.equals(objeto.get("comandaid"))) {
			this.setComandaID(objeto.getInt("comandaid"));
		}
		this.setProdutoID(objeto.getInt("produtoid"));
		this.setProdutoTipo(objeto.getString("produtotipo"));
		this.setProdutoDescricao(objeto.getString("produtodescricao"));
		this.setProdutoConteudo(objeto.getDouble("produtoconteudo"));
		this.setUnidadeSigla(objeto.getString("unidadesigla"));
		// The price is parsed from a string into an exact BigDecimal. Non-numeric text throws
		// NumberFormatException.
		this.setPreco(new BigDecimal(objeto.getString("preco")));
		// The quantity is a double, so fractional quantities such as 0.5 are kept.
		this.setQuantidade(objeto.getDouble("quantidade"));
		if (!JSONObject.NULL.equals(objeto.get("precovenda"))) {
			this.setPrecoVenda(new BigDecimal(objeto.getString("precovenda")));
		}
		this.setPorcentagem(objeto.getDouble("porcentagem"));
		if (!JSONObject.NULL.equals(objeto.get("detalhes"))) {
			this.setDetalhes(objeto.getString("detalhes"));
		}
		if (!JSONObject.NULL.equals(objeto.get("descricao"))) {
			this.setDescricao(objeto.getString("descricao"));
		}
		if (!JSONObject.NULL.equals(objeto.get("imagemurl"))) {
			this.setImagemURL(objeto.getString("imagemurl"));
		}
		// Both timestamps need the yyyy-MM-dd HH:mm:ss pattern and are read in the default time
		// zone. A mismatch throws ParseException and aborts construction.
		String produtoDataAtualizacaoStr = objeto.getString("produtodataatualizacao");
		this.setProdutoDataAtualizacao(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(produtoDataAtualizacaoStr));
		String dataHoraStr = objeto.getString("datahora");
		this.setDataHora(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dataHoraStr));
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public Integer getProdutoPedidoID() {
		return produtoPedidoID;
	}

	public void setProdutoPedidoID(Integer produtoPedidoID) {
		this.produtoPedidoID = produtoPedidoID;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public Integer getMesaID() {
		return mesaID;
	}

	public void setMesaID(Integer mesaID) {
		this.mesaID = mesaID;
	}

	public Integer getComandaID() {
		return comandaID;
	}

	public void setComandaID(Integer comandaID) {
		this.comandaID = comandaID;
	}

	public int getProdutoID() {
		return produtoID;
	}

	public void setProdutoID(int produtoID) {
		this.produtoID = produtoID;
	}

	public String getProdutoTipo() {
		return produtoTipo;
	}

	public void setProdutoTipo(String produtoTipo) {
		this.produtoTipo = produtoTipo;
	}

	public String getProdutoDescricao() {
		return produtoDescricao;
	}

	public void setProdutoDescricao(String produtoDescricao) {
		this.produtoDescricao = produtoDescricao;
	}

	public double getProdutoConteudo() {
		return produtoConteudo;
	}

	public void setProdutoConteudo(double produtoConteudo) {
		this.produtoConteudo = produtoConteudo;
	}

	public String getUnidadeSigla() {
		return unidadeSigla;
	}

	public void setUnidadeSigla(String unidadeSigla) {
		this.unidadeSigla = unidadeSigla;
	}

	public BigDecimal getPreco() {
		return preco;
	}

	public void setPreco(BigDecimal preco) {
		this.preco = preco;
	}

	public double getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(double quantidade) {
		this.quantidade = quantidade;
	}

	public BigDecimal getPrecoVenda() {
		return precoVenda;
	}

	public void setPrecoVenda(BigDecimal precoVenda) {
		this.precoVenda = precoVenda;
	}

	public double getPorcentagem() {
		return porcentagem;
	}

	public void setPorcentagem(double porcentagem) {
		this.porcentagem = porcentagem;
	}

	public String getDetalhes() {
		return detalhes;
	}

	public void setDetalhes(String detalhes) {
		this.detalhes = detalhes;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getImagemURL() {
		return imagemURL;
	}

	public void setImagemURL(String imagemURL) {
		this.imagemURL = imagemURL;
	}

	public Date getProdutoDataAtualizacao() {
		return produtoDataAtualizacao;
	}

	public void setProdutoDataAtualizacao(Date produtoDataAtualizacao) {
		this.produtoDataAtualizacao = produtoDataAtualizacao;
	}

	public Date getDataHora() {
		return dataHora;
	}

	public void setDataHora(Date dataHora) {
		this.dataHora = dataHora;
	}

	@Override
	public String toString() {
		// ProdutoPedidoEx overrides this with a description plus location label.
		return tipo;
	}

	@Override
	public boolean equals(Object o) {
		// Only the ID is compared, so two items with the same ID but different quantities or
		// prices are equal. hashCode returns the same ID to stay consistent with this.
		boolean resultado = false;
		if ((o != null) && (o instanceof ProdutoPedido)) {
			ProdutoPedido pp = (ProdutoPedido)o;
			if (this.getID() == pp.getID()) {
				resultado = true;
			}
		}
		return resultado;
	}

	@Override
	public int hashCode() {
		return getID();
	}

}
