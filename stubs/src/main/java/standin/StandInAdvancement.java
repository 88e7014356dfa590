// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import io.papermc.paper.advancement.AdvancementDisplay;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;

/** An advancement with a display title (given, or made from the key: "story/mine_stone" -> "Mine Stone"). */
public class StandInAdvancement implements Advancement {
    private final NamespacedKey key;
    private final String title;

    StandInAdvancement(String key, String title) {
        this.key = key.contains(":") ? new NamespacedKey(key.substring(0, key.indexOf(':')), key.substring(key.indexOf(':') + 1))
                : NamespacedKey.minecraft(key);
        this.title = title != null ? title : titleOf(this.key.getKey());
    }

    private static String titleOf(String key) {
        StringBuilder sb = new StringBuilder();
        for (String w : key.substring(key.lastIndexOf('/') + 1).split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    String title() { return title; }

    @Override public NamespacedKey getKey() { return key; }

    @Override
    public AdvancementDisplay getDisplay() {
        // Always a display, with an empty description; Paper returns null for an advancement that
        // has no display, such as a recipe unlock.
        return new AdvancementDisplay() {
            @Override public Component title() { return Component.text(title); }
            @Override public Component description() { return Component.empty(); }
            @Override public Component displayName() { return Component.text("[" + title + "]", NamedTextColor.GREEN); }
        };
    }
}
