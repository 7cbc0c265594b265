/*
 * Gives each fragment a context accessor and a shared way to open a profile. openProfile posts to
 * the given path with the given params, and only when the response passes the activity's
 * isResponseNormal check does it store the target and launch BrowseProfileActivity for a result.
 * The result callback passes that stored target to onBlocked, which subclasses override to drop
 * the user. The host activity must be an ActivityBase.
 */
package net.garvilin.app.ontime.ui.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.ui.activity.BrowseProfileActivity

/**
 * 各フラグメントの基底クラス
 */
open class FragmentBase : Fragment() {
    /**
     * requireContext throws while the fragment is detached, so read this only while attached.
     */
    val myContext: Context get() = requireContext()

    private val consumeError = "プロフィールを開けません"
    /**
     * One id only: it is set just before each launch, so a result is always reported for the most
     * recently opened profile.
     */
    private var profileTarget = 0L

    // BrowseProfileActivity hands back is_block when the user blocked the target there
    private val profileResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK && res.data?.getBooleanExtra(getString(R.string.intent_is_block), false) == true) onBlocked(profileTarget)
    }

    /**
     * Consumes a browse through the given path, then opens the target's profile.
     */
    fun openProfile(path: String, params: List<Pair<String, Any>>, target: Long) {
        // The cast throws ClassCastException when the host activity is not an ActivityBase.
        val screen = requireActivity() as ActivityBase
        if (screen.isOffline()) { screen.showOffline(); return }
        path.httpPost(params).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> if (screen.isResponseNormal(result.value.obj(), consumeError)) {
                    // This must be stored before launch, because the result callback reads it to
                    // know which user was blocked.
                    profileTarget = target
                    profileResult.launch(Intent(myContext, BrowseProfileActivity::class.java).putExtra(getString(R.string.intent_target_id), target))
                }
                is Result.Failure -> screen.showServerError(consumeError)
            }
        }
    }

    /**
     * The target blocked on the profile that openProfile opened.
     */
    open fun onBlocked(target: Long) {}
}
