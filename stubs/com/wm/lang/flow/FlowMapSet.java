// Stand-in for webMethods Integration Server: a flow step whose hooked method does no work of its own.
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapSet extends FlowElement {

    public FlowMapSet(String name) {
        super(name);
    }

    public void set(IData pipeline, IData value, FlowState state) {
    }

    @Override
    protected void run(FlowState state) {
        set(state.pipeline, new IData(), state);
    }
}
