// Stand-in for MyWarp's LocalizationManager: its message texts (English only; MessageFormat patterns).
package me.taylorkelly.mywarp.localization;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocalizationManager {
    private static final Map<String, String> TEXTS = new HashMap<String, String>();

    private static void text(String key, String pattern) {
        TEXTS.put(key, pattern);
    }

    static {
        text("commands.accept.accepted-successful", "You now own the warp {0}.");
        text("commands.accept.nothing-to-accept", "There is no warp offered to you.");
        text("commands.create.created-successful", "You created the public warp {0}.");
        text("commands.create-private.created-successful", "You created the private warp {0}.");
        text("commands.delete.deleted-successful", "You deleted the warp {0}.");
        text("commands.give.asked-successful", "{0} was offered the warp {1}.");
        text("commands.give.givee-limits", "{0} has reached the warp limit.");
        text("commands.give.givee-message", "{0} offers you the warp {1}. Type /warp accept to take it.");
        text("commands.give.given-successful", "The warp {0} was given to {1}.");
        text("commands.give.is-owner", "{0} owns this warp already.");
        text("commands.invite.group.already-invited", "The group {0} is invited already.");
        text("commands.invite.group.private", "You invited the group {0} to the warp {1}.");
        text("commands.invite.group.public", "You invited the group {0} to the warp {1}, which is public anyway.");
        text("commands.invite.player.already-invited", "{0} is invited already.");
        text("commands.invite.player.is-creator", "{0} created this warp.");
        text("commands.invite.player.player-invited", "{0} invited you to the warp {1}.");
        text("commands.invite.player.private", "You invited {0} to the warp {1}.");
        text("commands.invite.player.public", "You invited {0} to the warp {1}, which is public anyway.");
        text("commands.library.invalid-sender", "This command can only be used by players.");
        text("commands.library.too-few-args", "Too few arguments for this command.");
        text("commands.library.unknown-flag", "Unknown flag for this command.");
        text("commands.modify-permission", "You may not change the warp {0}.");
        text("commands.point.reset", "Your compass points to the spawn again.");
        text("commands.point.set", "Your compass points to the warp {0}.");
        text("commands.private.already-private", "The warp {0} is private already.");
        text("commands.private.privatized", "The warp {0} is private now.");
        text("commands.public.already-public", "The warp {0} is public already.");
        text("commands.public.publicized", "The warp {0} is public now.");
        text("commands.uninvite.group.not-invited", "The group {0} is not invited.");
        text("commands.uninvite.group.private", "The group {0} is no longer invited to the warp {1}.");
        text("commands.uninvite.group.public", "The group {0} is no longer invited to the warp {1}, which is still public.");
        text("commands.uninvite.player.is-creator", "You cannot uninvite the creator of a warp.");
        text("commands.uninvite.player.not-invited", "{0} is not invited.");
        text("commands.uninvite.player.player-uninvited", "You are no longer invited to the warp {0}.");
        text("commands.uninvite.player.private", "{0} is no longer invited to the warp {1}.");
        text("commands.uninvite.player.public", "{0} is no longer invited to the warp {1}, which is still public.");
        text("commands.update.update-successful", "The warp {0} was moved to your position.");
        text("commands.use-permission", "You do not have permission to do this.");
        text("commands.utils.player-offline", "The player {0} is not online.");
        text("commands.utils.limit-reached.private", "You reached your limit of {0} private warps.");
        text("commands.utils.limit-reached.public", "You reached your limit of {0} public warps.");
        text("commands.utils.limit-reached.total", "You reached your limit of {0} warps.");
        text("commands.utils.name-is-cmd", "The name {0} is a command of MyWarp.");
        text("commands.utils.warp-exists", "A warp named {0} exists already.");
        text("commands.utils.warp-non-existent", "There is no warp named {0}.");
        text("commands.warp-to.cooldown.active", "Wait {0} more seconds before the next teleport.");
        text("commands.warp-player.teleport-successful", "{0} was sent to the warp {1}.");
        text("commands.welcome.changed-successful", "The welcome message of the warp {0} was changed.");
        text("commands.welcome.enter", "Type the welcome message of the warp {0} (#none removes it, #cancel stops).");
        text("commands.welcome.removed-successful", "The welcome message of the warp {0} was removed.");
    }

    /** The text of the key filled with the values; the key itself when the file has none. */
    public String getString(String key, Locale locale, Object... args) {
        String pattern = TEXTS.get(key);
        return pattern == null ? key : new MessageFormat(pattern, locale).format(args);
    }
}
