/*
 * Registers built-in hub tabs for other client mods that are loaded, plus an always-present basket
 * tab. Each tab gets an ordered chain of openers and optional lambdas that the hub calls later:
 * which screens it owns, the frame rectangle, a badge and visibility. Every read of another mod's
 * classes goes through reflection. Lookups are cached in static fields, and a failure sets a
 * broken flag, so that feature then returns null or false without trying again. Frame helpers
 * return {x, y, width, height}, or null when the screen is not the expected one.
 */
package su.fm.finehub.client;

import cpw.mods.fml.common.Loader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiYesNo;
import net.minecraft.client.gui.GuiYesNoCallback;

import su.fm.finehub.FineHub;

/**
 * Встроенные вкладки для известных модов. Всё чтение чужих классов идёт через рефлексию:
 * любой сбой значит «не узнал», а не падение хаба. Найденное кэшируется, а после первого
 * сбоя поиск больше не повторяется.
 */
final class Builtin {

    /**
     * Method names that Openers.discover looks for on the candidate class lists below; each
     * discover opener is the first link of its tab's chain.
     */
    private static final String[] OPEN_NAMES = {
        "openHub", "openMenu", "openWindow", "openGui", "openScreen", "open"
    };
    private static final String[] KITS_CLASSES = {
        "su.fm.finekits.client.KitsMenu", "su.fm.finekits.client.ClientProxy",
        "su.fm.finekits.client.GuiKits", "su.fm.finekits.client.KitsClient",
        "su.fm.finekits.client.FineKitsClient", "su.fm.finekits.api.FineKitsApi"
    };
    private static final String[] CLAIMS_CLASSES = {
        "su.fm.fineclaims.client.ClientSide", "su.fm.fineclaims.client.GuiClaims",
        "su.fm.fineclaims.client.ClaimsClient", "su.fm.fineclaims.api.FineClaimsApi"
    };
    private static final String[] REWARDS_CLASSES = {
        "ru.lorlano.dailyrewards.client.ClientDaily", "ru.lorlano.dailyrewards.client.gui.GuiDaily",
        "ru.lorlano.dailyrewards.client.key.KeyBindings", "ru.lorlano.dailyrewards.client.DailyClient",
        "ru.lorlano.dailyrewards.api.DailyRewardsApi"
    };
    private static final String[] NOTICES_CLASSES = {
        "su.fm.finenotifications.client.Toasts", "su.fm.finenotifications.client.GuiNotices",
        "su.fm.finenotifications.client.ClientProxy", "su.fm.finenotifications.api.FineNotificationsApi"
    };

    /** Поля и метод FineKits для подсчёта готовых наборов. */
    private static Field kitsList;
    /**
     * Reflective handle to KitsClient.listedAt; readyKits treats a value of 0 as "list not
     * received yet".
     */
    private static Field kitsListedAt;
    /**
     * Resolved from the class of the first kit seen and then reused for every kit.
     */
    private static Method kitReady;
    /**
     * Set on the first failure in readyKits; from then on readyKits returns null at once, so the
     * kits badge disappears for the session.
     */
    private static boolean kitsBroken;

    /** Поля DailyRewards для значка ожидающей награды. */
    private static Field dailyPending;
    /**
     * Handles to ClientDaily.last and to its rolls field, used only by dailyWaiting.
     */
    private static Field dailyLast;
    private static Field dailyRolls;
    /**
     * Guards only the GuiDaily.pending lookup. dailyLastBroken guards only the last/rolls path, so
     * dailyWaiting can still fall back to pending.
     */
    private static boolean dailyBroken;
    private static boolean dailyLastBroken;

    /** Кастомизация: Personalize и FineCosmetics в одной вкладке. */
    private static final String PERS_MODID = "Personalize";
    private static final String PERS_PREFIX = "com.denr01.personalize.";
    private static final String PERS_GUI = "com.denr01.personalize.gui.PersonalizeGui";
    private static final String COS_PREFIX = "su.fm.finecosmetics.client.";
    private static final String COS_MENU = "su.fm.finecosmetics.client.CosmeticsMenu";
    /**
     * Cached hubBounds method of the cosmetics screen; it is looked up again when the screen's
     * class differs from its declaring class.
     */
    private static Method cosBounds;
    /** Поле callback у GuiYesNo — по нему узнаются вопросы Personalize. */
    private static Field yesNoCallback;
    /**
     * Set when GuiYesNo has no callback field or reading it fails; persQuestion then always
     * answers false.
     */
    private static boolean yesNoBroken;


