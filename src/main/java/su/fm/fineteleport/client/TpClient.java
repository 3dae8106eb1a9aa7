package su.fm.fineteleport.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;

import su.fm.fineteleport.FineTeleport;
import su.fm.fineteleport.net.Proto;
import su.fm.fineteleport.server.TpServer;

/** Обмен с сервером на стороне клиента: запросы и разбор ответов. */
public final class TpClient {

  static final TpClient INSTANCE = new TpClient();

  /**
   * Written only on the main thread. It is null until the first snapshot and after disconnect.
   */
  static volatile State state;
  /** Стоит ли мод на сервере. */
  static volatile boolean serverHas;
  /** Когда последний раз спрашивали снимок. */
  static volatile long askedAt;
  static volatile String message = "";
  static volatile boolean messageOk;
  static volatile long messageAt;
  static volatile String select = "";
  /** Операция, на которую пришёл последний ответ. */
  static volatile byte lastOp;
  /** Когда послали операцию, на которую ещё нет ответа; 0 — не ждём. */
  static volatile long busyAt;

  private TpClient() {}

  /** Запросить снимок состояния. */
  static void ask() {
    askedAt = System.currentTimeMillis();
    // STATE asks for a snapshot, and the snapshot reply also starts with STATE.
    send(Unpooled.buffer().writeByte(Proto.STATE));
  }

  /** Послать серверу операцию. */
  static void act(byte op, String first, String second, int flags) {
    // This is set even when send() drops the packet, so busy() then stays true for 5 s.
    busyAt = System.currentTimeMillis();
    ByteBuf out = Unpooled.buffer();
    out.writeByte(Proto.ACTION);
    out.writeByte(op);
    Proto.str(out, first);
    Proto.str(out, second);
    // Only the low 8 bits go out. For example, flags 0x100 is sent as 0.
    out.writeByte(flags);
    send(out);
  }

  /** Ответ на операцию ещё ждём (не дольше 5 секунд). */
  static boolean busy() {
    // For example, an act at t keeps busy() true until t+5000 ms if no reply comes.
    return busyAt != 0 && System.currentTimeMillis() - busyAt < 5000;
  }

  private static void send(ByteBuf data) {
    // The packet is silently dropped without a player, a channel, or the mod on the server.
    if (Minecraft.func_71410_x().field_71439_g == null || TpServer.channel() == null
    || !serverHas) return;
    TpServer.channel().sendToServer(new FMLProxyPacket(data, "FineTP"));
  }

  static void clear() {
    state = null;
    message = "";
    messageAt = 0;
    busyAt = 0;
    select = "";
  }

  @SubscribeEvent
  public void onPacket(FMLNetworkEvent.ClientCustomPacketEvent event) {
    try {
      ByteBuf data = event.packet.payload();
      byte op = data.readByte();
      if (op == Proto.STATE) {
        // Разбор — на сетевом потоке, присвоение — на главном.
        State s = State.read(Proto.unpack(data));
        s.receivedAt = System.currentTimeMillis();
        // The snapshot is still stored, so screens receive a State with only the version set.
        if (s.version != Proto.VERSION) {
          FineTeleport.LOG.warn("FineTeleport: the server speaks version " + s.version + ", this client " + Proto.VERSION);
        }
        // The assignment is queued to the main thread, so screens see the new state only between
        // their frames.
        Minecraft.func_71410_x().func_152344_a(() -> state = s);
      } else if (op == Proto.RESULT) {
        byte action = data.readByte();
        boolean ok = data.readBoolean();
        boolean close = data.readBoolean();
        String text = Proto.str(data);
        String sel = Proto.str(data);
        Minecraft.func_71410_x().func_152344_a(() -> {
          busyAt = 0;
          lastOp = action;
          // Empty success text keeps the previous message. Any failure replaces it, even with
          // empty text.
          if (!text.isEmpty() || !ok) {
            message = text;
            messageOk = ok;
            messageAt = System.currentTimeMillis();
          }
          // An empty selection keeps the previous one.
          if (!sel.isEmpty()) select = sel;
          // телепорт удался — закрываем окно целиком
          if (close && ok && ClientConfig.closeOnTeleport
          && Minecraft.func_71410_x().field_71462_r instanceof GuiTeleport) {
            ((GuiTeleport) Minecraft.func_71410_x().field_71462_r).closeAll();
          }
        });
      }
    } catch (Exception e) {
      // битый пакет только пишем в лог
      FineTeleport.LOG.warn("FineTeleport: broken answer of the server", e);
    }
  }

  @SubscribeEvent
  public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
    // Queued to the main thread, like the other writes to these fields.
    Minecraft.func_71410_x().func_152344_a(TpClient::clear);
  }
}
