package io.jenkins.plugins.buildbutler.testrail

import com.google.gson.reflect.TypeToken

/**
 * Captures the generic list type so Gson can deserialize a list of mapping rules
 * with its element type intact.
 */
class TestRailSyncerTriggerSyncMappingsTypeClosure : TypeToken<List<TestRailSyncer.MappingRule>>()
