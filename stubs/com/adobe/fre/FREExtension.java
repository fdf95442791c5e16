/* Stand-in for the AIR runtime's FREExtension: the initializer that the runtime loads. */
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
