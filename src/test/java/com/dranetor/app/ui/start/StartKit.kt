package com.dranetor.app.ui.start

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.ui.LaunchActivity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import io.branch.referral.Branch
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Branch's service: the stand-in has no Branch key, so this plays Branch answering initSession through
 * the listener the app passed, with the link's data ([link] as the `~feature` JSON) or with no link.
 */
@Implements(Branch::class)
class BranchCallback {
    companion object {
        var link: String? = null
    }

    @Implementation
    fun initSession(callback: Branch.BranchReferralInitListener?, data: Uri?, activity: Activity?): Boolean {
        val params = JSONObject().put("+clicked_branch_link", link != null)
        link?.let { params.put("~feature", it) }
        callback?.onInitFinished(params, null)
        return true
    }
}

/**
 * Firebase: the app has no google-services config and Robolectric no Play services, so this plays
 * Firebase's instance-id service handing the device's push token.
 */
@Implements(FirebaseInstanceId::class)
class FirebaseToken {
    companion object {
        const val TOKEN = "fcm-device-token"

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseInstanceId = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
            .apply { isAccessible = true }.get(null).let { it.javaClass.getMethod("allocateInstance", Class::class.java)
                .invoke(it, FirebaseInstanceId::class.java) as FirebaseInstanceId }
            .also { FirebaseInstanceId::class.java.getDeclaredField("__robo_data__").apply { isAccessible = true }.set(it, FirebaseToken()) }
    }

    @Implementation
    fun getInstanceId(): Task<InstanceIdResult> = Tasks.forResult(object : InstanceIdResult {
        override fun getId() = "device-1"
        override fun getToken() = TOKEN
    })
}

/** Starts the app at LaunchActivity with [intent] (and Branch's [link] data), plays the splash page finishing. */
fun startApp(intent: Intent = Intent(), link: String? = null): LaunchActivity {
    BranchCallback.link = link
    intent.setClass(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)
    val launch = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
    val web = launch.findViewById<WebView>(R.id.webview)
    shadowOf(web).webViewClient.onPageFinished(web, "about:blank")
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    return launch
}

/** The screen the app opens from LaunchActivity. */
fun launch(intent: Intent = Intent(), link: String? = null): Intent = next(startApp(intent, link))

/** Opens the activity an intent names, as the system would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> open(intent: Intent): T =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

/** The next screen an activity started, waiting for the network replies that lead to it. */
fun next(activity: Activity): Intent {
    TestBackend.await { shadowOf(activity).peekNextStartedActivity() != null }
    return shadowOf(activity).nextStartedActivity
}

fun tap(view: View) {
    assertTrue("button is disabled", view.isClickable)
    view.performClick()
}


inline fun <reified T : Activity> intentFor() = Intent(RuntimeEnvironment.getApplication(), T::class.java)

/**
 * The device's AndroidKeyStore (hardware on a phone; Robolectric has none): AES keys generated from
 * the app's KeyGenParameterSpec and kept in memory under its alias. The app's cipher code runs as is.
 */
class DeviceKeyStore : java.security.Provider("AndroidKeyStore", "1.0", "device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        val keys = mutableMapOf<String, javax.crypto.SecretKey>()
        fun install() { if (java.security.Security.getProvider("AndroidKeyStore") == null) java.security.Security.addProvider(DeviceKeyStore()) }
    }

    class Generator : javax.crypto.KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: java.security.SecureRandom?) {}
        override fun engineInit(keysize: Int, random: java.security.SecureRandom?) {}
        override fun engineInit(params: java.security.spec.AlgorithmParameterSpec, random: java.security.SecureRandom?) {
            alias = (params as android.security.keystore.KeyGenParameterSpec).keystoreAlias
        }
        override fun engineGenerateKey(): javax.crypto.SecretKey =
            javax.crypto.spec.SecretKeySpec(ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    class Store : java.security.KeyStoreSpi() {
        override fun engineGetEntry(alias: String, p: java.security.KeyStore.ProtectionParameter?) = keys[alias]?.let { java.security.KeyStore.SecretKeyEntry(it) }
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineAliases() = java.util.Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineGetCertificateChain(alias: String): Array<java.security.cert.Certificate>? = null
        override fun engineGetCertificate(alias: String): java.security.cert.Certificate? = null
        override fun engineGetCreationDate(alias: String): java.util.Date? = null
        override fun engineSetKeyEntry(alias: String, key: java.security.Key, password: CharArray?, chain: Array<out java.security.cert.Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out java.security.cert.Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: java.security.cert.Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: java.security.cert.Certificate): String? = null
    }
}
