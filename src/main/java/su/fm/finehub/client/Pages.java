/*
 * Decides how the hub treats vanilla, FML and other mod pages shown under its strip, and moves the
 * FML mod list so it sits beside the strip. escBack() and navAllowed() classify a screen by
 * walking its class chain against a set of names or package prefixes. Both refuse while input is
 * in progress: escBack() checks only waitingKey(), while navAllowed() also checks deepTyping().
 * Those checks find the relevant fields by reflection once per class, cache them in static maps,
 * and read them on each call. The Events handlers fire only once an instance is registered on the
 * Forge event bus. debug() writes space-separated text lines describing the widgets of several
 * page types.
 */
package su.fm.finehub.client;

import cpw.mods.fml.client.GuiModList;
import cpw.mods.fml.client.GuiScrollingList;
import cpw.mods.fml.client.config.GuiConfig;
import cpw.mods.fml.client.config.GuiConfigEntries;
import cpw.mods.fml.common.ModContainer;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiControls;
import net.minecraft.client.gui.GuiListExtended;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.event.GuiScreenEvent;

import su.fm.finehub.FineHub;

/** Helpers for the vanilla and mod pages shown under the strip. */
final class Pages {
   private Pages() {}

   // --- what Escape goes back out of ---

   /** Settings-like pages on which Escape goes back to the previous screen. */
   private static final Set<String> ESC_BACK = new HashSet<>(Arrays.asList(
         "net.minecraft.client.gui.GuiOptions",
         "net.minecraft.client.gui.GuiVideoSettings",
         "net.minecraft.client.gui.GuiScreenOptionsSounds",
         "net.minecraft.client.gui.ScreenChatOptions",
         "net.minecraft.client.gui.GuiLanguage",
         "net.minecraft.client.gui.GuiScreenResourcePacks",
         "net.minecraft.client.gui.GuiSnooper",
         "net.minecraft.client.gui.GuiControls",
         "net.minecraft.client.gui.GuiShareToLan",
         "net.minecraft.client.gui.stream.GuiStreamOptions",
         "net.minecraft.client.gui.achievement.GuiAchievements",
         "net.minecraft.client.gui.achievement.GuiStats",
         "cpw.mods.fml.client.GuiModList",
         "cpw.mods.fml.client.GuiIngameModOptions"));

   /** Whether the screen's class or any superclass below {@code GuiScreen} is named in the set. */
   private static boolean chainHas(GuiScreen screen, Set<String> names) {
      // Stopping before GuiScreen keeps the base classes out of the match, so subclasses of listed
      // screens also count.
      for (Class<?> c = screen.getClass(); c != null && c != GuiScreen.class; c = c.getSuperclass())
         if (names.contains(c.getName())) return true;
      return false;
   }

   /**
    * True only for listed settings-like pages. It returns false while waitingKey() reports a
    * pending key binding or an open visual keyboard.
    */
   static boolean escBack(GuiScreen screen) {
      return chainHas(screen, ESC_BACK) && !waitingKey(screen);
   }

   static boolean navAllowed(GuiScreen screen) {
      // A screen counts as known when any class in its chain below GuiScreen starts with one of
      // NAV_PACKAGES, e.g. a mod screen extending a net.minecraft class. The !known test stops the
      // outer walk; the break only leaves the package loop.
      boolean known = false;
      for (Class<?> c = screen.getClass(); c != null && c != GuiScreen.class && !known; c = c.getSuperclass())
         for (String p : NAV_PACKAGES)
            if (c.getName().startsWith(p)) { known = true; break; }
      return known && !waitingKey(screen) && !deepTyping(screen);
   }

   /** Packages whose screens may be navigated away from. */
   private static final String[] NAV_PACKAGES = {
         "net.minecraft.", "cpw.mods.fml.client.", "com.blamejared.controlling."};

   // --- whether anything is being typed in the page ---

   private static final Map<Class<?>, List<Field>> KEY_FIELDS = new HashMap<>();

