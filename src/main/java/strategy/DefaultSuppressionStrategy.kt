package strategy

/** The suppression strategy used when none is given. */
class DefaultSuppressionStrategy : SuppressionStrategy
