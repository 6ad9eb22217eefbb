package unnamed

/** The quarter helpers (findPeriodIndex, buildPeriodPair) that VatFileLoader's companion holds. */
typealias QuarterPeriods = VatFileLoader.Companion
