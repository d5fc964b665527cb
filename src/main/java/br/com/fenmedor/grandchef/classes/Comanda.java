/*
 * Table-independent order or tab (`Local` subtype) that reads an optional customer name, phone,
 * note and table id from a JSON row on top of what `Local` parses. Two instances are equal when
 * their ids match, and `getTipo` reports the fixed type "comanda".
 */
package br.com.fenmedor.grandchef.classes;

import org.json.JSONObject;

public class Comanda extends Local {

    private String cliente;
    private String foneCliente;
    private String descricao;
    private Integer mesaId;

    public Comanda() {
    }

    /**
     * Every key must exist in the JSON, because `get` throws when a key is absent, but any of them
     * may be JSON null, which leaves that field null.
     */
    public Comanda(JSONObject jObj) throws Exception {
        super(jObj);
        if (!JSONObject.NULL.equals(jObj.get("cliente"))) {
            setCliente(jObj.getString("cliente"));
        }
        if (!JSONObject.NULL.equals(jObj.get("fone1"))) {
            setFoneCliente(jObj.getString("fone1"));
        }
        if (!JSONObject.NULL.equals(jObj.get("mesaid"))) {
            // The table id is read as a string and then parsed, so "7" becomes 7; a non-numeric
            // value throws `NumberFormatException`.
            setMesaId(Integer.parseInt(jObj.getString("mesaid")));
        }
        if (!JSONObject.NULL.equals(jObj.get("observacao"))) {
            setDescricao(jObj.getString("observacao"));
        }
    }

    /**
     * Equality looks only at the class and `getID`; the other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ans = false;
        if (obj != null && obj instanceof Comanda) {
            ans = (getID() == ((Comanda) obj).getID());
        }
        return ans;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String obs) {
        this.descricao = obs;
    }

    public Integer getMesaId() {
        return mesaId;
    }

    public void setMesaId(Integer mesaId) {
        this.mesaId = mesaId;
    }

    public String getFoneCliente() {
        return foneCliente;
    }

    public void setFoneCliente(String foneCliente) {
        this.foneCliente = foneCliente;
    }

    @Override
    public String getTipo() {
        return "comanda";
    }
}
