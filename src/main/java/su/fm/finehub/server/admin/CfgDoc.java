package su.fm.finehub.server.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Построчное чтение/редактирование конфигурационного файла.
 *
 * Разбор идёт посимвольно: ищет разделы и свойства и запоминает номера их строк.
 * Файл правится на уровне строк, нетронутые строки остаются как в файле.
 */
final class CfgDoc {

  /** Знаки, кроме букв и цифр, допустимые в названии без кавычек. */
  static final String ALLOWED = "._-";

  private static final Pattern RANGE = Pattern.compile("\\[range: *(-?[0-9.Ee+\\-]+) *~ *(-?[0-9.Ee+\\-]+)");
  private static final Pattern DEFAULT = Pattern.compile("\\[(?:range: [^,\\]]*, *)?default: *([^\\]]*)\\]");

  /** Раздел. */
  static final class Cat {
    final String path;        // путь через точку заголовков
    final String name;        // название раздела
    final Cat parent;
    final int open;           // номер строки "имя {"
    int close = -1;           // номер строки "}"
    final String indent;      // отступ строки открытия

    Cat(String path, String name, Cat parent, int open, String indent) {
      this.path = path;
      this.name = name;
      this.parent = parent;
      this.open = open;
      this.indent = indent;
    }
  }

  /** Свойство. value -- текст после "=" ровно как в файле. */
  static final class Prop {
    final Cat cat;
    final String name;
    final char type;
    final boolean list;
    final int line;           // первая строка свойства
    int end;                  // строка с ">" (для многострочного)
    final int valueAt;        // позиция начала значения на своей строке
    final String value;
    final List<String> items; // строки многострочного списка
    String comment = "";      // комментарий над строкой, без символов "#"

    Prop(Cat cat, String name, char type, boolean list, int line, int valueAt, String value, List<String> items) {
      this.cat = cat;
      this.name = name;
      this.type = type;
      this.list = list;
      this.line = line;
      this.end = line;
      this.valueAt = valueAt;
      this.value = value;
      this.items = items;
    }

    String key() { return CfgDoc.key(cat.path, name); }

    /** Границы из {@code [range: M ~ N]} в комментарии или null. */
    double[] range() {
      Matcher m = RANGE.matcher(comment);
      if (!m.find()) return null;
      try {
        return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
      } catch (NumberFormatException e) { return null; }
    }

    /** {@code [default: X]} или {@code [range: M ~ N, default: X]} -- значение по умолчанию. */
    String defaultValue() {
      Matcher m = DEFAULT.matcher(comment);
      return m.find() ? m.group(1).trim() : null;
    }

    /** Тип и значение одной строкой. */
    String held() { return type + ":" + (list ? String.join("\n", items) : value); }
  }

  static String key(String cat, String name) { return cat + "\u0001" + name; }

  final List<String> lines;
  final String nl;
  final boolean bom;
  final boolean finalNewline;

  final Map<String, Cat> cats = new LinkedHashMap<>();   // путь -> раздел
  final Map<String, Prop> props = new LinkedHashMap<>(); // категория+название -> свойство
  final Map<String, String> catComments = new LinkedHashMap<>();

  private CfgDoc(String text, boolean bom) {
    this.bom = bom;
    this.nl = text.contains("\r\n") ? "\r\n" : "\n";
    this.finalNewline = text.endsWith("\n");
    String[] split = text.split("\r?\n", -1);
    List<String> l = new ArrayList<>();
    Collections.addAll(l, split);
    if (finalNewline && !l.isEmpty()) l.remove(l.size() - 1);
    this.lines = l;
  }

  static CfgDoc parse(String text, boolean bom) {
    CfgDoc d = new CfgDoc(text, bom);
    d.read();
    return d;
  }

  /** Текст файла, собранный из строк. */
  String text() { return String.join(nl, lines) + (finalNewline ? nl : ""); }

