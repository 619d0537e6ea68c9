package dev.hyo.openiap

/**
 * Android pending transaction update details.
 */
data class PendingPurchaseUpdateAndroid(
    val products: List<ProductAndroid?>,
    val purchaseToken: String
) {
    /**
     * Empty companion so companion extension functions can be declared on this type.
     */
    companion object
}
