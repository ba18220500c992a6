// Stand-in for webMethods Integration Server: a flow step whose hooked method does no work of its own.
package com.wm.lang.flow;

public class FlowMapForEach extends FlowElement {

    public FlowMapForEach(String name) {
        super(name);
    }

    public void loop(FlowState state) {
    }

    @Override
    protected void run(FlowState state) {
        loop(state);
    }
}
