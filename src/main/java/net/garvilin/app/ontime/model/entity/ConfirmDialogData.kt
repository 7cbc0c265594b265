package net.garvilin.app.ontime.model.entity

/**
 * 確認ダイアログの表示内容
 */
data class ConfirmDialogData(val title: String, val body: String, val colRId: Int, val okText: String, val cancelText: String)
