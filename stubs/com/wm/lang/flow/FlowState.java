// Stand-in for webMethods Integration Server: the state of one running flow.
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowState {

    private final String flow;
    final IData pipeline = new IData();

    public FlowState(String flow) {
        this.flow = flow;
    }

    public void invokeNode(FlowElement element) {
        element.run(this);
    }

    public void pop() {
    }

    @Override
    public String toString() {
        return flow;
    }
}
