// Stand-in for the token side of Google's push service (Firebase Cloud Messaging), which the host
// can't reach. This Robolectric shadow of FirebaseMessaging, named in
// src/test/resources/robolectric.properties, gives FirebaseMessaging.getInstance() and its token: a
// token minted once for this install and kept in the app's storage, so each call hands the same one.
package stubs.firebase

import android.content.Context
import com.google.android.datatransport.TransportFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.events.Subscriber
import com.google.firebase.heartbeatinfo.HeartBeatInfo
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import com.google.firebase.inject.Provider
import com.google.firebase.installations.FirebaseInstallationsApi
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.platforminfo.UserAgentPublisher
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(FirebaseMessaging::class)
class FirebaseMessagingStandIn {
    private lateinit var app: FirebaseApp

    /** Only the app is kept; the push service's parts are not there. */
    @Implementation
    protected fun __constructor__(
        app: FirebaseApp, iid: FirebaseInstanceIdInternal?, userAgent: Provider<UserAgentPublisher>?,
        heartBeat: Provider<HeartBeatInfo>?, installations: FirebaseInstallationsApi?,
        transport: Provider<TransportFactory>?, subscriber: Subscriber?,
    ) {
        this.app = app
    }

    /** This install's token, minted on the first call. */
    @Implementation
    fun getToken(): Task<String> {
        val store = app.applicationContext.getSharedPreferences("firebase-messaging-stand-in", Context.MODE_PRIVATE)
        val token = store.getString("token", null) ?: "fcm-${UUID.randomUUID()}".also { store.edit().putString("token", it).commit() }
        return Tasks.forResult(token)
    }

    companion object {
        private var instance: FirebaseMessaging? = null

        /** The default app's instance, made once. */
        @Implementation
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseMessaging = instance ?: ReflectionHelpers.callConstructor(
            FirebaseMessaging::class.java,
            ClassParameter.from(FirebaseApp::class.java, FirebaseApp.getInstance()),
            ClassParameter.from(FirebaseInstanceIdInternal::class.java, null),
            ClassParameter.from(Provider::class.java, null),
            ClassParameter.from(Provider::class.java, null),
            ClassParameter.from(FirebaseInstallationsApi::class.java, null),
            ClassParameter.from(Provider::class.java, null),
            ClassParameter.from(Subscriber::class.java, null),
        ).also { instance = it }
    }
}
