package su.fm.finecosmetics.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import cpw.mods.fml.common.network.FMLEventChannel;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finecosmetics.FineCosmetics;

/**
 * Отправка списка моделей ({@code PacketModelSet}) в длинной форме — через канал самого мода
 * Personalization.
 *
 * <p>Короткой формой мода список больше 65535 байт не проходит. Клиенту, который длинную форму
 * принимает, список уходит ею; остальным слишком длинный список не шлётся вовсе.
 */
public final class LongList {

    /**
     * Looked up once and then reused for every send.
     */
    private static Field channel;
    /**
     * Set after the first failure; from then on every call returns false and the mod sends the
     * list itself.
     */
    private static boolean broken;

    private LongList() {}

    /**
     * Отправить список моделей длинной формой, если это нужно.
     *
     * @return {@code true}, когда мод сам пакет слать не должен: длинная форма ушла или список для
     *         короткой слишком длинный
     */
    public static boolean send(EntityPlayerMP player, Object packet) {
        // Only the model-list packet is handled here. Returning false leaves sending to the mod.
        if (broken || packet == null || player == null
                || !packet.getClass().getName().endsWith(".PacketModelSet")
                || !CosServer.longListOn()) {
            return false;
        }
        // клиент без длинной формы: короткий список идёт как есть, слишком длинный не шлётся
        if (!CosServer.longList(player)) {
            int bytes;
            try {
                // The size is measured on Gson's JSON of the packet, in modified UTF-8 bytes. If
                // it cannot be measured, the mod sends as usual.
                bytes = Pers.utfBytes(new Gson().toJson(packet));
            } catch (RuntimeException | LinkageError e) {
                return false;
            }
            // Up to and including 65535 bytes, the mod's short form still fits.
            if (bytes <= Pers.LIST_MAX) {
                return false;
            }
            FineCosmetics.LOG.info("FineCosmetics: the list of models (" + bytes + " bytes) is over "
                    + Pers.LIST_MAX + " for the mod's own form: not sent to " + player.func_70005_c_()
                    + " (FineCosmetics 1.1+ gets it in the long form after its HELLO; older clients"
                    + " can not get it)");
            // True stops the mod from sending, so this client gets no list at all.
            return true;
        }
        try {
            if (channel == null) {
                channel = Class.forName("com.denr01.personalize.server.Personalize")
                        .getField("channel");
            }
            FMLEventChannel ch = (FMLEventChannel) channel.get(null);
            // Descriptions are blanked in this tree, so the packet and its models keep theirs.
            JsonElement tree = new Gson().toJsonTree(packet);
            JsonElement set = tree.getAsJsonObject().get("ModelSet");
            if (set != null && set.isJsonArray()) {
                // описания уходят пустыми: их следом шлёт CosServer.descriptions
                for (JsonElement e : set.getAsJsonArray()) {
                    if (e.isJsonObject() && e.getAsJsonObject().has("Description")) {
                        e.getAsJsonObject().addProperty("Description", "");
                    }
                }
            }
            byte[] cls = packet.getClass().getName().getBytes(StandardCharsets.UTF_8);
            byte[] json = tree.toString().getBytes(StandardCharsets.UTF_8);
            // 10 covers the two header bytes and two 4-byte lengths. A 60-byte class name and
            // 70000 bytes of JSON give 70070 bytes.
            ByteBuf out = Unpooled.buffer(10 + cls.length + json.length);
            // заголовок 0, 255; затем длина и имя класса пакета, длина и JSON
            out.writeByte(0);
            out.writeByte(255);
            // Lengths are 4-byte ints, so this framing has no 65535 limit.
            out.writeInt(cls.length);
            out.writeBytes(cls);
            out.writeInt(json.length);
            out.writeBytes(json);
            ch.sendTo(new FMLProxyPacket(out, "Personalize"), player);
            // Sent after the list because the list carried empty descriptions.
            CosServer.descriptions(player);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken = true;
            FineCosmetics.LOG.warn("FineCosmetics: the long list of models can not be sent ("
                    + e + "): the mod sends it its own way");
            return false;
        }
    }
}
