package com.gartavio.service

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import org.koin.dsl.module

val dataModule = module {
    // A single root reference is shared, so every observer reads from the same database.
    single<DatabaseReference>() {
        FirebaseDatabase.getInstance("https://wallet-data.example").reference
    }

}
val observerModule = module {
    // get() resolves the DatabaseReference from dataModule, so both modules must start together.
    single { VersionObserver(get()) }
    single { MaintenanceObserver(get()) }
}

// Declared after the modules so they are initialized before being listed
val app = listOf(observerModule, dataModule)
