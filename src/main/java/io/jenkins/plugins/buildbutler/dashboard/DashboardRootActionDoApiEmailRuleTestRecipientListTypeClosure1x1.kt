/*
 * Gson type token that keeps the type List<String> for parsing JSON string lists.
 */
package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.reflect.TypeToken

class DashboardRootActionDoApiEmailRuleTestRecipientListTypeClosure1x1 : TypeToken<List<String>>()
