// Stand-in for webMethods Integration Server: a flow step whose hooked method does no work of its own.
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapInvoke extends FlowElement {

    public FlowMapInvoke(String name) {
        super(name);
    }

    public void invokeService(IData pipeline, FlowState state) {
    }

    @Override
    protected void run(FlowState state) {
        invokeService(state.pipeline, state);
    }
}
