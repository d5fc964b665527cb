/*
 * Serializable option inside a package group: it links a package (`pacoteID`) and a group
 * (`grupoID`) to an optional product or property. It carries a display text, quantity limits, a
 * price and a base price, a selected flag, and optional product type, content, unit, image and
 * association id. The JSON constructor sets the mandatory fields directly and the optional ones
 * only when the value is not JSON null. It ends by parsing the update date. `toString` shows the
 * description, and equality goes by id.
 */
package br.com.fenmedor.grandchef.classes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Pacote implements Serializable {
    /**
     * These are the `produtoTipo` values the code names; the field itself is free text and may be
     * null.
     */
    public static final String PRODUTO_TIPO_PACOTE = "Pacote";
    public static final String PRODUTO_TIPO_COMPOSICAO = "Composicao";
    public static final String PRODUTO_TIPO_PRODUTO = "Produto";

    private int id;
    private int pacoteID;
    private int grupoID;
    /**
     * Boxed so that an absent product or property stays null instead of 0.
     */
    private Integer produtoID;
    private Integer propriedadeID;
    private String descricao;
    private String abreviacao;
    private String detalhes;
    private Integer associacaoID;
    private int quantidadeMinima;
    private int quantidadeMaxima;
    private BigDecimal valor;
    private BigDecimal precoBase;
    private boolean selecionado;
    private String produtoTipo;
    /**
     * Boxed, unlike `Composicao`'s primitive content, so a missing content can be told apart from
     * 0.0.
     */
    private Double produtoConteudo;
    private String unidadeSigla;
    private String imagemURL;
    private Date dataAtualizacao;

    public Pacote() {
    }

    /**
     * Every key, optional or not, must be present because `get` throws on a missing key; a wrong
     * type throws `JSONException`, and a bad date throws `ParseException`.
     */
    public Pacote(JSONObject jObj) throws Exception {
        setID(jObj.getInt("id"));
        setPacoteID(jObj.getInt("pacoteid"));
        setGrupoID(jObj.getInt("grupoid"));
        // Optional references are set only when the value is not JSON null, so they keep their
        // null default otherwise.
        if (!JSONObject.NULL.equals(jObj.get("produtoid"))) {
            setProdutoID(jObj.getInt("produtoid"));
        }
        if (!JSONObject.NULL.equals(jObj.get("propriedadeid"))) {
            setPropriedadeID(jObj.getInt("propriedadeid"));
        }
        setDescricao(jObj.getString("descricao"));
        if (!JSONObject.NULL.equals(jObj.get("abreviacao"))) {
            setAbreviacao(jObj.getString("abreviacao"));
        }
        if (!JSONObject.NULL.equals(jObj.get("detalhes"))) {
            setDetalhes(jObj.getString("detalhes"));
        }
        if (!JSONObject.NULL.equals(jObj.get("associacaoid"))) {
            setAssociacaoID(jObj.getInt("associacaoid"));
        }
        setQuantidadeMinima(jObj.getInt("quantidademinima"));
        setQuantidadeMaxima(jObj.getInt("quantidademaxima"));
        // Both amounts are parsed from their string form to keep exact decimals; text such as
        // "abc" throws `NumberFormatException`.
        setValor(new BigDecimal(jObj.getString("valor")));
        setPrecoBase(new BigDecimal(jObj.getString("precobase")));
        // Any value containing "Y" marks the option as selected.
        setSelecionado(jObj.getString("selecionado").contains("Y"));
        if (!JSONObject.NULL.equals(jObj.get("produtotipo"))) {
            setProdutoTipo(jObj.getString("produtotipo"));
        }
        if (!JSONObject.NULL.equals(jObj.get("produtoconteudo"))) {
            // `getDouble` returns a primitive that is autoboxed into the `Double` field.
            setProdutoConteudo(jObj.getDouble("produtoconteudo"));
        }
        if (!JSONObject.NULL.equals(jObj.get("unidadesigla"))) {
            setUnidadeSigla(jObj.getString("unidadesigla"));
        }
        if (!JSONObject.NULL.equals(jObj.get("imagemurl"))) {
            setImagemURL(jObj.getString("imagemurl"));
        }
        String data = jObj.getString("dataatualizacao");
        // Parsed last with "yyyy-MM-dd HH:mm:ss" in `Locale.US` and the default time zone; a
        // failure here discards all fields already set, since the constructor throws.
        setDataAtualizacao(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(data));
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getPacoteID() {
        return pacoteID;
    }

    public void setPacoteID(int pacoteID) {
        this.pacoteID = pacoteID;
    }

    public int getGrupoID() {
        return grupoID;
    }

    public void setGrupoID(int grupoID) {
        this.grupoID = grupoID;
    }

    public Integer getProdutoID() {
        return produtoID;
    }

    public void setProdutoID(Integer produtoID) {
        this.produtoID = produtoID;
    }

    public Integer getPropriedadeID() {
        return propriedadeID;
    }

    public void setPropriedadeID(Integer propriedadeID) {
        this.propriedadeID = propriedadeID;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getAbreviacao() {
        return abreviacao;
    }

    public void setAbreviacao(String abreviacao) {
        this.abreviacao = abreviacao;
    }

    public String getDetalhes() {
        return detalhes;
    }

    public void setDetalhes(String detalhes) {
        this.detalhes = detalhes;
    }

    public Integer getAssociacaoID() {
        return associacaoID;
    }

    public void setAssociacaoID(Integer associacaoID) {
        this.associacaoID = associacaoID;
    }

    public int getQuantidadeMinima() {
        return quantidadeMinima;
    }

    public void setQuantidadeMinima(int quantidadeMinima) {
        this.quantidadeMinima = quantidadeMinima;
    }

    public int getQuantidadeMaxima() {
        return quantidadeMaxima;
    }

    public void setQuantidadeMaxima(int quantidadeMaxima) {
        this.quantidadeMaxima = quantidadeMaxima;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getPrecoBase() {
        return precoBase;
    }

    public void setPrecoBase(BigDecimal precoBase) {
        this.precoBase = precoBase;
    }

    public boolean isSelecionado() {
        return selecionado;
    }

    public void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
    }

    public String getProdutoTipo() {
        return produtoTipo;
    }

    public void setProdutoTipo(String produtoTipo) {
        this.produtoTipo = produtoTipo;
    }

    public Double getProdutoConteudo() {
        return produtoConteudo;
    }

    public void setProdutoConteudo(Double produtoConteudo) {
        this.produtoConteudo = produtoConteudo;
    }

    public String getUnidadeSigla() {
        return unidadeSigla;
    }

    public void setUnidadeSigla(String unidadeSigla) {
        this.unidadeSigla = unidadeSigla;
    }

    public String getImagemURL() {
        return imagemURL;
    }

    public void setImagemURL(String imagemURL) {
        this.imagemURL = imagemURL;
    }

    public Date getDataAtualizacao() {
        return dataAtualizacao;
    }

    public void setDataAtualizacao(Date dataAtualizacao) {
        this.dataAtualizacao = dataAtualizacao;
    }

    /**
     * Adapters show the description.
     */
    @Override
    public String toString() {
        return descricao;
    }

    /**
     * Only the class and the id are compared; the price and selection state are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ans = false;
        if (obj != null && obj instanceof Pacote) {
            ans = (getID() == ((Pacote) obj).getID());
        }
        return ans;
    }
}
