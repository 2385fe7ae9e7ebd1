package io.jenkins.plugins.buildbutler.notifications

import com.google.gson.reflect.TypeToken

/**
 * TypeToken for deserializing a JSON list of queue alert rules.
 */
class NotificationTriggerParseQueueAlertRulesTypeClosure internal constructor() : TypeToken<List<QueueAlertRule>>()
