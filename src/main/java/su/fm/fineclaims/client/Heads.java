/*
 * Draws a player's head as a square icon of the given pixel size at a screen position, using the
 * render thread's current GL state. An optional face method is looked up once by reflection. When
 * that method returns a non-zero GL texture id for the name, the whole texture is drawn as one
 * quad. Otherwise the player's skin, or the default skin when no entity is known, is bound. The
 * face region and then the hat region are drawn over each other, with UVs scaled to the skin's
 * height, which is probed from GL and cached per skin.
 */
package su.fm.fineclaims.client;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

public final class Heads {
	/**
	 * Caches whether a skin texture is square, keyed by its location; a result is stored only for
	 * textures at least 64 pixels wide.
	 */
	private static final Map<ResourceLocation, Boolean> tall = new HashMap<>();
	private static Method fineChatty;
	/**
	 * Set on the first call so the class lookup runs once; if that lookup fails, fineChatty stays
	 * null for the rest of the session.
	 */
	private static boolean looked;

	private Heads() {
	}

	/**
	 * Returns a GL texture id, or 0 to mean "draw the skin instead"; a non-Integer result also
	 * counts as 0.
	 */
	private static int fineChattyFace(String name) {
		if (!looked) {
			looked = true;
			try {
				fineChatty = Class.forName("acs.tabbychat.util.ChatFaces").getMethod("face", String.class);
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				fineChatty = null;
			}
		}
		if (fineChatty == null || name == null || name.isEmpty()) {
			return 0;
		}
		try {
			Object id = fineChatty.invoke(null, name);
			return id instanceof Integer ? (Integer)id : 0;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			// One failed invocation turns the face lookup off for all later calls.
			fineChatty = null;
			return 0;
		}
	}

	/**
	 * Finds a loaded player by case-insensitive name, checking the local player before the world's
	 * player list; returns null when no world is loaded.
	 */
	private static AbstractClientPlayer inWorld(String name) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71441_e == null || name == null) {
			return null;
		}
		if (mc.field_71439_g != null && name.equalsIgnoreCase(mc.field_71439_g.func_70005_c_())) {
			return mc.field_71439_g;
		}
		for (Object o : mc.field_71441_e.field_73010_i) {
			if (o instanceof AbstractClientPlayer && name.equalsIgnoreCase(((EntityPlayer)o).func_70005_c_())) {
				return (AbstractClientPlayer)o;
			}
		}
		return null;
	}

	//size is in pixels; draws face + hat layer, or the FineChatty face icon when one is available
	public static void draw(String name, float x, float y, float size) {
		draw(name, inWorld(name), x, y, size);
	}

	/**
	 * A null entity falls back to the default skin; the name is still used for the face lookup.
	 */
	public static void draw(String name, AbstractClientPlayer entity, float x, float y, float size) {
		int texture = fineChattyFace(name);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		OpenGlHelper.func_148821_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
		GL11.glColor4f(1, 1, 1, 1);
		Tessellator t = Tessellator.field_78398_a;

		if (texture != 0) {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
			t.func_78382_b();
			quad(t, x, y, size, 0, 0, 1, 1);
			t.func_78381_a();
			return;
		}

		ResourceLocation skin = entity != null ? entity.func_110306_p() : AbstractClientPlayer.field_110314_b;
		Minecraft.func_71410_x().func_110434_K().func_110577_a(skin);
		// Worked UVs: the face spans pixels 8..16 of a 64-wide skin, so u runs from 0.125 to 0.25;
		// v runs from 0.25 to 0.5 on a 32-high skin and from 0.125 to 0.25 on a 64-high one.
		float h = isTall(skin) ? 64 : 32;
		t.func_78382_b();
		quad(t, x, y, size, 8 / 64f, 8 / h, 16 / 64f, 16 / h);
		// The hat region (u 40..48) is drawn after the face at the same position, so its
		// alpha-blended pixels cover the face.
		quad(t, x, y, size, 40 / 64f, 8 / h, 48 / 64f, 16 / h);
		t.func_78381_a();
	}

	private static void quad(Tessellator t, float x, float y, float s, double u0, double v0, double u1, double v1) {
		// Vertices go bottom-left, bottom-right, top-right, top-left, with y growing downward on
		// screen.
		t.func_78374_a(x, y + s, 0, u0, v1);
		t.func_78374_a(x + s, y + s, 0, u1, v1);
		t.func_78374_a(x + s, y, 0, u1, v0);
		t.func_78374_a(x, y, 0, u0, v0);
	}

	//64x64 skins are square, legacy 64x32 ones are not, so probe the bound texture's size
	private static boolean isTall(ResourceLocation skin) {
		Boolean b = tall.get(skin);
		if (b != null) {
			return b;
		}
		// Reads the size of the texture currently bound, so this must run after the skin is bound;
		// narrow textures return false without caching, so the probe repeats for them.
		int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
		int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
		if (width < 64) {
			return false;
		}
		b = height == width;
		tall.put(skin, b);
		return b;
	}
}
