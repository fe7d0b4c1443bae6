/*
 * Result of a lyrics lookup: the text on success, otherwise onError.
 */
package ru.syvitro.dark.listener;

public interface LyricsListener {
    void onSuccess(String lyrics);

    void onError();
}
