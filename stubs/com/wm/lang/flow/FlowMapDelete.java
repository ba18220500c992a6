// Stand-in for webMethods Integration Server: a flow step whose hooked method does no work of its own.
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapDelete extends FlowElement {

    public FlowMapDelete(String name) {
        super(name);
    }

    public void markDelete(IData pipeline) {
    }

    @Override
    protected void run(FlowState state) {
        markDelete(state.pipeline);
    }
}
