// Stand-in for webMethods Integration Server: hands out the class loader of the server's flow classes.
package com.wm.app.b2b.server;

import com.wm.lang.flow.FlowState;

public class ServerClassLoader {

    public static ClassLoader getCurrent() {
        return FlowState.class.getClassLoader();
    }
}
