/*
 * Checks the app's sync client over real local sockets. A fake ServerSocket first takes the
 * client's connection and reads what it sends on connecting: a length-prefixed JSON authentication
 * frame, then a "heart" frame. The real sync server is then restarted. Order frames pushed from a
 * second raw socket, and orders or cards posted over HTTP, must reach the listener as events.
 * Last, the client must reconnect after the server's sync side stops and starts again.
 */
package br.com.fenmedor.grandchef;

import br.com.fenmedor.grandchef.classes.Mesa;
import br.com.fenmedor.grandchef.sync.SyncClient;
import br.com.fenmedor.grandchef.sync.SyncListener;
import br.com.fenmedor.grandchef.util.Device;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The sync socket: framing, messages both ways through the stand-in, and reconnection. */
public class SyncTest extends AppTest {
    /**
     * The listener appends here while await polls it, so the list is synchronized; each entry is a
     * plain string, so every check is an exact contains match.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /**
     * Only card, order, confirm and disconnect events are recorded; table changes and connects are
     * dropped, so no check can wait on them.
     */
    private final SyncListener listener = new SyncListener() {
        public void onTableChanged(int id, int action) {
        }

        public void onCardChanged(int comandaId, int action) {
            heard.add("card " + comandaId + " " + action);
        }

        public void onOrderChanged(int id, int mesaId, int comandaId, int estado, int action) {
            heard.add("order " + id + " " + mesaId + " " + comandaId + " " + estado + " " + action);
        }

        public void onConfirmCommand(int id, int action) {
            heard.add("confirm " + id + " " + action);
        }

        public void onConnectedSync() {
        }

        public void onDisconnectSync() {
            heard.add("disconnected");
        }
    };

    /**
     * Reads one frame as the client writes it: readInt takes a 4-byte big-endian length, then
     * readFully blocks until exactly that many body bytes arrive, or throws if the stream ends
     * first.
     */
    private static byte[] frame(DataInputStream in) throws Exception {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return body;
    }

    @Test
    public void syncRoundTrip() throws Exception {
        SyncClient sync = app.getSyncClient();
        server.stopSync();
        try (ServerSocket fake = new ServerSocket()) {
            // Reuse has to be set before bind, so the port can be taken again right after an
            // earlier listener on it closed.
            fake.setReuseAddress(true);
            fake.bind(new InetSocketAddress("127.0.0.1", 6219));
            // Set before reconnect so the authentication frame carries funcionario 1.
            sync.setFuncionarioId(1);
            app.reconnect();
            try (Socket socket = fake.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                JSONObject auth = new JSONObject(new String(frame(in), StandardCharsets.UTF_8));
                assertEquals("autenticacao", auth.getString("cmd"));
                assertEquals(1, auth.getInt("funcionario"));
                assertEquals(Device.getName(app), auth.getString("dispositivo"));
                assertEquals("heart", new String(frame(in), StandardCharsets.UTF_8));
            }
        }

        // Leaving the try closed the accepted socket; the client must notice the drop, then find
        // the real server once it is back.
        await(() -> !sync.isConnected());
        server.startSync();
        await(sync::isConnected);
        // Registered only now, so the drop of the fake session is never recorded and the
        // assertFalse below sees only drops during the pushes.
        sync.addSyncListener(listener);
        try (Socket other = new Socket("127.0.0.1", posserver.PosServer.SYNC_PORT)) {
            DataOutputStream out = new DataOutputStream(other.getOutputStream());
            // Both frames leave in one flush, so the client must split them by their lengths; the
            // await waits for the second, whose "abertura" and "ocupado" come back as
            // ORDER_ACTION_OPEN and estado 2.
            for (String action : new String[]{"transferencia", "abertura"}) {
                byte[] body = ("{\"cmd\":\"pedidos\",\"id\":9,\"mesa\":2,\"comanda\":0,\"estado\":\"ocupado\",\"action\":\""
                        + action + "\",\"packetid\":1}").getBytes(StandardCharsets.UTF_8);
                out.writeInt(body.length);
                out.write(body);
            }
            out.flush();
            await(() -> heard.contains("order 9 2 0 2 " + SyncClient.ORDER_ACTION_OPEN));
            assertFalse(heard.contains("disconnected"));
        }

        loginBehindDeviceCheck("joao", "1234");
        JSONObject reply = post("/app/pedido/", "tipo", "mesa", "mesa", "2", "pedidos[0][produtoid]", "1", "pedidos[0][quantidade]", "1.0");
        Mesa mesa = new Mesa();
        mesa.setID(2);
        mesa.setEstado(2);
        // syncOrder returns what it sent: entry 0 starts with "order=", and entry 1 minus
        // "service=" is the id that the print confirmation must echo.
        List<String> sent = sync.syncOrder(reply, mesa);
        String service = sent.get(1).replace("service=", "");
        await(() -> heard.contains("confirm " + service + " " + SyncClient.CONFIRM_ACTION_PRINT));
        post("/app/pedido/", "tipo", "comanda", "comanda", "3", "mesa", "0", "cliente", "", "descricao", "");
        await(() -> heard.contains("card 3 " + SyncClient.ACTION_CHANGED));

        server.stopSync();
        await(() -> !sync.isConnected());
        server.startSync();
        await(sync::isConnected);
        assertTrue(sent.get(0).startsWith("order="));
    }
}
