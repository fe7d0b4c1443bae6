package ru.syvitro.dark.helper;

/**
 * Player states that MusicService broadcasts under "service_command" with the "action_audio" action.
 */
public enum Event {
    MP_PLAY,
    MP_PAUSE,
    MP_RESUME,
    MP_STOP,
    MP_PREPARING,
    MP_PREPARED,
    MP_TICK,
    MP_BUFFER,
}
