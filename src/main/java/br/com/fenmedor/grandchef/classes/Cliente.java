/*
 * A client read from a server JSON object, where only id and name are required; the two phones are
 * kept in an array that the accessors address from 1.
 */
package br.com.fenmedor.grandchef.classes;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A registered client, or the logged-in user; phones are numbered from 1.
 */
public class Cliente implements Serializable {
    private int id;
    private String tipo;
    private String genero;
    private String nome;
    private String sobrenome;
    /**
     * Two slots, filled from the keys "fone1" and "fone2"; any n outside 1..2 in the accessors
     * throws.
     */
    private String[] fones = new String[2];

    public Cliente() {
    }

    /**
     * Only "id" and "nome" are required; the other keys may be absent or JSON null.
     */
    public Cliente(JSONObject jObj) throws Exception {
        setID(jObj.getInt("id"));
        setNome(jObj.getString("nome"));
        setTipo(optString(jObj, "tipo"));
        setGenero(optString(jObj, "genero"));
        setSobrenome(optString(jObj, "sobrenome"));
        // The bound comes from the array length, so the keys run fone1 to fone2 and match the
        // slots.
        for (int i = 1; i <= fones.length; i++) {
            setFone(i, optString(jObj, "fone" + i));
        }
    }

    private static String optString(JSONObject jObj, String key) throws Exception {
        // isNull is true for an absent key as well as for JSON null, so both give null rather than
        // the text "null".
        return jObj.isNull(key) ? null : jObj.getString(key);
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getGenero() {
        return genero;
    }

    public void setGenero(String genero) {
        this.genero = genero;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getSobrenome() {
        return sobrenome;
    }

    public void setSobrenome(String sobrenome) {
        this.sobrenome = sobrenome;
    }

    /**
     * n counts from 1: getFone(1) reads fones[0].
     */
    public String getFone(int n) {
        return fones[n - 1];
    }

    public void setFone(int n, String fone) {
        fones[n - 1] = fone;
    }
}
