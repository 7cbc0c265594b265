package net.garvilin.app.ontime.model.entity

/**
 * 汎用ダイアログの表示内容
 */
data class GeneralDialogData(val title: String, var body: String, val colRId: Int, val btnText: String)
