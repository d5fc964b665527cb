/*
 * Keeps a TCP connection to a sync server on a fixed port through OkSocket, sending JSON commands
 * and turning the server's JSON notifications into calls on registered SyncListener objects.
 * open() must run before anything can be sent. Once the connection succeeds, the client tells
 * listeners, authenticates with the current employee id and device name, and starts the heartbeat
 * pulse. Incoming "beat" frames feed the pulse manager, and other frames go through
 * processMessage, which maps cmd and action strings to the integer constants below. Outgoing
 * commands pass through sendObject, which stamps each with an increasing packet id that callers
 * get back.
 */
package br.com.fenmedor.grandchef.sync;

import android.content.Context;
import android.util.Log;

import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.Mesa;
import br.com.fenmedor.grandchef.exception.SyncClientDisconnectedException;
import br.com.fenmedor.grandchef.util.Device;

import com.xuhao.didi.core.iocore.interfaces.IPulseSendable;
import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.socket.client.sdk.OkSocket;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncClient extends SocketActionAdapter {
	/**
	 * Table and card actions, decoded from "criacao", "remocao" and "alteracao" by
	 * actionFromString.
	 */
	public static final int ACTION_ADDED = 0;
	public static final int ACTION_DELETED = 1;
	public static final int ACTION_CHANGED = 2;

	/**
	 * Order actions, mapped to and from their wire strings by orderActionToString and
	 * orderActionFromString.
	 */
	public static final int ORDER_ACTION_ADDED = 0;
	public static final int ORDER_ACTION_DELETED = 1;
	public static final int ORDER_ACTION_OPEN = 2;
	public static final int ORDER_ACTION_CLOSE = 3;
	public static final int ORDER_ACTION_INFO = 4;
	public static final int ORDER_ACTION_STATE = 5;
	public static final int ORDER_ACTION_PAY = 6;
	public static final int ORDER_ACTION_RESERV = 7;
	public static final int ORDER_ACTION_FREE = 8;

	/**
	 * Decoded from "imprimir" by confirmActionFromString.
	 */
	public static final int CONFIRM_ACTION_PRINT = 0;

	private static final String TAG = "SyncClient";
	private static final int SERVER_PORT = 6219;

	/**
	 * Null until open() and again after close(); isConnected and the beat handling check for null
	 * before using it.
	 */
	private IConnectionManager mManager;
	/**
	 * Id of the last packet sent; it starts at 0, so the first packet carries 1.
	 */
	private int packetId;
	private String ip;
	/**
	 * Sent in authentication and account printing; it stays 0 until setFuncionarioId changes it.
	 */
	private int funcionarioId;
	private List<SyncListener> syncListeners;
	private Context context;

	public SyncClient(String ip, Context context) {
		this.context = context;
		this.syncListeners = new ArrayList<>();
		setIP(ip);
	}

	public void setIP(String ip) {
		// Drops everything from the first colon on, so "server:8080" becomes "server"; the port
		// always comes from SERVER_PORT.
		this.ip = ip.replaceAll(":.*", "");
	}

	private int getFuncionarioId() {
		return funcionarioId;
	}

	public void setFuncionarioId(int funcionarioId) {
		// Re-authenticates only on a real change while connected; when disconnected, the new id is
		// kept and onSocketConnectionSuccess sends it.
		if (this.funcionarioId == funcionarioId) {
			return;
		}

		this.funcionarioId = funcionarioId;

		if (!isConnected()) {
			return;
		}

		try {
			updateAuth(getFuncionarioId(), Device.getName(context));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private int sendObject(JSONObject obj) throws SyncClientDisconnectedException {
		// The counter advances only after sendMessage returns, so a failed send leaves packetId
		// unchanged and the next attempt reuses the same id.
		int packetid = packetId + 1;
		try {
			obj.put("packetid", packetid);
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON failure is raised as the same exception type used for a closed connection.
			throw new SyncClientDisconnectedException("Can't add packet id to the message");
		}
		sendMessage(obj.toString());
		packetId = packetid;
		return packetid;
	}

	private void sendMessage(String message) throws SyncClientDisconnectedException {
		if (!isConnected()) {
			throw new SyncClientDisconnectedException("Can't send message, synchronization client is disconnected");
		}
		SendableString sendString = new SendableString(message);
		mManager.send(sendString);
	}

	public void close() {
		if (mManager != null) {
			// Dropping the manager makes isConnected false and lets the next open() build a fresh
			// one.
			mManager.disconnect();
			mManager.unRegisterReceiver(this);
			mManager = null;
		}
	}

	public void open() {
		ConnectionInfo connectionInfo = new ConnectionInfo(ip, SERVER_PORT);
		// If setIP changed the address, the old manager is torn down. With the same address an
		// existing manager is kept and no new connect is started.
		if (mManager != null && !connectionInfo.equals(mManager.getRemoteConnectionInfo())) {
			mManager.disconnect();
			mManager.unRegisterReceiver(this);
			mManager = null;
		}

		if (mManager == null) {
			mManager = OkSocket.open(connectionInfo);
			mManager.registerReceiver(this);
			mManager.connect();
		}
	}

	@Override
	public void onSocketReadResponse(ConnectionInfo info, String action, OriginalData data) {
		super.onSocketReadResponse(info, action, data);
		String message = new String(data.getBodyBytes(), Charset.defaultCharset());
		// With no manager, a "beat" frame falls through to processMessage, where JSON parsing
		// fails and the frame is only logged.
		if (mManager != null && message.equals("beat")) {
			mManager.getPulseManager().feed();
		} else {
			processMessage(message);
		}
	}

	@Override
	public void onSocketWriteResponse(ConnectionInfo info, String action, ISendable data) {
		super.onSocketWriteResponse(info, action, data);
		if (data instanceof SendableString) {
			Log.d(TAG, "Write " + ((SendableString) data).getContent() + " to " + info.getIp());
		}
	}

	@Override
	public void onPulseSend(ConnectionInfo info, IPulseSendable pulseSend) {
		Log.d(TAG, "Pulse send to " + info.getIp() + "?");
	}

	@Override
	public void onSocketDisconnection(ConnectionInfo info, String action, Exception e) {
		Log.d(TAG, "Disconnected from " + info.getIp());
		// Listeners hear of every disconnection, whatever its cause; a failed connection attempt
		// only logs.
		doDisconnected();
	}

	@Override
	public void onSocketConnectionSuccess(ConnectionInfo info, String action) {
		Log.d(TAG, "Connected to " + info.getIp());
		// Listeners are told before the auth packet is sent, so anything they send from
		// onConnectedSync goes out ahead of authentication.
		doConnected();
		try {
			updateAuth(getFuncionarioId(), Device.getName(context));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Installs HeartBeat as the pulse payload and starts pulsing; "beat" replies feed it in
		// onSocketReadResponse.
		mManager.getPulseManager().setPulseSendable(new HeartBeat()).pulse();
	}

	@Override
	public void onSocketConnectionFailed(ConnectionInfo info, String action, Exception e) {
		Log.d(TAG, "Connection failed for " + info.getIp());
	}

	public boolean isConnected() {
		return mManager != null && mManager.isConnect();
	}

	/**
	 * Unknown "cmd" values are ignored; a JSON error or an unknown action string is logged and the
	 * message dropped.
	 */
	private void processMessage(String message) {
		Log.d(TAG, "Process " + message);
		try {
			JSONObject obj = new JSONObject(message);
			if (obj.getString("cmd").equals("pedidos")) {
				// An order message needs id, mesa, comanda, estado and action; any missing key
				// throws JSONException, which is caught below, and no listener is called.
				doOrderChanged(obj.getInt("id"), obj.getInt("mesa"), obj.getInt("comanda"), Local.estadoFromString(obj.getString("estado")), orderActionFromString(obj.getString("action")));
			} else if (obj.getString("cmd").equals("mesas")) {
				doTableChanged(obj.getInt("id"), actionFromString(obj.getString("action")));
			} else if (obj.getString("cmd").equals("comandas")) {
				doCardChanged(obj.getInt("id"), actionFromString(obj.getString("action")));
			} else if (obj.getString("cmd").equals("confirmacao")) {
				doConfirmCommand(obj.getInt("id"), confirmActionFromString(obj.getString("action")));
			}
		} catch (JSONException | RuntimeException ex) {
			Log.d(TAG, "Json error " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Each do* helper calls the matching SyncListener method on every registered listener, in the
	 * order they were added.
	 */
	private void doConnected() {
		for (SyncListener syncListener : syncListeners) {
			syncListener.onConnectedSync();
		}
	}

	private void doTableChanged(int mesaId, int action) {
		for (SyncListener syncListener : syncListeners) {
			syncListener.onTableChanged(mesaId, action);
		}
	}

	private void doCardChanged(int comandaId, int action) {
		for (SyncListener syncListener : syncListeners) {
			syncListener.onCardChanged(comandaId, action);
		}
	}

	private void doConfirmCommand(int id, int action) {
		for (SyncListener syncListener : syncListeners) {
			syncListener.onConfirmCommand(id, action);
		}
	}

	private void doOrderChanged(int id, int mesaId, int comandaId, int estado, int action) {
		for (SyncListener syncListener : syncListeners) {
			syncListener.onOrderChanged(id, mesaId, comandaId, estado, action);
		}
	}

	private void doDisconnected() {
		for (SyncListener syncListener : syncListeners) {
			syncListener.onDisconnectSync();
		}
	}

	public void removeSyncListener(SyncListener syncListener) {
		syncListeners.remove(syncListener);
		Log.d(TAG, "removeSyncListener");
	}

	public void addSyncListener(SyncListener syncListener) {
		// Listeners already present by equals are skipped, so one added twice is still notified
		// once per event.
		if (syncListeners.indexOf(syncListener) >= 0) {
			return;
		}
		syncListeners.add(syncListener);
		Log.d(TAG, "addSyncListener");
	}

	private int actionFromString(String action) {
		if (action.equals("criacao")) {
			return ACTION_ADDED;
		}
		if (action.equals("remocao")) {
			return ACTION_DELETED;
		}
		if (action.equals("alteracao")) {
			return ACTION_CHANGED;
		}
		// processMessage catches this, so the message is dropped after logging.
		throw new RuntimeException("Invalid action " + action);
	}

	private int confirmActionFromString(String action) {
		if (action.equals("imprimir")) {
			return CONFIRM_ACTION_PRINT;
		}
		throw new RuntimeException("Invalid action " + action);
	}

	/**
	 * The inverse of orderActionFromString; an int outside 0 to 8 throws here, so updateOrder
	 * fails before anything is sent.
	 */
	private static String orderActionToString(int action) {
		switch (action) {
			case ORDER_ACTION_ADDED:
				return "adicao_itens";
			case ORDER_ACTION_DELETED:
				return "remocao_itens";
			case ORDER_ACTION_OPEN:
				return "abertura";
			case ORDER_ACTION_CLOSE:
				return "fechamento";
			case ORDER_ACTION_INFO:
				return "informacoes";
			case ORDER_ACTION_STATE:
				return "estado";
			case ORDER_ACTION_PAY:
				return "pagamento";
			case ORDER_ACTION_RESERV:
				return "reserva";
			case ORDER_ACTION_FREE:
				return "liberacao";
		}
		throw new RuntimeException("Invalid order action " + action);
	}

	private static int orderActionFromString(String action) {
		if (action.equals("adicao_itens")) {
			return ORDER_ACTION_ADDED;
		}
		if (action.equals("remocao_itens")) {
			return ORDER_ACTION_DELETED;
		}
		if (action.equals("abertura")) {
			return ORDER_ACTION_OPEN;
		}
		if (action.equals("fechamento")) {
			return ORDER_ACTION_CLOSE;
		}
		if (action.equals("informacoes")) {
			return ORDER_ACTION_INFO;
		}
		if (action.equals("estado")) {
			return ORDER_ACTION_STATE;
		}
		if (action.equals("pagamento")) {
			return ORDER_ACTION_PAY;
		}
		if (action.equals("reserva")) {
			return ORDER_ACTION_RESERV;
		}
		if (action.equals("liberacao")) {
			return ORDER_ACTION_FREE;
		}
		throw new RuntimeException("Invalid order action " + action);
	}

	/**
	 * Returns the packet id assigned by sendObject.
	 */
	private int updateAuth(int funcionarioId, String dispositivo) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("cmd", "autenticacao");
		obj.put("funcionario", funcionarioId);
		obj.put("dispositivo", dispositivo);

		return sendObject(obj);
	}

	private int updateOrder(int id, String tipo, int mesaId, int comandaId, int estado, int action) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("cmd", "pedidos");
		obj.put("id", id);
		// Only lowercase "mesa" and "comanda" are capitalized; any other tipo is sent unchanged.
		if (tipo.equals("mesa")) {
			tipo = "Mesa";
		} else if (tipo.equals("comanda")) {
			tipo = "Comanda";
		}
		obj.put("tipo", tipo);
		obj.put("mesa", mesaId);
		obj.put("comanda", comandaId);
		obj.put("estado", Local.estadoToString(estado));
		obj.put("action", orderActionToString(action));

		int packetId = sendObject(obj);
		// Local listeners are notified only after the send succeeds; a disconnected client throws
		// first and no event fires.
		doOrderChanged(id, mesaId, comandaId, estado, action);

		return packetId;
	}

	/**
	 * Requests the account print. id goes into the mesa field and funcionario carries the current
	 * employee id.
	 */
	public int printOrder(Local local, int id, int comandaId) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("cmd", "imprimir");
		obj.put("mesa", id);
		obj.put("comanda", comandaId);
		obj.put("funcionario", getFuncionarioId());
		obj.put("action", "conta");

		return sendObject(obj);
	}

	public void reopenOrder(String tipo, int id, String nome, String apelido) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("cmd", "reopenOrder");
		obj.put("tipo", tipo);
		obj.put("local", id);
		obj.put("nome", nome);
		obj.put("usuario", apelido);

		sendObject(obj);
	}

	private int printServices(int pedidoId) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("cmd", "imprimir");
		obj.put("pedido", pedidoId);
		obj.put("action", "servicos");

		return sendObject(obj);
	}

	private int printQueue(int pedidoId) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("cmd", "imprimir");
		obj.put("pedido", pedidoId);
		obj.put("action", "senha");

		return sendObject(obj);
	}

	/**
	 * Reads id, created, changed, added and queue from order. A missing key throws JSONException
	 * and leaves any earlier packets already sent. It returns one "label=packetId" entry per
	 * packet. For example, starting from packetId 4, a created order with added 3 and queue true
	 * yields order=5, service=6, order=7, queue=8.
	 */
	public ArrayList<String> syncOrder(JSONObject order, Local local) throws Exception {
		int mesaId = 0;
		int comandaId = 0;
		// A Mesa fills mesaId; any other Local fills comandaId, and the other id stays 0.
		if (local instanceof Mesa) {
			mesaId = local.getID();
		} else {
			comandaId = local.getID();
		}

		ArrayList<String> result = new ArrayList<>();

		// send operation details
		if (order.getBoolean("created")) {
			// created takes precedence over changed, so a newly created order sends OPEN and never
			// STATE.
			result.add("order=" + updateOrder(order.getInt("id"), local.getTipo(), mesaId, comandaId, local.getEstado(), ORDER_ACTION_OPEN));
		} else if (order.getBoolean("changed")) {
			result.add("order=" + updateOrder(order.getInt("id"), local.getTipo(), mesaId, comandaId, local.getEstado(), ORDER_ACTION_STATE));
		}

		// send new services printing request
		if (order.getInt("added") > 0) {
			// The services print request goes out before the ADDED order update.
			result.add("service=" + printServices(order.getInt("id")));
			result.add("order=" + updateOrder(order.getInt("id"), local.getTipo(), mesaId, comandaId, local.getEstado(), ORDER_ACTION_ADDED));
		}

		// send new client queue request
		if (order.getBoolean("queue")) {
			result.add("queue=" + printQueue(order.getInt("id")));
		}

		return result;
	}
}
