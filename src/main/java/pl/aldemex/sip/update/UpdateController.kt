package pl.aldemex.sip.update

/**
 * One day in milliseconds: 24 × 60 × 60 × 1000.
 */
const val UPDATE_DAY = 86_400_000L
