package su.fm.finecosmetics;

import com.gtnewhorizon.gtnhmixins.ILateMixinLoader;
import com.gtnewhorizon.gtnhmixins.LateMixin;

import cpw.mods.fml.relauncher.FMLLaunchHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Поздний загрузчик миксинов модуля. Миксины подключаются только при наличии
 *  Personalize или Personalization: на клиенте — свой набор, на сервере — свой. */
@LateMixin
public class LateMixins implements ILateMixinLoader {

    @Override
    public String getMixinConfig() {
        return "mixins.finecosmetics.json";
    }

    @Override
    public List<String> getMixins(Set<String> loadedMods) {
        List<String> out = new ArrayList<String>();
        // Either mod name is enough. With neither, the list stays empty and no mixin from the
        // config is applied.
        if(loadedMods.contains("Personalize") || loadedMods.contains("Personalization")) {
            // Exactly one mixin per side, chosen by the launch side rather than by the loaded
            // mods.
            out.add(FMLLaunchHandler.side().isClient()
                    ? "MixinPersPacketMessage" : "MixinPersServerNet");
        }
        return out;
    }
}
