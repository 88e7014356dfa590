/*
 * Changes one key at a time in the server.properties file in the world container by loading the
 * whole file, setting the key and writing the file back. The other two methods are thin wrappers
 * that supply the key and format the value.
 */
package com.fentelix.corelink.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.bukkit.Bukkit;

public class ServerPropertiesManager
{

    private final File propertiesFile;

    public ServerPropertiesManager()
    {
        this.propertiesFile = new File(Bukkit.getWorldContainer(), "server.properties");
    }

    /**
     * Synchronized so two calls on this instance cannot interleave their read and write. A missing
     * file is a silent no-op and is not created, and a read failure is logged before returning
     * with the file untouched.
     */
    public synchronized void updateProperty(String key, String value) {
        if (!propertiesFile.exists()) return;

        Properties props = new Properties();

        try (InputStream is = new FileInputStream(propertiesFile))
        {
            props.load(is);
        }
        catch (IOException e)
        {
            Bukkit.getLogger().warning("[CoreLink] Failed to read server.properties: " + e.getMessage());
            return;
        }

        props.setProperty(key, value);

        // store rewrites the whole file with its own header; existing comments and key order are
        // not kept.
        try (OutputStream os = new FileOutputStream(propertiesFile))
        {
            props.store(os, "Updated by CoreLink");
        }
        catch (IOException e)
        {
            Bukkit.getLogger().warning("[CoreLink] Failed to write server.properties: " + e.getMessage());
        }
    }

    public void setMaxPlayers(int max)
    {
        updateProperty("max-players", String.valueOf(max));
    }

    public void setDifficulty(String difficulty)
    {
        // Lowercased before storing, e.g. "HARD" becomes "hard".
        updateProperty("difficulty", difficulty.toLowerCase());
    }

}
