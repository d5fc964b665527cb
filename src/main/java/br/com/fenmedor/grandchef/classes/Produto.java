/*
 * A serializable product record that is either built empty and filled through setters or built
 * from a JSON object whose keys the constructor reads. Once built, its fields are read and written
 * only through plain getters and setters. toString gives the description, and equality uses the ID
 * only.
 */
package br.com.fenmedor.grandchef.classes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Produto implements Serializable {
	/**
	 * These are the expected strings for tipo, but the constructor stores whatever string the JSON
	 * holds without comparing it to them.
	 */
	public static final String TIPO_PRODUTO	= "Produto";
	public static final String TIPO_COMPOSICAO	= "Composicao";
	public static final String TIPO_PACOTE = "Pacote";

	private int id;
	private String descricao;
	private String detalhes;
	private BigDecimal precoVenda;
	private boolean divisivel;
	private String tipo;
	private Date dataAtualizacao;
	private double conteudo;
	private double estoque;
	private String unidade;
	private String imagemURL;

	public Produto() {
	}

	/**
	 * Every key read here must be present, including detalhes and imagemurl, because get and the
	 * typed getters throw a JSONException for an absent key. An exception stops construction, so
	 * no half-filled object is returned.
	 */
	public Produto(JSONObject objeto) throws Exception {
		this.setID(objeto.getInt("id"));
		this.setDescricao(objeto.getString("descricao"));
		// A JSON null leaves detalhes at null rather than turning it into the text "null".
		if (!JSONObject.NULL.equals(objeto.get("detalhes"))) {
			this.setDetalhes(objeto.getString("detalhes"));
		}
		// The price arrives as a string and goes straight into BigDecimal, so "12.50" keeps its
		// exact value and scale. Text that is not a number throws NumberFormatException.
		this.setPrecoVenda(new BigDecimal(objeto.getString("precovenda")));
		this.setTipo(objeto.getString("tipo"));
		// Any value containing "Y" counts as divisible, so "Y" gives true and "N" gives false.
		this.setDivisivel(objeto.getString("divisivel").contains("Y"));
		String dataAtualizacaoStr = objeto.getString("dataatualizacao");
		// The text must follow the yyyy-MM-dd HH:mm:ss pattern or parse throws ParseException. It
		// is read in the JVM's default time zone.
		this.setDataAtualizacao(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dataAtualizacaoStr));
		this.setConteudo(objeto.getDouble("conteudo"));
		this.setEstoque(objeto.getDouble("estoque"));
		this.setUnidade(objeto.getString("unidade"));
		if (!JSONObject.NULL.equals(objeto.get("imagemurl"))) {
			this.setImagemURL(objeto.getString("imagemurl"));
		}
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getDetalhes() {
		return detalhes;
	}

	public void setDetalhes(String detalhes) {
		this.detalhes = detalhes;
	}

	public BigDecimal getPrecoVenda() {
		return precoVenda;
	}

	public void setPrecoVenda(BigDecimal precoVenda) {
		this.precoVenda = precoVenda;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public boolean isDivisivel() {
		return divisivel;
	}

	public void setDivisivel(boolean divisivel) {
		this.divisivel = divisivel;
	}

	public Date getDataAtualizacao() {
		return dataAtualizacao;
	}

	public void setDataAtualizacao(Date dataAtualizacao) {
		this.dataAtualizacao = dataAtualizacao;
	}

	public double getConteudo() {
		return conteudo;
	}

	public void setConteudo(double conteudo) {
		this.conteudo = conteudo;
	}

	public double getEstoque() {
		return estoque;
	}

	public void setEstoque(double estoque) {
		this.estoque = estoque;
	}

	public String getUnidade() {
		return unidade;
	}

	public void setUnidade(String unidade) {
		this.unidade = unidade;
	}

	public String getImagemURL() {
		return imagemURL;
	}

	public void setImagemURL(String imagemURL) {
		this.imagemURL = imagemURL;
	}

	@Override
	public String toString() {
		// This is null for an instance made with the no-argument constructor until setDescricao is
		// called.
		return descricao;
	}

	/**
	 * Identity is the ID alone, so two copies of a product with different data are equal; hashCode
	 * is the ID to match.
	 */
	@Override
	public boolean equals(Object o) {
		boolean resultado = false;
		if ((o != null) && (o instanceof Produto)) {
			Produto p = (Produto)o;
			if (this.getID() == p.getID()) {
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
