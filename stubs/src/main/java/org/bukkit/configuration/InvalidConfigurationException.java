// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String msg, Throwable cause) { super(msg, cause); }
}
