// Stand-in for the Navigator mod: present under its mod id, so that the layers of other mods register.
package com.gtnewhorizons.navigator;

import cpw.mods.fml.common.Mod;

@Mod(modid = "navigator", name = "Navigator", version = "standin", acceptableRemoteVersions = "*")
public class Navigator {
}
