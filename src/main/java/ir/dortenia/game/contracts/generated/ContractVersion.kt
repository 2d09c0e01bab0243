package ir.dortenia.game.contracts.generated

/** Schema version of the generated contracts. */
object ContractVersion {
    /**
     * Bump this whenever a generated name or wire value changes, so both ends can detect a
     * mismatch.
     */
    const val SCHEMA: Int = 1
}
