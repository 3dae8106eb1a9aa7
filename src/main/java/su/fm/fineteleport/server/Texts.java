/*
 * Holds every user-facing text of the plugin as a key-to-string table and fills it from a UTF-8
 * properties file. A static block fills DEFAULTS through def. load copies the defaults into a new
 * instance, overlays every key the file has, and appends the defaults the file lacks back to the
 * file. Callers then read texts through get, which substitutes {placeholders}, or through
 * withPrefix, which pulls out a group such as the mywarp.* texts. No instance is built except
 * through load, so every instance starts from the full default table.
 */
package su.fm.fineteleport.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import su.fm.fineteleport.FineTeleport;

/**
 * The texts of the answers, read from a UTF-8 properties file over a table of defaults.
 *
 * <p>{@link #load} takes every key the file has; keys of the table the file lacks are appended to the
 * file with their default values (a new file gets a header describing the keys first).
 */
final class Texts {

	/** Every text's key and its default, in the order as written to the file. */
	private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

	/**
	 * LinkedHashMap keeps first-insertion order, so the file's appended lines follow the order of
	 * the def calls below. A repeated key would replace the value but keep its first position.
	 */
	private static void def(String key, String value) {
		DEFAULTS.put(key, value);
	}

	static {
		// ok.* - a done action: {name} is the warp's name, {target} the player, group or home owner.
		def("ok.w_go", "Телепорт на «{name}».");
		def("ok.w_create", "Варп «{name}» создан ({kind}).");
		def("ok.w_delete", "Варп «{name}» удалён.");
		def("ok.w_public", "Варп «{name}» теперь публичный.");
		def("ok.w_private", "Варп «{name}» теперь приватный.");
		def("ok.w_welcome", "Приветствие варпа «{name}» сохранено.");
		def("ok.w_welcome_off", "Приветствие варпа «{name}» убрано.");
		def("ok.w_invite", "{target} приглашён на «{name}».");
		def("ok.w_invite_group", "Группа {target} приглашена на «{name}».");
		def("ok.w_uninvite", "{target} больше не приглашён на «{name}».");
		def("ok.w_uninvite_group", "Группа {target} больше не приглашена на «{name}».");
		def("ok.w_update", "Варп «{name}» перенесён сюда.");
		def("ok.w_give", "Варп «{name}» передан игроку {target}.");
		// The 30 seconds is literal text in the message, not a placeholder filled in by get.
		def("ok.w_give_offer",
				"{target} получил предложение взять «{name}»: у него 30 секунд, чтобы принять.");
		def("ok.w_accept", "Варп «{name}» теперь ваш.");
		def("ok.w_point", "Компас указывает на «{name}».");
		def("ok.w_point_reset", "Компас снова указывает на спавн.");
		def("ok.w_send", "{target} отправлен на «{name}».");
		def("ok.h_go", "Телепорт домой.");
		def("ok.h_go_other", "Телепорт в дом игрока {target}.");
		def("ok.h_set", "Дом установлен здесь.");
		def("ok.h_move", "Дом перенесён сюда.");
		def("ok.h_delete", "Дом удалён.");
		def("ok.h_public", "Дом теперь общедоступный.");
		def("ok.h_private", "Дом теперь приватный.");
		def("ok.h_invite", "{target} приглашён в ваш дом.");
		def("ok.h_uninvite", "{target} больше не приглашён в ваш дом.");
		def("ok.h_point", "Компас указывает на ваш дом.");
		def("ok.h_clear", "Дом игрока {target} удалён.");
		def("ok.extra", "Команда {target} отправлена.");
		def("ok.favorite_on", "«{name}» в избранном.");
		def("ok.favorite_off", "«{name}» убран из избранного.");
		def("ok.warmup", "Телепорт через {seconds} с. Не двигайтесь.");
		def("ok.p_tpa", "Запрос отправлен: {target}. Ждём ответа{wait}.");
		def("ok.p_tpahere", "{target} позван к вам. Ждём ответа{wait}.");
		def("ok.p_accept", "Запрос {target} принят.");
		def("ok.p_accept_here", "Запрос {target} принят: телепорт к нему.");
		def("ok.p_deny", "Запрос {target} отклонён.");
		def("ok.p_toggle_on", "Запросы на телепорт к вам снова принимаются.");
		def("ok.p_toggle_off", "Запросы на телепорт к вам больше не принимаются.");
		def("ok.p_tpaall", "Всем игрокам отправлен запрос прийти к вам.");
		def("ok.back", "Возврат: {where}.");

		// The button "Назад"
		def("back.no_right", "Нет права на /back (essentials.back).");
		def("back.disabled", "Команда /back выключена в Essentials.");

		// Refusals of FineTeleport itself
		def("fail.generic", "Не получилось.");
		// {plugin} and {command} are named placeholders like the ones above and are filled by
		// get(key, pairs) only when the caller passes those names.
		def("fail.no_answer",
				"{plugin} не выполнил команду и ничего не ответил.");
		def("fail.cancelled",
				"Команду /{command} сейчас запретил другой плагин сервера.");
		def("fail.conversing", "Сначала закончите ввод в чате (или напишите там #cancel).");
		def("fail.no_plugin", "На сервере нет плагина {plugin}.");
		// The \" inside the Java literal is a plain quote character; escape writes it to the file
		// unchanged, since quotes need no escaping in properties values.
		def("fail.bad_name",
				"Имя варпа: от 1 до {max} символов, без «-», «'» и «\"» в начале.");
		def("fail.bad_player", "Ник игрока: латиница, цифры и _ (до 16 символов).");
		def("fail.bad_group",
				"Имя группы: латиница, цифры, _ и - (до 32 символов).");
		def("fail.bad_welcome",
				"Приветствие: до {max} символов, без #cancel.");
		def("fail.too_fast", "Не так быстро.");
		def("fail.gone", "Варпа «{name}» уже нет.");
		def("fail.no_home", "Дома игрока {target} нет.");
		def("fail.offline", "Игрок {target} не в сети.");
		def("fail.favorites_full",
				"В избранном не больше {max}.");
		def("fail.error", "Ошибка на сервере, подробности в логе.");
		def("fail.p_self", "Себе запрос не отправить.");
		def("fail.p_no_request",
				"Запроса на телепорт к вам нет (или он истёк).");
		def("fail.p_changed",
				"Запрос уже другой: посмотрите ещё раз.");
		def("fail.p_card_stale", "Этот запрос уже не действует.");
		def("fail.back_none",
				"Некуда возвращаться: место запоминается при телепорте.");

		// Auto-accept
		def("ok.auto_add", "{target}: запросы от него принимаются автоматически.");
		def("ok.auto_del", "{target} убран из автопринятия.");
		def("ok.auto_mates_on", "Запросы тиммейтов принимаются автоматически.");
		def("ok.auto_mates_off", "Запросы тиммейтов больше не принимаются сами.");
		def("ok.auto_here_on",
				"Автопринятие действует и на «позвать к себе».");
		def("ok.auto_here_off",
				"Автопринятие - только когда к вам просятся.");
		def("fail.auto_off", "Автопринятия на этом сервере нет.");
		def("fail.auto_full", "В списке автопринятия уже {max} игроков.");
		def("fail.auto_no_teams", "Команд FineClaims на сервере нет.");
		// The chat lines of auto-accept: {player} is the other one, {why} is auto.why_list or auto.why_mate.
		def("auto.to_me", "Запрос {player} принят автоматически ({why}).");
		def("auto.to_me_here",
				"Запрос {player} принят автоматически ({why}): телепорт к нему.");
		def("auto.to_sender", "{player} принимает ваши запросы автоматически.");
		def("auto.to_sender_here",
				"{player} принимает ваши приглашения автоматически.");
		def("auto.why_list", "в списке автопринятия");
		def("auto.why_mate", "тиммейт");

		// The request card of /tpa and /tpahere: {player} is who asks
		def("card.title", "Запрос");
		def("card.tpa", "{player} хочет переместиться к вам");
		def("card.tpahere", "{player} хочет притянуть вас к себе");
		def("card.yes", "Да");
		def("card.no", "Нет");

		// The mywarp.* texts use positional {0}, {1} placeholders instead of names, so the same
		// literal replace in get fills them when a caller passes "0" and "1" as the pair names.
		def("mywarp.commands.accept.accepted-successful", "Варп «{0}» теперь ваш.");
		def("mywarp.commands.accept.nothing-to-accept",
				"Вам никто не предлагал варп (или 30 секунд прошли).");
		def("mywarp.commands.create.created-successful", "Публичный варп «{0}» создан.");
		def("mywarp.commands.create-private.created-successful", "Приватный варп «{0}» создан.");
		def("mywarp.commands.delete.deleted-successful", "Варп «{0}» удалён.");
		def("mywarp.commands.give.asked-successful",
				"{0} получил предложение взять «{1}».");
		def("mywarp.commands.give.givee-limits",
				"У {0} уже максимум варпов: пусть сначала удалит один.");
		def("mywarp.commands.give.givee-message", "{0} предлагает вам варп «{1}».");
		def("mywarp.commands.give.given-successful",
				"Варп «{0}» передан игроку {1}.");
		def("mywarp.commands.give.is-owner", "{0} и так владелец.");
		def("mywarp.commands.invite.group.already-invited",
				"Группа {0} уже приглашена.");
		def("mywarp.commands.invite.group.private", "Группа {0} приглашена на «{1}».");
		def("mywarp.commands.invite.group.public",
				"Группа {0} приглашена на «{1}», но варп и так публичный.");
		def("mywarp.commands.invite.player.already-invited", "{0} уже приглашён.");
		def("mywarp.commands.invite.player.is-creator",
				"{0} - владелец варпа, его приглашать не нужно.");
		def("mywarp.commands.invite.player.player-invited",
				"{0} пригласил вас на варп «{1}».");
		def("mywarp.commands.invite.player.private", "{0} приглашён на «{1}».");
		def("mywarp.commands.invite.player.public",
				"{0} приглашён на «{1}», но варп и так публичный.");
		def("mywarp.commands.library.invalid-sender", "MyWarp: команда только для игрока.");
		def("mywarp.commands.library.too-few-args", "MyWarp: не хватает аргументов.");
		def("mywarp.commands.library.too-many-args", "MyWarp: лишние аргументы.");
		def("mywarp.commands.library.unknown-exception",
				"MyWarp: внутренняя ошибка при выполнении команды.");
		def("mywarp.commands.library.unknown-flag", "MyWarp: неизвестный флаг.");
		def("mywarp.commands.modify-permission", "Нет прав менять варп «{0}».");
		def("mywarp.commands.point.reset", "Компас снова указывает на спавн.");
		def("mywarp.commands.point.set", "Компас указывает на «{0}».");
		def("mywarp.commands.private.already-private", "Варп «{0}» уже приватный.");
		def("mywarp.commands.private.privatized", "Варп «{0}» теперь приватный.");
		def("mywarp.commands.public.already-public", "Варп «{0}» уже публичный.");
		def("mywarp.commands.public.publicized", "Варп «{0}» теперь публичный.");
		def("mywarp.commands.uninvite.group.not-invited",
				"Группа {0} не приглашена.");
		def("mywarp.commands.uninvite.group.private",
				"Группа {0} больше не приглашена на «{1}».");
		def("mywarp.commands.uninvite.group.public",
				"Группа {0} больше не приглашена на «{1}», но варп всё ещё публичный.");
		def("mywarp.commands.uninvite.player.is-creator",
				"Владельца исключить нельзя.");
		def("mywarp.commands.uninvite.player.not-invited", "{0} не приглашён.");
		def("mywarp.commands.uninvite.player.player-uninvited",
				"Вас больше не приглашают на «{0}».");
		def("mywarp.commands.uninvite.player.private",
				"{0} больше не приглашён на «{1}».");
		def("mywarp.commands.uninvite.player.public",
				"{0} больше не приглашён на «{1}», но варп всё ещё публичный.");
		def("mywarp.commands.update.update-successful",
				"Варп «{0}» перенесён сюда.");
		def("mywarp.commands.utils.player-offline", "Игрок {0} не в сети.");
		def("mywarp.commands.utils.limit-reached.private",
				"Достигнут лимит приватных варпов ({0}): удалите какой-нибудь из своих.");
		def("mywarp.commands.utils.limit-reached.public",
				"Достигнут лимит публичных варпов ({0}): удалите какой-нибудь из своих.");
		def("mywarp.commands.utils.limit-reached.total",
				"Достигнут лимит варпов ({0}): удалите какой-нибудь из своих.");
		def("mywarp.commands.utils.name-is-cmd",
				"«{0}» - команда MyWarp, так назвать варп нельзя.");
		def("mywarp.commands.utils.warp-exists",
				"Варп «{0}» уже есть: выберите другое имя.");
		def("mywarp.commands.utils.warp-non-existent", "Варпа «{0}» нет.");
		def("mywarp.commands.utils.warp-suggestion",
				"Варпа «{0}» нет. Может быть, «{1}»?");
		def("mywarp.commands.use-permission",
				"Нет права на это действие (MyWarp).");
		def("mywarp.commands.warp-to.cooldown.active",
				"Подождите ещё {0} с до следующего телепорта.");
		def("mywarp.commands.warp-to.cooldown.ended",
				"Можно снова телепортироваться.");
		def("mywarp.commands.warp-to.warmup.active",
				"Телепорт уже готовится: ещё {0} с.");
		def("mywarp.commands.warp-to.warmup.cancelled-damage",
				"Телепорт отменён: вас ранили.");
		def("mywarp.commands.warp-to.warmup.cancelled-move",
				"Телепорт отменён: вы сдвинулись.");
		def("mywarp.commands.warp-to.warmup.started",
				"Телепорт на «{0}» через {1} с. Не двигайтесь.");
		def("mywarp.commands.warp-player.teleport-successful",
				"{0} отправлен на «{1}».");
		def("mywarp.commands.welcome.changed-successful",
				"Приветствие варпа «{0}» сохранено.");
		// An empty value hides the line.
		def("mywarp.commands.welcome.enter", "");
		def("mywarp.commands.welcome.removed-successful",
				"Приветствие варпа «{0}» убрано.");
		def("mywarp.economy.cannot-afford", "Не хватает денег: нужно {0}.");
		def("mywarp.economy.transaction-complete", "Списано {0}.");
		def("mywarp.warp.unsafe-loc.closest-location",
				"Варп «{0}» небезопасен: вы в ближайшем безопасном месте.");
		def("mywarp.warp.unsafe-loc.no-teleport",
				"Варп «{0}» небезопасен, и безопасного места рядом нет.");
		def("mywarp.warp.world-non-existing", "Мира {0} нет на сервере.");

		// MyHome
		def("myhome.home.create", "Дом установлен здесь.");
		def("myhome.home.move", "Дом перенесён сюда.");
		// These MyHome defaults are empty strings, in the same way as welcome.enter above. They
		// still count as present keys, so get returns "" rather than the key itself.
		def("myhome.home.invite.others", "");
		def("myhome.usage.invite", "");
		def("myhome.usage.sethome", "");
		def("myhome.home.uninvite.yours", "Себя исключить нельзя.");
		def("myhome.error.nopermission", "Нет доступа к дому {0}.");
		def("myhome.home.stillpublic", "Но дом остаётся общедоступным.");
	}

