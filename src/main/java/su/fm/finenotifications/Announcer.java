package su.fm.finenotifications;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;

/**
 * The automatic announcements. Every {@code delay} seconds it takes the next entry
 * from the {@code announcements} list — in round-robin order, or at random when
 * {@code shuffle} is on — and shows it to everyone, as long as someone is online.
 */
public final class Announcer {

    private int ticks;
    private int next;

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent event) {
        // The server tick fires in both phases; counting only END advances the counter once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;

        ServerConfig config = FineNotifications.config;
        // At 20 ticks a second, a delay of 60 means 1200 ticks. The counter resets even when
        // nothing is shown, so a skipped slot waits a full delay.
        if (++ticks < config.delaySeconds * 20) return;
        ticks = 0;

        List<String> list = config.announcements;
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (list.isEmpty() || server == null || server.func_71203_ab().field_72404_b.isEmpty()) return;

        // The modulo keeps the index in range when the list changes size after a reload.
        int index = config.shuffle ? ThreadLocalRandom.current().nextInt(list.size()) : next++ % list.size();
        Notice notice = Notice.decode(list.get(index));
        if (notice == null) return;

        // The text is parsed again each time it is shown; the decoded notice is the fallback.
        Notice full = Notice.parse(notice.kind, notice.seconds, notice.text);
        FineNotifications.sendToAll(full != null ? full : notice);
    }
}
