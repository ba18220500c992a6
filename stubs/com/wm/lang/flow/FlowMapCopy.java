// Stand-in for webMethods Integration Server: a flow step whose hooked method does no work of its own.
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapCopy extends FlowElement {

    public FlowMapCopy(String name) {
        super(name);
    }

    public void copy(IData from, IData to, IData pipeline) {
    }

    @Override
    protected void run(FlowState state) {
        copy(state.pipeline, state.pipeline, state.pipeline);
    }
}
