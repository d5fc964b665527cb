/*
 * Callbacks that Discoverer calls from its thread during one discovery run.
 */
package br.com.fenmedor.grandchef.discover;

public interface DiscovererListener {
    public void onStartDiscover();
    public void onServiceAvailable(String ip, String computer);
    public void onFinishDiscover();
}
