// Stand-in for webMethods Integration Server: a flow step, named by the step's name.
package com.wm.lang.flow;

public abstract class FlowElement {

    private final String name;

    protected FlowElement(String name) {
        this.name = name;
    }

    /** Runs this step through its own hooked method. */
    protected abstract void run(FlowState state);

    @Override
    public String toString() {
        return name;
    }
}
