/*
 * Holds chatbot configuration as nullable fields that start null. Every setter is private, so code
 * outside each class can only read them, and ChatLayout carries no data.
 */
package net.wellavik.launcher.commons.legacycode.managers.chat

class ChatConfig {
    var enabled: Boolean? = null
        private set

    var visible: Boolean? = null
        private set

    var sessionCount: Int? = null
        private set

    var limit: Int? = null
        private set

    var dismissed: Boolean? = null
        private set

    var blocked: Boolean? = null
        private set

    var settings: ChatSettings? = null
        private set

    class ChatSettings {
        var layout: ChatLayout? = null
            private set

        var title: String? = null
            private set

        var message: String? = null
            private set

        var delay: Int? = null
            private set
    }

    class ChatLayout
}
