/*
 * Logs an info message, clears the loader's config store and then saves the loader's state. The
 * clear comes before the save, so the saved state follows the emptied store.
 */
package com.apptimize;

// Clears the config store and saves the state
class ResetStateTask extends Task {
    ResetStateTask(ConfigLoader loader) {
        this.host = loader;
    }

    @Override
    public void run() {
        Logger.info(ConfigLoader.logTag, infoMessage);
        host.configStore.clear();
        host.saveState();
    }

    final ConfigLoader host;
    /**
     * Built once at class load by XORing each character with the five-value key below.
     */
    private static final String infoMessage;

    static {
        // XOR-decodes the stored text
        char[] data = "".toCharArray();
        int i = 0;
        if (data.length > 0) do {
            data[i] = (char) (data[i] ^ key(i));
            i++;
        } while (i < data.length);
        infoMessage = (new String(data)).intern();
    }

    /**
     * XOR key for position i from five values chosen by i % 5.
     */
    private static char key(int i) {
        switch ((i) % 5) {
            case 0: {
                return 79;
            }
            case 1: {
                return 51;
            }
            case 2: {
                return 23;
            }
            case 3: {
                return 27;
            }
            default: {
                return 60;
            }
        }
    }
}
