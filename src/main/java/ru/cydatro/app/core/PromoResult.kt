/*
 * Result of a promo code: days granted and whether access was already active.
 */
package ru.cydatro.app.core

data class PromoResult(
    val daysAdded: Int,
    val alreadyActive: Boolean
)