	/** The values in use: the defaults, overridden and extended by the file's. */
	private final Map<String, String> values = new LinkedHashMap<>(DEFAULTS);

	/** The text in its unsubstituted form; an unknown key is returned as-is. */
	String get(String key) {
		// A missing key yields the key string itself, never null, so a typo shows up in chat as
		// the raw key instead of causing a NullPointerException.
		String value = values.get(key);
		return value == null ? key : value;
	}

	/** The text with each {@code {pairs[i]}} replaced by {@code pairs[i + 1]} (null becomes empty). */
	String get(String key, String... pairs) {
		// An unknown key returns the key itself, so substitution then runs over the key text and
		// usually changes nothing.
		String text = get(key);
		// The loop reads pairs two at a time. With an odd count the last name has no value and is
		// skipped, because i + 1 must still be in range.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			String value = pairs[i + 1];
			// The replace is literal, not a regex, and it replaces every occurrence. Pairs apply
			// in order, so a later pair also acts on text that an earlier value inserted. Example:
			// get("ok.w_invite", "target", "Bob", "name", "Base") gives "Bob приглашён на
			// «Base».".
			text = text.replace("{" + pairs[i] + "}", value == null ? "" : value);
		}
		return text;
	}

	/** All texts whose key starts with the prefix, with the prefix cut off. */
	Map<String, String> withPrefix(String prefix) {
		// A fresh map is built on each call, so changes the caller makes do not reach values. It
		// follows values' order: defaults first, then extra keys from the file.
		Map<String, String> out = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				// Cutting at prefix.length() turns the key "mywarp.commands.point.set" with prefix
				// "mywarp." into "commands.point.set". An empty prefix returns every text with its
				// key unchanged.
				out.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
		return out;
	}

	/**
	 * Reads the file and appends the missing default texts to it. A file that does not exist yet is
	 * created, with a header describing the keys.
	 */
	static Texts load(File file) {
		// The new instance already holds all defaults through the field initializer, so any key
		// the file lacks keeps its default.
		Texts texts = new Texts();
		Properties read = new Properties();
		// A file that does not exist leaves read empty. Then every default counts as missing
		// below, and the whole table is written out.
		if (file.isFile()) {
			try (Reader reader = new InputStreamReader(new FileInputStream(file),
					StandardCharsets.UTF_8)) {
				read.load(reader);
			} catch (IOException e) {
				// A failed read only logs. Loading goes on with whatever read holds, so the plugin
				// still gets usable texts.
				FineTeleport.LOG.warn("FineTeleport: " + file + " not read, default texts: " + e);
			}
		}
		// The properties lines to append, one "key = value" per default that the file lacks, in
		// DEFAULTS order.
		StringBuilder missing = new StringBuilder();
		for (Map.Entry<String, String> e : DEFAULTS.entrySet()) {
			// Only a key that is truly absent counts as missing. A key present with an empty value
			// is taken as empty and is not rewritten.
			String value = read.getProperty(e.getKey());
			if (value != null) {
				texts.values.put(e.getKey(), value);
			} else {
				// Keys and values are escaped differently: keys also protect '=', ':' and space,
				// which Properties.load would otherwise treat as the end of the key.
				missing.append(escape(e.getKey(), true)).append(" = ")
						.append(escape(e.getValue(), false)).append('\n');
			}
		}
		// Keys outside the table are kept too.
		for (String key : read.stringPropertyNames()) {
			// The file's value has already been put for keys in the table, so only unknown keys
			// are added here, after the defaults in map order.
			if (!DEFAULTS.containsKey(key)) {
				texts.values.put(key, read.getProperty(key));
			}
		}
		// Nothing is written when the file already has every key, so a complete file is left
		// untouched.
		if (missing.length() > 0) {
			// This creates the plugin's directory when it does not exist yet, because the
			// FileOutputStream below would otherwise fail with no parent directory.
			file.getParentFile().mkdirs();
			// This must be checked before the stream opens, since opening in append mode creates
			// the file and isFile would then be true.
			boolean fresh = !file.isFile();
			// Append mode keeps the user's existing lines and edits. The missing keys go to the
			// end of the file.
			try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true),
					StandardCharsets.UTF_8)) {
				// Only a newly created file gets the header that explains the key groups and
				// placeholders. An existing file keeps its own top.
				if (fresh) {
					w.write(
							"# FineTeleport: texts of the window's answers (UTF-8). /fineteleport reload reads this file again.\n"
									+ "# ok.* - a done action ({name} - warp, {target} - player, group or home owner, {kind}, {seconds}, {wait}, {where});\n"
									+ "# back.* - the button \"Назад\": back.no_right is its hint without essentials.back;\n"
									+ "# card.* - the request card of /tpa and /tpahere (FineNotifications 1.2+), {player} - who asks;\n"
									+ "# auto.* - the chat lines of auto-accept (1.3): {player} - the other one, {why} - auto.why_list or auto.why_mate;\n"
									+ "# fail.* - refusals of FineTeleport itself;\n"
									+ "# mywarp.<key> - MyWarp's message with this key of its language file, in Russian ({0}, {1} - its values in order;\n"
									+ "#   an empty value hides the line); myhome.<key> - the same for MyHome (absent: MyHome's own text is shown).\n");
				} else {
					// The leading blank line separates the appended block from the file's last
					// line, and the comment line marks where the added keys start.
					w.write("\n# added by FineTeleport 1.3.0\n");
				}
				w.write(missing.toString());
			} catch (IOException e) {
				// A write failure only logs. The returned Texts already holds the defaults for the
				// missing keys, so the current run is not affected.
				FineTeleport.LOG.warn("FineTeleport: " + file + " not written: " + e);
			}
		}
		return texts;
	}

	/**
	 * This turns a string into properties-file syntax that Properties.load reads back to the same
	 * string. When key is true, it also escapes the separator characters.
	 */
	private static String escape(String s, boolean key) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash is always doubled because load treats it as an escape. For keys, "a b"
			// becomes "a\ b", so the space is not read as the key's end.
			if (c == '\\' || (key && (c == '=' || c == ':' || c == ' '))) {
				out.append('\\');
			}
			// A raw newline would end the properties line, so it is written as the two characters
			// \n, which load turns back into a newline.
			if (c == '\n') {
				out.append("\\n");
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
