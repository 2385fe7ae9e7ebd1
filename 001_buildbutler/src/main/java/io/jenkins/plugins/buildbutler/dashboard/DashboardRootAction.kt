package io.jenkins.plugins.buildbutler.dashboard

// Rounds a duration in milliseconds to a readable step used as a bucket boundary.
private fun roundToNice(ms: Int): Int {
    if (ms <= 0) return 0
    return when {
        ms < 500 -> kotlin.math.max((Math.round(ms / 100.0) * 100).toInt(), 100)
        ms < 1000 -> ((Math.round(ms / 500.0) * 500).toInt()).let { if (it == 0) 500 else it }
        ms < 5000 -> ((Math.round(ms / 1000.0) * 1000).toInt()).let { if (it == 0) 1000 else it }
        ms < 30000 -> ((Math.round(ms / 5000.0) * 5000).toInt()).let { if (it == 0) 5000 else it }
        ms < 60000 -> ((Math.round(ms / 10000.0) * 10000).toInt()).let { if (it == 0) 10000 else it }
        ms < 300000 -> ((Math.round(ms / 30000.0) * 30000).toInt()).let { if (it == 0) 30000 else it }
        ms < 600000 -> ((Math.round(ms / 60000.0) * 60000).toInt()).let { if (it == 0) 60000 else it }
        else -> ((Math.round(ms / 300000.0) * 300000).toInt()).let { if (it == 0) 300000 else it }
    }
}

private fun formatDurationLabel(ms: Int): String = when {
    ms == 0 -> "0"
    ms < 1000 -> "${ms}ms"
    ms.toDouble() / 1000 < 60 -> {
        val s: Double = ms.toDouble() / 1000
        if (s == s.toLong().toDouble()) "${s.toLong()}s" else "${s}s"
    }
    else -> {
        val m: Double = ms.toDouble() / 60000
        if (m == m.toLong().toDouble()) "${m.toLong()}m" else "%.1f".format(m) + "m"
    }
}

// Splits durations into buckets at the rounded 20/40/60/80th percentiles; returns the labels and bucket bounds.
internal fun computeDynamicBuckets(durationsMs: List<Int>): Pair<List<String>, List<Long>> {
    if (durationsMs.isEmpty()) return Pair(listOf("0s+"), listOf(0L, Long.MAX_VALUE))
    val sorted = durationsMs.sorted()
    val percentiles = listOf(0.2, 0.4, 0.6, 0.8)
    val rawBreaks = percentiles.map { p ->
        val idx = (Math.floor(p * (sorted.size - 1)).toInt()).coerceAtMost(sorted.size - 1)
        sorted[idx]
    }
    val niceBreaks = rawBreaks.map { roundToNice(it) }
    var prev: Long = 0
    val innerBounds = mutableListOf<Long>()
    for (b in niceBreaks) {
        if (b > prev) { innerBounds.add(b.toLong()); prev = b.toLong() }
    }
    val bounds = mutableListOf<Long>(0L).apply { addAll(innerBounds); add(Long.MAX_VALUE) }
    val labels = mutableListOf<String>()
    for (i in 0 until bounds.size - 1) {
        labels.add(if (bounds[i + 1] == Long.MAX_VALUE) "${formatDurationLabel(bounds[i].toInt())}+"
            else "${formatDurationLabel(bounds[i].toInt())}-${formatDurationLabel(bounds[i + 1].toInt())}")
    }
    return Pair(labels, bounds)
}
