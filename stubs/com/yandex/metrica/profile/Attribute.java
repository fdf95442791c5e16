/* Stand-in for AppMetrica's profile attributes: a custom key, and an update that sets or resets its value. */
package com.yandex.metrica.profile;

/**
 * Here any attribute takes string, number or boolean; in AppMetrica each type has only its own
 * withValue.
 */
public class Attribute {
    private final String key;
    private final Object value;

    private Attribute(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public static Attribute customString(String key) {
        return new Attribute(key, null);
    }

    public static Attribute customNumber(String key) {
        return new Attribute(key, null);
    }

    public static Attribute customBoolean(String key) {
        return new Attribute(key, null);
    }

    public Attribute withValue(String value) {
        return new Attribute(key, value);
    }

    public Attribute withValue(double value) {
        return new Attribute(key, value);
    }

    public Attribute withValue(boolean value) {
        return new Attribute(key, value);
    }

    public Attribute withValueReset() {
        return new Attribute(key, null);
    }

    @Override
    public String toString() {
        return value == null ? key + " reset" : key + "=" + value;
    }
}
