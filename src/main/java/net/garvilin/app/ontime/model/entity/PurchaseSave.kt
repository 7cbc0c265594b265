package net.garvilin.app.ontime.model.entity

/**
 * 購入の保存形式 / Play Billingの購入とコイン追加の状態
 */
data class PurchaseSave(
    val item: String,
    val rate: Int,
    val orderId: String,
    val token: String,
    val time: Long,
    val receipt: String,
    val signature: String,
    var added: Boolean = false,
)
