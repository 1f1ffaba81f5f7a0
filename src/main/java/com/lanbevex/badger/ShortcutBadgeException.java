package com.lanbevex.badger;

/**
 * Thrown when no launcher receives the badge count broadcast.
 */
public class ShortcutBadgeException extends Exception {

    public ShortcutBadgeException(String message) {
        super(message);
    }
}
