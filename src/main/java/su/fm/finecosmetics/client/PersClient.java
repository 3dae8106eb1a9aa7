package su.fm.finecosmetics.client;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.entity.player.EntityPlayer;

import su.fm.finecosmetics.FineCosmetics;

/**
 * Reads Personalization off the client through reflection. When the mod is not the known one, everything here
 * answers empty and a warning is logged.
 */
public final class PersClient {

	/** Personalization sorts its models by four categories of position on the body. */
	public static final String[] TYPES = {"Hat", "Face", "Back", "Pet"};

	/** The Russian titles for them. */
	public static final String[] TITLES = {"Голова", "Лицо", "Спина", "Питомцы"};

	/** Kept in the try-on set so it stays active; it does not stand for a model. */
	static final String NOTHING = "\0finecosmetics:nothing";




	public static final class Model {
		public final String id, name, desc, permission, type;
		public final int price;

		final Object base;  // the mod's own model object
		final int order;

		Model(String id, String name, String desc, String permission, String type, int price, Object base, int order) {
			this.id = id; this.name = name; this.desc = desc; this.permission = permission;
			this.type = type; this.price = price; this.base = base; this.order = order;
		}
	}




	private static boolean resolved;
	private static String broken;

	private static java.lang.reflect.Method get, getModels, isBought, isWearing, tryOn, stopTrying;
	private static java.lang.reflect.Method renderShapes, sendPacket, netInstance;
	private static java.lang.reflect.Field tryingOn, modelDataOfBase, playerWearings, wearingSet, allScale;
	private static java.lang.reflect.Method getShapes, getModelRenderer, animate;
	private static java.lang.reflect.Field fId, fName, fDesc, fPermission, fType, fPrice;
	private static java.lang.reflect.Constructor<?> putOnPacket, buyPacket, copyBase;
	private static java.lang.reflect.Field putOnId, buyId;
	private static Class<?> guiClass;




	/** Finds everything, once, and remembers whether the interface is the known one. */
	private static synchronized boolean resolve() {
		// Runs the lookup only once per session. Later calls return the remembered result, so a
		// failed lookup is never retried.
		if(resolved) return broken == null;

		resolved = true;

		try {
			Class<?> manager = Class.forName("com.denr01.personalize.ModelManager");
			Class<?> base    = Class.forName("com.denr01.personalize.js.JSModelBase");
			Class<?> data    = Class.forName("com.denr01.personalize.common.ModelData");
			Class<?> network = Class.forName("com.denr01.personalize.network.NetworkManager");
			Class<?> packet  = Class.forName("com.denr01.personalize.network.packets.Packet");
			Class<?> put     = Class.forName("com.denr01.personalize.network.packets.PacketPutOnModel");
			Class<?> buy     = Class.forName("com.denr01.personalize.network.packets.PacketBuyModel");
			guiClass         = Class.forName("com.denr01.personalize.gui.PersonalizeGui");

			get          = manager.getMethod("get");
			getModels    = manager.getMethod("getModels");
			isBought     = manager.getMethod("isBought", String.class);
			isWearing    = manager.getMethod("isWearing", net.minecraft.entity.Entity.class, String.class);
			tryOn        = manager.getMethod("TryOn", data);
			stopTrying   = manager.getMethod("StopTryingOn");
			tryingOn     = manager.getDeclaredField("tryingOn"); tryingOn.setAccessible(true);

			modelDataOfBase = base.getField("ModelData");
			renderShapes    = base.getMethod("renderShapes", float.class);
			copyBase        = base.getConstructor(base);
			getShapes       = base.getMethod("getShapes");
			animate         = base.getMethod("animate", Object[].class);
			allScale        = base.getDeclaredField("allScale"); allScale.setAccessible(true);
			getModelRenderer = Class.forName("com.denr01.personalize.js.JSModelRenderer").getMethod("getModelRenderer");

			playerWearings = manager.getDeclaredField("playerWearings"); playerWearings.setAccessible(true);
			wearingSet     = Class.forName("com.denr01.personalize.common.PlayerWearingData").getField("Wearing");

			fId         = data.getField("ID");
			fName       = data.getField("Name");
			fDesc       = data.getField("Description");
			fPermission = data.getField("Permission");
			fType       = data.getField("Type");
			fPrice      = data.getField("Price");

			netInstance = network.getMethod("instance");
			sendPacket  = network.getMethod("SendPacket", packet);
			putOnPacket = put.getConstructor();
			buyPacket   = buy.getConstructor();
			putOnId     = put.getField("ModelID");
			buyId       = buy.getField("ModelID");

			return true;

		} catch(ReflectiveOperationException | LinkageError | RuntimeException e) {
			// A non-null value marks the interface unusable for good. Every public entry point
			// checks it through resolve() and answers empty.
			broken = String.valueOf(e);

			FineCosmetics.LOG.warn("FineCosmetics: the client of Personalization is not the one known (1.0): " + broken);

			return false;
		}
	}