  private void read() {
    Cat cur = null;
    char type = 0;
    // многострочный список
    List<String> tmpList = null;
    String listName = null;
    int listLine = -1;

    for (int n = 0; n < lines.size(); n++) {
      String line = lines.get(n);
      if (line.matches("START: \"([^\\\"]+)\"") || line.matches("END: \"([^\\\"]+)\"")) {
        throw new IllegalArgumentException("файл из нескольких частей (START/END) - не поддерживается");
      }
      int nameStart = -1, nameEnd = -1;
      boolean skip = false;
      boolean quoted = false;
      boolean first = true;
      for (int i = 0; i < line.length() && !skip; i++) {
        char c = line.charAt(i);
        if (Character.isLetterOrDigit(c) || ALLOWED.indexOf(c) != -1 || quoted && c != '"') {
          if (nameStart == -1) nameStart = i;
          nameEnd = i;
          first = false;
          continue;
        }
        if (Character.isWhitespace(c)) continue;
        switch (c) {
          case '~': if (tmpList == null && line.startsWith("~CONFIG_VERSION")) skip = true; break;
          case '#': if (tmpList == null) skip = true; break;
          case ':':
          if (tmpList == null) {
            if (nameStart < 0) {
              throw new IllegalArgumentException("строка " + (n + 1) + ": тип без имени");
            }
            type = Character.toUpperCase(line.substring(nameStart, nameEnd + 1).charAt(0));
            // неизвестный тип считается строкой
            if ("SIBDCM".indexOf(type) < 0) type = 'S';
            nameStart = nameEnd = -1;
          }
          break;
          case '"':
            if (tmpList != null) break;
            if (quoted) quoted = false;
            if (!quoted && nameStart == -1) quoted = true;
            break;
          case '=':
          if (tmpList != null) break;
          if (nameStart < 0) {
            throw new IllegalArgumentException("строка " + (n + 1) + ": ключ без имени");
          }
          String name = line.substring(nameStart, nameEnd + 1);
          if (cur == null) {
            throw new IllegalArgumentException("строка " + (n + 1) + ": " + name + " вне раздела");
          }
          Prop p = new Prop(cur, name, type == 0 ? 'S' : type, false, n, i + 1,
                  line.substring(i + 1), null);
          put(p, n);
          i = line.length();
          break;
          case '<':
          if ((tmpList != null && i + 1 == line.length()) || (tmpList == null && i + 1 != line.length())) {
            throw new IllegalArgumentException("строка " + (n + 1) + ": список записан неверно");
          }
          if (i + 1 == line.length()) {
            if (nameStart < 0) {
              throw new IllegalArgumentException("строка " + (n + 1) + ": список без имени");
            }
            listName = line.substring(nameStart, nameEnd + 1);
            if (cur == null) {
              throw new IllegalArgumentException("строка " + (n + 1) + ": " + listName + " вне раздела");
            }
            tmpList = new ArrayList<>();
            listLine = n;
            skip = true;
          }
          break;
          case '>':
            if (tmpList == null) {
              throw new IllegalArgumentException("строка " + (n + 1) + ": > без списка");
            }
            if (!first) break;
            p = new Prop(cur, listName, type == 0 ? 'S' : type, true, listLine, -1, null, tmpList);
            p.end = n;
            put(p, listLine);
            listName = null;
            tmpList = null;
            type = 0;
            break;
          case '{':
            if (tmpList != null) break;
            if (nameStart < 0) {
              throw new IllegalArgumentException("строка " + (n + 1) + ": раздел без имени");
            }
            name = line.substring(nameStart, nameEnd + 1);
            String path = cur == null ? name : cur.path + "." + name;
            if (cats.containsKey(path)) {
              throw new IllegalArgumentException("строка " + (n + 1) + ": раздел " + path + " второй раз");
            }
            int ind = 0;
            while (ind < line.length() && (line.charAt(ind) == ' ' || line.charAt(ind) == '\t')) ind++;
            cur = new Cat(path, name, cur, n, line.substring(0, ind));
            cats.put(path, cur);
            break;
          case '}':
            if (tmpList != null) break;
            if (cur == null) {
              throw new IllegalArgumentException("строка " + (n + 1) + ": лишняя }");
            }
            cur.close = n;
            cur = cur.parent;
            break;
          default:
            if (tmpList != null) break;
            throw new IllegalArgumentException("строка " + (n + 1) + ": непонятный знак '" + c + "'");
        }
        first = false;
      }
      if (quoted) {
        throw new IllegalArgumentException("строка " + (n + 1) + ": кавычка не закрыта");
      }
      if (tmpList != null && !skip) tmpList.add(line.trim());
    }

    if (tmpList != null) {
      throw new IllegalArgumentException("список " + listName + " не закрыт");
    }
    if (cur != null) {
      throw new IllegalArgumentException("раздел " + cur.path + " не закрыт");
    }

    for (Cat c : cats.values()) catComments.put(c.path, commentAbove(c.open, true));
  }

  private void put(Prop p, int line) {
    if (props.containsKey(p.key())) {
      throw new IllegalArgumentException("строка " + (line + 1) + ": ключ "
              + p.cat.path + "." + p.name + " второй раз");
    }
    p.comment = commentAbove(line, false);
    props.put(p.key(), p);
  }

