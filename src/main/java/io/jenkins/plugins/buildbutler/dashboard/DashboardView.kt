/*
 * Defines a Jenkins View that holds no jobs. contains always answers false and getItems is always
 * empty. submit ignores the form, and doCreateItem creates nothing and returns null, so items
 * cannot be added or configured through this view.
 */
package io.jenkins.plugins.buildbutler.dashboard

import hudson.model.Item
import hudson.model.TopLevelItem
import hudson.model.View
import java.io.IOException
import javax.servlet.ServletException
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

/**
 * A View-based dashboard for BuildButler.
 */
open class DashboardView(name: String) : View(name) {
    val apiUrl: String get() = ""

    override fun contains(item: TopLevelItem?): Boolean = false
    override fun getItems(): Collection<TopLevelItem> = emptyList()
    @Throws(IOException::class, ServletException::class)
    override fun submit(req: StaplerRequest) {}
    @Throws(IOException::class, ServletException::class)
    override fun doCreateItem(req: StaplerRequest, rsp: StaplerResponse): Item? = null
}