   /** Whether the page waits for a key to bind, or shows its visual keyboard. */
   static boolean waitingKey(GuiScreen screen) {
      // Cached per exact runtime class. The scan covers that class and its superclasses up to
      // GuiScreen and keeps instance fields of KeyBinding type plus a boolean field named
      // showVisualKeyboard.
      List<Field> fields = KEY_FIELDS.computeIfAbsent(screen.getClass(), c -> {
         List<Field> out = new ArrayList<>();
         for (Class<?> k = c; k != null && k != GuiScreen.class && k != Object.class; k = k.getSuperclass())
            for (Field field : k.getDeclaredFields()) {
               if (Modifier.isStatic(field.getModifiers())) continue;
               if (KeyBinding.class.isAssignableFrom(field.getType())
                     || (field.getType() == boolean.class && "showVisualKeyboard".equals(field.getName())))
                  try { field.setAccessible(true); out.add(field); } catch (RuntimeException ignored) {}
            }
         return out;
      });
      // Any KeyBinding field holding a non-null value counts as waiting, as does
      // showVisualKeyboard set to true. Fields that fail to read are skipped.
      for (Field f : fields)
         try {
            Object v = f.get(screen);
            if (v instanceof KeyBinding || Boolean.TRUE.equals(v)) return true;
         } catch (IllegalAccessException | RuntimeException ignored) {}
      return false;
   }

   private static final Map<Class<?>, List<Field>> LIST_FIELDS = new HashMap<>();

   /** Whether the screen itself, or a text field inside one of its lists, holds the focus. */
   static boolean deepTyping(GuiScreen screen) {
      // The hub's own check runs first, before any list is walked.
      if (Hub.typing(screen)) return true;
      // Cached per class: instance fields whose type is a GuiListExtended. debug() reuses this
      // cache for GuiControls.
      List<Field> lists = LIST_FIELDS.computeIfAbsent(screen.getClass(), c -> {
         List<Field> out = new ArrayList<>();
         for (Class<?> k = c; k != null && k != GuiScreen.class && k != Object.class; k = k.getSuperclass())
            for (Field field : k.getDeclaredFields()) {
               if (Modifier.isStatic(field.getModifiers())) continue;
               if (GuiListExtended.class.isAssignableFrom(field.getType()))
                  try { field.setAccessible(true); out.add(field); } catch (RuntimeException ignored) {}
            }
         return out;
      });
      // A one-element array lets every recursive call decrement the same counter, so 3000 nodes is
      // the limit across all lists together, not per list.
      int[] budget = {3000}; // caps how many nodes are walked
      for (Field f : lists)
         try {
            Object list = f.get(screen);
            if (list != null && focusedInside(list, 0, budget)) return true;
         } catch (IllegalAccessException | RuntimeException ignored) {}
      return false;
   }

   /** Cached fields of list nodes that may hold text fields or nested entries. */
   private static final Map<Class<?>, List<Field>> INNER_FIELDS = new HashMap<>();
   /** Width of the folded strip. */
   static final int FOLDED_W = 22;
   /** Gap kept between the strip and the mod list. */
   private static final int ROOM = 4;

