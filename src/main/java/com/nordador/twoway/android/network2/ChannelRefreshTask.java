/*
 * Runnable that asks a WebServiceClient to refresh the channel's server details.
 */
package com.nordador.twoway.android.network2;

public class ChannelRefreshTask implements Runnable {

    private WebServiceClient client = new WebServiceClient();

    @Override
    public void run() {
        client.refreshChannel();
    }
}
