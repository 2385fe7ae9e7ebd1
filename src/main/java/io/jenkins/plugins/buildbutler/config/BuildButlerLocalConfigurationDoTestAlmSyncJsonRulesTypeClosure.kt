package io.jenkins.plugins.buildbutler.config

import com.google.gson.reflect.TypeToken
import io.jenkins.plugins.buildbutler.alm.AlmSyncer

/** Gson type token for a list of mapping rules. */
class BuildButlerLocalConfigurationDoTestAlmSyncJsonRulesTypeClosure internal constructor() :
    TypeToken<List<AlmSyncer.MappingRule>>()
