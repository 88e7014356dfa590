package com.fentelix.corelink.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The installation id: a random UUID kept in the data folder, so it stays the same across
 * restarts.
 */
public class HWIDUtil {

    public static String getID(File dataFolder) {
        File file = new File(dataFolder, "hwid.dat");
        try {
            if (file.exists()) {
                String id = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
                if (!id.isEmpty()) return id;
            }
            String id = UUID.randomUUID().toString();
            dataFolder.mkdirs();
            Files.writeString(file.toPath(), id, StandardCharsets.UTF_8);
            return id;
        } catch (IOException e) {
            // Unsaved, so this run still has an id but the next one gets a new one.
            return UUID.randomUUID().toString();
        }
    }
}
