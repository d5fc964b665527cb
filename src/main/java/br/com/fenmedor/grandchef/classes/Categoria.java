/*
 * One catalogue category read from a server JSON object; toString returns the description so that
 * list views show it, and Serializable lets it travel in intents and bundles.
 */
package br.com.fenmedor.grandchef.classes;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A menu category; each one is a tab of the catalogue.
 */
public class Categoria implements Serializable {
    private int id;
    private String descricao;
    private Date dataAtualizacao;
    private String imagemURL;

    public Categoria() {
    }

    public Categoria(JSONObject jObj) throws Exception {
        setID(jObj.getInt("id"));
        setDescricao(jObj.getString("descricao"));
        // A US locale keeps parsing independent of the device's language; a value in another
        // format makes the constructor throw.
        setDataAtualizacao(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(jObj.getString("dataatualizacao")));
        // The "imagemurl" key must be present, since get throws when it is missing, but a JSON
        // null value leaves imagemURL null.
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

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public Date getDataAtualizacao() {
        return dataAtualizacao;
    }

    public void setDataAtualizacao(Date dataAtualizacao) {
        this.dataAtualizacao = dataAtualizacao;
    }

    public String getImagemURL() {
        return imagemURL;
    }

    public void setImagemURL(String imagemURL) {
        this.imagemURL = imagemURL;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
