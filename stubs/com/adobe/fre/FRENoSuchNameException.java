/* Stand-in for the AIR runtime's exception for a property that an object does not have. */
package com.adobe.fre;

public class FRENoSuchNameException extends Exception {
    public FRENoSuchNameException(String message) {
        super(message);
    }
}
