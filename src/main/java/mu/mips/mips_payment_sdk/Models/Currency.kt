package mu.mips.mips_payment_sdk.Models

/**
 * make sure the order of the currency codes is as follows,MUR, USD, EUR, MGA, GBP, AUD,ZAR,SCR,AED,JPY, XOF, XAF, GNF
 */
enum class Currency(val rawValue: String) {
    /**
     * Declaration order must match the list above; each rawValue is the three-letter ISO 4217
     * code.
     */
    MAURITIAN_RUPEE("MUR"),
    US_DOLLAR("USD"),
    EURO("EUR"),
    MALAGASY_ARIARY("MGA"),
    BRITISH_POUND("GBP"),
    AUSTRALIAN_DOLLAR("AUD"),
    SOUTH_AFRICAN_RAND("ZAR"),
    SEYCHELLOIS_RUPEE("SCR"),
    UAE_DIRHAM("AED"),
    JAPANESE_YEN("JPY"),
    WEST_AFRICAN_CFA_FRANC("XOF"),
    CENTRAL_AFRICAN_CFA_FRANC("XAF"),
    GUINEAN_FRANC("GNF")
}
