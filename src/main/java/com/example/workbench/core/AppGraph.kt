/*
 * Creates the app's shared objects once: the session store, the two Retrofit clients (api sends
 * the bearer token, cleanApi sends nothing), the repository and the selected server address.
 */
package com.example.workbench.core

import android.content.Context
import com.example.workbench.R
import com.example.workbench.core.store.SessionStore
import com.example.workbench.data.ApiService
import com.example.workbench.data.repository.WorkbenchRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** 服务器地址：默认取设置 `server_url`。 */
class Servers(default: String) {
    private val _selected = MutableStateFlow(default)
    val selected: StateFlow<String> = _selected.asStateFlow()
}

object AppGraph {
    lateinit var servers: Servers
        private set
    lateinit var repository: WorkbenchRepository
        private set

    val isInitialized: Boolean get() = ::repository.isInitialized

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    fun init(context: Context, baseUrl: String = context.getString(R.string.server_url)) {
        servers = Servers(baseUrl)
        val session = SessionStore(context.applicationContext)
        val authed = OkHttpClient.Builder().addInterceptor { chain ->
            val token = session.accessToken()
            val request = chain.request().newBuilder()
            if (token != null) request.header("Authorization", "Bearer $token")
            chain.proceed(request.build())
        }.build()
        repository = WorkbenchRepository(
            api = retrofit(baseUrl, authed),
            session = session,
            cleanApi = retrofit(baseUrl, OkHttpClient()),
        )
    }

    private fun retrofit(baseUrl: String, client: OkHttpClient): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(ApiService::class.java)
}
