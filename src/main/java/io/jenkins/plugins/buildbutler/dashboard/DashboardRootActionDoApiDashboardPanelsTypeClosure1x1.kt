/*
 * Gson type token that keeps the generic List<Any> type when parsing a JSON array.
 */
package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.reflect.TypeToken

class DashboardRootActionDoApiDashboardPanelsTypeClosure1x1 internal constructor() : TypeToken<List<Any>>()
