/*
 * Serializable group of choices attached to a product. It holds a description, whether several
 * options may be picked, a type (`TIPO_` constants), minimum and maximum quantities, a function
 * name (`FUNCAO_` constants) and an optional associated group id. The JSON constructor requires
 * every key but the associated group. `toString` shows the description, and equality goes by id.
 */
package br.com.fenmedor.grandchef.classes;

import java.io.Serializable;

import org.json.JSONObject;

public class Grupo implements Serializable {
    /**
     * These are the known `tipo` values; nothing here enforces them.
     */
    public static final String TIPO_FRACIONADO = "Fracionado";
    public static final String TIPO_INTEIRO = "Inteiro";

    /**
     * These are the known `funcao` values, stored as plain text; no code here applies them.
     */
    public static final String FUNCAO_SOMA = "Soma";
    public static final String FUNCAO_MEDIA = "Media";
    public static final String FUNCAO_MAXIMO = "Maximo";
    public static final String FUNCAO_MINIMO = "Minimo";

    private int id;
    private int produtoID;
    private String descricao;
    private boolean multiplo;
    private String tipo;
    private int quantidadeMinima;
    private int quantidadeMaxima;
    private String funcao;
    /**
     * Null when the row has no associated group.
     */
    private Integer grupoAssociadoID;


    public Grupo() {
    }

    public Grupo(JSONObject jObj) throws Exception {
        setID(jObj.getInt("id"));
        setProdutoID(jObj.getInt("produtoid"));
        setDescricao(jObj.getString("descricao"));
        // Any text containing "Y" enables multiple selection, so "Y" is true and "N" is false.
        setMultiplo(jObj.getString("multiplo").contains("Y"));
        setTipo(jObj.getString("tipo"));
        setQuantidadeMinima(jObj.getInt("quantidademinima"));
        setQuantidadeMaxima(jObj.getInt("quantidademaxima"));
        setFuncao(jObj.getString("funcao"));
        // The key must still be present; only a JSON null is skipped.
        if (!JSONObject.NULL.equals(jObj.get("grupoassociadoid"))) {
            setGrupoAssociadoID(jObj.getInt("grupoassociadoid"));
        }
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getProdutoID() {
        return produtoID;
    }

    public void setProdutoID(int produtoID) {
        this.produtoID = produtoID;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public boolean isMultiplo() {
        return multiplo;
    }

    public void setMultiplo(boolean multiplo) {
        this.multiplo = multiplo;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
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

    public String getFuncao() {
        return funcao;
    }

    public void setFuncao(String funcao) {
        this.funcao = funcao;
    }

    public Integer getGrupoAssociadoID() {
        return grupoAssociadoID;
    }

    public void setGrupoAssociadoID(Integer grupoAssociadoID) {
        this.grupoAssociadoID = grupoAssociadoID;
    }

    /**
     * Overrides `Object.toString`, so list widgets display the description.
     */
    public String toString() {
        return descricao;
    }

    /**
     * Equality depends only on the id.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ans = false;
        if (obj != null && obj instanceof Grupo) {
            ans = (getID() == ((Grupo) obj).getID());
        }
        return ans;
    }
}
