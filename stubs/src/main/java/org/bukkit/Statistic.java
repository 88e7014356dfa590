// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit;

public enum Statistic {
    DAMAGE_DEALT, DAMAGE_TAKEN, DEATHS, MOB_KILLS, PLAYER_KILLS, JUMP, LEAVE_GAME,
    PLAY_ONE_MINUTE, TIME_SINCE_DEATH, WALK_ONE_CM, CHAT_MESSAGES_SENT,
    MINE_BLOCK(Type.BLOCK), CRAFT_ITEM(Type.ITEM), USE_ITEM(Type.ITEM), BREAK_ITEM(Type.ITEM),
    PICKUP(Type.ITEM), DROP(Type.ITEM), KILL_ENTITY(Type.ENTITY), ENTITY_KILLED_BY(Type.ENTITY);

    private final Type type;

    Statistic() { this(Type.UNTYPED); }

    Statistic(Type type) { this.type = type; }

    public Type getType() { return type; }

    public enum Type { UNTYPED, ITEM, BLOCK, ENTITY }
}