    /**
     * Static helpers only; no instances.
     */
    private Builtin() {
    }

    /** Регистрирует встроенные вкладки для загруженных модов и корзину. */
    static void registerAll() {
        // A tab is registered only if its mod id is loaded. The basket is registered
        // unconditionally, after all the others.
        if (Loader.isModLoaded("finekits"))
            Tabs.builtin(kits());
        if (Loader.isModLoaded("fineclaims"))
            Tabs.builtin(claims());
        if (Loader.isModLoaded("dailyrewards"))
            Tabs.builtin(rewards());
        if (Loader.isModLoaded("betterquesting"))
            Tabs.builtin(quests());
        // Either of two mod ids enables the same customization tab.
        if (Loader.isModLoaded("Personalize") || Loader.isModLoaded("Personalization"))
            Tabs.builtin(personalization());
        if (Loader.isModLoaded("finenotifications"))
            Tabs.builtin(notices());
        Tabs.builtin(basket());
    }

    /**
     * Openers.chain receives the openers in argument order, so the order of ways is the fallback
     * order for opening the tab.
     */
    private static Tab tab(String id, String title, int order, Object icon, Opener... ways) {
        Tab t = new Tab(id, title, order);
        t.icon(icon);
        t.opener = Openers.chain(Arrays.asList(ways));
        return t;
    }


    // ---------------------------------------------------------------- наборы

    private static Tab kits() {
        // Tried in this order: discovery on KITS_CLASSES, two fixed static open methods,
        // constructing GuiKits, and finally the /kitmenu command.
        Tab t = tab("kits", "Наборы", 10, "minecraft:chest",
            Openers.discover(KITS_CLASSES, OPEN_NAMES),
            Openers.method("su.fm.finekits.client.KitsMenu#open"),
            Openers.method("su.fm.finekits.client.ClientProxy#open"),
            Openers.construct("su.fm.finekits.client.GuiKits"),
            // Последний вариант — команда.
            Openers.command("/kitmenu"));
        // Ownership is decided by the package prefix handed to Tab.predicate.
        t.owns = Tab.predicate("su.fm.finekits.");
        // Frame read from GuiKits fields x0, y0, w, h in that order; any other screen yields null.
        t.bounds = s -> fields(s, "su.fm.finekits.client.GuiKits", "x0", "y0", "w", "h");
        // Плашка = сколько наборов сейчас можно взять; при сбое плашки нет.
        t.badge = Builtin::readyKits;
        // The kits tab explicitly has no tooltip.
        t.tooltip = null;
        return t;
    }

    /** Сколько наборов сейчас готово — по списку клиента FineKits. */
    private static Object readyKits() {
        if (kitsBroken) return null;
        try {
            // kitsList also marks that the reflective lookup has been done; the lookup runs only
            // while it is still null.
            if (kitsList == null) {
                Class<?> c = Class.forName("su.fm.finekits.client.KitsClient");
                kitsList = c.getDeclaredField("kits");
                kitsListedAt = c.getDeclaredField("listedAt");
                kitsList.setAccessible(true);
                kitsListedAt.setAccessible(true);
            }
            // Список ещё не пришёл — читать нечего.
            if (kitsListedAt.getLong(null) == 0L) return null;
            List<?> list = (List<?>) kitsList.get(null);
            long now = System.currentTimeMillis();
            int ready = 0;
            for (Object kit : list) {
                if (kitReady == null) {
                    // An empty list skips this lookup and returns 0.
                    kitReady = kit.getClass().getDeclaredMethod("ready", long.class);
                    kitReady.setAccessible(true);
                }
                // Only an exact Boolean.TRUE counts: three kits answering true, false, true give a
                // badge of 2.
                if (Boolean.TRUE.equals(kitReady.invoke(kit, now))) ready++;
            }
            return ready;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            kitsBroken = true;
            FineHub.LOG.info("FineHub: the count of ready kits is not readable in this FineKits: " + e);
            return null;
        }
    }


