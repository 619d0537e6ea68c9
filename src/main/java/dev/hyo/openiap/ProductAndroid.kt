package dev.hyo.openiap

/**
 * An Android product a pending purchase update names. Nothing here reads its fields, so it holds
 * none yet.
 */
class ProductAndroid
