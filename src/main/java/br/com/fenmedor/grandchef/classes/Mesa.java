/*
 * Table, a `Local` subtype, that adds an optional id and name of a joined table read from JSON
 * after `Local`'s own fields. Equality goes by id, and `getTipo` reports "mesa".
 */
package br.com.fenmedor.grandchef.classes;

import org.json.JSONObject;

public class Mesa extends Local {

    private Integer juntaID;
    private String juntaNome;

    public Mesa() {
    }

    public Mesa(JSONObject jObj) throws Exception {
        super(jObj);
        // Both keys must exist; a JSON null leaves the join fields null.
        if (!JSONObject.NULL.equals(jObj.get("juntaid"))) {
            setJuntaID(jObj.getInt("juntaid"));
        }
        if (!JSONObject.NULL.equals(jObj.get("juntanome"))) {
            setJuntaNome(jObj.getString("juntanome"));
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean ans = false;
        if (obj != null && obj instanceof Mesa) {
            ans = (getID() == ((Mesa) obj).getID());
        }
        return ans;
    }

    public void setJuntaID(Integer juntaID) {
        this.juntaID = juntaID;
    }

    public void setJuntaNome(String juntaNome) {
        this.juntaNome = juntaNome;
    }

    public Integer getJuntaID() {
        return juntaID;
    }

    public String getJuntaNome() {
        return juntaNome;
    }

    /**
     * A fixed tag that tells this subtype apart from `Comanda`'s "comanda".
     */
    @Override
    public String getTipo() {
        return "mesa";
    }
}
