package net.garvilin.app.ontime.model.net

import android.os.Build
import net.garvilin.app.ontime.AppCommon
import net.garvilin.app.ontime.Constants

/**
 * 初回ログインに関するクライアントクラス
 */
class InitialClient(application: AppCommon) : ApiClientBase(application) {

    /**
     * 初回ログインの実行をするためのAPIパス
     */
    val pathInitial = "/initial"

    /**
     * HTTP通信時に使用するキー / 端末の種類
     */
    private val pmDevice = "device_id"

    /**
     * HTTP通信時に使用するキー / アカウントシリアル
     */
    private val pmUserSerial = "user_serial"

    /**
     * HTTP通信時に使用するキー / OSバージョン
     */
    private val pmOsVersion = "os_version"

    /**
     * HTTP通信時に使用するキー / 端末の製品名
     */
    private val pmProductName = "product_name"

    /**
     * HTTP通信時に使用するキー / アプリのバージョン
     */
    private val pmAppVersion = "app_version"

    /**
     * HTTP通信時に使用するキー / アプリのバージョンを表す整数値
     */
    private val pmAppBuild = "app_build"

    /**
     * 与えられた情報をHTTP通信用のパラメータにする
     *
     * @param serial アカウントシリアル
     * @return 必要なパラメータ
     */
    fun getInitialParams(serial: String) : List<Pair<String, Any>> {
        // Both values are read from the device each time this is called.
        val osVersion = Build.VERSION.RELEASE
        val productName = Build.PRODUCT
        // App version and build number are fixed literals, not read from the package. They change
        // only when edited here.
        return listOf(
            Pair(pmDevice, Constants.DEVICE_ID),
            Pair(pmUserSerial, serial),
            Pair(pmOsVersion, osVersion),
            Pair(pmProductName, productName),
            Pair(pmAppVersion, "2.0"),
            Pair(pmAppBuild, 2)
        )
    }
}
