/*
 * Picks at most one message per call and records handled message ids in a MessageLog kept as JSON
 * in preferences. messageToShow counts calls, skips ids already logged, and logs both the message
 * it returns and any message not aimed at this version, so neither comes up again. mergeMessages
 * drops logged old messages when a new batch arrives.
 */
package com.veltania.core.utilities

import com.veltania.adnow.AnalyticsSettings
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.PreferenceHelper
import com.veltania.core.entities.Message
import com.veltania.core.entities.MessageLog
import org.json.JSONException
import java.util.Date

@Suppress("RedundantNullableReturnType")
object MessageManager {

    /**
     * A JSON parse failure gives null, which callers treat as having no log yet.
     */
    private fun loadMessageLog() : MessageLog? {

        val serialized = PreferenceHelper.loadString("messageLog")
        return try {
            MessageLog.fromJson(serialized)
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    private fun saveMessageLog(messageLog: MessageLog?) {

        try {
            PreferenceHelper.saveString("messageLog", messageLog?.toJsonObject().toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun mergeMessages(oldMessages: List<Message>?, newMessages: List<Message>): List<Message> {

        if (oldMessages != null) {

            val cleanedOldMessages = ArrayList<Message>()
            val messageLog = loadMessageLog()
            val idNumbers = messageLog?.idNumbers
            if (messageLog != null && idNumbers?.isNotEmpty() == true) {

                for (oldMessage in oldMessages) {
                    if (!idNumbers.contains(oldMessage.idNumber)) {
                        cleanedOldMessages.add(oldMessage)
                    }
                }
                // Once every old message has been handled, the id list is cleared, so logged ids
                // no longer filter later calls.
                if (cleanedOldMessages.isEmpty() && idNumbers.isNotEmpty()) {
                    messageLog.idNumbers = null
                    try {
                        PreferenceHelper.saveString("messageLog", messageLog.toJsonObject().toString())
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            } else {
                cleanedOldMessages.addAll(oldMessages)
            }
            cleanedOldMessages.addAll(newMessages)

            return cleanedOldMessages
        }
        return newMessages
    }

    fun messageToShow(messages: List<Message>?) : Message? {

        if (messages != null) {

            val messageLog = loadMessageLog() ?: MessageLog()

            messageLog.apply {

                // Both counters rise on every call that gets a list, even when nothing is shown;
                // useCount is reset only when a message is returned.
                totalUseCount += 1
                useCount += 1
            }

            for (message in messages) {

                if (messageLog.idNumbers?.contains(message.idNumber) == true) continue

                // Target bits: 2 for the premium version, 1 for the free version
                val excluded = (message.target != 0) &&
                                if (AnalyticsSettings.isPremiumVersion())
                                    (message.target and 2) == 0
                                else
                                    (message.target and 1) == 0

                // A message is postponed when its useCount exceeds the calls counted so far. It is
                // also postponed if it asks for a count above zero and either the last shown
                // message is under 7 days old or fewer than 3 calls have passed since then.
                // Example: totalUseCount 3 and message.useCount 5 postpone it.
                val useCountIgnored = (messageLog.date?.let { it: Date ->
                                            Helper.getElapsedDays(it, Date()) < 7L
                                            || ((messageLog.totalUseCount) > messageLog.useCount && messageLog.useCount < 3)
                                        } == true
                                        && message.useCount > 0)
                                        || messageLog.totalUseCount < message.useCount

                // Postponed messages stay for a later call
                if (!excluded && useCountIgnored) continue

                // Messages that reach here are logged by id, excluded ones included, so those are
                // skipped from now on; the list is copied before the add.
                val modifiedIdNumbers = messageLog.idNumbers?.let { ArrayList(it) } ?: ArrayList()
                modifiedIdNumbers.add(message.idNumber)

                messageLog.idNumbers = modifiedIdNumbers

                if (!excluded && !useCountIgnored) {
                    messageLog.apply {

                        useCount = 0
                        date = Date()
                    }
                    saveMessageLog(messageLog)
                    return message
                }
            }
            // Saves the raised counters and any newly logged excluded ids even when nothing is
            // returned.
            saveMessageLog(messageLog)
        }
        return null
    }
}
