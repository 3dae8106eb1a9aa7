package su.fm.customboxes.client;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.MinecraftForgeClient;

import su.fm.customboxes.BoxType;
import su.fm.customboxes.CommonProxy;
import su.fm.customboxes.CustomBoxes;
import su.fm.customboxes.net.ChestsHistory;
import su.fm.customboxes.net.ChestsInfo;
import su.fm.customboxes.net.LimitsInfo;
import su.fm.customboxes.net.Opened;
import su.fm.customboxes.net.OpenedBatch;

/**
 * Client proxy: item renderers, hiding in NEI, the rewards section, and the screens that react to
 * messages from the server.
 */
public class ClientProxy extends CommonProxy {

    @Override
    public void preInit() {
        MinecraftForgeClient.registerItemRenderer(CustomBoxes.box, new ModelItemRenderer(false));
        MinecraftForgeClient.registerItemRenderer(CustomBoxes.key, new ModelItemRenderer(true));
    }

    @Override
    public void postInit() {
        // NEI is optional, so the boxes and the key are hidden in it through reflection.
        try {
            Class<?> api = Class.forName("codechicken.nei.api.API");
            Method hide = api.getMethod("hideItem", ItemStack.class);
            // Damage 32767 is the wildcard value, so every variant of each item is hidden. A
            // missing NEI is caught apart from other failures, so it is not logged as a warning.
            hide.invoke(null, new ItemStack(CustomBoxes.box, 1, 32767));
            hide.invoke(null, new ItemStack(CustomBoxes.key, 1, 32767));
            CustomBoxes.LOG.info("The boxes and the key are hidden in NEI");
        } catch (ClassNotFoundException ignored) {
            // There is no NEI, there is no problem.
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // A failure here is not a reason to stop loading: the boxes just stay in the list.
            CustomBoxes.LOG.warn("Could not hide the boxes in NEI: " + e);
        }

        // Registers the section in the rewards window when DailyRewards-FM is there.
        ChestsClient.register();
    }

    @Override
    public void onMainThread(Runnable task) {
        // Queues the task on the client main thread; screens and client state must only be touched
        // there.
        Minecraft.func_71410_x().func_152344_a(task);
    }

    @Override
    public void opened(Opened msg) {
        Minecraft mc = Minecraft.func_71410_x();
        // Reusing the open screen keeps the current animation state instead of stacking a new
        // screen.
        if (mc.field_71462_r instanceof GuiOpening) {
            // A box is already open — the next one starts in the same screen.
            ((GuiOpening) mc.field_71462_r).restart(msg);
        } else {
            mc.func_147108_a(new GuiOpening(msg));
        }
    }

    @Override
    public void refused(String reason) {
        // The refusal only matters while the opening screen is still shown.
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71462_r instanceof GuiOpening) ((GuiOpening) mc.field_71462_r).refused(reason);
    }

    @Override
    public void limits(LimitsInfo msg) {
        ClientLimits.set(msg);
    }

    @Override
    public void kinds(List<BoxType> list) {
        // Only on a remote server are the local types replaced by the received list; in
        // singleplayer they are left as they are.
        if (!Minecraft.func_71410_x().func_71356_B()) BoxType.replaceAll(list);
        // The counts belong to the previous server, so they are dropped together with the old
        // types.
        ClientLimits.clear();
        // New types from the server — the chests tab forgets about the previous server.
        ChestsClient.serverChanged();
    }

    @Override
    public void chestsInfo(ChestsInfo msg) { ChestsClient.onInfo(msg); }

    @Override
    public void chestsHistory(ChestsHistory msg) { ChestsClient.onHistory(msg); }

    @Override
    public void chestsOpened(OpenedBatch msg) { ChestsClient.onBatch(msg); }

}
