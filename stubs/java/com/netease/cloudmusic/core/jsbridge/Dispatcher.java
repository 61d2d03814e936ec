// Stands in for the outside JS bridge library: sends named events to the page.
package com.netease.cloudmusic.core.jsbridge;

public interface Dispatcher {
    void dispatchEvent(String name, String data);
}
