/*
 * Wraps the private "Settings" SharedPreferences file. It holds the server IP, computer name,
 * employee id, three boolean options, and one session cookie split over three keys. makeUrl joins
 * the IP with one of the path constants to form request URLs. Setters write through apply, so
 * getters see the change at once while the disk write happens in the background.
 */
package br.com.fenmedor.grandchef.settings;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.fenmedor.grandchef.session.SerializedCookie;

public class Settings {
	public final static int MIN_COMP_VER = 1980;

	private SharedPreferences preferences;

	/**
	 * Each path begins with a slash because makeUrl appends it directly after the IP.
	 */
	public final static String CONTA_ENTRAR = "/app/conta/entrar";
	public final static String CONTA_STATUS = "/app/conta/status";

	public final static String PRODUTOS_LISTAR = "/app/produto/listar";
	public final static String PRODUTOS_PROCURAR = "/app/produto/procurar";
	public final static String MESAS_LISTAR = "/app/mesa/listar";
	public final static String COMANDAS_LISTAR = "/app/comanda/listar";
	public final static String PEDIDOS_LISTAR = "/app/pedido/listar";
	public final static String PEDIDOS_ENVIAR = "/app/pedido/";
	public final static String CATEGORIAS_LISTAR = "/app/categoria/listar";
	public final static String COMPOSICOES_LISTAR = "/app/composicao/listar";
	public final static String GRUPOS_LISTAR = "/app/grupo/listar";
	public final static String PACOTES_LISTAR = "/app/pacote/listar";
	public final static String ESTOQUE_ENVIAR  = "/app/estoque/";
	public final static String RELATORIO_FATURAMENTO  = "/app/relatorio/faturamento";
	public final static String RELATORIO_RESUMO  = "/app/relatorio/resumo";

	public final static String CLIENTES_PROCURAR = "/app/cliente/procurar";
	public final static String CLIENTES_CADASTRAR = "/app/cliente/";

	public Settings(Context context) {
		preferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
	}

	public String getIP() {
		// Defaults to an empty string until setIP has been called.
		return preferences.getString("IP", "");
	}

	public void setIP(String ip) {
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString("IP", ip);
		ed.apply();
	}

	public String getComputer() {
		return preferences.getString("Computer", "");
	}

	public void setComputer(String computer) {
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString("Computer", computer);
		ed.apply();
	}

	public int getFuncionarioId() {
		// Zero is returned when no employee id has been stored.
		return preferences.getInt("Employee", 0);
	}

	public void setFuncionarioId(int employeeId) {
		SharedPreferences.Editor ed = preferences.edit();
		ed.putInt("Employee", employeeId);
		ed.apply();
	}

	public String makeUrl(String append) {
		return "http://" + getIP() + append;
	}

	public void saveSession(SerializedCookie cookie) {
		// All three parts go through one editor, so they are applied together.
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString("Session[Name]", cookie.getName());
		ed.putString("Session[Value]", cookie.getValue());
		ed.putString("Session[Domain]", cookie.getDomain());
		ed.apply();
	}

	public SerializedCookie loadSession() {
		// The name key alone decides whether a session exists; a missing value or domain then
		// reads as an empty string.
		if(!preferences.contains("Session[Name]")) return null;
		
		SerializedCookie cookie = new SerializedCookie();
		
		cookie.setName(preferences.getString("Session[Name]", ""));
		cookie.setValue(preferences.getString("Session[Value]", ""));
		cookie.setDomain(preferences.getString("Session[Domain]", ""));
		
		return cookie;
	}
	
	public void deleteSession() {
		// All three keys are dropped in one apply, after which loadSession returns null.
		SharedPreferences.Editor ed = preferences.edit();
		
		ed.remove("Session[Name]");
		ed.remove("Session[Value]");
		ed.remove("Session[Domain]");
		
		ed.apply();
	}

	public boolean isOrderByTable() {
		// Each of the three option flags defaults to false when never set.
		return preferences.getBoolean("OrderByTable", false);
	}
	
	public void setOrderByTable(boolean set) {
		SharedPreferences.Editor ed = preferences.edit();
		ed.putBoolean("OrderByTable", set);
		ed.apply();
	}

	public boolean isOrderByCard() {
		return preferences.getBoolean("OrderByCard", false);
	}
	
	public void setOrderByCard(boolean set) {
		SharedPreferences.Editor ed = preferences.edit();
		ed.putBoolean("OrderByCard", set);
		ed.apply();
	}

	public boolean isAutoLogout() {
		return preferences.getBoolean("AutoLogout", false);
	}
	
	public void setAutoLogout(boolean set) {
		SharedPreferences.Editor ed = preferences.edit();
		ed.putBoolean("AutoLogout", set);
		ed.apply();
	}
}
