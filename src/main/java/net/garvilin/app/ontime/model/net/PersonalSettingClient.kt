/*
 * Builds parameters for the personal-setting, block and report requests, each carrying the current
 * user and the target user. It reads the target's block state from the default reply.
 */
package net.garvilin.app.ontime.model.net

import net.garvilin.app.ontime.AppCommon
import org.json.JSONObject

class PersonalSettingClient(application: AppCommon) : ApiClientBase(application){

    val pathDefault = "/personalSetting"
    val pathAddBlock = "/block/add"
    val pathReleaseBlock = "/block/release"
    val pathSnitch = "/personalSetting/snitch"

    private val pmSnitch = "snitch_body"
    private val jkIsBlock = "is_block"

    fun getDefaultParams(target : Long): List<Pair<String, Any>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmTargetId to target
    )
    /**
     * Adding and releasing a block send the same parameters; only the chosen path differs.
     */
    fun getBlockParams(target : Long): List<Pair<String, Any>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmTargetId to target
    )
    fun getSnitchParams(target: Long, snitch: String): List<Pair<String, Any>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmTargetId to target,
        pmSnitch to snitch
    )

    /**
     * A reply without is_block is read as not blocked, so it returns false instead of throwing.
     */
    fun parsePersonalSetting(json: JSONObject): Boolean = if (json.has(jkIsBlock)) json.getBoolean(jkIsBlock) else false
}
