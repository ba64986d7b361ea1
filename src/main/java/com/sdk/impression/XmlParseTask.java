/*
 * Runnable that holds a parser, an XML-or-URL string and a callback, and calls
 * VastParser.parseOrLoad with them when run, so the chain can be handed to an executor.
 */
package com.sdk.impression;

final class XmlParseTask implements Runnable {
    final VastParser.ParseCallback callback;
    final VastParser vastParser;
    final String xml;

    XmlParseTask(VastParser vastParser, String str, VastParser.ParseCallback parseCallback) {
        this.vastParser = vastParser;
        this.xml = str;
        this.callback = parseCallback;
    }

    public final void run() {
        VastParser.parseOrLoad(this.vastParser, this.xml, this.callback);
    }
}
