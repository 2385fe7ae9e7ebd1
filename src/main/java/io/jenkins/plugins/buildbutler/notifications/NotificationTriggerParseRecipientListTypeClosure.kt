package io.jenkins.plugins.buildbutler.notifications

import com.google.gson.reflect.TypeToken

/**
 * TypeToken for deserializing a JSON list of recipients.
 */
class NotificationTriggerParseRecipientListTypeClosure internal constructor() : TypeToken<List<String>>()
