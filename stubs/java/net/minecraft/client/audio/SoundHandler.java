// Stand-in for Minecraft's SoundHandler: plays nothing, keeps the names of the sounds played.
package net.minecraft.client.audio;

import java.util.ArrayList;
import java.util.List;

public class SoundHandler {
    /** Host: the sounds played, by name. */
    public final List<String> played = new ArrayList<String>();

    public void func_147682_a(ISound sound) { played.add(sound.func_147650_b().toString()); }
}
