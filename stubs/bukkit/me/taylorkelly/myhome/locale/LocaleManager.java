// Stand-in for MyHome's LocaleManager: its message texts (English) in a resource bundle, with {{Name}} places
// for the values.
package me.taylorkelly.myhome.locale;

import java.util.ListResourceBundle;
import java.util.Map;
import java.util.ResourceBundle;

public final class LocaleManager {
    public static ResourceBundle locResBundle = new ListResourceBundle() {
        protected Object[][] getContents() {
            return new Object[][] {
                    {"home.create", "Your home is set here."},
                    {"home.move", "Your home was moved here."},
                    {"home.delete", "Your home was deleted."},
                    {"home.nohome", "You have no home yet. Set it with /home set."},
                    {"home.welcome", "Welcome to the home of {{Player}}."},
                    {"home.warmup", "You go home in {{Seconds}} seconds."},
                    {"home.public", "Your home is public now."},
                    {"home.private", "Your home is private now."},
                    {"home.invite.others", "You invited {{Player}} to your home."},
                    {"home.invite.you", "{{Player}} invited you to their home."},
                    {"home.uninvite.others", "{{Player}} is no longer invited to your home."},
                    {"home.uninvite.yours", "You cannot uninvite yourself."},
                    {"home.uninvite.notinvited", "{{Player}} was not invited."},
                    {"home.stillpublic", "Your home is still public."},
                    {"home.cleared", "The home of {{Player}} was deleted."},
                    {"home.othernohome", "{{Player}} has no home."},
                    {"error.nopermission", "You may not go to the home of {{Player}}."},
                    {"error.noright", "You do not have permission to do this."},
                    {"error.bedonly", "Only sleeping in a bed sets your home here."},
                    {"usage.invite", "Usage: /home invite <player>"},
            };
        }
    };

    private LocaleManager() {
    }

    public static String getString(String key) {
        return locResBundle.getString(key);
    }

    /** The text with each {{Name}} replaced by its value. */
    public static String getString(String key, Map<String, String> values) {
        String text = getString(key);
        for (Map.Entry<String, String> e : values.entrySet()) text = text.replace("{{" + e.getKey() + "}}", e.getValue());
        return text;
    }
}
