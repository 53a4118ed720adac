/*
 * Runs one refresh pass on a ConfigLoader, and only while the config is enabled. It marks the
 * loader as refreshing and pending and not up to date. It then checks for a stored config, and if
 * there is none it warns and clears the config. Last, it saves the state and ends the refresh.
 * Pending stays true at the end only when no stored config was found.
 */
package com.apptimize;

// Refreshes the stored config state when the config is enabled
class ConfigRefreshTask extends Task {
    ConfigRefreshTask(ConfigLoader loader, ConfigProvider configProvider) {
        this.host = loader;
        this.env = configProvider;
    }

    @Override
    public void run() {
        if (env.getConfig().isEnabled()) {
            // Flag and value pairs are set before the check, so the state saved below is not
            // marked up to date.
            host.updateState(StateFlag.REFRESHING, true, StateFlag.PENDING, true, StateFlag.UP_TO_DATE, false);

            boolean hasConfig = host.hasStoredConfig();
            if (!hasConfig) {
                Logger.warn(ConfigLoader.logTag, warningMessage);
                host.clearConfig();
            }

            // Saved while refreshing is still true, before applyState changes the flags.
            host.saveState();
            // Example: when a stored config exists, refreshing and pending both become false; when
            // none exists, refreshing becomes false and pending stays true.
            ConfigLoader.applyState(host, StateFlag.REFRESHING, false, StateFlag.PENDING, !hasConfig);
        }
    }

    final ConfigLoader host;
    final ConfigProvider env;
    private static final String warningMessage;

    static {
        // XOR-decodes the stored text
        char[] data = "".toCharArray();
        int i = 0;
        if (data.length > 0) do {
            data[i] = (char) (data[i] ^ key(i));
            i++;
        } while (i < data.length);
        warningMessage = (new String(data)).intern();
    }

    private static char key(int i) {
        switch ((i) % 5) {
            case 0: {
                return 120;
            }
            case 1: {
                return 111;
            }
            case 2: {
                return 72;
            }
            case 3: {
                return 117;
            }
            default: {
                return 63;
            }
        }
    }
}
