package br.com.fenmedor.grandchef.classes;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A place that takes orders (a table or a card), with its state and the count of local unsent
 * items shown as a badge.
 */
public abstract class Local implements Serializable {
    public static final int ESTADO_LIVRE = 0;
    public static final int ESTADO_RESERVADO = 1;
    public static final int ESTADO_OCUPADO = 2;
    public static final int ESTADO_FECHAMENTO = 3;

    /**
     * State names used on the wire, indexed by the ESTADO_ codes.
     */
    private static final String[] ESTADOS = {"livre", "reservado", "ocupado", "fechamento"};

    private int id;
    private String nome;
    private int estado;
    private int badge;
    private boolean ativa = true;

    public Local() {
    }

    public Local(JSONObject jObj) throws Exception {
        setID(jObj.getInt("id"));
        setNome(jObj.getString("nome"));
        setEstado(estadoFromString(jObj.getString("estado")));
    }

    public static int estadoFromString(String estado) {
        for (int i = 0; i < ESTADOS.length; i++) {
            if (ESTADOS[i].equals(estado)) {
                return i;
            }
        }
        throw new RuntimeException("Invalid state " + estado);
    }

    public static String estadoToString(int estado) {
        if (estado < 0 || estado >= ESTADOS.length) {
            throw new RuntimeException("Invalid state " + estado);
        }
        return ESTADOS[estado];
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public boolean isAtiva() {
        return ativa;
    }

    public void setAtiva(boolean ativa) {
        this.ativa = ativa;
    }

    public abstract String getTipo();

    /**
     * The name is what a spinner row shows.
     */
    @Override
    public String toString() {
        return nome;
    }
}
