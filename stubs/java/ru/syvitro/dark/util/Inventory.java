package ru.syvitro.dark.util;

/**
 * Part of the in-app billing stand-in (billing is not rebuilt here): the purchases a user owns,
 * which here are none.
 */
public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}
