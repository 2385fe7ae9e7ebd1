package io.jenkins.plugins.buildbutler.alm

import com.google.gson.reflect.TypeToken

/** TypeToken subclass for Gson deserialisation of a list of [AlmSyncer.MappingRule]. */
class AlmSyncerTriggerSyncMappingsTypeClosure internal constructor() : TypeToken<List<AlmSyncer.MappingRule>>()
