/*
 * Immutable pair of installment commitment payment counts with an empty companion.
 */
package dev.hyo.openiap

/**
 * Android installment plan details.
 */
data class InstallmentPlanDetailsAndroid(
    val commitmentPaymentsCount: Int,
    val subsequentCommitmentPaymentsCount: Int
) {
    companion object
}
