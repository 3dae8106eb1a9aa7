// Stand-in for Forge 1.7.10's Property: one typed value or list of a Configuration, with its comment and default.
package net.minecraftforge.common.config;

import java.util.Arrays;
import java.util.Objects;

public class Property {

    /** The type letter written before the name in the file (S:name=...). */
    public enum Type {
        STRING('S'), INTEGER('I'), BOOLEAN('B'), DOUBLE('D'), COLOR('C'), MOD_ID('M');

        private final char id;

        Type(char id) {
            this.id = id;
        }

        public char getID() {
            return id;
        }

        /** The type of a letter; an unknown letter is a string. */
        static Type of(char c) {
            for (Type t : values()) if (t.id == Character.toUpperCase(c)) return t;
            return STRING;
        }
    }

    private final String name;
    private final Type type;
    private boolean list;
    private String value;
    private String[] values;
    private String defaultValue;
    String[] validValues;
    String langKey;
    private boolean changed;
    public String comment;

    Property(String name, String value, Type type) {
        this.name = name;
        this.type = type;
        this.list = false;
        this.value = value;
        this.defaultValue = value;
    }

    Property(String name, String[] values, Type type) {
        this.name = name;
        this.type = type;
        this.list = true;
        this.values = values.clone();
        this.value = "";
    }

    public String getName() { return name; }

    public Type getType() { return type; }

    public boolean isList() { return list; }

    public String getString() { return value; }

    /** The list; a single value reads as a list of one. */
    public String[] getStringList() { return list ? values : new String[]{value}; }

    public boolean isIntValue() {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    boolean isDoubleValue() {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    boolean isBooleanValue() {
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }

    /** The value as an int, or the default's when the value is not one. */
    public int getInt() {
        try {
            return getInt(Integer.parseInt(defaultValue));
        } catch (NumberFormatException e) {
            return getInt(0);
        }
    }

    public int getInt(int def) {
        return isIntValue() ? Integer.parseInt(value) : def;
    }

    public boolean getBoolean(boolean def) {
        return isBooleanValue() ? Boolean.parseBoolean(value) : def;
    }

    /** The value as a double, or the default's when the value is not one. */
    public double getDouble() {
        try {
            return getDouble(Double.parseDouble(defaultValue));
        } catch (NumberFormatException | NullPointerException e) {
            return getDouble(0.0);
        }
    }

    public double getDouble(double def) {
        return isDoubleValue() ? Double.parseDouble(value) : def;
    }

    /** Sets the value (a list entry becomes a single value); a different value is a change. */
    public void set(String v) {
        // In this stub only a different value counts as a change, and setting a single value turns
        // a list into a single entry (and the array setter does the reverse); Forge's Property
        // marks itself changed on every set and keeps the list or single kind it was made with.
        if (list || !Objects.equals(v, value)) changed = true;
        list = false;
        value = v;
    }

    /** Sets the items (a single value becomes a list); different items are a change. */
    public void set(String[] v) {
        if (!list || !Arrays.equals(v, values)) changed = true;
        list = true;
        values = v.clone();
    }

    public void set(int v) { set(Integer.toString(v)); }

    public void set(boolean v) { set(Boolean.toString(v)); }

    public void set(double v) { set(Double.toString(v)); }

    public Property setLanguageKey(String key) {
        langKey = key;
        return this;
    }

    void setDefault(String v) { defaultValue = v; }

    boolean hasChanged() { return changed; }

    void resetChangedState() { changed = false; }
}
