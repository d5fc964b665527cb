/*
 * Finds servers on the local Wi-Fi network by broadcasting a JSON discover request over UDP from a
 * background thread and collecting the replies. run binds port 6220, sends the request to the
 * subnet broadcast address taken from the DHCP data, and then reads replies until none arrives for
 * 1500 ms. Matching replies reach the listener as onServiceAvailable calls, between
 * onStartDiscover and onFinishDiscover. The listener must be set before start() for it to receive
 * these calls.
 */
package br.com.fenmedor.grandchef.discover;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class Discoverer extends Thread {
    private static final int DISCOVERY_PORT = 6220;
    private static final String TAG = "GrandChef";
    private static final int TIMEOUT_MS = 1500;

    private String appName;
    private WifiManager mWifi;
    private DiscovererListener discovererListener;

    public Discoverer(WifiManager mWifi, String appName) {
        this.mWifi = mWifi;
        this.appName = appName;
    }

    @Override
    public void run() {
        if (discovererListener != null) {
            discovererListener.onStartDiscover();
        }

        DatagramSocket socket;
        try {
            // Binds the same port the request is sent to. If that port is taken, discovery ends at
            // once and still reports onFinishDiscover.
            socket = new DatagramSocket(DISCOVERY_PORT);
        } catch (IOException e) {
            Log.d(TAG, "Discover: Can't open port " + DISCOVERY_PORT);
            if (discovererListener != null) {
                discovererListener.onFinishDiscover();
            }
            return;
        }

        try {
            socket.setBroadcast(true);
            // The timeout applies to each receive, so listening continues as long as replies keep
            // arriving within 1500 ms of each other.
            socket.setSoTimeout(TIMEOUT_MS);

            sendDiscoveryRequest(socket);
            listenForResponses(socket);
        } catch (IOException e) {
            Log.d(TAG, "Discover: Can't send request");
        }

        socket.close();

        if (discovererListener != null) {
            discovererListener.onFinishDiscover();
        }
    }

    /**
     * Envia uma solicitação de descobrimento na rede local.
     */
    private void sendDiscoveryRequest(DatagramSocket socket) throws IOException {
        String message = "{\"cmd\":\"discover\", \"application\":\"" + appName + "\"}";
        DatagramPacket packet = new DatagramPacket(message.getBytes(), message.length(), getBroadcastAddress(), DISCOVERY_PORT);
        socket.send(packet);
    }

    private InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = mWifi.getDhcpInfo();
        if (dhcp == null) {
            throw new IOException("Could not get dhcp info");
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // The lowest byte of the int becomes the first octet of the address.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    private void listenForResponses(DatagramSocket socket) throws IOException {
        // Datagrams longer than 1024 bytes are cut to the buffer size. The buffer is reused, so
        // each reply is turned into a String before the next receive.
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                // Waits for a response
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Handles the response
                String result = new String(packet.getData(), 0, packet.getLength());
                responseReceived(result);
            }
        } catch (SocketTimeoutException ignored) {
            Log.d(TAG, "Discover: Receive timed out");
        }
    }

    private void responseReceived(String json) {
        Log.d(TAG, "Received response " + json);
        try {
            JSONObject discovered = new JSONObject(json);
            String application = discovered.getString("application");
            // Messages without an ip key, such as a discover request like the one this class
            // sends, are skipped. A reply that has ip but no computer key throws and is logged.
            if (discovered.has("ip")) {
                String ip = discovered.getString("ip");
                String computer = discovered.getString("computer");
                if (application.equalsIgnoreCase(appName)) {
                    if (discovererListener != null) {
                        discovererListener.onServiceAvailable(ip, computer);
                    }
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "Discover: Invalid response, " + e.getMessage());
            e.printStackTrace();
        }
    }

    public DiscovererListener getDiscovererListener() {
        return discovererListener;
    }

    public void setDiscovererListener(DiscovererListener discovererListener) {
        this.discovererListener = discovererListener;
    }

    public void cancel() {

    }
}
