/*
 * Runs a socket connection's connect step and turns each failure into a call on the connection's
 * listener, with logging. Known network failures become onError with code 0 and one of the
 * prepared messages, while any other Exception is handed whole to onException. An outer catch
 * keeps a RuntimeException thrown by the listener or logger from escaping run.
 */
package com.apptimize;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;

import javax.net.ssl.SSLException;

class ConnectionTask extends Task {
    final SocketConnection connection;
    /**
     * Messages prepared once when the class loads; each index from 0 to 8 is used by exactly one
     * branch of run.
     */
    private static final String[] strings;

    static {
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
    }

    ConnectionTask(SocketConnection connection) {
        this.connection = connection;
    }

    // Strings are stored XOR-encoded with a five-character key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key;
            // The key repeats every five characters, so for example index 7 takes key 43 because 7
            // % 5 = 2.
            switch (index % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    @Override
    public void run() {
        try {
            try {
                connection.connect();
            } catch (ConnectException e) {
                connection.listener.onError(0, strings[2]);
            } catch (SocketException e) {
                Logger.error(SocketConnection.TAG, strings[4], e);
                connection.listener.onError(0, strings[1]);
            } catch (EOFException e) {
                Logger.verbose(SocketConnection.TAG, strings[5]);
                connection.listener.onError(0, strings[0]);
            } catch (SSLException e) {
                Logger.error(SocketConnection.TAG, strings[3], e);
                connection.listener.onError(0, strings[6]);
            } catch (Exception e) {
                Logger.error(SocketConnection.TAG, strings[7], e);
                connection.listener.onException(e);
            }
        } catch(RuntimeException e) {
            Logger.severe(SocketConnection.TAG, strings[8], e);
        }


    }
}