    // ---------------------------------------------------------------- привата

    private static Tab claims() {
        // Chain: discovery on CLAIMS_CLASSES, FineClaimsApi#openMap, constructing GuiClaims, then
        // the /claims command.
        Tab t = tab("claims", "Приваты", 20, "minecraft:filled_map",
            Openers.discover(CLAIMS_CLASSES, OPEN_NAMES),
            Openers.method("su.fm.fineclaims.api.FineClaimsApi#openMap"),
            Openers.construct("su.fm.fineclaims.client.GuiClaims"),
            Openers.command("/claims"));
        t.owns = Tab.predicate("su.fm.fineclaims.");
        t.bounds = Builtin::claimsBounds;
        return t;
    }

    /** Рамка окна карты: карта с рамкой 1px и панель справа. */
    private static int[] claimsBounds(Object s) {
        // Read in this order: v[0]=mapX, v[1]=mapY, v[2]=mapSize, v[3]=panelX; null unless the
        // screen is exactly GuiClaims.
        int[] v = fields(s, "su.fm.fineclaims.client.GuiClaims", "mapX", "mapY", "mapSize", "panelX");
        if (v == null) return null;
        // Uses the screen's own static PANEL_W when it can be read, otherwise 136.
        int panelW = staticInt(s.getClass(), "PANEL_W", 136);
        // Example: mapX 20, mapY 30, mapSize 200, panelX 225, PANEL_W 136 gives w = 225+136-19 =
        // 342 and the frame {19, 29, 342, 202}.
        int w = v[3] + panelW - (v[0] - 1);
        return new int[] {v[0] - 1, v[1] - 1, w, v[2] + 2};
    }


    // ---------------------------------------------------------------- награды

    private static Tab rewards() {
        // Chain: discovery, ClientDaily#open, a GuiDaily built from pending data, and finally an
        // own info screen.
        Tab t = tab("rewards", "Награды", 30, "minecraft:cake",
            Openers.discover(REWARDS_CLASSES, OPEN_NAMES),
            Openers.method("ru.lorlano.dailyrewards.client.ClientDaily#open"),
            // Пришла награда — открыть окно с ней.
            dailyPending(),
            // Иначе — своё окно с подсказкой, которое повторит попытку, когда награда придёт.
            Openers.own(() -> {
                // Title and icon come from the registered tab when it exists; the literal title
                // and a null icon are used only if the tab is not found.
                Tab self = Tabs.get("rewards");
                // retryWhen is given a check on dailyPendingData, so the info screen can retry
                // once a reward appears.
                return new GuiInfo("rewards",
                    self == null ? "Награды" : self.title(),
                    self == null ? null : self.icon(),
                    "Сейчас наград нет", null,
                    "Награда дня приходит при входе на сервер, раз в сутки.",
                    "Когда она ждёт, на вкладке горит значок, а окно с рулеткой открывается здесь.")
                    .retryWhen(() -> dailyPendingData() != null);
            }));
        t.owns = Tab.predicate("ru.lorlano.dailyrewards.");
        t.bounds = Builtin::dailyBounds;
        // The badge is TRUE or null; a count is never shown.
        t.badge = () -> dailyWaiting() ? Boolean.TRUE : null;
        return t;
    }

    /** Ждёт ли награда. Важен только факт, не количество. */
    private static boolean dailyWaiting() {
        // Once the last/rolls path has failed, only GuiDaily.pending decides.
        if (dailyLastBroken) return dailyPendingData() != null;
        try {
            if (dailyLast == null)
                dailyLast = Class.forName("ru.lorlano.dailyrewards.client.ClientDaily")
                    .getField("last");
            Object last = dailyLast.get(null);
            // A null ClientDaily.last means no reward is waiting.
            if (last == null) return false;
            if (dailyRolls == null)
                dailyRolls = last.getClass().getField("rolls");
            Object rolls = dailyRolls.get(last);
            // Waiting only if rolls is a non-empty Collection; a value of any other type counts as
            // not waiting.
            return rolls instanceof Collection && !((Collection<?>) rolls).isEmpty();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            dailyLastBroken = true;
            // Поле не читается — остаётся проверка по GuiDaily.pending.
            return dailyPendingData() != null;
        }
    }

