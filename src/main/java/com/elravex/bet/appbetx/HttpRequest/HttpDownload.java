package com.elravex.bet.appbetx.HttpRequest;

/**
 * Callbacks of a file download: before it starts, on progress, and when it ends.
 */
public abstract class HttpDownload {
    public abstract void antes();

    public abstract void update(int total);

    public abstract void depois(boolean sucess);
}