  /**
   * Комментарий над строкой, без символов "#". Пустые строки пропускаются только
   * над разделом и только до начала комментария.
   */
  private String commentAbove(int line, boolean category) {
    List<String> out = new ArrayList<>();
    for (int i = line - 1; i >= 0; i--) {
      String t = lines.get(i).trim();
      if (t.startsWith("#")) {
        String body = t.replaceFirst("^#+ ?", "");
        // строки из одних "#", "-" и "=" -- разделители, не описание
        if (body.matches("[#\\-=]*")) continue;
        out.add(0, body);
      } else if (!category || !t.isEmpty() || !out.isEmpty()) {
        break;
      }
    }
    // первая строка, повторяющая имя раздела, в комментарий не идёт
    if (category && !out.isEmpty()) {
      String name = lines.get(line).trim();
      int b = name.indexOf('{');
      if (b > 0 && out.get(0).trim().equals(name.substring(0, b).trim().replace("\"", ""))) {
        out.remove(0);
      }
    }
    return String.join("\n", out);
  }

  // --- редактирование: возвращает новый текст, lines не меняются ---

  /** Заменяет значение на строке свойства, имя и тип не трогает. */
  String set(Prop p, String value) {
    List<String> l = new ArrayList<>(lines);
    String line = l.get(p.line);
    l.set(p.line, line.substring(0, p.valueAt) + value);
    return join(l);
  }

  /** Заменяет тело многострочного списка, отступ берётся с первой непустой строки тела. */
  String setList(Prop p, List<String> items) {
    List<String> l = new ArrayList<>(lines);
    String ind = null;
    for (int i = p.line + 1; i < p.end; i++) {
      String t = l.get(i);
      if (t.trim().isEmpty()) continue;
      int k = 0;
      while (k < t.length() && (t.charAt(k) == ' ' || t.charAt(k) == '\t')) k++;
      ind = t.substring(0, k);
      break;
    }
    if (ind == null) {
      String t = l.get(p.line);
      int k = 0;
      while (k < t.length() && (t.charAt(k) == ' ' || t.charAt(k) == '\t')) k++;
      ind = t.substring(0, k) + "    ";
    }
    for (int i = p.end - 1; i > p.line; i--) l.remove(i);
    int at = p.line + 1;
    for (String item : items) l.add(at++, ind + item);
    return join(l);
  }

  /**
   * Добавляет свойство в конец раздела, перед его закрывающей скобкой. Значение
   * однострочное.
   */
  String add(Cat cat, char type, String name, String value) {
    List<String> l = new ArrayList<>(lines);
    l.add(cat.close, propIndent(cat) + type + ":" + quoteName(name) + "=" + value);
    return join(l);
  }

  /**
   * Отступ свойств раздела как в соседних строках; без свойств -- отступ подраздела,
   * а для пустого -- отступ раздела плюс четыре.
   */
  private String propIndent(Cat cat) {
    for (Prop p : props.values()) {
      if (p.cat == cat) {
        String line = lines.get(p.line);
        int i = 0;
        while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) i++;
        return line.substring(0, i);
      }
    }
    for (Cat c : cats.values()) if (c.parent == cat) return c.indent;
    return cat.indent + "    ";
  }

  /** Название берётся в кавычки, только если в нём есть знаки кроме букв, цифр и ALLOWED. */
  static String quoteName(String name) {
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && ALLOWED.indexOf(c) < 0) return "\"" + name + "\"";
    }
    return name;
  }

  /**
   * Добавляет раздел -- в конец файла или последним подразделом родителя -- со строками
   * свойств с отступом на четыре больше.
   */
  String addCategory(Cat parent, String name, List<String[]> properties) {
    List<String> l = new ArrayList<>(lines);
    String ind = parent == null ? "" : propIndent(parent);
    List<String> block = new ArrayList<>();
    block.add(ind + quoteName(name) + " {");
    for (String[] p : properties) {
      block.add(ind + "    " + p[0] + ":" + quoteName(p[1]) + "=" + p[2]);
    }
    block.add(ind + "}");
    if (parent == null) {
      // отделяем от предыдущего текста пустой строкой
      if (!l.isEmpty() && !l.get(l.size() - 1).trim().isEmpty()) l.add("");
      l.addAll(block);
      l.add("");
    } else {
      int at = parent.close;
      if (at > 0 && !l.get(at - 1).trim().isEmpty()) block.add(0, "");
      block.add("");
      l.addAll(at, block);
    }
    return join(l);
  }

  private String join(List<String> l) {
    return String.join(nl, l) + (finalNewline ? nl : "");
  }

  /** Текущие типы и значения, ключ -- {@code key(раздел, название)}. */
  Map<String, String> held() {
    Map<String, String> m = new LinkedHashMap<>();
    for (Prop p : props.values()) m.put(p.key(), p.held());
    return m;
  }

  Cat cat(String path) { return cats.get(path); }

  Prop prop(String cat, String name) { return props.get(key(cat, name)); }
}
