// Stand-in for webMethods Integration Server: the pipeline type that flow steps pass on.
package com.wm.data;

public class IData {
}
