package com.apptimize;

// Closes the connection when the config is enabled
class CloseTask extends Task {
    CloseTask(ServiceClient client, ConfigProvider configProvider) {
        this.host = client;
        this.env = configProvider;
    }

    @Override
    public void run() {

        if (env.getConfig().isEnabled()) {
            if (host.connection != null) {
                host.connection.close();
            }
        }
    }

    final ServiceClient host;
    final ConfigProvider env;
}
