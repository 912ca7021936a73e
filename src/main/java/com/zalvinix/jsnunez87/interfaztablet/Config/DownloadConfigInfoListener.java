package com.zalvinix.jsnunez87.interfaztablet.Config;

/**
 * Callback for the end of a configuration download, with the outcome in fueExitosa.
 */
public interface DownloadConfigInfoListener {
    void descargaDeInformacionCompletada(boolean fueExitosa);
}
