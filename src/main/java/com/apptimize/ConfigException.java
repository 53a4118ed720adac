/*
 * A checked exception, carrying only a message, for configs the library rejects.
 */
package com.apptimize;

// An experiment config that cannot be used, such as a hash condition of an unknown kind.
class ConfigException extends Exception {
    ConfigException(String message) {
        super(message);
    }
}
