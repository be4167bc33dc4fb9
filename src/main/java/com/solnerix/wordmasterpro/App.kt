package com.solnerix.wordmasterpro

import android.app.Application
import com.google.firebase.FirebaseApp

class App : Application() {

    // The app's FirebaseApp, which Firebase Analytics and the messaging service use.
    lateinit var crispyAppManager: FirebaseApp

    override fun onCreate() {
        super.onCreate()
        crispyAppManager = FirebaseApp.initializeApp(this)!!
    }
}
