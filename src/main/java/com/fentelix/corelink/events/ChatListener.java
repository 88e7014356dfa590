/*
 * Forwards player chat, joins, quits, deaths and advancements to the chat broadcaster, and blocks
 * chat and /say from muted players. The mute checks run at HIGHEST and cancel the event. The chat
 * broadcast runs at MONITOR with ignoreCancelled, so a muted player's message is not broadcast.
 * Mute state and the notice come from the plugin's MuteManager, fetched through the plugin
 * singleton on each event.
 */
package com.fentelix.corelink.events;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.mute.MuteManager;
import com.fentelix.corelink.ws.broadcaster.ChatBroadcaster;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ChatListener implements Listener {

    private final ChatBroadcaster broadcaster;

    public ChatListener(ChatBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChatMuteCheck(AsyncPlayerChatEvent e) {
        MuteManager muteManager = CoreLinkPlugin.getInstance().getMuteManager();
        // getMute is called only after isMuted returns true.
        if (muteManager.isMuted(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
            sendMuteNotice(e.getPlayer(), muteManager.getMute(e.getPlayer().getUniqueId()));
        }
    }

    /**
     * MONITOR with ignoreCancelled skips messages cancelled by the mute check above or by any
     * other listener, and sends the message text as it stands after earlier listeners.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        broadcaster.broadcastChat(e.getPlayer().getName(), e.getPlayer().getUniqueId().toString(), e.getMessage());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent e) {
        // Lowercasing lets /SAY match; the two checks accept /say alone or followed by a space, so
        // a command such as /sayhello is not caught.
        String cmd = e.getMessage().toLowerCase();
        if (cmd.startsWith("/say ") || cmd.equals("/say")) {
            MuteManager muteManager = CoreLinkPlugin.getInstance().getMuteManager();
            if (muteManager.isMuted(e.getPlayer().getUniqueId())) {
                e.setCancelled(true);
                sendMuteNotice(e.getPlayer(), muteManager.getMute(e.getPlayer().getUniqueId()));
            }
        }
    }

    private void sendMuteNotice(Player player, MuteManager.MuteEntry mute) {
        CoreLinkPlugin.getInstance().getMuteManager().sendMuteNotice(player, mute);
    }

    private String formatTimeLeft(long expiry) {
        long left = (expiry - System.currentTimeMillis()) / 1000;
        if (left <= 0)
            return "Expired";
        if (left < 60)
            return left + "s";
        if (left < 3600)
            return (left / 60) + "m " + (left % 60) + "s";
        return (left / 3600) + "h " + ((left % 3600) / 60) + "m";
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        broadcaster.broadcastEvent("join", e.getPlayer().getName(), e.getPlayer().getUniqueId().toString(), null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        broadcaster.broadcastEvent("leave", e.getPlayer().getName(), e.getPlayer().getUniqueId().toString(), null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        // A null death message is replaced by the text died.
        String msg = e.getDeathMessage() != null ? e.getDeathMessage() : "died";
        Player killer = e.getEntity().getKiller();
        // A death with a player killer goes out through broadcastPunishment as a kill carrying the
        // killer's name; other deaths go out as a plain death event.
        if (killer != null) {
            broadcaster.broadcastPunishment("kill", e.getEntity().getName(), e.getEntity().getUniqueId().toString(),
                    killer.getName(), msg, null);
        } else {
            broadcaster.broadcastEvent("death", e.getEntity().getName(), e.getEntity().getUniqueId().toString(), msg);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent e) {
        // Advancements without display data are not broadcast.
        if (e.getAdvancement().getDisplay() == null)
            return;
        String title;
        // The display name is flattened to plain text; if that throws, the advancement key's path
        // is used as the title instead.
        try {
            if (e.getAdvancement().getDisplay() != null) {
                Component comp = e.getAdvancement().getDisplay().displayName();
                title = PlainTextComponentSerializer.plainText().serialize(comp);
            } else {
                title = e.getAdvancement().getKey().getKey();
            }
        } catch (Exception ex) {
            title = e.getAdvancement().getKey().getKey();
        }
        broadcaster.broadcastEvent("advancement", e.getPlayer().getName(), e.getPlayer().getUniqueId().toString(),
                title);
    }
}