   /** Whether a text field inside this object, down a few levels of nesting, holds the focus. */
   private static boolean focusedInside(Object node, int depth, int[] budget) {
      // Depth 0 is the list itself and depths 1 and 2 are entries nested inside it. Each call
      // spends one unit of budget, and once the budget goes negative every call answers false.
      if (node == null || depth > 2 || --budget[0] < 0) return false;
      List<Field> fields = INNER_FIELDS.computeIfAbsent(node.getClass(), c -> {
         List<Field> out = new ArrayList<>();
         // The walk stops at java.* classes, so JDK internals are never scanned. It keeps text
         // fields, collections and arrays of objects.
         for (Class<?> k = c; k != null && k != Object.class && !k.getName().startsWith("java."); k = k.getSuperclass())
            for (Field field : k.getDeclaredFields()) {
               Class<?> t = field.getType();
               if (Modifier.isStatic(field.getModifiers())) continue;
               if (GuiTextField.class.isAssignableFrom(t) || Collection.class.isAssignableFrom(t)
                     || (t.isArray() && !t.getComponentType().isPrimitive()))
                  try { field.setAccessible(true); out.add(field); } catch (RuntimeException ignored) {}
            }
         return out;
      });
      for (Field f : fields) {
         Object v;
         try { v = f.get(node); } catch (IllegalAccessException | RuntimeException e) { continue; }
         // A focused text field ends the whole search; an unfocused one just moves on to the next
         // field.
         if (v instanceof GuiTextField) { if (((GuiTextField) v).func_146206_l()) return true; continue; }
         if (!(v instanceof Collection) && !(v instanceof Object[])) continue;
         // A collection is copied first, so the loop runs over a snapshot instead of the live
         // collection.
         Collection<?> items = v instanceof Collection
               ? new ArrayList<>((Collection<?>) v) : Arrays.asList((Object[]) v);
         // Only list entries are descended into; any other element is ignored unless it is itself
         // a text field.
         for (Object o : items) {
            if (o instanceof GuiTextField) { if (((GuiTextField) o).func_146206_l()) return true; }
            else if (o instanceof GuiListExtended.IGuiListEntry
                  && focusedInside(o, depth + 1, budget)) return true;
            // Checked after each element, so a spent budget also cuts short a long collection.
            if (budget[0] < 0) return false;
         }
      }
      return false;
   }

   // --- the mod list ---

   /** The mod list width, remembered per screen so a restored width never compounds. */
   private static final Map<GuiModList, Integer> MOD_LIST_WIDTH = new WeakHashMap<>();
   /**
    * Resolved once, on the first moveModList() call. Until then listWidthField stays null, which
    * also keeps onInitPre() from writing anything.
    */
   private static Field listWidthField, modListField, leftField, rightField,
         configButtonField, disableButtonField;
   /**
    * Set on the first reflective failure and never cleared, so the move is not tried again for the
    * rest of the run.
    */
   private static boolean modListBroken;

   public static final class Events {
      /**
       * Runs before the mod list lays itself out. It puts back the width saved before the last
       * shift, so a re-init starts from the unshifted width. E.g. width 100 shifted by 20 to 120:
       * without the restore, the next init would start from 120 and grow to 140.
       */
      @SubscribeEvent(priority = EventPriority.LOWEST)
      public void onInitPre(GuiScreenEvent.InitGuiEvent.Pre event) {
         if (event.gui instanceof GuiModList) {
            Integer w = MOD_LIST_WIDTH.get(event.gui);
            if (w != null && listWidthField != null)
               try { listWidthField.setInt(event.gui, w); } catch (IllegalAccessException | RuntimeException ignored) {}
         }
      }

      /**
       * Runs after the page has built its list and buttons, and only for screens Hub.pageScreen()
       * accepts.
       */
      @SubscribeEvent(priority = EventPriority.LOWEST)
      public void onInitPost(GuiScreenEvent.InitGuiEvent.Post event) {
         if (event.gui instanceof GuiModList && Hub.pageScreen(event.gui)) moveModList((GuiModList) event.gui);
      }
   }

