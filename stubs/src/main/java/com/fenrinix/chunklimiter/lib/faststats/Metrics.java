// Stand-in for the FastStats metrics library, which the real build shades into the plug-in: it sends nothing.
package com.fenrinix.chunklimiter.lib.faststats;

public class Metrics {
    public static class Factory {
        public static Metrics create() {
            return new Metrics();
        }
    }
}
