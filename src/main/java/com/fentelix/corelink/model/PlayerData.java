/*
 * A mutable snapshot of one player's identity, game state, world position and status flags, held
 * in public fields with no logic.
 */
package com.fentelix.corelink.model;

public class PlayerData {
    public String name;
    public String uuid;
    public String ip;
    public String gamemode;
    public double health;
    public int foodLevel;
    public int level;
    public float exp;
    public String world;
    public double x;
    public double y;
    public double z;
    public boolean online;
    public boolean op;
    public boolean banned;
    public boolean whitelisted;
}
