/* Stand-in for the AIR runtime's FREObject: an ActionScript value (String, int, Number or Boolean). */
package com.adobe.fre;

public class FREObject {
    final Object value;

    FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    public String getAsString() throws FRETypeMismatchException {
        return as(String.class);
    }

    public int getAsInt() throws FRETypeMismatchException {
        return as(Number.class).intValue();
    }

    public double getAsDouble() throws FRETypeMismatchException {
        return as(Number.class).doubleValue();
    }

    public boolean getAsBool() throws FRETypeMismatchException {
        return as(Boolean.class);
    }

    /**
     * Every name is rejected with FRENoSuchNameException here, whereas AIR's FREObject.setProperty
     * sets the named ActionScript property.
     */
    public void setProperty(String name, FREObject value) throws FRETypeMismatchException, FRENoSuchNameException {
        throw new FRENoSuchNameException(name);
    }

    private <T> T as(Class<T> type) throws FRETypeMismatchException {
        if (!type.isInstance(value)) {
            throw new FRETypeMismatchException("not a " + type.getSimpleName() + ": " + value);
        }
        return type.cast(value);
    }
}
