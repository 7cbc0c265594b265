package net.garvilin.app.ontime.model.entity

/**
 * 画像ダイアログの表示内容
 */
data class ImageDialogData(val imgRId: Int, val body: String, val colRId: Int, val btnText: String)
