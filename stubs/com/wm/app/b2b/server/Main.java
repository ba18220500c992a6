// Stand-in for webMethods Integration Server: runs flows read from standard input, one line a flow.
// Each word is a step kind=name, kind one of invoke, mapinvoke, set, copy, delete, loop.
package com.wm.app.b2b.server;

import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapForEach;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Main {

    public static void main(String[] args) throws IOException {
        Thread.currentThread().setName("webMethods Integration Server");
        System.out.println("Integration Server stand-in ready: type flows, one a line");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String flow = line.trim();
            if (flow.isEmpty()) {
                continue;
            }
            FlowState state = new FlowState(flow);
            int steps = 0;
            for (String word : flow.split("\\s+")) {
                FlowElement element = step(word);
                if (element == null) {
                    System.out.println("Unknown step kind, skipped: " + word);
                    continue;
                }
                state.invokeNode(element);
                steps++;
            }
            state.pop();
            System.out.println("Flow done: " + steps + " steps");
        }
    }

    private static FlowElement step(String word) {
        int equals = word.indexOf('=');
        String kind = word.substring(0, Math.max(equals, 0));
        String name = word.substring(equals + 1);
        switch (kind) {
            case "invoke":
                return new FlowInvoke(name);
            case "mapinvoke":
                return new FlowMapInvoke(name);
            case "set":
                return new FlowMapSet(name);
            case "copy":
                return new FlowMapCopy(name);
            case "delete":
                return new FlowMapDelete(name);
            case "loop":
                return new FlowMapForEach(name);
            default:
                return null;
        }
    }
}
