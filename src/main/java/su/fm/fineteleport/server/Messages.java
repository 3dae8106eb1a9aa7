package su.fm.fineteleport.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The other plugin's message texts, taken from its resource bundle and turned into patterns;
 *  a matching line is replaced by our template. A line that matches nothing goes through as it is. */
final class Messages {
  static final class Line {
    final String text, key;
    Line(String text, String key) { this.text = text; this.key = key; }
    @Override public String toString() { return (key == null ? "?" : key) + ": " + text; }
  }

  private static final class Pat {
    final String key;
    final Pattern pattern;
    /**
     * Example: "{{Player}} has  set home" gives weight 13 ("has" 3 + "set" 3 + "home" 4... counted
     * per part without whitespace).
     */
    final int literal; // weight of the fixed parts, so that the most specific is tried first
    final String template; // our text for it, null to keep the line itself
    Pat(String key, Pattern pattern, int literal, String template) {
      this.key = key; this.pattern = pattern; this.literal = literal; this.template = template;
    }
  }

  /**
   * Section-sign colour and format codes, any case, are removed before both building and matching.
   */
  private static final Pattern COLOR = Pattern.compile("(?i)\u00a7[0-9a-fk-or]");
  private final List<Pat> pats = new ArrayList<Pat>();

  /** A text from the plugin's own bundle; messageFormat says whether it is a MessageFormat pattern
   *  (doubled apostrophes, {0}) or one of our own with {{Player}}-like groups. */
  void add(String key, String raw, boolean messageFormat, String template) {
    // A missing, empty or key-echoing text yields no pattern.
    if (raw == null || raw.isEmpty() || raw.equals(key)) return; // no text of its own
    String plain = strip(raw).trim();
    StringBuilder re = new StringBuilder("^");
    int[] literal = new int[] { 0 };
    if (messageFormat) fromMessageFormat(plain, re, literal);
    else fromBraces(plain, re, literal);
    re.append("$");
    // Example: "{0} left" has weight 4 and is kept; "{0}: {1}" has weight 1 and is dropped.
    if (literal[0] < 4) return; // a template that is all groups matches anything
    // DOTALL lets a group span the newlines of a message that carries several lines.
    try { pats.add(new Pat(key, Pattern.compile(re.toString(), Pattern.DOTALL), literal[0], template)); }
    catch (RuntimeException e) { /* one oddly written key may not bring it down */ }
  }

  /**
   * Most fixed text first. Collections.sort is stable, so ties keep bundle order. The first
   * pattern that matches wins in match().
   */
  void done() { java.util.Collections.sort(pats, new Comparator<Pat>() {
    public int compare(Pat a, Pat b) { return b.literal - a.literal; }
  }); }

  int size() { return pats.size(); }

  static String strip(String s) { return s == null ? "" : COLOR.matcher(s).replaceAll(""); }

  /** Several templates can match the same message - only the first one is said.
   *  A line equal to drop is left out. */
  List<Line> translate(List<String> messages, String drop) {
    List<Line> out = new ArrayList<Line>();
    for (String m : messages) {
      String plain = strip(m).trim();
      // drop is compared after colour stripping and trimming, like the message.
      if (plain.isEmpty() || (drop != null && plain.equals(drop.trim()))) continue;
      if (match(plain, out)) continue;
      for (String line : plain.split("\n")) { // one message may carry several lines
        line = line.trim();
        if (line.isEmpty() || (drop != null && line.equals(drop.trim())) || match(line, out)) continue;
        out.add(new Line(line, null));
      }
    }
    return out;
  }

  private boolean match(String text, List<Line> out) {
    for (Pat p : pats) {
      Matcher m = p.pattern.matcher(text);
      if (!m.matches()) continue;
      String t = p.template;
      if (t == null) { // no template: the line stays as it is
        out.add(new Line(text, p.key));
        return true;
      }
      if (!t.isEmpty()) {
        // Group g fills {g-1}: the template "{0} was invited" with group 1 "Bob" gives "Bob was
        // invited".
        for (int g = 1; g <= m.groupCount(); g++) t = t.replace("{" + (g - 1) + "}", m.group(g).trim());
        out.add(new Line(t, p.key));
      } else {
        out.add(new Line("", p.key));
      }
      return true; // an empty template is an answer that says nothing
    }
    return false;
  }

  // MessageFormat: '' is an apostrophe, quoted text is literal, each {...} becomes a group
  private static void fromMessageFormat(String f, StringBuilder re, int[] literal) {
    StringBuilder lit = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < f.length(); i++) {
      char c = f.charAt(i);
      if (c == '\'') {
        // A doubled apostrophe is one literal apostrophe. A single one toggles quoting, and inside
        // quotes braces are literal.
        if (i + 1 < f.length() && f.charAt(i + 1) == '\'') { lit.append('\''); i++; }
        else quoted = !quoted;
      } else if (!quoted && c == '{') {
        // Skips to the matching close brace, counting nested ones. An unclosed brace uses up the
        // rest of the text.
        int depth = 1, j = i + 1;
        while (j < f.length() && depth > 0) {
          char d = f.charAt(j);
          if (d == '{') depth++; else if (d == '}') depth--;
          j++;
        }
        flush(lit, re, literal);
        // Lazy groups, so the fixed text after a group decides where it ends.
        re.append("(.*?)");
        i = j - 1;
      } else lit.append(c);
    }
    flush(lit, re, literal);
  }

  private static void fromBraces(String f, StringBuilder re, int[] literal) {
    Matcher m = Pattern.compile("\\{\\{[A-Za-z0-9._]+\\}\\}").matcher(f);
    StringBuilder lit = new StringBuilder();
    int at = 0;
    while (m.find()) {
      lit.append(f, at, m.start());
      flush(lit, re, literal);
      re.append("(.*?)");
      at = m.end();
    }
    lit.append(f.substring(at));
    flush(lit, re, literal);
  }

  private static void flush(StringBuilder lit, StringBuilder re, int[] literal) {
    if (lit.length() > 0) {
      // With limit -1, a leading or trailing space still yields a \s+. Example: " set  home"
      // becomes \s+, set, \s+, home, each quoted, with weight 7.
      String[] parts = lit.toString().split("\\s+", -1); // any run of whitespace matches any other
      for (int i = 0; i < parts.length; i++) {
        if (i > 0) re.append("\\s+");
        if (!parts[i].isEmpty()) { re.append(Pattern.quote(parts[i])); literal[0] += parts[i].length(); }
      }
      lit.setLength(0);
    }
  }

  /**
   * The patterns are sorted once, after all keys are added, so match() sees the final order.
   */
  static Messages of(Map<String, String> raw, Map<String, String> templates, boolean messageFormat) {
    Messages m = new Messages();
    for (Map.Entry<String, String> e : raw.entrySet()) m.add(e.getKey(), e.getValue(), messageFormat, templates.get(e.getKey()));
    m.done();
    return m;
  }
}
