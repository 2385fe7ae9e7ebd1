package io.jenkins.plugins.buildbutler.dashboard

// Produces one SQL bind placeholder per job name.
internal object DashboardRootActionDoApiTestJobTrendPlaceholdersClosure1x1 : (Int) -> CharSequence {
    /**
     * The index is ignored, so joining three calls gives three ? markers, one for each name bound
     * later.
     */
    override fun invoke(index: Int): CharSequence = "?"
}
