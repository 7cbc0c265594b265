package net.garvilin.app.ontime.model.entity

/**
 * お知らせ
 */
data class Information(val time: String, val title: String, val body: String)
