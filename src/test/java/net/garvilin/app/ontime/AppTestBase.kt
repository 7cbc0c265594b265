package net.garvilin.app.ontime

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import net.garvilin.app.ontime.model.net.InitialClient
import org.json.JSONObject
import net.garvilin.app.ontime.standin.StandInServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Each test gets a fresh stand-in server, and the app's base path (the setting) points at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: StandInServer
    val app: AppCommon get() = RuntimeEnvironment.getApplication() as AppCommon

    /** Fuel's requests of this test, counted from their submission until their answer is posted. */
    private val requests = java.util.concurrent.atomic.AtomicInteger()

    @Before
    fun startServer() {
        server = StandInServer().start()
        FuelManager.instance.basePath = server.url
        FuelManager.instance.executorService = object : java.util.concurrent.ThreadPoolExecutor(0, Int.MAX_VALUE, 60L,
            java.util.concurrent.TimeUnit.SECONDS, java.util.concurrent.SynchronousQueue(), { Thread(it).apply { isDaemon = true } }) {
            override fun execute(command: Runnable) { requests.incrementAndGet(); super.execute(command) }
            override fun afterExecute(r: Runnable?, t: Throwable?) { requests.decrementAndGet() }
        }
    }

    @After
    fun stopServer() {
        // answers still on their way belong to this test: let them arrive before the next one
        waitFor("requests in flight") { requests.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
        server.stop()
    }

    /** Runs the main looper until the condition holds (Fuel answers on it). */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** Posts through Fuel as the clients do and waits for the JSON answer. */
    fun post(path: String, params: List<Pair<String, Any>>): JSONObject {
        var answer: JSONObject? = null
        path.httpPost(params).responseJson { _, _, result -> answer = result.get().obj() }
        waitFor(path) { answer != null }
        return answer!!
    }

    /** Logs in with the serial as the splash does; a registered user is filled in on the server first. */
    fun login(serial: String = "serial-test", register: Boolean = true): StandInServer.User {
        val client = InitialClient(app)
        post(client.pathInitial, client.getInitialParams(serial))
        val user = server.userBySerial(serial)
        if (register) synchronized(server) {
            user.registered = true; user.nickname = "たろう"; user.sex = 1; user.birthday = "1990-01-01"
            user.pref = 13; user.city = 1301; user.comment = "テスト"; user.photo = server.seededUser("さくら").photo
        }
        client.parseMySelf(post(client.pathInitial, client.getInitialParams(serial)))
        return user
    }

    inline fun <reified T : Activity> startActivity(intentSetup: (android.content.Intent) -> Unit = {}): T {
        val intent = android.content.Intent(app, T::class.java).also(intentSetup)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** The next screen that the given one starts (the permission prompt is passed over). */
    fun nextScreen(from: Activity): android.content.Intent {
        var intent: android.content.Intent? = null
        waitFor("a screen started from ${from.javaClass.simpleName}") {
            intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component != null }
            intent != null
        }
        return intent!!
    }

    /** That screen, built and resumed. */
    fun nextActivity(from: Activity): Activity {
        val intent = nextScreen(from)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Picks a spinner entry as a user would; the screen's listener runs on the next layout. */
    fun select(activity: Activity, id: Int, position: Int) {
        activity.findViewById<android.widget.Spinner>(id).setSelection(position)
        waitFor { true }
    }

    /** Waits until the screen's loading dialogs are gone. */
    fun loaded(activity: androidx.fragment.app.FragmentActivity) =
        waitFor("${activity.javaClass.simpleName} loaded") { activity.supportFragmentManager.fragments.none { it is net.garvilin.app.ontime.ui.fragment.LoadingDialog } }

    /** Taps the button of the dialog shown under the tag, once it is there. */
    fun answerDialog(activity: androidx.fragment.app.FragmentActivity, tag: Int, button: Int) {
        waitFor("dialog") { activity.supportFragmentManager.findFragmentByTag(activity.getString(tag))?.view != null }
        (activity.supportFragmentManager.findFragmentByTag(activity.getString(tag)) as androidx.fragment.app.DialogFragment).requireView().findViewById<View>(button).performClick()
        waitFor { true }
    }

    /** The message of the dialog shown under the tag, once it is there. */
    fun dialogMessage(activity: Activity, tag: Int, messageId: Int): String {
        val fragments = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager
        var text: String? = null
        waitFor("dialog") {
            text = (fragments.findFragmentByTag(activity.getString(tag)) as? androidx.fragment.app.DialogFragment)
                ?.takeIf { it.isAdded && !it.isRemoving }?.view?.findViewById<TextView>(messageId)?.text?.toString()
            text != null
        }
        return text!!
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun texts(view: View): String = buildString {
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) append(v.text).append('\n')
            if (v is WebView) shadowOf(v).lastLoadDataWithBaseURL?.let { append(it.data.replace(Regex("<[^>]*>"), " ").replace(Regex(" +"), " ").trim()).append('\n') }
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
    }
}
