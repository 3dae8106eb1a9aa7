/*
 * Builds Opener objects that each try one way of putting up a tab's screen: a screen object or
 * factory, a static method found by reflection, a constructor, a client or server command, or a
 * plain action. chain() tries such ways in order. Most ways finish through show() or after().
 * show() hands a GuiScreen to the client and reports SHOWN only if that object is then the current
 * screen. after() asks Hub.openedNow() to tell SHOWN from LATER when no screen object came back.
 * Reflective lookups run once per Opener instance and are cached there, and load() resolves class
 * names without initializing them.
 */
package su.fm.finehub.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.client.ClientCommandHandler;

import su.fm.finehub.FineHub;

/** Every way a screen can actually be shown. */
final class Openers {
   private Openers() {}

   /** An opened object only counts if it became the live screen right here. */
   static Opener.Result show(Tab tab, Object screen) {
      // Anything that is not a GuiScreen, null included, answers NO, so a chain moves on to its
      // next way.
      if (!(screen instanceof GuiScreen)) return Opener.Result.NO;
      // HubScreen instances are left out, so madeClass only ever records the class of some other
      // screen.
      if (!(screen instanceof HubScreen)) tab.madeClass = screen.getClass();
      Minecraft.func_71410_x().func_147108_a((GuiScreen) screen);
      // The identity check reads the current screen back after the call; if a different object
      // ended up there, the way counts as NO.
      return Minecraft.func_71410_x().field_71462_r == screen ? Opener.Result.SHOWN : Opener.Result.NO;
   }

   /**
    * Used when a way may not return a screen. A GuiScreen result goes through show(); otherwise
    * Hub.openedNow() decides between SHOWN and LATER, where LATER means the action ran but no
    * screen is up yet.
    */
   private static Opener.Result after(Tab tab, Object result) {
      if (result instanceof GuiScreen) return show(tab, result);
      return Hub.openedNow() ? Opener.Result.SHOWN : Opener.Result.LATER;
   }

   /**
    * Tries each way in order; the first one that does not answer {@code NO} wins and is remembered on
    * the tab.
    */
   static Opener chain(List<Opener> ways) {
      // The copy keeps later changes to the caller's list from affecting this chain.
      final List<Opener> list = new ArrayList<>(ways);
      return new Opener() {
          @Override public Result open(Tab tab) {
              for (Opener o : list) {
                  try {
                     Result r = o.open(tab);
                     // NO sends the search on to the next way; SHOWN and LATER both end it.
                     if (r == Result.NO) continue;
                     tab.opensWith = o.describe();
                     return r;
                  } catch (Throwable e) {
                     // Method.invoke wraps whatever the target throws in
                     // InvocationTargetException; unwrapping it logs the real cause.
                     Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                     FineHub.LOG.warn("FineHub: tab " + tab.id + ": " + o.describe() + " failed: " + cause);
                     // A command may already have opened the screen before throwing.
                     if (Hub.openedNow()) return Result.SHOWN;
                  }
              }
              // Reached when every way answered NO, or threw while no screen opened.
              return Result.NO;
          }
          @Override public String describe() {
              StringBuilder s = new StringBuilder();
              // Joins the descriptions with " | " and no separator before the first, e.g. "command
              // /x | own screen".
              for (Opener o : list) s.append(s.length() == 0 ? "" : " | ").append(o.describe());
              return s.toString();
          }
      };
   }

   /** A supplier, a callable, or a class to instantiate. */
   static Opener screen(final Object spec) {
      return new Opener() {
          @Override public Result open(Tab tab) throws Exception {
              Object screen;
              // Supplier is tested before Callable, so an object implementing both is used as a
              // Supplier.
              if (spec instanceof Supplier) screen = ((Supplier<?>) spec).get();
              else if (spec instanceof Callable) screen = ((Callable<?>) spec).call();
              else if (spec instanceof Class) {
                  // Needs a no-arg constructor, which may be private; without one,
                  // NoSuchMethodException reaches chain(), which logs it.
                  Constructor<?> c = ((Class<?>) spec).getDeclaredConstructor();
                  c.setAccessible(true);
                  screen = c.newInstance();
              } else return Result.NO;
              return show(tab, screen);
          }
          @Override public String describe() {
              return spec instanceof Class ? "new " + ((Class<?>) spec).getName() + "()" : "screen supplier";
          }
      };
   }

   /**
    * No screen in hand, only an action that may open one. Running it counts as shown when a screen
    * opened, otherwise as later.
    */
   static Opener runnable(final Runnable run) {
      return new Opener() {
          @Override public Result open(Tab tab) {
              // Only Hub.openedNow() decides the result, because the action hands back no screen.
              run.run();
              return after(tab, null);
          }
          @Override public String describe() { return "open runnable"; }
      };
   }

   /** A static no-arg method, found lazily so a missing one costs nothing until it matters. */
   static Opener method(final String spec) {
      return new Opener() {
          private Method method;
          // Setting looked before the search means find() runs only once even when it returns
          // null, so a missing method is never searched for again.
          private boolean looked;
          @Override public Result open(Tab tab) throws Exception {
              if (!looked) { looked = true; method = find(spec); }
              if (method == null) return Result.NO;
              // invoke(null) suits the static method. Its return value goes to after(), so a
              // returned GuiScreen is shown; a void or non-screen result falls back to
              // openedNow().
              return after(tab, method.invoke(null));
          }
          @Override public String describe() { return spec + "()"; }
      };
   }

