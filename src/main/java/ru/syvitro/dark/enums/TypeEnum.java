/*
 * Declares three constant kinds, TYPE_LOCAL, TYPE_ONLINE and TYPE_PLAYLIST, with no other members.
 */
package ru.syvitro.dark.enums;

public enum TypeEnum {
    TYPE_LOCAL,
    TYPE_ONLINE,
    TYPE_PLAYLIST,
}
