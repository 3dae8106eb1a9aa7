package su.fm.fineteleport.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/**
 * Общие входы в окно телепорта: клавиша и {@code /tpmenu} зовут через него.
 *
 * <p>Открытие откладывается: помечаем намерение, а экран открывается на следующем тике клиента.
 */
public final class TeleportMenu {

  private static volatile boolean pending;
  private static volatile GuiScreen pendingParent;

  private TeleportMenu() {}

  /** Открыть окно без родительского экрана. */
  public static void open() {
  open(null);
  }

  /** Открыть окно с экраном, к которому оно вернётся. */
  public static void open(GuiScreen parent) {
    // parent is written before the volatile pending, so a tick that sees pending also sees this
    // parent.
    pendingParent = parent;
    pending = true;
  }

  public static boolean isOpen() {
    return Minecraft.func_71410_x().field_71462_r instanceof GuiTeleport;
  }

  /** Зовётся из {@code TickEvent.ClientTickEvent} в {@link ClientProxy}. */
  static void tick() {
    if (!pending) return;
    // Several open() calls before a tick give one window, and the last parent wins.
    pending = false;
    GuiScreen parent = pendingParent;
    pendingParent = null;
    Minecraft mc = Minecraft.func_71410_x();
    // Without a player the request is dropped, not kept for later.
    if (mc.field_71439_g != null) mc.func_147108_a(new GuiTeleport(parent));
  }
}