   static Method find(String spec) {
      // The spec has the form "class#method", e.g. "a.B#open" gives class "a.B" and method "open".
      // An index of -1 (no '#') or 0 (empty class name) is rejected.
      int hash = spec.indexOf('#');
      if (hash <= 0) return null;
      Class<?> c = load(spec.substring(0, hash));
      if (c == null) return null;
      String name = spec.substring(hash + 1);
      // Walks from the class up through its superclasses, stopping before Object. The first static
      // no-arg method with the name is returned, made accessible even if private.
      for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
         for (Method m : k.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == 0
                  && Modifier.isStatic(m.getModifiers())) { m.setAccessible(true); return m; }
      return null;
   }

   /**
    * A public static no-arg method with one of the given names, declared on one of the given classes.
    * Found once, then reused.
    */
   static Opener discover(final String[] classes, final String[] names) {
      return new Opener() {
          private Method method;
          private boolean looked;
          @Override public Result open(Tab tab) throws Exception {
              if (!looked) {
                  looked = true;
                  // Logged only once, on the first open that finds a method.
                  method = lookup();
                  if (method != null) FineHub.LOG.info("FineHub: tab " + tab.id + " opens by "
                        + method.getDeclaringClass().getName() + "." + method.getName() + "()");
              }
              if (method == null) return Result.NO;
              return after(tab, method.invoke(null));
          }
          private Method lookup() {
              // Classes are the outer loop, so the first class that loads and has any of the names
              // wins over later classes.
              for (String cn : classes) {
                  Class<?> c = load(cn);
                  if (c == null) continue;
                  for (String name : names) {
                     try {
                        // getMethod sees public methods only, inherited ones included. The next
                        // check drops non-static methods and any declared elsewhere, so only
                        // methods declared on c itself count.
                        Method m = c.getMethod(name);
                        if (!Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() != c) continue;
                        return m;
                     } catch (NoSuchMethodException ignored) {}
                  }
              }
              return null;
          }
          @Override public String describe() {
              // Before the first lookup, or when nothing was found, a generic text stands in;
              // after a success the method is named with '#'.
              return method == null ? "public static open*()"
                    : method.getDeclaringClass().getName() + "#" + method.getName() + "()";
          }
      };
   }

   /** Builds the screen straight from its class. */
   static Opener construct(final String className) {
      return new Opener() {
          @Override public Result open(Tab tab) throws Exception {
              Class<?> c = load(className);
              // A class that is absent or is not a GuiScreen subtype answers NO instead of
              // throwing.
              if (c == null || !GuiScreen.class.isAssignableFrom(c)) return Result.NO;
              Constructor<?> k = c.getDeclaredConstructor();
              k.setAccessible(true);
              return show(tab, k.newInstance());
          }
          @Override public String describe() { return "new " + className + "()"; }
      };
   }

   /** A client command; a missing leading slash is added. */
   static Opener command(String command) {
      // E.g. "gui" becomes "/gui"; a line that already starts with a slash is kept as given.
      final String line = command.startsWith("/") ? command : "/" + command;
      return new Opener() {
          @Override public Result open(Tab tab) {
              Minecraft mc = Minecraft.func_71410_x();
              // Without a player object no command can run, so the answer is NO.
              if (mc.field_71439_g == null) return Result.NO;
              int done = ClientCommandHandler.instance.func_71556_a(mc.field_71439_g, line);
              // A positive handler result is taken as the command having run; zero means no client
              // command took the line.
              return done > 0 ? after(tab, null) : Result.NO;
          }
          @Override public String describe() { return "command " + line; }
      };
   }

   /** A command sent to the server as chat when no client command takes it. */
   static Opener serverCommand(String command) {
      // The slash is added first, then trim() cuts whitespace at both ends, e.g. "help " becomes
      // "/help".
      final String line = (command.startsWith("/") ? command : "/" + command).trim();
      return new Opener() {
          @Override public Result open(Tab tab) {
              Minecraft mc = Minecraft.func_71410_x();
              if (mc.field_71439_g == null) return Result.NO;
              if (ClientCommandHandler.instance.func_71556_a(mc.field_71439_g, line) > 0)
                 return after(tab, null);
              // No client command took the line, so it goes out through the player object. A
              // screen the server sends back can arrive after this call returns, hence LATER.
              mc.field_71439_g.func_71165_d(line);
              return Hub.openedNow() ? Result.SHOWN : Result.LATER;
          }
          @Override public String describe() { return "server command " + line; }
      };
   }

   /** A screen this mod builds itself. */
   static Opener own(final Supplier<GuiScreen> make) {
      return new Opener() {
          @Override public Result open(Tab tab) {
              return show(tab, make.get());
          }
          @Override public String describe() { return "own screen"; }
      };
   }

   static Class<?> load(String name) {
      // Passing false loads the class without running its static initializers. LinkageError covers
      // a class that exists but cannot be linked, which is treated the same as a missing one.
      try { return Class.forName(name, false, Openers.class.getClassLoader()); }
      catch (ClassNotFoundException | LinkageError ignored) { return null; }
   }

}