   /** Shifts the mod list and its buttons right so they clear the strip. */
   private static void moveModList(GuiModList screen) {
      if (modListBroken) return;
      try {
         if (listWidthField == null) {
            listWidthField = field(GuiModList.class, "listWidth");
            modListField = field(GuiModList.class, "modList");
            configButtonField = field(GuiModList.class, "configModButton");
            disableButtonField = field(GuiModList.class, "disableModButton");
            leftField = field(GuiScrollingList.class, "left");
            rightField = field(GuiScrollingList.class, "right");
         }
         // A null list leaves the page untouched.
         Object list = modListField.get(screen);
         if (list == null) return;
         int left = leftField.getInt(list);
         // E.g. with the list's left edge at 6, shift = 22 + 4 - 6 = 20, which moves the edge to
         // 26. An edge already at 26 or beyond gives no shift.
         int shift = Pages.FOLDED_W + ROOM - left; // Pages.FOLDED_W keeps the left edge clear
         if (shift <= 0) return;
         int lw = listWidthField.getInt(screen);
         // The unshifted width is saved only when a shift actually happens; that is the value
         // onInitPre() restores.
         MOD_LIST_WIDTH.put(screen, lw);
         // Left and right move by the same amount, so the list keeps its own width while the
         // page's listWidth grows by the shift.
         leftField.setInt(list, left + shift);
         rightField.setInt(list, rightField.getInt(list) + shift);
         listWidthField.setInt(screen, lw + shift);
         // Both buttons move right by the same shift; a field that does not hold a GuiButton is
         // skipped.
         for (Field bf : new Field[] {configButtonField, disableButtonField}) {
            Object b = bf.get(screen);
            if (b instanceof GuiButton) ((GuiButton) b).field_146128_h += shift;
         }
      } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
         modListBroken = true;
         FineHub.LOG.info("FineHub: the mod list stays under the strip: " + e);
      }
   }

   /** Appends debug lines describing the page's widgets. */
   static void debug(GuiScreen screen, StringBuilder out) {
      try {
         // Button lines are written only for net.minecraft screens and the mod list. Spaces in the
         // last value become underscores, so every line stays split by single spaces.
         if (screen.getClass().getName().startsWith("net.minecraft.") || screen instanceof GuiModList)
            for (GuiButton b : PauseMenu.buttonList(screen))
               if (b != null) out.append("button ").append(b.field_146127_k).append(' ').append(b.field_146128_h)
                     .append(' ').append(b.field_146129_i).append(' ').append(b.field_146120_f).append(' ')
                     .append(b.field_146121_g).append(' ').append(b.field_146125_m && b.field_146124_l)
                     .append(' ').append(String.valueOf(b.field_146126_j).replace(' ', '_')).append('\n');
         // Writes one modlist line with list geometry read from private fields, then returns, so
         // no later section runs for the mod list.
         if (screen instanceof GuiModList) {
            Object list = field(GuiModList.class, "modList").get(screen);
            @SuppressWarnings("unchecked")
            List<ModContainer> mods = (List<ModContainer>) field(GuiModList.class, "mods").get(screen);
            int index = -1;
            // The loop keeps the last matching index; -1 means finehub is not in the list.
            for (int i = 0; i < mods.size(); i++) if ("finehub".equals(mods.get(i).getModId())) index = i;
            Class<?> sl = GuiScrollingList.class;
            GuiButton cfg = (GuiButton) field(GuiModList.class, "configModButton").get(screen);
            out.append("modlist finehub=").append(index).append(" of ").append(mods.size())
               .append(" top=").append(field(sl, "top").getInt(list))
               .append(" bottom=").append(field(sl, "bottom").getInt(list))
               .append(" left=").append(field(sl, "left").getInt(list))
               .append(" width=").append(field(sl, "listWidth").getInt(list))
               .append(" slot=").append(field(sl, "slotHeight").getInt(list))
               .append(" scroll=").append(Math.round(field(sl, "scrollDistance").getFloat(list)));
            Object sel = field(GuiModList.class, "selectedMod").get(screen);
            out.append(" selected=").append(sel == null ? "-" : ((ModContainer) sel).getModId())
               .append(" config=").append(cfg.field_146128_h).append(' ').append(cfg.field_146129_i)
               .append(' ').append(cfg.field_146125_m && cfg.field_146124_l).append('\n');
            return;
         }
         if (screen instanceof GuiControls) {
            // Uses only the list fields deepTyping() already cached for this class; if that has
            // not run yet, the empty default writes nothing.
            for (Field lf : LIST_FIELDS.getOrDefault(screen.getClass(), new ArrayList<>())) {
               Object list = lf.get(screen);
               for (Class<?> k = list == null ? null : list.getClass(); k != null && k != Object.class;
                     k = k.getSuperclass()) {
                  for (Field f : k.getDeclaredFields()) {
                     if (!f.getType().isArray() && !Collection.class.isAssignableFrom(f.getType())) continue;
                     f.setAccessible(true);
                     Object v = f.get(list);
                     Collection<?> entries = v instanceof Collection ? (Collection<?>) v
                           : v instanceof Object[] ? Arrays.asList((Object[]) v) : null;
                     if (entries == null) continue;
                     for (Object e : entries) {
                        KeyBinding kb = null;
                        GuiButton b = null;
                        // Per entry, it keeps the last KeyBinding field and the first GuiButton
                        // field. The first entry that has both writes a single keybutton line and
                        // ends debug().
                        for (Field ef : e == null ? new Field[0] : e.getClass().getDeclaredFields()) {
                           ef.setAccessible(true);
                           if (KeyBinding.class.isAssignableFrom(ef.getType())) kb = (KeyBinding) ef.get(e);
                           else if (GuiButton.class.isAssignableFrom(ef.getType()) && b == null)
                              b = (GuiButton) ef.get(e);
                        }
                        if (kb != null && b != null) {
                           out.append("keybutton ").append(b.field_146128_h).append(' ').append(b.field_146129_i)
                              .append(' ').append(kb.func_151464_g()).append(' ').append(kb.func_151463_i())
                              .append('\n');
                           return;
                        }
                     }
                  }
               }
            }
            return;
         }
         if (screen instanceof GuiConfig) {
            GuiConfig gc = (GuiConfig) screen;
            // one line per config entry: its first button and current value
            for (Object e : gc.entryList.listEntries) {
               if (!(e instanceof GuiConfigEntries.IConfigEntry)) continue;
               GuiConfigEntries.IConfigEntry<?> ce = (GuiConfigEntries.IConfigEntry<?>) e;
               // The labelled break leaves the class walk at the first non-null button, so each
               // entry gives at most one cfgentry line.
               entryClasses: for (Class<?> k = e.getClass(); k != null && k != Object.class; k = k.getSuperclass())
                  for (Field f : k.getDeclaredFields()) {
                     if (!GuiButton.class.isAssignableFrom(f.getType()) || Modifier.isStatic(f.getModifiers()))
                        continue;
                     f.setAccessible(true);
                     GuiButton b = (GuiButton) f.get(e);
                     if (b != null) {
                        out.append("cfgentry ").append(ce.getConfigElement().getName()).append(' ')
                           .append(b.field_146128_h).append(' ').append(b.field_146129_i).append(' ')
                           .append(b.field_146120_f).append(' ').append(b.field_146121_g).append(' ')
                           .append(String.valueOf((Object) ce.getCurrentValue()).replace(' ', '_')).append('\n');
                        break entryClasses;
                     }
                  }
            }
            // the screen's own buttons
            for (Object o : PauseMenu.buttonList(gc))
               if (o instanceof GuiButton) {
                  GuiButton b = (GuiButton) o;
                  out.append("cfgbutton ").append(b.field_146127_k).append(' ').append(b.field_146128_h)
                     .append(' ').append(b.field_146129_i).append(' ').append(b.field_146120_f)
                     .append(' ').append(b.field_146121_g).append('\n');
               }
            // the first text field found in the entries
            for (Object e : gc.entryList.listEntries)
               for (Class<?> k = e.getClass(); k != null && k != Object.class; k = k.getSuperclass())
                  for (Field f : k.getDeclaredFields())
                     if (GuiTextField.class.isAssignableFrom(f.getType())) {
                        // The first non-null text field found across all entries writes one
                        // textfield line and ends debug().
                        f.setAccessible(true);
                        GuiTextField t = (GuiTextField) f.get(e);
                        if (t != null) {
                           out.append("textfield ").append(e.getClass().getSimpleName()).append(' ')
                              .append(t.field_146209_f).append(' ').append(t.field_146210_g)
                              .append(' ').append(t.func_146206_l()).append('\n');
                           return;
                        }
                     }
         }
      } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
         // Any reflective failure becomes a pagedebug line instead of being thrown; lines written
         // before it stay in the output.
         out.append("pagedebug ").append(e).append('\n');
      }
   }

   private static Field field(Class<?> c, String name) throws NoSuchFieldException {
      // Only fields declared on c itself are found, not inherited ones; a missing name throws
      // NoSuchFieldException, which the callers catch.
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }
}