	public static boolean usable() { return resolve(); }

	/** Why it is not usable, or null. */
	static String problem() { resolve(); return broken; }




	private static Object manager() throws ReflectiveOperationException { return get.invoke(null); }

	/** The models, sorted, kept for a couple of seconds. */
	private static List<Model> cache = Collections.emptyList();
	private static Map<String, Model> byId = Collections.emptyMap();
	/**
	 * Starts at -1, which no collection size can equal, so the first call to models() always reads
	 * the list.
	 */
	private static int cacheSize = -1;
	private static long cacheAt;

	static List<Model> models() {
		if(!resolve()) return Collections.emptyList();

		try {
			@SuppressWarnings("unchecked")
			Collection<Object> set = (Collection<Object>)getModels.invoke(manager());

			long now = System.currentTimeMillis();

			// The list is read again at most every two seconds, unless its length changed.
			if(set.size() == cacheSize && now - cacheAt < 2000L) return cache;

			List<Model> out = new ArrayList<>();

			// Holds the collection's own monitor while iterating, so writers that lock the same
			// collection cannot change it mid-read.
			synchronized(set) {
				for(Object b : set) {
					Object d = modelDataOfBase.get(b);
					Object type = fType.get(d);

					// Order is always 0 here; the list order comes from the sort below.
					out.add(new Model(
							String.valueOf(fId.get(d)), str(fName.get(d)), str(fDesc.get(d)),
							str(fPermission.get(d)), type == null ? "" : type.toString(), fPrice.getInt(d),
							b, 0
					));
				}
			}

			// Cheapest first, then by name.
			out.sort((a, b) -> a.price != b.price
					? Integer.compare(a.price, b.price)
					: a.name.compareToIgnoreCase(b.name)
			);

			// Icons and saved bounds are dropped only when the count changes. A model replaced at
			// the same count keeps its old copy under its id.
			if(set.size() != cacheSize) {
				ICONS.clear();
				Bounds.forget();  // what was saved for the old list is of the old models
			}

			// If two models share an id, the one later in the sorted list wins here.
			Map<String, Model> ids = new HashMap<>();
			for(Model m : out) ids.put(m.id, m);

			// All four fields are assigned only after the list is built, so a failure part-way
			// keeps the previous cache.
			cache = out; byId = ids; cacheSize = set.size(); cacheAt = now;

			return out;

		} catch(ReflectiveOperationException | RuntimeException e) {
			fail("models", e);

			return Collections.emptyList();
		}
	}

	private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

	/** The model with this id, or null, read through the cache. */
	static Model model(String id) { models(); return id == null ? null : byId.get(id); }

	private static void fail(String what, Throwable e) {
		// Only the first failure of any kind is logged; later ones, whatever their cause, stay
		// silent for the session.
		if(!warned) {
			warned = true;

			FineCosmetics.LOG.warn("FineCosmetics: Personalization " + what + " failed: " + e);
		}
	}

	private static boolean warned;




	static boolean owned(String id) {
		// A null answer would throw on unboxing; it is caught as a RuntimeException and counts as
		// not owned.
		try { return resolve() && (Boolean)isBought.invoke(manager(), id); }
		catch(ReflectiveOperationException | RuntimeException e) { fail("isBought", e); return false; }
	}

	static boolean worn(String id) {
		Minecraft mc = Minecraft.func_71410_x();

		// With no local player, as in menus, nothing counts as worn.
		try { return resolve() && mc.field_71439_g != null && (Boolean)isWearing.invoke(manager(), mc.field_71439_g, id); }
		catch(ReflectiveOperationException | RuntimeException e) { fail("isWearing", e); return false; }
	}




	/** The mod's own set of ids being tried on right now. */
	@SuppressWarnings("unchecked")
	private static Set<String> trySet() throws ReflectiveOperationException {
		return (Set<String>)tryingOn.get(manager());
	}

