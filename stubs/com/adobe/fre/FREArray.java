/* Stand-in for the AIR runtime's FREArray: an ActionScript Array of values. */
package com.adobe.fre;

import java.util.List;

public class FREArray extends FREObject {
    FREArray(List<FREObject> elements) {
        super(elements);
    }

    public long getLength() {
        return ((List<?>) value).size();
    }

    public FREObject getObjectAt(long index) {
        return (FREObject) ((List<?>) value).get((int) index);
    }
}
