// Stand-in for webMethods Integration Server: a flow step whose hooked method does no work of its own.
package com.wm.lang.flow;

public class FlowInvoke extends FlowElement {

    public FlowInvoke(String name) {
        super(name);
    }

    public void invoke(FlowState state) {
    }

    @Override
    protected void run(FlowState state) {
        invoke(state);
    }
}