    /** Данные ожидающей награды из GuiDaily.pending; null — награды нет. */
    private static Object dailyPendingData() {
        if (dailyBroken) return null;
        try {
            if (dailyPending == null)
                dailyPending = Class.forName("ru.lorlano.dailyrewards.client.gui.GuiDaily")
                    .getField("pending");
            // A null pending value also means no reward; dailyPending and the info screen's retry
            // both rely on that.
            return dailyPending.get(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            dailyBroken = true;
            return null;
        }
    }

    /**
     * Opener that shows GuiDaily built from the pending reward data.
     */
    private static Opener dailyPending() {
        return new Opener() {
            @Override
            public Result open(Tab tab) throws Exception {
                Object data = dailyPendingData();
                // NO lets the chain move on to the info screen.
                if (data == null) return Result.NO;
                Class<?> gui = Class.forName("ru.lorlano.dailyrewards.client.gui.GuiDaily");
                // getConstructor needs a public constructor whose parameter type is exactly the
                // runtime class of the data, not a supertype.
                return Openers.show(tab, gui.getConstructor(data.getClass()).newInstance(data));
            }

            @Override
            public String describe() {
                return "new GuiDaily(GuiDaily.pending)";
            }
        };
    }

    /** Рамка окна GuiDaily; считается только для известной раскладки (CELL 38, WIN 44). */
    private static int[] dailyBounds(Object s) {
        // Only an instance whose class is exactly GuiDaily is measured.
        if (!(s instanceof GuiScreen) || !"ru.lorlano.dailyrewards.client.gui.GuiDaily"
            .equals(s.getClass().getName()))
            return null;
        Class<?> c = s.getClass();
        // -1 as the fallback makes a missing CELL or WIN fail the check, so an unknown layout
        // yields null.
        if (staticInt(c, "CELL", -1) != 38 || staticInt(c, "WIN", -1) != 44)
            return null;
        try {
            GuiScreen g = (GuiScreen) s;
            // Example: field_146294_l 480 gives window = min(342, 432) = 342 and panelW 366; with
            // 300 it gives window 252 and panelW 276.
            int window = Math.min(342, g.field_146294_l - 48);
            int panelW = window + 24;
            // Высоту окно сообщает само, если умеет; иначе — по признакам старых версий.
            Integer own = panelHeight(c);
            int panelH;
            if (own != null) {
                panelH = own;
            } else if (hasField(c, "toggleX0")) {
                panelH = 184;
            } else {
                Field finished = c.getDeclaredField("finished");
                finished.setAccessible(true);
                panelH = 138 + (finished.getBoolean(s) ? 42 : 18);
            }
            // Example: field_146294_l 480, field_146295_m 270, panelH 184 give {57, 35, 366, 184};
            // the y is (270-184)/2 minus 8.
            return new int[] {(g.field_146294_l - panelW) / 2, (g.field_146295_m - panelH) / 2 - 8, panelW, panelH};
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Высота панели от самого окна; null — окно такого не умеет. */
    private static Integer panelHeight(Class<?> c) {
        try {
            // Expects a public static no-argument method; a result that is not an Integer counts
            // as "not supported".
            Object v = c.getMethod("panelHeight").invoke(null);
            return v instanceof Integer ? (Integer) v : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Checks only fields declared by c itself, not inherited ones.
     */
    private static boolean hasField(Class<?> c, String name) {
        try {
            c.getDeclaredField(name);
            return true;
        } catch (NoSuchFieldException | RuntimeException e) {
            return false;
        }
    }


    // --------------------------------------------------------------- BetterQ.

    private static Tab quests() {
        // Single opener; when BetterQuesting's GuiHome cannot be loaded the tab has nothing to
        // open.
        Tab t = tab("quests", "Квесты", 40, "minecraft:book", bqOpen());
        t.owns = Tab.predicate("betterquesting.");
        // Sets the tab's edge to "top", unlike the other built-in tabs.
        t.edge = "top";
        return t;
    }

    private static Opener bqOpen() {
        return new Opener() {
            @Override
            public Result open(Tab tab) throws Exception {
                Class<?> home = Openers.load("betterquesting.client.gui2.GuiHome");
                if (home == null) return Result.NO;
                // С включённой закладкой открывается сохранённый экран BetterQuesting.
                Class<?> settings = Class.forName("betterquesting.api.storage.BQ_Settings");
                boolean bookmark = settings.getField("useBookmark").getBoolean(null);
                Object marked = home.getField("bookmark").get(null);
                // The stored bookmark is used only when bookmarks are on and the stored value
                // really is a GuiScreen.
                if (bookmark && marked instanceof GuiScreen) return Openers.show(tab, marked);
                // Иначе домашний экран собирается через ThemeRegistry самого BetterQuesting.
                Object registry = Class.forName("betterquesting.client.themes.ThemeRegistry")
                    .getField("INSTANCE").get(null);
                Object key = Class.forName("betterquesting.api2.client.gui.themes.presets.PresetGUIs")
                    .getField("HOME").get(null);
                Object none = Class.forName("betterquesting.api2.client.gui.themes.gui_args.GArgsNone")
                    .getField("NONE").get(null);
                Object screen = null;
                // The first public getGui with two parameters is invoked with the HOME key and the
                // NONE arguments; if there is none, screen stays null.
                for (Method m : registry.getClass().getMethods())
                    if (m.getName().equals("getGui") && m.getParameterTypes().length == 2) {
                        screen = m.invoke(registry, key, none);
                        break;
                    }
                // При skipHome сразу открываются линии квестов поверх домашнего экрана.
                if (screen instanceof GuiScreen && bookmark
                    && settings.getField("skipHome").getBoolean(null)) {
                    Class<?> lines = Class.forName("betterquesting.client.gui2.GuiQuestLines");
                    screen = lines.getConstructor(GuiScreen.class).newInstance(screen);
                }
                return Openers.show(tab, screen);
            }

            @Override
            public String describe() {
                return "BetterQuesting home";
            }
        };
    }


    // ------------------------------------------------------- кастомизация

    /** Кастомизация: меню FineCosmetics, иначе окно Personalize. */
    private static Tab personalization() {
        // The cosmetics menu is tried first and the Personalize window second.
        Tab t = tab("personalization", "Кастомизация", 60, "minecraft:skull:3",
            cosmeticsOpen(),
            persOpen());
        t.tooltip = "Модели на голову, лицо и спину, питомцы";
        // Owned screens are those with either package prefix, plus GuiYesNo dialogs whose callback
        // belongs to Personalize.
        t.owns = s -> s != null && (s.getClass().getName().startsWith(PERS_PREFIX)
            || s.getClass().getName().startsWith(COS_PREFIX) || persQuestion(s));
        // Cosmetics screens report their own frame; everything else goes to persBounds, which
        // returns null for anything that is not PersonalizeGui.
        t.bounds = s -> s != null && s.getClass().getName().startsWith(COS_PREFIX)
            ? cosmeticsBounds(s) : persBounds(s);
        // True on Personalize screens or Personalize questions, but only while the cosmetics menu
        // class can be loaded.
        t.again = s -> s != null && (s.getClass().getName().startsWith(PERS_PREFIX) || persQuestion(s))
            && Openers.load(COS_MENU) != null;
        // True with no screen or on any screen that is neither a Personalize screen nor a
        // Personalize question.
        t.navOver = s -> s == null
            || (!s.getClass().getName().startsWith(PERS_PREFIX) && !persQuestion(s));
        return t;
    }

    /** Меню FineCosmetics через CosmeticsMenu.screen(). */
    private static Opener cosmeticsOpen() {
        return new Opener() {
            // Per-opener cache. looked makes the lookup happen once, so a missing class leaves
            // screen null and the opener returns NO from then on.
            private Method screen;
            private boolean looked;

            @Override
            public Result open(Tab tab) throws Exception {
                if (!looked) {
                    looked = true;
                    Class<?> c = Openers.load(COS_MENU);
                    screen = c == null ? null : c.getMethod("screen");
                }
                Object gui = screen == null ? null : screen.invoke(null);
                // Any non-screen result gives NO, which hands over to persOpen.
                return gui instanceof GuiScreen ? Openers.show(tab, gui) : Result.NO;
            }

            @Override
            public String describe() {
                return "FineCosmetics " + COS_MENU + "#screen()";
            }
        };
    }

    /** Рамка экрана FineCosmetics — из его метода hubBounds(). */
    private static int[] cosmeticsBounds(Object s) {
        try {
            // Resolved again when the cached method's declaring class is not the current screen's
            // class.
            if (cosBounds == null || cosBounds.getDeclaringClass() != s.getClass())
                cosBounds = s.getClass().getMethod("hubBounds");
            Object r = cosBounds.invoke(s);
            return r instanceof int[] ? (int[]) r : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Закрыто ли старое окно Personalize серверной настройкой legacyWindow. */
    static boolean legacyClosed() {
        // Only the value "false", in any letter case, closes the window; a missing or other value
        // leaves it available.
        return "false".equalsIgnoreCase(ServerTabs.option("personalization", "legacyWindow"));
    }

    /** Окно PersonalizeGui, которое держит прокси Personalize. */
    private static Opener persOpen() {
        return new Opener() {
            @Override
            public Result open(Tab tab) throws Exception {
                if (legacyClosed()) return Result.NO;
                Object gui = persWindow();
                return gui == null ? Result.NO : Openers.show(tab, gui);
            }

            @Override
            public String describe() {
                return "Personalize.Proxy PersonalizeGui (the window of the inventory button)";
            }
        };
    }

    /** Ищет экземпляр PersonalizeGui в полях прокси Personalize. */
    private static Object persWindow() throws ReflectiveOperationException {
        Class<?> gui = Openers.load(PERS_GUI);
        Class<?> mod = Openers.load(PERS_PREFIX + "Personalize");
        if (gui == null || mod == null) return null;
        // Reads the static Proxy field of the Personalize class.
        Field proxyField = mod.getDeclaredField("Proxy");
        proxyField.setAccessible(true);
        Object proxy = proxyField.get(null);
        // Walks the proxy's class and its superclasses, stopping before Object, over instance
        // fields typed as PersonalizeGui or a subtype. The first one holding a GuiScreen wins; a
        // null proxy means no search.
        for (Class<?> c = proxy == null ? null : proxy.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !gui.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                Object v = f.get(proxy);
                if (v instanceof GuiScreen) return v;
            }
        return null;
    }

    /** Рамка окна PersonalizeGui: отступы от краёв экрана и рамка 3px. */
    private static int[] persBounds(Object s) {
        if (!(s instanceof GuiScreen) || !PERS_GUI.equals(s.getClass().getName())) return null;
        GuiScreen g = (GuiScreen) s;
        // Example 480×270: x 26, y 19, w 240-52 = 188, h 270-38 = 232, giving the frame {23, 16,
        // 194, 238}.
        int x = g.field_146294_l / 18, y = g.field_146295_m / 14;
        int w = g.field_146294_l / 2 - x * 2, h = g.field_146295_m - y * 2;
        // Example width 320: w would be 160-34 = 126, so it becomes 174 and x = 80-87 = -7, giving
        // a frame x of -10.
        if (w < 174) { // не уже 174, по центру левой половины
            w = 174;
            x = g.field_146294_l / 4 - w / 2;
        }
        return new int[] {x - 3, y - 3, w + 6, h + 6};
    }

    /** GuiYesNo, чей callback принадлежит Personalize. */
    private static boolean persQuestion(Object s) {
        // Anything but a GuiYesNo, or a failed earlier lookup, answers false.
        if (!(s instanceof GuiYesNo) || yesNoBroken) return false;
        try {
            if (yesNoCallback == null) {
                // The first declared field whose type is a GuiYesNoCallback is taken and cached.
                for (Field f : GuiYesNo.class.getDeclaredFields())
                    if (GuiYesNoCallback.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        yesNoCallback = f;
                        break;
                    }
                if (yesNoCallback == null) {
                    yesNoBroken = true;
                    return false;
                }
            }
            Object cb = yesNoCallback.get(s);
            // Personalize is recognized by the callback's class name prefix.
            return cb != null && cb.getClass().getName().startsWith(PERS_PREFIX);
        } catch (ReflectiveOperationException | RuntimeException e) {
            yesNoBroken = true;
            return false;
        }
    }


    // ---------------------------------------------------------- объявления

    private static Tab notices() {
        // Its own name list puts openHistory and openNotices ahead of the shared names.
        Opener found = Openers.discover(NOTICES_CLASSES,
            new String[] {"openHistory", "openNotices", "openHub", "openMenu",
                "openWindow", "openGui", "openScreen"});
        Tab t = tab("notices", "Объявления", 50, "minecraft:paper", found);
        t.owns = Tab.predicate(new String[] {"su.fm.finenotifications.client.Gui",
            "su.fm.finenotifications.client.gui."});
        // Вкладка видна, только если у мода есть публичный статический метод открытия.
        boolean[] known = new boolean[2];
        // Computed on the first call and cached: known[0] marks that it was computed and known[1]
        // holds the answer. An array is used because the lambda cannot assign captured locals.
        t.visible = () -> {
            if (!known[0]) {
                known[0] = true;
                known[1] = hasPublicOpen(NOTICES_CLASSES, new String[] {
                    "openHistory", "openNotices", "openHub", "openMenu", "openWindow", "openGui",
                    "openScreen"});
            }
            return known[1];
        };
        return t;
    }

    /**
     * True as soon as any loadable class has a public no-argument method with one of the names
     * that is static; getMethod also finds inherited public methods.
     */
    private static boolean hasPublicOpen(String[] classes, String[] names) {
        for (String cn : classes) {
            Class<?> c = Openers.load(cn);
            if (c == null) continue;
            for (String n : names)
                try {
                    if (!Modifier.isStatic(c.getMethod(n).getModifiers()))
                        continue;
                    return true;
                } catch (NoSuchMethodException ignored) {
                }
        }
        return false;
    }

    /**
     * Always present; its screen comes from GuiInfo.basket with the registered tab, or with a
     * fresh Tab if lookup fails.
     */
    private static Tab basket() {
        return tab("basket", "Корзина", 90, "minecraft:chest_minecart",
            Openers.own(() -> {
                Tab self = Tabs.get("basket");
                return GuiInfo.basket(self != null ? self : new Tab("basket", "Корзина", 90));
            }));
    }


    // -------------------------------------------------------------- общее

    /**
     * Читает int-поля экрана в заданном порядке, если имя его класса совпадает с className.
     * null — экран другой или поля не читаются.
     */
    private static int[] fields(Object s, String className, String... names) {
        // The class name must match exactly; subclasses of the named screen are rejected.
        if (s == null || !className.equals(s.getClass().getName())) return null;
        try {
            List<Integer> out = new ArrayList<>();
            for (String n : names) {
                // Only fields declared on the runtime class are found; an inherited or missing
                // field makes the whole result null.
                Field f = s.getClass().getDeclaredField(n);
                f.setAccessible(true);
                out.add(f.getInt(s));
            }
            // One int per requested name, in the same order as names.
            int[] r = new int[out.size()];
            for (int i = 0; i < r.length; i++)
                r[i] = out.get(i);
            return r;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Статическое int-поле класса; fallback, если его не прочесть. */
    private static int staticInt(Class<?> c, String name, int fallback) {
        // Any failure, such as a missing field or a value that is not an int, returns fallback
        // instead.
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Shared accessor returning the result of Minecraft.func_71410_x().
     */
    static Minecraft mc() {
        return Minecraft.func_71410_x();
    }
}