	/** The ids being tried on, as a copy, so changing it does not change the mod's set. */
	static Set<String> trying() {
		try {
			if(!resolve()) return Collections.emptySet();

			Set<String> s = new HashSet<>(trySet());

			s.remove(NOTHING);  // the marker is not a model

			return s;
		} catch(ReflectiveOperationException | RuntimeException e) {
			fail("tryingOn", e);

			return Collections.emptySet();
		}
	}

	static boolean tryingActive() {
		// Counts the marker too, so this is true even when trying() returns an empty set.
		try { return resolve() && !trySet().isEmpty(); }
		catch(ReflectiveOperationException | RuntimeException e) { return false; }
	}

	/** Tries one on through the mod. */
	static void tryOn(Model m) {
		try { if(resolve()) tryOn.invoke(manager(), modelDataOfBase.get(m.base)); }
		catch(ReflectiveOperationException | RuntimeException e) { fail("TryOn", e); }
	}

	/** Takes a model off in the try-on; the marker keeps the try-on active even when nothing is left. */
	static void tryOff(Model m) {
		try {
			if(!resolve()) return;

			Set<String> s = trySet();

			// An empty set would mean the try-on is off. It is seeded from what is worn so
			// removing one model leaves the rest visible.
			if(s.isEmpty()) {
				for(Model o : models()) if(worn(o.id)) s.add(o.id);  // nothing is tried on yet, so it starts from what is worn
			}

			s.remove(m.id);
			// The marker keeps the set non-empty after the last real id is removed, so
			// tryingActive() stays true and nothing is shown.
			s.add(NOTHING);
		} catch(ReflectiveOperationException | RuntimeException e) { fail("tryingOn", e); }
	}

	/** Ends the try-on. */
	static void stopTrying() {
		try { if(resolve()) stopTrying.invoke(manager()); }
		catch(ReflectiveOperationException | RuntimeException e) { fail("StopTryingOn", e); }
	}

	/** Shown on the body right now: while trying on, only what is tried on, otherwise what is worn. */
	static boolean shown(String id) {
		Set<String> t = trying();

		return tryingActive() ? t.contains(id) : worn(id);
	}

	private static boolean send(java.lang.reflect.Constructor<?> make, java.lang.reflect.Field idField, String id) {
		try {
			if(!resolve()) return false;

			Object p = make.newInstance();

			idField.set(p, id);

			sendPacket.invoke(netInstance.invoke(null), p);

			return true;
		} catch(ReflectiveOperationException | RuntimeException e) {
			fail("SendPacket", e);

			return false;
		}
	}

	/** Sends the mod's put-on packet for it. */
	static boolean toggleWear(String id) { return send(putOnPacket, putOnId, id); }

	/** Sends the mod's buy packet for it. */
	static boolean buyByMod(String id) { return send(buyPacket, buyId, id); }




	/** Copies of the models by id, drawn as their icons; null when a copy could not be made. */
	private static final Map<String, Object> ICONS = new HashMap<>();

	private static Object icon(Model m) {
		// Tests containsKey, not the value, so a copy that failed is remembered as null and not
		// attempted again.
		if(ICONS.containsKey(m.id)) return ICONS.get(m.id);

		Object copy = null;

		try { copy = copyBase.newInstance(m.base); }
		catch(ReflectiveOperationException | RuntimeException | LinkageError e) { fail("a copy of a model for its icon", e); }

		ICONS.put(m.id, copy);

		return copy;
	}

	/** Draws the copy of a model at the given scale. */
	static void renderShapes(Model m, float scale) {
		try {
			Object copy = resolve() ? icon(m) : null;

			if(copy != null) renderShapes.invoke(copy, scale);
		} catch(ReflectiveOperationException | RuntimeException e) {
			fail("renderShapes", e);
		}
	}




	/** Finds the mod's own window, held by its proxy, or null. */
	static GuiScreen legacyWindow() {
		if(!resolve()) return null;

		try {
			Class<?> mod = Class.forName("com.denr01.personalize.Personalize");
			Field proxyField = mod.getDeclaredField("Proxy");

			proxyField.setAccessible(true);

			Object proxy = proxyField.get(null);

			// The first instance field of the proxy that holds its window is taken.
			for(Class<?> c = proxy == null ? null : proxy.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for(Field f : c.getDeclaredFields()) {
					if(Modifier.isStatic(f.getModifiers())) continue;
					if(!guiClass.isAssignableFrom(f.getType())) continue;

					f.setAccessible(true);

					Object v = f.get(proxy);

					if(v instanceof GuiScreen) return (GuiScreen)v;
				}
			}

			return null;

		} catch(ReflectiveOperationException | RuntimeException e) {
			fail("legacy window", e);

			return null;
		}
	}

