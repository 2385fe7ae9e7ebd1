package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.reflect.TypeToken

import io.jenkins.plugins.buildbutler.alm.AlmSyncer

/** Gson type token helper for deserializing the mapping rules list. */
class DashboardRootActionDoTestAlmSyncMappingsTypeClosure1x1 : TypeToken<List<AlmSyncer.MappingRule>>()
