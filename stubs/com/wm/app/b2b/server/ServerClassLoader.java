// Stand-in for webMethods Integration Server: hands out the class loader of the server's classes,
// the flow classes among them, without loading any of them.
package com.wm.app.b2b.server;

public class ServerClassLoader {

    public static ClassLoader getCurrent() {
        return ServerClassLoader.class.getClassLoader();
    }
}