	/**
	 * guiClass stays null until resolve() reaches it, so this answers false before then.
	 */
	static boolean isLegacy(Object screen) { return screen != null && guiClass != null && guiClass.isInstance(screen); }

	static boolean isModButton(Object button) {
		return button != null && "com.denr01.personalize.gui.GuiButtonPersonalization".equals(button.getClass().getName());
	}




	/** The index of a category in TYPES, or -1. */
	static int typeIndex(String type) {
		// Matches case-insensitively; a null type never matches and gives -1.
		for(int i = 0; i < TYPES.length; i++) if(TYPES[i].equalsIgnoreCase(type)) return i;

		return -1;
	}




	/** The ids drawn on a player right now, as the mod keeps them. */
	static Set<String> drawnOn(EntityPlayer p) {
		if(!resolve() || p == null) return Collections.emptySet();

		try {
			Object m = manager();

			// For the local player, what is tried on comes first.
			if(p == Minecraft.func_71410_x().field_71439_g) {
				Set<String> t = trySet();

				// Returns the mod's live set, marker included, not a copy. Changing it changes the
				// try-on.
				if(!t.isEmpty()) return t;
			}

			// Wearing data is keyed by the player's display name.
			Object data = ((Map<?, ?>)playerWearings.get(m)).get(p.getDisplayName());
			Object w = data == null ? null : wearingSet.get(data);

			return w instanceof Set ? (Set<String>)w : Collections.emptySet();
		} catch(ReflectiveOperationException | RuntimeException e) {
			fail("wearing of a player", e);

			return Collections.emptySet();
		}
	}




	static String typeOf(String id) { Model m = model(id); return m == null ? "" : m.type; }

	/** The cached copy of a model, or null. */
	static Object copy(Model m) { return resolve() ? icon(m) : null; }

	/** The renderers a copy is built of. */
	static List<ModelRenderer> parts(Object copy) {
		List<ModelRenderer> out = new ArrayList<>();

		try {
			// Loops over a snapshot rather than over the mod's collection itself.
			for(Object s : new ArrayList<>((Collection<?>)getShapes.invoke(copy))) {
				out.add((ModelRenderer)getModelRenderer.invoke(s));
			}
		} catch(ReflectiveOperationException | RuntimeException e) { fail("parts of a model", e); }

		return out;
	}

	/** The overall scale of a copy, 1 when it cannot be read. */
	static float allScale(Object copy) {
		try { return allScale.getFloat(copy); }
		catch(ReflectiveOperationException | RuntimeException e) { return 1F; }
	}

	/** Poses a copy for the given time. */
	static void animate(Object copy, float time) {
		// The arguments are wrapped once more so the single Object[] parameter receives {time, 0,
		// 0}. Passed bare, invoke would spread them into three arguments for a one-parameter
		// method.
		try { animate.invoke(copy, new Object[]{new Object[]{time, 0F, 0F}}); }
		catch(ReflectiveOperationException | RuntimeException e) { fail("animate", e); }
	}

	/**
	 * Writes descriptions from a map of id to text into the mod's models and makes the cache read them again.
	 * Returns true when at least one was written, or when the mod cannot be read, so it need not be called again.
	 */
	static boolean fillDescriptions(Map<String, String> descs) {
		// True here tells the caller to stop calling, since the models can never be read.
		if(!resolve()) return true;

		int n;

		try {
			@SuppressWarnings("unchecked")
			Collection<Object> set = (Collection<Object>)getModels.invoke(manager());

			n = 0;

			synchronized(set) {
				for(Object b : set) {
					Object d = modelDataOfBase.get(b);
					String v = descs.get(String.valueOf(fId.get(d)));

					if(v != null) { fDesc.set(d, v); n++; }
				}
			}

			// The cache is read again on the next ask.
			if(n > 0) cacheAt = 0L;

		} catch(ReflectiveOperationException | RuntimeException e) {
			fail("descriptions", e);

			return true;
		}

		// False when no id in the map matched any model, so the caller may try again once more
		// models are loaded.
		return n > 0;
	}

}
