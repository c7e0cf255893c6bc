/*
 * Describes each request to the computer as a fixed action id plus a JSON object of parameters,
 * which params() builds anew on each call. Ping and SystemInfo send an empty object, while the
 * data classes put their fields in as strings.
 */
package fr.ixdevel.agentos.companion.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An action the companion can ask the computer to run, with its parameters. */
sealed class RemoteAction {
    abstract val actionId: String
    abstract fun params(): JsonObject

    data object Ping : RemoteAction() {
        override val actionId = "system.ping"
        override fun params() = JsonObject(emptyMap())
    }

    data object SystemInfo : RemoteAction() {
        override val actionId = "system.info"
        override fun params() = JsonObject(emptyMap())
    }

    data class ShowNotification(val title: String, val body: String) : RemoteAction() {
        override val actionId = "notify.show"
        /**
         * The keys "title" and "body" match the property names.
         */
        override fun params() = buildJsonObject { put("title", title); put("body", body) }
    }

    data class OpenUrl(val url: String) : RemoteAction() {
        override val actionId = "browser.open"
        override fun params() = buildJsonObject { put("url", url) }
    }
}
