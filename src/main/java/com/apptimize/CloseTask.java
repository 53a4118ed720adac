/*
 * Closes the socket client's current connection when run, but only while the config is enabled and
 * a connection exists.
 */
package com.apptimize;

// Closes the connection when the config is enabled
class CloseTask extends Task {
    CloseTask(SocketClient client, ConfigProvider configProvider) {
        this.host = client;
        this.env = configProvider;
    }

    @Override
    public void run() {

        if (env.getConfig().isEnabled()) {
            // With no connection there is nothing to close, so the task does nothing.
            if (host.connection != null) {
                host.connection.close();
            }
        }
    }

    final SocketClient host;
    final ConfigProvider env;
}
