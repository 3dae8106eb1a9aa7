// Stand-in for Minecraft's IResource: an asset's content.
package net.minecraft.client.resources;

import java.io.InputStream;

public interface IResource {
    InputStream func_110527_b();
}
