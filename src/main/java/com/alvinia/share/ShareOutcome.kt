package com.alvinia.share

/** Message to show to the user and whether it reports an error. */
data class ShareOutcome(val text: String, val error: Boolean)
