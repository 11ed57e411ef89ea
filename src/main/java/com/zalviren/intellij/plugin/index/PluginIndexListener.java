package com.zalviren.intellij.plugin.index;

/**
 * Listens to the index the library builds for the IDE plug-in. The plug-in implements it and hands
 * it in through {@code ExecutorFactory.addListener}.
 */
public interface PluginIndexListener {
}
