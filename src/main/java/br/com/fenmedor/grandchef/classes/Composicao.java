/*
 * Serializable entry linking a product to a composition: it carries the quantity, the type (one of
 * the `TIPO_` constants), the price and an active flag, plus a copy of the product's description,
 * abbreviation, content, unit and image. The JSON constructor fills every field from one row. Only
 * the abbreviation and the image URL may be JSON null. `toString` yields the type, and equality
 * goes by id alone.
 */
package br.com.fenmedor.grandchef.classes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Composicao implements Serializable {
    /**
     * These are the `tipo` values the code names; `setTipo` accepts any string without checking
     * it.
     */
    public static final String TIPO_ADICIONAL = "Adicional";
    public static final String TIPO_OPCIONAL = "Opcional";
    public static final String TIPO_COMPOSICAO = "Composicao";

    private int id;
    private int composicaoID;
    private int produtoID;
    private double quantidade;
    private String tipo;
    private BigDecimal valor;
    private boolean ativa;

    /**
     * The fields from here down describe the referenced product rather than the composition link
     * itself.
     */
    private String produtoDescricao;
    private String produtoAbreviacao;
    private double produtoConteudo;
    private Date produtoDataAtualizacao;
    private String unidadeSigla;
    private String imagemURL;

    public Composicao() {
    }

    /**
     * Mandatory keys throw `JSONException` when missing or of the wrong type; the date can also
     * throw `ParseException`, and both propagate to the caller as `Exception`.
     */
    public Composicao(JSONObject jObj) throws Exception {
        setID(jObj.getInt("id"));
        setComposicaoID(jObj.getInt("composicaoid"));
        setProdutoID(jObj.getInt("produtoid"));
        setQuantidade(jObj.getDouble("quantidade"));
        setTipo(jObj.getString("tipo"));
        // Reading the price as a string keeps its exact decimal digits: "4.50" becomes a
        // `BigDecimal` with scale 2, with no binary rounding.
        setValor(new BigDecimal(jObj.getString("valor")));
        // Any value containing "Y" counts as active, so "Y" is true and "N" is false.
        setAtiva(jObj.getString("ativa").contains("Y"));
        setProdutoDescricao(jObj.getString("produtodescricao"));
        if (!JSONObject.NULL.equals(jObj.get("produtoabreviacao"))) {
            setProdutoAbreviacao(jObj.getString("produtoabreviacao"));
        }
        setProdutoConteudo(jObj.getDouble("produtoconteudo"));
        String data = jObj.getString("produtodataatualizacao");
        // The text must match "yyyy-MM-dd HH:mm:ss"; `Locale.US` fixes the digit handling, but the
        // result is interpreted in the device's default time zone.
        setProdutoDataAtualizacao(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(data));
        setUnidadeSigla(jObj.getString("unidadesigla"));
        if (!JSONObject.NULL.equals(jObj.get("imagemurl"))) {
            setImagemURL(jObj.getString("imagemurl"));
        }
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getComposicaoID() {
        return composicaoID;
    }

    public void setComposicaoID(int composicaoID) {
        this.composicaoID = composicaoID;
    }

    public int getProdutoID() {
        return produtoID;
    }

    public void setProdutoID(int produtoID) {
        this.produtoID = produtoID;
    }

    public double getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public boolean isAtiva() {
        return ativa;
    }

    public void setAtiva(boolean ativa) {
        this.ativa = ativa;
    }

    public String getProdutoDescricao() {
        return produtoDescricao;
    }

    public void setProdutoDescricao(String produtoDescricao) {
        this.produtoDescricao = produtoDescricao;
    }

    public String getProdutoAbreviacao() {
        return produtoAbreviacao;
    }

    public void setProdutoAbreviacao(String produtoAbreviacao) {
        this.produtoAbreviacao = produtoAbreviacao;
    }

    public double getProdutoConteudo() {
        return produtoConteudo;
    }

    public void setProdutoConteudo(double produtoConteudo) {
        this.produtoConteudo = produtoConteudo;
    }

    public Date getProdutoDataAtualizacao() {
        return produtoDataAtualizacao;
    }

    public void setProdutoDataAtualizacao(Date produtoDataAtualizacao) {
        this.produtoDataAtualizacao = produtoDataAtualizacao;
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

    /**
     * Adapters that call `toString` will show the type, not the product description.
     */
    @Override
    public String toString() {
        return tipo;
    }


    /**
     * Compares ids only, so two entries with the same id but different quantities are equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ans = false;
        if (obj != null && obj instanceof Composicao) {
            ans = (getID() == ((Composicao) obj).getID());
        }
        return ans;
    }
}
