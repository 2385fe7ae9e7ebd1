package io.jenkins.plugins.buildbutler.notifications

import com.google.gson.reflect.TypeToken

/**
 * TypeToken for deserializing a JSON list of filter rules.
 */
internal class NotificationTriggerParseFilterRulesTypeClosure internal constructor() :
    TypeToken<List<NotificationTrigger.FilterRuleInternal>>()
