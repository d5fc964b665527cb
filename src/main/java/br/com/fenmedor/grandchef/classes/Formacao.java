/*
 * Serializable record of one part of an ordered item, tied to that item by `produtoPedidoID`. It
 * refers either to a package option (`pacoteID`) or to a composition (`composicaoID`), with a type
 * label and a quantity. Both references are nullable and are filled from JSON only when not null.
 * Equality goes by id alone.
 */
package br.com.fenmedor.grandchef.classes;

import java.io.Serializable;

import org.json.JSONObject;

public class Formacao implements Serializable {
    /**
     * These are the `tipo` values the code names; they pair with the `pacoteID` and `composicaoID`
     * references.
     */
    public static final String TIPO_PACOTE = "Pacote";
    public static final String TIPO_COMPOSICAO = "Composicao";

    private int id;
    private int produtoPedidoID;
    private String tipo;
    /**
     * Boxed so that an absent reference stays null instead of 0.
     */
    private Integer composicaoID;
    private Integer pacoteID;
    private double quantidade;

    public Formacao() { }

    public Formacao(JSONObject jObj) throws Exception {
        setID(jObj.getInt("id"));
        setProdutoPedidoID(jObj.getInt("produtopedidoid"));
        setTipo(jObj.getString("tipo"));
        // Each key must exist, but a JSON null leaves the matching reference null; the constructor
        // does not check that one of the two is set.
        if (!JSONObject.NULL.equals(jObj.get("pacoteid"))) {
            setPacoteID(jObj.getInt("pacoteid"));
        }
        if (!JSONObject.NULL.equals(jObj.get("composicaoid"))) {
            setComposicaoID(jObj.getInt("composicaoid"));
        }
        setQuantidade(jObj.getDouble("quantidade"));
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getProdutoPedidoID() {
        return produtoPedidoID;
    }

    public void setProdutoPedidoID(int produtoPedidoID) {
        this.produtoPedidoID = produtoPedidoID;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public Integer getPacoteID() {
        return pacoteID;
    }

    public void setPacoteID(Integer pacoteID) {
        this.pacoteID = pacoteID;
    }

    public Integer getComposicaoID() {
        return composicaoID;
    }

    public void setComposicaoID(Integer composicaoID) {
        this.composicaoID = composicaoID;
    }

    public double getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
    }

    @Override
    public String toString() {
        return tipo;
    }

    /**
     * Only the class and the id are compared.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ans = false;
        if (obj != null && obj instanceof Formacao) {
            ans = (getID() == ((Formacao) obj).getID());
        }
        return ans;
    }
}
